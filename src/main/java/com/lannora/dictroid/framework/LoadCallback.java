package com.lannora.dictroid.framework;

/**
 * Interface for callback after a loading operation.
 */
public interface LoadCallback {

    /**
     * Called after loading is complete.
     */
    void onSuccess();

    /**
     * Called if or when an error occurs.
     */
    void onError(Exception e);
}
