package com.elbevo.ccwk.sales;

import static com.elbevo.ccwk.sales.SettingsTest.fromHome;
import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** System messages from Home: paging, marking read, the chat with the owner a message is about. */
@RunWith(RobolectricTestRunner.class)
public class SystemMessageTest {

	@Test
	public void pagesMarkReadAndOpenTheChat() throws Exception {
		String token = login();
		for (int i = 1; i <= 11; i++) {
			call("simulate/system_message", "store_id", STORE_ID, "user_id", "1", "title", "消息" + i, "content", "<p>内容" + i + "</p>",
					"type", "1", "ref_id", "", "wx_openid", i == 11 ? "owner-11" : "");
		}
		Activity screen = fromHome(R.id.system_message_tv);
		ListView list = (ListView) screen.findViewById(R.id.system_message_list);
		SystemMessageListViewAdapter adapter = (SystemMessageListViewAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		TextView loadMore = (TextView) screen.findViewById(R.id.load_more_tv);
		waitFor(() -> loadMore.getText().toString().equals("继续加载"));
		assertEquals(10, adapter.getCount());
		loadMore.performClick();
		waitFor(() -> loadMore.getText().toString().equals("已加载完"));
		assertEquals(11, adapter.getCount());

		View newest = adapter.getView(0, null, list);
		assertEquals("消息11 内容11", ((TextView) newest.findViewById(R.id.title_tv)).getText() + " " + ((TextView) newest.findViewById(R.id.content_tv)).getText());
		String secondId = (String) adapter.getItem(1).get("systemMessageId");
		adapter.getView(1, null, list).findViewById(R.id.is_read_tv).performClick();
		waitForToast("标记为已阅读成功");
		JSONArray onServer = call("system/message/gets", "store_id", STORE_ID, "access_token", token).getJSONArray("system_messages");
		assertEquals(secondId + " 1 0", onServer.getJSONObject(1).getString("id") + " " + onServer.getJSONObject(1).getString("is_read") + " "
				+ onServer.getJSONObject(2).getString("is_read"));

		screen.findViewById(R.id.mark_all_read_tv).performClick();
		waitForToast("全部标记为已阅读成功");
		waitFor(() -> adapter.getCount() == 10 && adapter.getItem(9).get("isRead").equals("1"));

		assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.chat_iv).getVisibility());
		adapter.getView(0, null, list).findViewById(R.id.chat_iv).performClick();
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("owner-11", chat.getStringExtra("wxOpenId"));
	}

	@Test
	public void anEmptyListSaysThereAreNoSystemMessages() throws Exception {
		login("lisi", "654321");
		TextView loadMore = (TextView) fromHome(R.id.system_message_tv).findViewById(R.id.load_more_tv);
		waitFor(() -> loadMore.getText().toString().equals("没有系统消息"));
	}

	@Test
	public void aReusedRowMarksItsOwnMessage() throws Exception {
		SystemMessageListViewAdapter adapter = new SystemMessageListViewAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>());
		adapter.addItem("1", "消息1", "内容1", "0", "2026-08-01 10:00:00", "1", "", "");
		adapter.addItem("2", "消息2", "内容2", "1", "2026-08-01 10:00:00", "1", "", "");
		adapter.addItem("3", "消息3", "内容3", "0", "2026-08-01 10:00:00", "1", "", "");
		List<String> marked = new ArrayList<>();
		adapter.setOnMarkReadClickListener(marked::add);
		View row = adapter.getView(0, null, null);
		row.findViewById(R.id.is_read_tv).performClick();
		// the row now shows message 2 (read), then message 3 (unread)
		adapter.getView(1, row, null).findViewById(R.id.is_read_tv).performClick();
		adapter.getView(2, row, null);
		assertTrue(row.findViewById(R.id.is_read_tv).isEnabled());
		row.findViewById(R.id.is_read_tv).performClick();
		assertEquals("[1, 3]", marked.toString());
	}
}
