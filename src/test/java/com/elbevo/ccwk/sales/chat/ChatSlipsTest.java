package com.elbevo.ccwk.sales.chat;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.db.SalesDbHelper;
import com.elbevo.ccwk.sales.db.UnReadMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.socket.SocketIO;

/** The mended slips of the chat area. */
@RunWith(RobolectricTestRunner.class)
public class ChatSlipsTest extends ChatSupport {

	@Test
	public void anEmptyTextOrAVoiceDoesNotDropTheRestOfABatch() throws Exception {
		// written while nobody is connected: the server hands them over as one batch when the app connects
		fanWrites("o_batch", "林先生", "type", "1", "content", "你好");
		fanWrites("o_batch", "林先生", "type", "4", "content", "", "media", "amr");
		fanWrites("o_batch", "林先生", "type", "1", "content", "");
		fanWrites("o_batch", "林先生", "type", "1", "content", "在吗");
		AccessWxUserActivity access = openFromHome(AccessWxUserActivity.class);
		SalesDbHelper db = SalesDbHelper.getInstance(access);
		// both texts, and the voice once it is downloaded
		waitFor(() -> db.getUnReadMessages(STORE_ID, "1", "o_batch").size() == 3);
		List<String> texts = new ArrayList<>();
		for (UnReadMessage message : db.getUnReadMessages(STORE_ID, "1", "o_batch")) {
			texts.add(message.getContent());
		}
		assertTrue(texts.toString(), texts.contains("你好") && texts.contains("在吗"));
	}

	@Test
	public void everyOwnerTakenElsewhereGetsTheirMessagesInTheChat() throws Exception {
		AccessWxUserActivity access = openFromHome(AccessWxUserActivity.class);
		fanWrites("o_many1", "何先生", "type", "1", "content", "何先生的问题");
		fanWrites("o_many2", "吕女士", "type", "1", "content", "吕女士的问题");
		waitFor(() -> access.findViewById(R.id.unaccess_vipuser_count_layout).getVisibility() == View.VISIBLE);
		// the same staff member takes both on another phone; this phone hears of it when it connects again
		SocketIO otherPhone = otherPhone("1", "张三");
		emit(otherPhone, "join", "o_many1");
		emit(otherPhone, "join", "o_many2");
		app().getSocket().disconnect();
		access.findViewById(R.id.unaccess_vipuser_count_layout).performClick(); // the waiting list restarts the service
		open(access, UnAccessWxUserActivity.class);
		startChatService();
		ListView list = access.findViewById(R.id.access_vipuser_list);
		View row = waitFor(() -> row(list, "何先生"));
		list.performItemClick(row, list.getPositionForView(row), 0);
		ChatActivity chat = open(access, ChatActivity.class);
		assertEquals("何先生的问题", ((TextView) chat.findViewById(R.id.content_tv)).getText().toString());
	}
}
