/*
 * Holds three lazily created thread pools: five threads for parallel work, one thread for serial
 * network work, and a ten-thread scheduler for delayed work. Creation and submission happen under
 * the class lock, so each pool is built at most once. The parallel and serial paths catch any
 * Throwable and pass it to Logger.wtf; delayed tasks are scheduled without that wrapper.
 */
package io.jalvato.internal.tasks;

import io.jalvato.internal.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Lazily created executors for background, serial (network) and delayed tasks.
 */
public class JalvaToExecutor {
    static final int MAX_BACKGROUND_THREADS = 5;
    static final int TIMER_POOL_SIZE = 10;
    static volatile ExecutorService SERIAL_EXECUTOR;
    static volatile ExecutorService PARALLEL_EXECUTOR;
    static volatile ScheduledExecutorService TIMER_EXECUTOR;

    public static synchronized void run(final Runnable runnable) {
        if (PARALLEL_EXECUTOR == null) {
            PARALLEL_EXECUTOR = Executors.newFixedThreadPool(MAX_BACKGROUND_THREADS);
        }
        PARALLEL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable th) {
                    Logger.wtf("Error occurred while running background task", th);
                }
            }
        });
    }

    public static synchronized void runAfterTime(long timeMs, Runnable runnable) {
        if (TIMER_EXECUTOR == null) {
            TIMER_EXECUTOR = Executors.newScheduledThreadPool(TIMER_POOL_SIZE);
        }
        TIMER_EXECUTOR.schedule(runnable, timeMs, TimeUnit.MILLISECONDS);
    }

    public static synchronized void runSerialTask(final Runnable runnable) {
        if (SERIAL_EXECUTOR == null) {
            SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();
        }
        SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable th) {
                    // Logger.wtf uploads logs through ABRequest, which submits another serial
                    // task; that task queues behind this one rather than running inside it.
                    Logger.wtf("Error occurred while running network task", th);
                }
            }
        });
    }

}
