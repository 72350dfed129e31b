/*
 * Receives a background task's typed result once that task finishes.
 */
package com.elbevo.ccwk.util;

public interface AsynCompleteListener<T> {
	void taskCompleted(T result);
}
