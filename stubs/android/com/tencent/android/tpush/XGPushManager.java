// Stand-in for the Tencent XG push SDK (an outside push service, not rebuilt): the calls the app makes.
package com.tencent.android.tpush;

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
}
