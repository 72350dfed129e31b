// Stand-in for the Tencent XG push SDK (an outside push service, not rebuilt): the calls the app makes.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

	/**
	 * Registers the device with the push service; the stand-in has no service to register with.
	 */
	public static void registerPush(Context context) {
	}
}
