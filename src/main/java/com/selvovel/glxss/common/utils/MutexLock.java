package com.selvovel.glxss.common.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 线程独占锁
 * <p>同一个线程可以重入</p>
 *
 */
public class MutexLock {

    private static final ConcurrentMap<String, ReentrantLock> lockRegistry = new ConcurrentHashMap<String, ReentrantLock>();

    private String mutexName;

    public MutexLock(String mutexName) throws IllegalArgumentException{
        if(StringUtil.isEmpty(mutexName)) {
            throw new IllegalArgumentException("mutex name is null");
        }

        this.mutexName = mutexName;
        ReentrantLock lock = new ReentrantLock();
        // The first instance for a name wins. Later constructions reuse its lock and discard their
        // own.
        lockRegistry.putIfAbsent(this.mutexName, lock);
    }

    public boolean isLock() {
        if(lockRegistry.containsKey(mutexName)) {
            ReentrantLock lock = lockRegistry.get(mutexName);
            return lock.isLocked();
        }
        return false;
    }

    public boolean tryLock() {
        if(lockRegistry.containsKey(mutexName)) {
            ReentrantLock lock = lockRegistry.get(mutexName);
            return lock.tryLock();
        }
        return false;
    }

    public void unLock() {
        if(isLock() && lockRegistry.containsKey(mutexName)) {
            // The lock stays in the registry, so a reentrant hold is released one unLock at a time
            // and the same instance can lock again. Only the owning thread may unlock; any other
            // thread gets IllegalMonitorStateException.
            ReentrantLock lock = lockRegistry.get(mutexName);
            lock.unlock();
        }
    }
}
