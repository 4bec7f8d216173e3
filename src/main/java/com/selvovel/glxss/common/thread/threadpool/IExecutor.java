package com.selvovel.glxss.common.thread.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * 功能：自定义添加命名句柄
 */

public interface IExecutor {

    /**
     * 带名称添加线程池的一个任务，即一个线程进行执行
     */
    void execute(String commandName, Runnable runnable);

    /**
     * 带名称添加线程池的一个任务，即一个线程进行执行
     */
    Future<?> submit(String commandName, Runnable runnable);

    /**
     * 带名称添加线程池的一个任务，即一个线程进行执行
     * @param result 任务完成后返回的结果
     */
    <T> Future<T> submit(String commandName, Runnable runnable, T result);

    /**
     * 带名称添加线程池的一个任务，即一个线程进行执行
     */
    <T> Future<T> submit(String commandName, Callable<T> callable);

    /**
     * 获取到的名称
     */
    String getPrefixName();

    /**
     * 移除存在的任务
     */
    boolean remove(Runnable runnable);

    /**
     * 是否已经关闭任务
     */
    boolean isShutdown();

}
