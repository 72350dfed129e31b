/*
 * Handles push-service callbacks for the sales app. When a shown notification carries JSON custom
 * content with a non-empty "type", it is saved to the local sales database along with the store
 * and user IDs kept in the "ccwk" preferences. A "ReceiverNotification" broadcast then tells the
 * message page to reload. Text messages become a local notification through
 * Common.sendNotification. A successful registration saves the device token, but only if no token
 * is stored yet.
 */
package com.elbevo.ccwk.sales.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elbevo.ccwk.sales.db.SalesDbHelper;
import com.elbevo.ccwk.tool.Common;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
	/**
	 * One intent is reused for every broadcast, so its action must match the action the message
	 * page listens for.
	 */
	private Intent globalIntent = new Intent("ReceiverNotification");
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor edit;
	private SalesDbHelper salesDbHelper;
	private String storeId, userId;
	private NotificationManager notificationManager;

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
		if (context == null || notifiShowedRlt == null) {
			return;
		}
		
		String title = notifiShowedRlt.getTitle();
		String content = notifiShowedRlt.getContent();
		
		// Custom content is expected to be JSON with "type" and "date" keys. If the "date" key is
		// missing, getString throws after type is already set, so the row is still stored with an
		// empty date.
		String customContent = notifiShowedRlt.getCustomContent();
		if (customContent.isEmpty() == false) {
			String type = "";
			String dateAdded = "";
			JSONObject customContentObj;
			
			try {
				customContentObj = new JSONObject(customContent);
				type = customContentObj.getString("type");
				dateAdded = customContentObj.getString("date");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// 如果是系统信息, 则添加到消息列表中, 否则只显示
			if (type.isEmpty() == false && type.equals("") == false) {
				sharedPreferences = context.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
				// An ID that was never saved defaults to an empty string, so the row is still
				// added with an empty store or user ID.
				storeId = sharedPreferences.getString("storeId", "");
				userId = sharedPreferences.getString("userId", "");
				// A fresh helper is created for each stored notification and closed right after
				// the single insert.
				salesDbHelper = new SalesDbHelper(context);
				
				JSONObject notification = new JSONObject();
				try {
					notification.put("store_id", storeId);
					notification.put("user_id", userId);
					notification.put("type", type);
					notification.put("title", title);
					notification.put("content", content);
					notification.put("date_added", dateAdded);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				salesDbHelper.addNotification(notification);
				salesDbHelper.close();
				// 通知消息页面刷新
				context.sendBroadcast(globalIntent);
			}
		}
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String title = message.getTitle();
		String content = message.getContent();
		
		// Title and content go straight into a local notification tied to "HomeActivity". Unlike
		// shown notifications, nothing is written to the database.
		Common.sendNotification(context, "newMessage", "HomeActivity", title, content, "0");
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		String result = null; 
		// 获取 app info 
        sharedPreferences = context.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
        String deviceToken = sharedPreferences.getString("deviceToken", "");
		
		// Once a token is saved, later registration results are ignored, even if they carry a
		// different token.
		if (deviceToken.isEmpty() || deviceToken.equals("")) {
			if (context == null || message == null) {
				return;
			}
			// Only error code 0 stores the token. On any other code nothing is saved, so a later
			// successful registration can still store one.
			if (errorCode == 0) {
				result = message.getToken();
				// 存储token
		        edit = sharedPreferences.edit();
				edit.putString("deviceToken", result);
				edit.commit();
			}
		}
	}
}
