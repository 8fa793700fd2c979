/*
 * One shared instance supplies a single-thread executor for ordered disk work and a cached pool
 * for network work.
 */
package com.garvorix.max_library.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局线程池: diskIO 单线程顺序执行, networkIO 按需开线程.
 * shutdownNetWork 结束 networkIO 里的任务, 之后再取 networkIO 会重新创建.
 */
public class AppExecutors {
    private static final AppExecutors instance = new AppExecutors();

    private final Executor diskIO = Executors.newSingleThreadExecutor();
    private ExecutorService networkIO = Executors.newCachedThreadPool();

    public static AppExecutors getInstance() {
        return instance;
    }

    public Executor diskIO() {
        return diskIO;
    }

    /**
     * Synchronized with shutdownNetWork, so a pool shut down there is replaced here before any
     * caller receives it.
     */
    public synchronized ExecutorService networkIO() {
        if (networkIO.isShutdown()) {
            networkIO = Executors.newCachedThreadPool();
        }
        return networkIO;
    }

    public synchronized void shutdownNetWork() {
        // shutdownNow interrupts running network tasks and drops queued ones.
        networkIO.shutdownNow();
    }
}
