/*
 * Process-wide registry of CommandProxy instances keyed by device index. addCommandProxy creates
 * and initializes a proxy only when the index is free, and stores it only if native init returned
 * 0, so a failed init leaves no entry. Callers then fetch the proxy with getCommandProxy. Removing
 * one proxy, or releasing them all, destroys each proxy before dropping it from the map.
 */
package com.selvovel.glass3.library.proxy;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CommandProxyManager {

    private static CommandProxyManager instance = new CommandProxyManager();

    private ConcurrentHashMap<Integer, CommandProxy> proxies;

    private CommandProxyManager() {
        proxies = new ConcurrentHashMap<Integer,CommandProxy>();
    }

    public synchronized static CommandProxyManager getInstance() {
        return instance;
    }

    public void addCommandProxy(
            int port,
            int flag,
            int clientId ,
            int vid,
            int pid,
            String udid,
            int devIdx
    ) {
        // An existing entry is kept, and the new parameters are ignored.
        if (proxies.containsKey(devIdx)) return;

        CommandProxy proxy = new CommandProxy();
        int ret = proxy.commandProxyInit(port,flag,clientId,vid,pid,udid);
        if (ret != 0) return;

        proxies.put(devIdx,proxy);
    }

    public CommandProxy getCommandProxy(int devIdx) {
        // Returns null for an index that has no stored proxy.
        if (proxies.containsKey(devIdx)) return proxies.get(devIdx);

        return null;
    }

    public void releaseManager() {

        Set<Integer> keySet = proxies.keySet();
        Iterator<Integer> itr = keySet.iterator();
        CommandProxy commandProxy = null;
        while (itr.hasNext()) {
            commandProxy = proxies.get(itr.next());
            if (commandProxy != null) commandProxy.commandProxyDestroy();
            itr.remove();
        }
    }

    public void removeCommandProxy(int devIdx) {
        if (proxies.containsKey(devIdx)) {
            proxies.get(devIdx).commandProxyDestroy();
            proxies.remove(devIdx);
        }
    }

}
