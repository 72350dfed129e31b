// Stand-in for the Tencent XG push SDK (an outside push service, not rebuilt): a notification the push service
// showed, read from its broadcast (see XGPushBaseReceiver).
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushShowedResult {

	private final String title, content, customContent;

	XGPushShowedResult(Intent intent) {
		title = intent.getStringExtra("title");
		content = intent.getStringExtra("content");
		customContent = intent.getStringExtra("custom_content");
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/** The JSON text the sender attached, "" when none. */
	public String getCustomContent() {
		return customContent == null ? "" : customContent;
	}
}
