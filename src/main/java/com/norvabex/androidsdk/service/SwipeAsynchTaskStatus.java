package com.norvabex.androidsdk.service;

/**
 * Enum that holds a list of possible statuses of the AsynchTask.
 *
 */
public enum SwipeAsynchTaskStatus {
    /**
     * Statuses of an AsynchTask, from not started through loading to loaded.
     */
    StateNotStarted,
    StateLoading,
    StateLoaded,
}
