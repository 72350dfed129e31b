/*
 * Sends one form-encoded HTTP POST off the UI thread through Util.Request.post, but only when
 * SalesApplication reports a network, then delivers the response text to the listener on the UI
 * thread. The network check, the "cancel" marker and the filtering on "Exception" work as in the
 * GET task.
 */
package com.elbevo.ccwk.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elbevo.ccwk.sales.SalesApplication;

public class AsyncPostData extends AsyncTask<String, Void, String> {
	protected AsynCompleteListener<String> mCallBack;
	private String postUrl;
	/**
	 * Parallel to Values: Names[i] is paired with Values[i], so Values needs at least as many
	 * entries.
	 */
	private String[] Names;
	protected Context mContext;
	private String[] Values;
	protected Boolean mIsRunning = true;

	public AsyncPostData(Context context, String url,
			String[] Names, String[] Values,
			AsynCompleteListener<String> callBack) {
		this.postUrl = url;
		this.mContext = context;
		this.mCallBack = callBack;
		this.Names = Names;
		this.Values = Values;

	}

	protected String doInBackground(String... params) {
		SalesApplication application = (SalesApplication) this.mContext
				.getApplicationContext();
		String str;
		// Without a network no request is sent and the result is the "cancel" marker.
		if (application.isNetState()) {
			str = Util.Request.post(this.postUrl, this.Names, this.Values);
		} else {
			// No network: onPostExecute shows the message and reports cancellation
			str = "cancel";
		}
		return str;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The mIsRunning check runs before any result handling, so a stopped task only reports
		// "cancel".
		if (!this.mIsRunning) {
			this.mCallBack.taskCompleted("cancel");
			return;
		}
		if (result.equals("cancel")) {
			Toast.makeText(this.mContext, "网络连接不可用、请检查网络设置", Toast.LENGTH_SHORT).show();
		}
		// Error texts built from caught exceptions contain "Exception" and end here with a toast.
		// Status-code errors and "cancel" go on to the listener.
		if (!result.contains("Exception")) {
			mCallBack.taskCompleted(result);
		} else {
			Toast.makeText(this.mContext, "网络连接不可用、请检查网络设置", Toast.LENGTH_SHORT).show();
		}

	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
}
