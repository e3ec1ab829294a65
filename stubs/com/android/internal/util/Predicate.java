/*
 * Stand-in for Android's hidden API interface com.android.internal.util.Predicate, which the
 * public android.jar does not hold: one method that tests a value.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
