package com.altero.pugpig.util;

/**
 * A piece of work that takes one value.
 */
public interface RunnableWith<T> {
	void run(T parm);
}
