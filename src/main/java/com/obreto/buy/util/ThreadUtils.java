package com.obreto.buy.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread Utilitities is to run work in thread pool.
 * runInPoolWait() blocks the caller until the work was done.
 */
public class ThreadUtils {
    /**
     * The cached pool creates threads on demand and reuses idle ones, with no upper bound.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * 运行任务
     *
     * @param r 任务
     */
    public static void runInPool(final Runnable r) {
        threadPool.execute(r);
    }

    /**
     * 运行等待任务
     *
     * @param r 任务
     */
    public static void runInPoolWait(final Runnable r) {
        // notify object
        final Object runInPoolWaitLock = new Object();
        // set once the runnable has finished, so an early notify is not lost
        final boolean[] done = new boolean[1];

        // execute runnable in thread pool.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The finally block wakes the caller even if r throws. The exception stays on the
                // pool thread.
                try {
                    // execute the runnable
                    r.run();
                } finally {
                    // signal that runnable was done.
                    synchronized (runInPoolWaitLock) {
                        // The flag is set under the lock, so a notify that comes before the caller
                        // waits is not lost. The loop also absorbs spurious wakeups.
                        done[0] = true;
                        runInPoolWaitLock.notifyAll();
                    }
                }
            }
        });

        // block until the runnable is done.
        synchronized (runInPoolWaitLock) {
            while (!done[0]) {
                try {
                    runInPoolWaitLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt returns early while the task may still be running; the
                    // caller's interrupt flag is set again.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
