package com.velvitra;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread, and optionally hands a follow-up back to the main thread.
 * runInBackground keeps the order of its work: a touch cancels the old lock animation before it posts the new one.
 */

public class ThreadManager {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final ExecutorService inOrder = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runInBackground(Runnable background) {
        inOrder.execute(background);
    }

    // ui runs on the main thread once background has finished
    public static void runInBackgroundThenUi(final Runnable background, final Runnable ui) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                background.run();
                mainHandler.post(ui);
            }
        });
    }
}
