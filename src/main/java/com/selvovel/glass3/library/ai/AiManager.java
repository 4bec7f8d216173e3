/*
 * Keeps one Ai per (apt, ch) pair in a map keyed "apt_ch". add returns the existing instance for a
 * repeated key, and remove and removeAll destroy instances as they leave the map. The key uses ch
 * as given, while the Ai receives ch & 0xFF. So ch 1 and ch 257 create two instances that share
 * channel 1.
 */
package com.selvovel.glass3.library.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AiManager {
    private static AiManager instance = new AiManager();

    private AiManager() {
    }

    private HashMap<String, Ai> ais = new HashMap<>();

    private StringBuilder keyBuilder = new StringBuilder();

    public static AiManager getInstance() {
        return instance;
    }

    /**
     * Synchronized because keyBuilder and the map are shared across add, get and remove.
     */
    public synchronized Ai add(int apt, int ch) {
        keyBuilder.setLength(0);
        String key = keyBuilder.append(apt).append("_").append(ch).toString();

        Ai ai = ais.get(key);
        if (ai == null) {
            ai = new Ai(apt, ch & 0xFF);
            ais.put(key, ai);
        }
        return ai;
    }

    public synchronized Ai get(int apt, int ch) {
        keyBuilder.setLength(0);
        String key = keyBuilder.append(apt).append("_").append(ch).toString();
        return ais.get(key);
    }

    public synchronized void remove(int apt, int ch) {
        keyBuilder.setLength(0);
        String key = keyBuilder.append(apt).append("_").append(ch).toString();
        Ai ai = ais.remove(key);
        if (ai != null) {
            ai.destroy();
        }
    }

    /**
     * A prefix match on the apt digits and separator picks only this apt, e.g. apt 1 matches key
     * "1_0" but not "12_0".
     */
    public void removeAll(int apt) {
        String key = String.valueOf(apt) + "_";
        Iterator<String> iterator = ais.keySet().iterator();
        ArrayList<String> keys = new ArrayList<>();
        while (iterator.hasNext()) {
            String k = iterator.next();
            if (k.startsWith(key)) {
                keys.add(k);
            }
        }
        // Deleting from the collected list rather than during iteration avoids changing the key
        // set while it is traversed.
        for (int i = keys.size() - 1; i >= 0; i--) {
            String k = keys.get(i);
            Ai ai = ais.get(k);
            if (ai != null) {
                ai.destroy();
            }
            ais.remove(k);
        }
    }

    /**
     * Copies the keys first so destroy and remove can run without iterating the live key set.
     */
    public void removeAll() {
        Set<String> keys = ais.keySet();
        ArrayList<String> keys_tmp = new ArrayList<>();
        keys_tmp.addAll(keys);

        for (int i = keys_tmp.size() - 1; i >= 0; i--) {
            String k = keys_tmp.get(i);
            Ai ai = ais.get(k);
            if (ai != null) {
                ai.destroy();
            }
            ais.remove(k);
        }
    }
}
