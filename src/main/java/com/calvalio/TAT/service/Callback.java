/*
 * Single-method hook through which a task hands its result back to the caller.
 */
package com.calvalio.TAT.service;

public interface Callback<T> {
    void onResult(T result);
}
