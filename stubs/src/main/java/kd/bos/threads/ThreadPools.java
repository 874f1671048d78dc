/* Stand-in for the host platform: named thread pools; awaitIdle() waits until every queued task has finished. */
package kd.bos.threads;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log log = LogFactory.getLog(ThreadPools.class);

    private static final Queue<Future<?>> PENDING = new ConcurrentLinkedQueue<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPool(Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }));
    }

    static void track(Future<?> future) {
        PENDING.add(future);
    }

    public static void awaitIdle() {
        Future<?> future;
        while ((future = PENDING.poll()) != null) {
            try {
                future.get();
            } catch (Exception e) {
                // nothing else logs what a task throws
                log.error("background task failed", e);
            }
        }
    }
}
