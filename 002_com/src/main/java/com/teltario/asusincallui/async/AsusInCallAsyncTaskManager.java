package com.teltario.asusincallui.async;

import com.teltario.asusincallui.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Static registry of pending tasks per call id. The tasks here add and remove themselves from
 * onPreExecute and onPostExecute, which run on the main thread.
 */
public class AsusInCallAsyncTaskManager {
    private static final String logTag = AsusInCallAsyncTaskManager.class.getSimpleName();

    private static HashMap<String, Set<CancelableTask>> callTasks = new HashMap<>();

    /**
     * Adds a {@link CancelableTask} for a specific call.
     *
     * @param callId The ID of a call.
     * @param task The task to add.
     */
    public static void addTask(String callId, CancelableTask task) {
        Set<CancelableTask> tasks = callTasks.get(callId);
        if (tasks == null) {
            // A set per call, so adding the same task twice keeps one entry.
            tasks = new HashSet<>();
            callTasks.put(callId, tasks);
        }
        tasks.add(task);
    }

    /**
     * Cancel specific contact detail task for a certain call.
     *
     * @param callId The ID of a call.
     */
    public static void cancelContactDetailTasks(String callId) {
        Set<CancelableTask> tasks = callTasks.get(callId);
        if (tasks == null) {
            return;
        }
        // Matches are collected first because removing from the set while iterating it would throw
        // ConcurrentModificationException.
        final List<CancelableTask> tasksToRemove = new LinkedList<>();

        for (CancelableTask task : tasks) {
            if (task instanceof AsusAsyncLoadLocationTask
                    || task instanceof AsusAsyncLoadPhotoTask
                    || task instanceof AsusAsyncLoadPhotoAdditionalTask
                    || task instanceof AsusAsyncQueryCallerIdPhotosTask
                    || task instanceof AsusAsyncQueryCallerIdContactsTask ) {
                tasksToRemove.add(task);
            }
        }
        for (CancelableTask task : tasksToRemove) {
            Log.verbose(logTag, "cancelQueryContactDetailTasksByCallId callId = " + callId + ", task = " + task);
            // The task is cancelled before removal. The call's set stays in the map even when it
            // becomes empty.
            task.onCancel();
            tasks.remove(task);
        }
    }

    /**
     * Cancel specific query contacts task for a certain call.
     *
     * @param callId The ID of a call.
     */
    public static void cancelQueryContactsTasks(String callId) {
        Set<CancelableTask> tasks = callTasks.get(callId);
        if (tasks == null) {
            return;
        }
        final List<CancelableTask> tasksToRemove = new LinkedList<>();

        for (CancelableTask task : tasks) {
            if (task instanceof AsusAsyncQueryContactsTask) {
                tasksToRemove.add(task);
            }
        }
        for (CancelableTask task : tasksToRemove) {
            Log.verbose(logTag, "cancelQueryContactsTasksByCallId callId = " + callId + ", task = " + task);
            task.onCancel();
            tasks.remove(task);
        }
    }

    /**
     * Cancels all tasks for a specific call.
     *
     * @param callId The ID of a call.
     */
    public static void cancelTasksByCallId(String callId) {
        Set<CancelableTask> tasks = callTasks.get(callId);
        if (tasks == null) {
            return;
        }
        for (CancelableTask task : tasks) {
            Log.verbose(logTag, "cancelTasksByCallId callId = " + callId + ", task = " + task);
            task.onCancel();
        }
        // Unlike the selective cancels, this drops the call's entry entirely.
        tasks.clear();
        callTasks.remove(callId);
    }

    /**
     * Cancels all ongoing tasks.
     */
    public static void cancelAllTasks() {
        // The keys are copied because cancelTasksByCallId removes entries from the map during the
        // loop.
        ArrayList<String> keyList = new ArrayList<>(callTasks.keySet());
        for (String callId : keyList) {
            cancelTasksByCallId(callId);
        }
    }

    /**
     * Removes an {@link CancelableTask} for a specific call.
     *
     * @param callId The ID of a call.
     * @param task The task to remove.
     */
    public static void removeTask(String callId, CancelableTask task) {
        Set<CancelableTask> tasks = callTasks.get(callId);
        if (tasks == null) {
            return;
        }
        // Only the task is removed; an empty set stays mapped to the call id.
        tasks.remove(task);
    }

    /**
     * Represents a class that might be canceled by the
     * {@link AsusInCallAsyncTaskManager}.
     */
    public interface CancelableTask {

        /**
         * Cancels the operations of the task.
         */
        void onCancel();
    }
}
