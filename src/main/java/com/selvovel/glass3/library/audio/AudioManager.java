package com.selvovel.glass3.library.audio;

import android.util.SparseArray;

/**
 * One Audio per apt; destroy frees the native handles and empties the list.
 */
public class AudioManager {

    private static AudioManager instance = new AudioManager();

    private AudioManager() {
    }

    public synchronized static AudioManager getInstance() {
        return instance;
    }

    public SparseArray<Audio> mLists = new SparseArray<>();

    /**
     * The destroyed instances are removed from mLists, so a later put creates a fresh Audio.
     */
    public synchronized void destroy() {
        for (int i = mLists.size() - 1; i >= 0; i--) {
            Audio audio = mLists.valueAt(i);
            if (audio != null) {
                audio.destroy();
            }
        }
        mLists.clear();
    }

    public synchronized Audio get(int apt) {
        return mLists.get(apt);
    }

    /**
     * Creates the Audio only when apt has none, so repeated calls share one native handle.
     */
    public synchronized Audio put(int apt) {
        Audio audio = get(apt);
        if (audio == null) {
            audio = new Audio();
            mLists.put(apt, audio);
        }
        return audio;
    }
}
