// Stand-in for the Tencent XG push SDK (an outside push service, not rebuilt): the outcome of a registration, read
// from the push service's broadcast (see XGPushBaseReceiver).
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushRegisterResult {

	private final String token;

	XGPushRegisterResult(Intent intent) {
		token = intent.getStringExtra("token");
	}

	/** The device token the push service gave this device. */
	public String getToken() {
		return token;
	}
}
