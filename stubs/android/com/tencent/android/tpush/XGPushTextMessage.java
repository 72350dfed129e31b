// Stand-in for the Tencent XG push SDK (an outside push service, not rebuilt): a pass-through message, read from
// the push service's broadcast (see XGPushBaseReceiver).
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushTextMessage {

	private final String title, content;

	XGPushTextMessage(Intent intent) {
		title = intent.getStringExtra("title");
		content = intent.getStringExtra("content");
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
