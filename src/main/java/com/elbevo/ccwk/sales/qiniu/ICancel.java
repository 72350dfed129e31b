/*
 * Cancels a task; the flag says whether running work may be interrupted.
 */
package com.elbevo.ccwk.sales.qiniu;

public interface ICancel {
	public boolean cancel(boolean mayInterruptIfRunning);
}
