/*
 * Reacts to connectivity changes by checking mobile and Wi-Fi. It stops ChatService when neither
 * is connected and restarts it when either is, then records the result in SalesApplication's
 * net-state flag.
 */
package com.elbevo.ccwk.sales.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elbevo.ccwk.sales.SalesApplication;

/**
 * 网络改变状态监听Receiver
 */

public class NetstateReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		//设备可能没有某类网络，此时为null
		boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
		boolean wifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
		
		// Offline only when both are disconnected; a single connected network counts as online.
		if (!mobConnected && !wifiConnected) {
			System.out.println("无网络");
			//停止服务
			Intent chatIntent = new Intent(context,ChatService.class);
			context.stopService(chatIntent);
			
			SalesApplication salesApplication = (SalesApplication) context.getApplicationContext();
			salesApplication.setNetState(false);
			
		} else {
			System.out.println("有网络");

			//停止服务后再开启服务
			Intent chatIntent = new Intent(context,ChatService.class);
			// Stopping first forces a fresh service start on every change, even if it was already
			// running.
			context.stopService(chatIntent);
			context.startService(chatIntent);
			
			SalesApplication salesApplication = (SalesApplication) context.getApplicationContext();
			salesApplication.setNetState(true);
			
		}
	}

}
