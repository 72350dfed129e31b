/*
 * Base upload callback. Progress, init and pause default to doing nothing, while failure and
 * success with the response bytes must be supplied.
 */
package com.elbevo.ccwk.sales.qiniu;

public abstract class CallRet implements IOnProcess {

	@Override
	public void onProcess(long current, long total) {

	}

	@Override
	public abstract void onFailure(Exception ex);

	public abstract void onSuccess(byte[] body);

	public void onInit(int length) {

	}
	
	public void onPause(Object o) {
		
	}
}
