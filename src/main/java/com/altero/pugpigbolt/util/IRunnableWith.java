package com.altero.pugpigbolt.util;

/**
 * A piece of work that takes one value.
 */
public interface IRunnableWith<T> {
    void run(T value);
}
