/*
 * Runs background work on one shared static thread pool, reached through getEs or newTask. The
 * pool's threads come from MyThreadFactory, which numbers each new thread, names it and logs it.
 */
package com.garvorix.max_library.util;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolService {
    public static ThreadFactory namedThreadFactory = new MyThreadFactory("ali-pool");
    /**
     * Ten threads are kept; up to 30 more start only after all 1024 queue slots are full, and they
     * exit as soon as they go idle.
     */
    public static ExecutorService service = new ThreadPoolExecutor(
            10,
            40,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1024), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());

    public static ExecutorService getEs() {
        return service;
    }

    public static void newTask(Runnable runnable) {
        // With 40 threads busy and the queue full, AbortPolicy makes this throw
        // RejectedExecutionException.
        service.execute(runnable);
    }

    public static class MyThreadFactory implements ThreadFactory {
        public int count = 0;
        public final String name;

        public MyThreadFactory(String name) {
            this.name = name;
        }
        @Override
        public Thread newThread(@NonNull Runnable r) {
            this.count++;
            // The count rises before use, so the third thread gets the name "ali-pool-3-Thread".
            Thread th = new Thread(r, name + "-" + count + "-Thread");
            LogUtil.d("ThreadPoolService", "开启新的线程: " + th.getName());
            return th;
        }
    }
}
