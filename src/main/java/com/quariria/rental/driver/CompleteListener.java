package com.quariria.rental.driver;

/**
 * Called once with the result of a finished step or request.
 */
public interface CompleteListener<T> {
    void onComplete(T obj);
}
