/*
 * Holds process-wide state for the app in one Application object: a lazily built shared HttpClient
 * in a static field, and instance fields that other code reads and writes through plain accessors.
 * Only netState is set here, from the active network at startup. The socket, the player and the
 * visibility flag stay null or false until callers set them.
 */
package com.elbevo.ccwk.sales;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import io.socket.SocketIO;

/**
 * 应用全局状态：共享的HttpClient、网络状态、聊天Socket、语音播放器、界面是否在前台
 */
public class SalesApplication extends Application {

	private static HttpClient httpClient;

	// 当前是否有网络
	private boolean netState = true;

	// ChatService建立的聊天连接
	private SocketIO socket;

	// 当前播放语音的MediaPlayer
	private MediaPlayer mp;

	// 聊天相关界面是否在前台（决定是否发通知）
	private boolean activityVisible;

	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A null NetworkInfo, meaning no active network, yields false, and the field keeps this
		// value until setNetState is called.
		netState = networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * 所有请求共用一个线程安全的HttpClient
	 */
	public static synchronized HttpClient getHttpClient() {
		// The client is built once, on the first call; synchronized stops two threads from both
		// seeing null and creating separate clients. The thread-safe connection manager lets
		// requests on several threads share the client, with http on port 80 and https on port
		// 443.
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
		}
		return httpClient;
	}

	public boolean isNetState() {
		return netState;
	}

	public void setNetState(boolean netState) {
		this.netState = netState;
	}

	public SocketIO getSocket() {
		return socket;
	}

	public void setSocket(SocketIO socket) {
		this.socket = socket;
	}

	public MediaPlayer getMp() {
		return mp;
	}

	public void setMp(MediaPlayer mp) {
		this.mp = mp;
	}

	public boolean isActivityVisible() {
		return activityVisible;
	}

	public void activityResumed() {
		activityVisible = true;
	}

	public void activityPaused() {
		activityVisible = false;
	}
}
