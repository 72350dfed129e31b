// Stand-in for the Tencent XG push SDK (an outside push service, not rebuilt): the calls the app makes.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class XGPushManager {

	/**
	 * Registers the device with the push service: the service answers, as its feedback broadcast to the app's
	 * receiver, a new device token.
	 */
	public static void registerPush(Context context) {
		Intent result = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName());
		result.putExtra("type", "register").putExtra("error_code", 0).putExtra("token", UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(result);
	}

	/**
	 * The tap on a notification that opened this activity, or null when none did. The push service opens the activity
	 * with an Intent of action ACTION_FEEDBACK, "type" = "clicked", "title", "content" and "custom_content". The tap
	 * is given once: later calls for the same start return null.
	 */
	public static XGPushClickedResult onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		if (!XGPushBaseReceiver.ACTION_FEEDBACK.equals(intent.getAction()) || !"clicked".equals(intent.getStringExtra("type"))) {
			return null;
		}
		intent.removeExtra("type");
		return new XGPushClickedResult(intent);
	}
}
