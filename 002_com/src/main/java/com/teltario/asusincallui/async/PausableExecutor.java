package com.teltario.asusincallui.async;

import java.util.concurrent.Executor;

/**
 * Describes Executors which can be paused.
 */
public interface PausableExecutor extends Executor {
    /**
     * Pauses execution of tasks on this executor.
     */
    public void pause();
}
