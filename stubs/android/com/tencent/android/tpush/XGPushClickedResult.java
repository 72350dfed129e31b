// Stand-in for the Tencent XG push SDK (an outside push service, not rebuilt): a tap on a notification the push
// service showed, read from the Intent the tap opened an activity with (see XGPushManager.onActivityStarted).
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushClickedResult {

	private final String customContent;

	XGPushClickedResult(Intent intent) {
		customContent = intent.getStringExtra("custom_content");
	}

	/** The JSON text the sender attached to the tapped notification, "" when none. */
	public String getCustomContent() {
		return customContent == null ? "" : customContent;
	}
}
