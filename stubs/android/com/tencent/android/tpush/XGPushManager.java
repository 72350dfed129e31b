// Stand-in for the Tencent XG push SDK (an outside push service, not rebuilt): the calls the app makes.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;

public class XGPushManager {

	/**
	 * Registers the device with the push service; the stand-in has no service to register with.
	 */
	public static void registerPush(Context context) {
	}

	/**
	 * The click on a push notification that started this activity, or null when none did. It is
	 * given once: later calls for the same start return null.
	 */
	public static XGPushClickedResult onActivityStarted(Activity activity) {
		String key = XGPushClickedResult.class.getName();
		XGPushClickedResult click = (XGPushClickedResult) activity.getIntent().getSerializableExtra(key);
		activity.getIntent().removeExtra(key);
		return click;
	}
}
