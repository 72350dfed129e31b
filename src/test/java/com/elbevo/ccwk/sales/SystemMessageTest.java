/*
 * Checks the system-message list reached from Home against messages seeded through the backend's
 * simulate route: paging by ten, marking one message and then all as read, the read state of
 * recycled rows, and opening the chat for a message tied to an owner. The first test's steps only
 * work in their order, because each later assertion relies on the read state set before it. The
 * second test logs in as lisi and expects that user's list to be empty.
 */
package com.elbevo.ccwk.sales;

import static com.elbevo.ccwk.sales.SettingsTest.fromHome;
import static com.elbevo.ccwk.sales.TestSupport.*;
import static com.elbevo.ccwk.sales.chat.ChatSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.chat.ChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** System messages from Home: paging, marking read, the chat with the owner a message is about. */
@RunWith(RobolectricTestRunner.class)
public class SystemMessageTest {

	@Test
	public void pagesMarkReadAndOpenTheChat() throws Exception {
		String token = login();
		// Eleven messages for user_id 1, one more than a page: the first load shows ten and
		// load-more brings exactly one. Only message 11 carries an owner's openid.
		for (int i = 1; i <= 11; i++) {
			call("simulate/system_message", "store_id", STORE_ID, "user_id", "1", "title", "消息" + i, "content", "<p>内容" + i + "</p>",
					"type", "1", "ref_id", "", "wx_openid", i == 11 ? "owner-11" : "");
		}
		Activity screen = fromHome(R.id.system_message_tv);
		ListView list = (ListView) screen.findViewById(R.id.system_message_list);
		// The list has a footer, so its adapter is a HeaderViewListAdapter. The wrapped adapter
		// holds only the message rows, so its counts (10, then 11) leave the footer out.
		SystemMessageListViewAdapter adapter = (SystemMessageListViewAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		TextView loadMore = (TextView) screen.findViewById(R.id.load_more_tv);
		waitFor(() -> loadMore.getText().toString().equals("继续加载"));
		assertEquals(10, adapter.getCount());
		loadMore.performClick();
		waitFor(() -> loadMore.getText().toString().equals("已加载完"));
		assertEquals(11, adapter.getCount());

		// Newest first, so message 11 comes before the others. Its content "<p>内容11</p>" must show
		// as plain text without the tags.
		View newest = row(list, "消息11");
		assertEquals("内容11", text(newest, R.id.content_tv));
		// Position 1 is message 10. On the server, index 1 must hold the same id with is_read 1
		// while index 2 stays 0, so the mark changed only that message.
		String secondId = (String) adapter.getItem(1).get("systemMessageId");
		row(list, "消息10").findViewById(R.id.is_read_tv).performClick();
		waitForToast("标记为已阅读成功");
		JSONArray onServer = call("system/message/gets", "store_id", STORE_ID, "access_token", token).getJSONArray("system_messages");
		assertEquals(secondId + " 1 0", onServer.getJSONObject(1).getString("id") + " " + onServer.getJSONObject(1).getString("is_read") + " "
				+ onServer.getJSONObject(2).getString("is_read"));
		// scrolled down, a row reused for an unread message can be marked
		int read = screen.getResources().getColor(R.color.is_read_pressed_color);
		// Scrolls each message into view, then checks every visible child. An is_read view must
		// either be in the read colour or be enabled with a click listener, so a recycled row
		// never carries another message's read state.
		for (int position = 0; position < adapter.getCount(); position++) {
			row(list, (String) adapter.getItem(position).get("title"));
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView isRead = (TextView) list.getChildAt(i).findViewById(R.id.is_read_tv);
				assertTrue(isRead == null || isRead.getCurrentTextColor() == read || isRead.isEnabled() && isRead.hasOnClickListeners());
			}
		}
		// the next page rebinds the rows: the marked one stays read
		loadMore.performClick();
		waitFor(() -> loadMore.getText().toString().equals("已加载完"));
		assertEquals(11, adapter.getCount());
		TextView marked = (TextView) row(list, "消息10").findViewById(R.id.is_read_tv);
		assertEquals(read, marked.getCurrentTextColor());
		assertFalse(marked.hasOnClickListeners());

		screen.findViewById(R.id.mark_all_read_tv).performClick();
		waitForToast("全部标记为已阅读成功");
		// Mark-all reloads the first page. The wait expects the list cut back to ten rows with the
		// tenth marked read, even after the scroll during the reload.
		list.scrollListBy(list.getHeight()); // scrolled before page 1 is back
		waitFor(() -> adapter.getCount() == 10 && adapter.getItem(9).get("isRead").equals("1"));

		// A message without an openid hides its chat icon. Message 11's icon opens ChatActivity
		// with wxOpenId "owner-11".
		assertEquals(View.GONE, row(list, "消息10").findViewById(R.id.chat_iv).getVisibility());
		row(list, "消息11").findViewById(R.id.chat_iv).performClick();
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("owner-11", chat.getStringExtra("wxOpenId"));
	}

	@Test
	public void anEmptyListSaysThereAreNoSystemMessages() throws Exception {
		login("lisi", "654321");
		TextView loadMore = (TextView) fromHome(R.id.system_message_tv).findViewById(R.id.load_more_tv);
		// The footer text that says there are no system messages is the only sign of an empty list
		// that is checked.
		waitFor(() -> loadMore.getText().toString().equals("没有系统消息"));
	}
}
