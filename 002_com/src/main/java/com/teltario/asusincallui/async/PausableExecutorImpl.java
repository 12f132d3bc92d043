package com.teltario.asusincallui.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PausableExecutorImpl implements PausableExecutor {
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    @Override
    public void pause() {
        // Tasks are handed straight to a thread, so we don't need to pause the queue
    }

    @Override
    public void execute(Runnable command) {
        // Each task runs on its own pooled thread, so tasks are not ordered.
        mExecutor.execute(command);
    }
}
