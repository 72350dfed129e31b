// Stand-in for the Tencent XG push SDK (an outside push service, not rebuilt): a click on a push notification.
package com.tencent.android.tpush;

import java.io.Serializable;

/**
 * A click on a push notification, handed to the activity it opens in that activity's Intent, under
 * this class's name; XGPushManager.onActivityStarted gives it back.
 */
public class XGPushClickedResult implements Serializable {

	private final String customContent;

	public XGPushClickedResult(String customContent) {
		this.customContent = customContent;
	}

	/** The push's custom content, a JSON object as text. */
	public String getCustomContent() {
		return customContent;
	}
}
