// Stand-in for the Tencent XG push SDK (an outside push service, not rebuilt): the receiver base class the app extends.
// The push service (XGPushManager here, or a test standing in for the service) sends the app one of two broadcasts:
//   ACTION_PUSH_MESSAGE with "type" = "notification" (a notification it showed) or "text" (a pass-through message),
//     and the extras "title", "content", "custom_content" (a JSON text the sender chose);
//   ACTION_FEEDBACK with "type" = "register", "token" and "error_code" (0 = done).
// The app asks for nothing else (no unregistering, no tags), so its other callbacks get no broadcast here.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each broadcast of the push service to the callback the app overrides.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = String.valueOf(intent.getStringExtra("type"));
		if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			if (type.equals("notification")) {
				onNotifactionShowedResult(context, new XGPushShowedResult(intent));
			} else if (type.equals("text")) {
				onTextMessage(context, new XGPushTextMessage(intent));
			}
		} else if (ACTION_FEEDBACK.equals(intent.getAction()) && type.equals("register")) {
			onRegisterResult(context, intent.getIntExtra("error_code", 0), new XGPushRegisterResult(intent));
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
