/*
 * Feeds the app's push receiver by broadcasting the push service's message action directly.
 * Effects are then checked through the notification list screen and the shadow notification
 * manager. The test expects a notification push with custom content to be stored and listed, and a
 * text push to post a status-bar notification.
 */
package com.elbevo.ccwk.sales;

import static com.elbevo.ccwk.sales.SettingsTest.fromHome;
import static com.elbevo.ccwk.sales.SettingsTest.open;
import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes: a notification the push service showed is stored and listed; a pass-through message is notified. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** The push service's broadcast of a message to the app. */
	private void push(String type, String title, String content, String customContent) {
		Context app = RuntimeEnvironment.getApplication();
		// setPackage limits the broadcast to this app; each extra carries one field of a pushed
		// message.
		app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName()).putExtra("type", type)
				.putExtra("title", title).putExtra("content", content).putExtra("custom_content", customContent));
		// Broadcasts are delivered on the main looper, so idling it runs the receiver before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPushIsStoredAndListedAndAPassThroughMessageIsNotified() throws Exception {
		login();
		Activity notifications = open(fromHome(R.id.settings_tv), R.id.system_message_layout);
		// The adapter is read once and checked again after the pushes, so the screen must refresh
		// this same adapter.
		ListAdapter list = ((ListView) notifications.findViewById(R.id.notification_list)).getAdapter();
		assertEquals(0, list.getCount());
		push("notification", "到店提醒", "粤A12345已到店", "{\"type\":\"camera\",\"date\":\"2026-08-01 09:30:00\"}");
		push("notification", "活动通知", "周末洗车八折", "");
		// A count of 1 after two pushes requires that the second, whose custom content is empty,
		// is not listed.
		assertEquals(1, list.getCount());
		com.elbevo.ccwk.sales.db.Notification stored = (com.elbevo.ccwk.sales.db.Notification) list.getItem(0);
		// The expected date is the one in the custom content's date field.
		assertEquals("到店提醒 粤A12345已到店 2026-08-01 09:30:00", stored.getTitle() + " " + stored.getContent() + " " + stored.getDateAdded());

		push("text", "系统维护", "今晚22点系统维护", "");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The text push is expected to be the first notification the manager holds.
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("系统维护", shown.extras.getString(Notification.EXTRA_TITLE));
	}
}
