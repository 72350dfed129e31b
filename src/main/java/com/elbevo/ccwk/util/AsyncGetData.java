/*
 * Runs one HTTP GET off the UI thread through Util.Request.get, but only when SalesApplication
 * reports a network, then passes the response text to the listener on the UI thread. Texts
 * containing "Exception" only show the network toast and never reach the listener.
 */
package com.elbevo.ccwk.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elbevo.ccwk.sales.SalesApplication;

public class AsyncGetData extends AsyncTask<String, Void, String> {
	protected AsynCompleteListener<String> mCallBack;
	private String getUrl;
	protected Context mContext;
	/**
	 * When false, onPostExecute reports "cancel" to the listener whatever the result was.
	 */
	protected Boolean mIsRunning = true;

	public AsyncGetData(Context context, String url,
			AsynCompleteListener<String> callBack) {
		this.getUrl = url;
		this.mCallBack = callBack;
		this.mContext = context;
	}

	protected String doInBackground(String... params) {
		SalesApplication application = (SalesApplication) this.mContext
				.getApplicationContext();
		String str;
		// With no network no request is made: the message shows and the callback gets "cancel",
		// both on the UI thread.
		if (application.isNetState()) {
			str = Util.Request.get(getUrl);
		} else {
			// No network: onPostExecute shows the message and reports cancellation
			str = "cancel";
		}
		return str;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (!this.mIsRunning) {
			this.mCallBack.taskCompleted("cancel");
			return;
		}
		// "cancel" lacks "Exception", so after this toast it also goes to the listener below.
		if (result.equals("cancel")) {
			Toast.makeText(this.mContext, "网络连接不可用、请检查网络设置", Toast.LENGTH_SHORT).show();
		}
		// A non-200 reply such as 404 arrives as the error prefix plus "404" and is passed on.
		// Caught exceptions carry their class name, such as IOException, and are toasted instead.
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
