package utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared pool for background work. Threads are created as needed and reused, so a long task
 * (such as an ffmpeg run) never blocks a short one queued after it. Work that touches views must
 * go back to the UI thread itself (runOnUiThread).
 */
public class ThreadUtils {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bg-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public static void runInBackground(Runnable task) {
        EXECUTOR.execute(task);
    }
}
