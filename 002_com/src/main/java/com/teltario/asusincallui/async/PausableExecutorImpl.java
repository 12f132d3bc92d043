package com.teltario.asusincallui.async;

import java.util.concurrent.Executors;

public class PausableExecutorImpl implements PausableExecutor {
    @Override
    public void pause() {
        // We create a new queue each time, so we don't need to pause the queue
    }

    @Override
    public void execute(Runnable command) {
        // Each task runs on a fresh single-thread executor, so tasks are not ordered.
        Executors.newSingleThreadExecutor().execute(command);
    }
}
