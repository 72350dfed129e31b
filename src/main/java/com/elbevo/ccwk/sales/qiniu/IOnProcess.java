/*
 * Callbacks for upload progress, given as current out of total, and for failure.
 */
package com.elbevo.ccwk.sales.qiniu;

public interface IOnProcess {
	/*
	 * 处理上传情况
	 * current:当前上传的进度
	 * total:总共的进度
	 */
	abstract void onProcess(long current, long total);
	
	/*
	 * 上传失败情况
	 */
	abstract void onFailure(Exception ex);
	
}
