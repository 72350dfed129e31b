package com.elbevo.ccwk.sales.chat;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.db.SalesDbHelper;
import com.elbevo.ccwk.sales.db.UnReadMessage;
import com.elbevo.ccwk.sales.db.WxUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.socket.SocketIO;

/** The chat's harder cases: a reconnect, owners taken elsewhere, a scrolled waiting list, a location. */
@RunWith(RobolectricTestRunner.class)
public class ChatCornerCasesTest extends ChatSupport {

	/** The owner's row in a waiting list opened now, once the app has handled what the server sent before. */
	private static View waitingRow(AccessWxUserActivity access, String nickname) throws Exception {
		emit(app().getSocket(), "shutdown", "o_nobody"); // answered after the events sent before it
		access.findViewById(R.id.unaccess_vipuser_count_layout).performClick();
		return row(open(access, UnAccessWxUserActivity.class).findViewById(R.id.unaccess_vipuser_list), nickname);
	}

	@Test
	public void aReconnectRebuildsTheWaitingListCountingEachMessageOnce() throws Exception {
		// written while nobody is connected: the server hands them over as one batch when the app connects
		fanWrites("o_batch", "林先生", "type", "1", "content", "你好");
		fanWrites("o_batch", "林先生", "type", "4", "content", "", "media", "amr");
		fanWrites("o_batch", "林先生", "type", "1", "content", "");
		fanWrites("o_batch", "林先生", "type", "1", "content", "在吗");
		fanWrites("o_away", "周子涵", "type", "1", "content", "我先问问");
		AccessWxUserActivity access = openFromHome(AccessWxUserActivity.class);
		SalesDbHelper db = SalesDbHelper.getInstance(access);
		// both texts, and the voice once it is downloaded
		waitFor(() -> db.getUnReadMessages(STORE_ID, "1", "o_batch").size() == 3);
		List<String> texts = new ArrayList<>();
		for (UnReadMessage message : db.getUnReadMessages(STORE_ID, "1", "o_batch")) {
			texts.add(message.getContent());
		}
		assertTrue(texts.toString(), texts.contains("你好") && texts.contains("在吗"));
		// the newest text and the voice counted once
		String row = texts(waitingRow(access, "林先生"));
		assertTrue(row, row.matches("3\\|\\d\\d:\\d\\d\\|林先生\\|在吗\\|接入\\|\\|"));
		TextView banner = access.findViewById(R.id.unaccess_vipuser_count);
		int waiting = Integer.parseInt(banner.getText().toString().replace("位用户等待接入", ""));
		// offline, 李四 takes 周子涵; connected again, the server hands the same batch over
		app().getSocket().disconnect();
		emit(otherPhone("2", "李四"), "join", "o_away");
		access.findViewById(R.id.unaccess_vipuser_count_layout).performClick(); // the waiting list restarts the service
		open(access, UnAccessWxUserActivity.class);
		startChatService();
		assertEquals(row, texts(waitingRow(access, "林先生")));
		assertNull(waitingRow(access, "周子涵"));
		assertEquals((waiting - 1) + "位用户等待接入", banner.getText().toString());
		// another staff member takes the owner, so that later connections are not handed the voice again
		emit(otherPhone("2", "李四"), "join", "o_batch");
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
		tap(access.findViewById(R.id.access_vipuser_list), "何先生");
		ChatActivity chat = open(access, ChatActivity.class);
		assertEquals("何先生的问题", ((TextView) chat.findViewById(R.id.content_tv)).getText().toString());
	}

	/** The position of the owner with this nickname in the waiting list, or -1. */
	private static int position(ListView list, String nickname) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (nickname.equals(((WxUser) list.getAdapter().getItem(i)).getNickName())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void ownersTakenByOthersLeaveAScrolledWaitingListOneAfterAnother() throws Exception {
		for (int i = 1; i <= 12; i++) {
			fanWrites("o_queue" + i, "排队" + i, "type", "1", "content", "请问" + i);
		}
		UnAccessWxUserActivity waiting = openFromHome(UnAccessWxUserActivity.class);
		ListView list = waiting.findViewById(R.id.unaccess_vipuser_list);
		waitFor(() -> position(list, "排队12") >= 0);
		emit(app().getSocket(), "shutdown", "o_nobody"); // the batch's reloads are done before the list is scrolled
		shadowOf(Looper.getMainLooper()).idle();
		int count = list.getAdapter().getCount();
		list.setSelection(count - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		String last = ((WxUser) list.getAdapter().getItem(count - 1)).getNickName();
		String beforeLast = ((WxUser) list.getAdapter().getItem(count - 2)).getNickName();
		SocketIO lisi = otherPhone("2", "李四");
		for (String nickname : new String[] { beforeLast, last }) {
			String openId = ((WxUser) list.getAdapter().getItem(position(list, nickname))).getWxOpenId();
			assertEquals(0, emit(lisi, "join", openId).getInt("errcode"));
			waitFor(() -> position(list, nickname) == -1);
		}
		assertEquals(count - 2, list.getAdapter().getCount());
		// two on screen taken at once, the upper one first; then the first row, scrolled out of sight
		String upper = ((WxUser) list.getAdapter().getItem(count - 4)).getNickName();
		String lower = ((WxUser) list.getAdapter().getItem(count - 3)).getNickName();
		String first = ((WxUser) list.getAdapter().getItem(0)).getNickName();
		for (int i : new int[] { count - 4, count - 3 }) {
			assertEquals(0, emit(lisi, "join", ((WxUser) list.getAdapter().getItem(i)).getWxOpenId()).getInt("errcode"));
		}
		emit(app().getSocket(), "shutdown", "o_nobody"); // answered after the app has handled both
		waitFor(() -> position(list, upper) == -1 && position(list, lower) == -1);
		assertTrue(list.getFirstVisiblePosition() > 0);
		assertEquals(0, emit(lisi, "join", ((WxUser) list.getAdapter().getItem(0)).getWxOpenId()).getInt("errcode"));
		waitFor(() -> position(list, first) == -1);
		assertEquals(count - 5, list.getAdapter().getCount());
	}

	@Test
	public void aLocationToastShowsTheAddress() throws Exception {
		fanWrites("o_loc1", "方女士", "type", "1", "content", "我在路上");
		fanWrites("o_loc2", "石先生", "type", "1", "content", "怎么走");
		emit(otherPhone("1", "张三"), "join", "o_loc1");
		AccessWxUserActivity access = openFromHome(AccessWxUserActivity.class);
		waitFor(() -> row(access.findViewById(R.id.access_vipuser_list), "方女士"));
		fanWrites("o_loc2", "石先生", "type", "3", "content", "", "label", "天河路385号", "image_uri", "", "request_uri", "");
		waitForToast("石先生:天河路385号");
		access.findViewById(R.id.unaccess_vipuser_count_layout).performClick();
		open(access, UnAccessWxUserActivity.class);
		fanWrites("o_loc1", "方女士", "type", "3", "content", "", "label", "体育西路1号", "image_uri", "", "request_uri", "");
		waitForToast("方女士:体育西路1号");
	}
}
