/*
 * Drives the chat screens through Robolectric against the stub chat server, using the ChatSupport
 * steps: fanWrites posts simulated WeChat messages, openFromHome logs in and starts ChatService,
 * otherPhone opens a second socket as another staff member, and emit blocks until the server acks.
 * Most checks poll with waitFor, because socket events reach the app on other threads. Emitting
 * "shutdown" for a fan nobody has is used as a barrier before asserting that something did not
 * happen. The inherited @After step closes every socket a test opened, so no event spills into the
 * next test.
 */
package com.elbevo.ccwk.sales.chat;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import io.socket.SocketIO;

/** The chat screens, from Home's WeChat entry, against the stub chat server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatSupport {

	@Test
	public void aNewOwnerWaitsWithUnreadCountAndNotification() throws Exception {
		// The screen and its connection come up before the fan writes, so both messages reach the
		// app as live events rather than in the first list load.
		AccessWxUserActivity access = openFromHome(AccessWxUserActivity.class);
		fanWrites("o_wait", "王先生", "type", "1", "content", "你好");
		fanWrites("o_wait", "王先生", "type", "1", "content", "<b>在吗</b>");
		// The notification shows the second message with its markup removed: "<b>在吗</b>" becomes
		// "在吗".
		waitFor(() -> "王先生:在吗".equals(notificationText()));
		// Reads the notification posted under id 1. Its PendingIntent's saved Intent shows which
		// screen a tap opens and which fan it carries.
		Intent tap = shadowOf(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1).contentIntent).getSavedIntent();
		// Class name and extra are joined so that one assertion reports both on a mismatch.
		assertEquals(UnAccessWxUserActivity.class.getName() + " o_wait", tap.getComponent().getClassName() + " " + tap.getStringExtra("wxOpenId"));
		// an empty text changes neither the row nor the notification
		app().getSystemService(NotificationManager.class).cancelAll();
		// Notifications are cleared first, so any notification from this empty message would be
		// the only one present.
		fanWrites("o_wait", "王先生", "type", "1", "content", "");
		emit(app().getSocket(), "shutdown", "o_nobody"); // answered after the app has handled the message
		// The barrier's ack has already come back, so null here means the empty message posted
		// nothing, not that it has not arrived yet.
		assertNull(notificationText());
		TextView banner = access.findViewById(R.id.unaccess_vipuser_count);
		// Only the suffix is checked, since the count in front of it is not asserted here.
		assertTrue(banner.getText().toString().endsWith("位用户等待接入"));
		access.findViewById(R.id.unaccess_vipuser_count_layout).performClick();
		UnAccessWxUserActivity waiting = open(access, UnAccessWxUserActivity.class);
		View row = row(waiting.findViewById(R.id.unaccess_vipuser_list), "王先生");
		// Three messages were sent but only the two with text are counted, so the empty one left
		// the unread total at 2.
		assertEquals("2", ((TextView) row.findViewById(R.id.unread_message_total_tv)).getText().toString());
		assertEquals("在吗", ((TextView) row.findViewById(R.id.recently_message_tv)).getText().toString());
	}

	@Test
	public void takingOverMovesTheMessagesToTheChatAndAnotherStaffMemberIsRefused() throws Exception {
		// Both fans write before the app starts, so they are already waiting when the list first
		// loads.
		fanWrites("o_take", "赵女士", "type", "1", "content", "想预约保养");
		fanWrites("o_race", "钱先生", "type", "1", "content", "有人吗");
		UnAccessWxUserActivity waiting = openFromHome(UnAccessWxUserActivity.class);
		ListView list = waiting.findViewById(R.id.unaccess_vipuser_list);
		tap(list, "赵女士");
		ChatActivity chat = open(waiting, ChatActivity.class);
		// The message written while the owner waited appears in the chat once this staff member
		// takes over.
		assertTrue(texts(chat.findViewById(R.id.chat_list)).contains("想预约保养"));

		// 李四 takes 钱先生 just before this staff member taps him
		SocketIO lisi = otherPhone("2", "李四");
		// The other phone's join must succeed (errcode 0) before this app tries, so this app's tap
		// is the one that loses.
		assertEquals(0, emit(lisi, "join", "o_race").getInt("errcode"));
		View taken = row(list, "钱先生"); // the list has not heard of it yet
		// Taps the stale row, which the list still shows.
		list.performItemClick(taken, list.getPositionForView(taken), 0);
		waitForToast("该车主已被李四客服接入");
		// After refusing, the app drops the owner from its waiting list.
		waitFor(() -> row(list, "钱先生") == null);
	}

	/** Takes over a waiting owner from the waiting list and returns the chat window that opens. */
	private ChatActivity takeOver(String nickname) throws Exception {
		UnAccessWxUserActivity waiting = openFromHome(UnAccessWxUserActivity.class);
		// tap waits for the row, because the waiting list fills asynchronously after the screen
		// opens.
		tap(waiting.findViewById(R.id.unaccess_vipuser_list), nickname);
		return open(waiting, ChatActivity.class);
	}

	@Test
	public void chatReadsAndSendsAndOpensOwnerInfoAndServerHistory() throws Exception {
		fanWrites("o_chat", "孙先生", "type", "1", "content", "明天能来保养吗");
		ChatActivity chat = takeOver("孙先生");
		ListView messages = chat.findViewById(R.id.chat_list);
		// Written after the takeover, so it arrives as a live event in the open chat.
		fanWrites("o_chat", "孙先生", "type", "1", "content", "下午三点到");
		waitFor(() -> texts(messages).contains("下午三点到"));
		fanWrites("o_chat", "孙先生", "type", "4", "content", "http://chat.example/wx_media/lost.amr"); // its file cannot be downloaded
		// Three fan messages so far. The voice whose file failed to download still takes a row.
		waitFor(() -> messages.getCount() == 3);
		((TextView) chat.findViewById(R.id.content_et)).setText("好的，恭候");
		chat.findViewById(R.id.send_btn).performClick();
		// texts() joins adjacent TextViews with "|", so this matches the sender's name directly
		// followed by the sent text in one row.
		waitFor(() -> texts(messages).contains("张三|好的，恭候"));

		chat.findViewById(R.id.more_btn).performClick();
		// The more button opens a popup window, and its entries are reached through the latest
		// popup's content view.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.wx_user_info_layout).performClick();
		WxUserActivity info = open(chat, WxUserActivity.class);
		assertEquals("o_chat", info.getIntent().getStringExtra("wxOpenId"));
		// its member lookup answers before the test goes on, so that no answer reaches a later test
		waitFor(() -> info.findViewById(R.id.user_layout).getVisibility() == View.VISIBLE);
		// a fan bound to no member: the WeChat profile only
		assertEquals(View.GONE + " " + View.VISIBLE, info.findViewById(R.id.vip_user_layout).getVisibility() + " " + info.findViewById(R.id.wx_user_layout).getVisibility());
		chat.findViewById(R.id.more_btn).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.chat_history_layout).performClick();
		ChatHistoryActivity history = open(chat, ChatHistoryActivity.class);
		waitFor(() -> texts(history.findViewById(R.id.chat_history_list)).contains("张三|好的，恭候"));
		// The history shows both sides of the conversation, each with its sender's name.
		assertTrue(texts(history.findViewById(R.id.chat_history_list)).contains("孙先生|下午三点到"));

		chat.findViewById(R.id.back_ibtn).performClick();
		// Leaving the chat by its back button sets result code 1000.
		assertEquals(1000, shadowOf(chat).getResultCode());
	}

	/** The menu button of a swiped list row: its title, or "menu_<index>". */
	private static void menu(View row, String button) {
		// Swipe-menu buttons are found by content description, either their title or
		// "menu_<index>". get(0) throws when nothing matches, which fails the test.
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		row.findViewsWithText(found, button, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}

	@Test
	public void givingUpAndDeletingOwners() throws Exception {
		fanWrites("o_quit", "周女士", "type", "1", "content", "不用了");
		fanWrites("o_gone", "吴先生", "type", "1", "content", "谢谢");
		fanWrites("o_later", "冯女士", "type", "1", "content", "改天吧");
		fanWrites("o_spam", "广告", "type", "1", "content", "优惠大促");
		// This second socket takes three owners under user id 1, so the access list shows them
		// once the app opens.
		SocketIO otherPhone = otherPhone("1", "张三");
		emit(otherPhone, "join", "o_quit");
		emit(otherPhone, "join", "o_gone");
		emit(otherPhone, "join", "o_later");
		AccessWxUserActivity access = openFromHome(AccessWxUserActivity.class);
		ListView list = access.findViewById(R.id.access_vipuser_list);
		// The list loads asynchronously, so the test waits for all three rows.
		waitFor(() -> row(list, "周女士") != null && row(list, "吴先生") != null && row(list, "冯女士") != null);

		// deleted and given up one after the other, before the server answers
		menu(row(list, "吴先生"), "menu_1");
		// The give-up request is sent while the delete request may still be pending, so their
		// answers can arrive in either order.
		menu(row(list, "周女士"), "放弃接入");
		waitForToast("放弃接入成功");
		waitFor(() -> row(list, "吴先生") == null);
		// Giving up keeps her row in this list.
		assertNotNull(row(list, "周女士"));
		// Giving up still frees her on the server, so another staff member's join now succeeds.
		assertEquals(0, emit(otherPhone("2", "李四"), "join", "o_quit").getInt("errcode"));
		// deleted while a message of hers reloads the list
		fanWrites("o_later", "冯女士", "type", "1", "content", "再见");
		emit(app().getSocket(), "shutdown", "o_nobody"); // answered after the app has handled the message
		// The delete is tapped only after the app has handled her new message, so it meets the
		// list reload that message started.
		menu(row(list, "冯女士"), "menu_1");
		waitFor(() -> row(list, "冯女士") == null);

		access.findViewById(R.id.unaccess_vipuser_count_layout).performClick();
		UnAccessWxUserActivity waiting = open(access, UnAccessWxUserActivity.class);
		ListView waitingList = waiting.findViewById(R.id.unaccess_vipuser_list);
		// The spam fan was never taken, so it is deleted from the waiting list rather than the
		// access list.
		menu(waitFor(() -> row(waitingList, "广告")), "menu_1");
		waitFor(() -> row(waitingList, "广告") == null);
	}

	@Test
	public void ownerInfoShowsProfileAndMemberAndCallsTheMember() throws Exception {
		// Adds a member with the fan's mobile number, authorised by a fresh login token.
		call("member/vip_user/add", "store_id", STORE_ID, "access_token", login(), "name", "刘强", "mobile", "13800138000", "sex", "1");
		// the fan binds their WeChat account to the membership on the store's WeChat account
		call("simulate/wx_bind", "store_id", STORE_ID, "wx_openid", "o_info", "mobile", "13800138000");
		fanWrites("o_info", "强哥", "type", "1", "content", "查下我的会员");
		ChatActivity chat = takeOver("强哥");
		chat.findViewById(R.id.more_btn).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.wx_user_info_layout).performClick();
		WxUserActivity info = open(chat, WxUserActivity.class);
		waitFor(() -> info.findViewById(R.id.user_layout).getVisibility() == View.VISIBLE);
		// The regex removes the label TextViews, leaving only values in layout order. sex "1"
		// shows as 男, and the fanWrites defaults give the area "广东 广州 中国".
		assertEquals("强哥|男|广东 广州 中国|刘强|正式会员|13800138000|", texts(info.findViewById(R.id.user_layout)).replaceAll("昵称\\||性别\\||地区\\||会员姓名\\||会员状态\\||手机\\|", ""));
		info.findViewById(R.id.mobile_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Tapping the mobile row asks for confirmation before dialling.
		assertEquals("确定拨打13800138000吗?", ((TextView) dialog.findViewById(R.id.dialog_title_tv)).getText().toString());
		dialog.findViewById(R.id.ok_btn).performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		// Confirming starts an ACTION_CALL Intent with a tel: URI for the member's number.
		assertEquals(Intent.ACTION_CALL + " tel:13800138000", call.getAction() + " " + call.getData());
	}

	/** A pull down on the list, past the distance that starts a refresh. */
	private static void pullDown(View view) {
		// All events share one timestamp. The finger moves from y 20 to y 400, a 380-pixel drag.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	@Test
	public void serverHistoryPagesBackShowsEachTypeAndPlaysVoice() throws Exception {
		fanWrites("o_hist", "郑先生", "type", "1", "content", "最早的一句");
		ChatActivity chat = takeOver("郑先生");
		fanWrites("o_hist", "郑先生", "type", "1", "content", "第二句");
		// Types 2 to 6 are picture, location, voice, video and link, in that order. This is the
		// visibility order the test checks later.
		fanWrites("o_hist", "郑先生", "type", "2", "content", "", "media", "jpeg");
		fanWrites("o_hist", "郑先生", "type", "3", "content", "", "label", "天河路385号", "image_uri", "", "request_uri", "");
		// The stub's answer holds the voice's media URL, which is kept so that ShadowMediaPlayer
		// can be told about it.
		String voice = fanWrites("o_hist", "郑先生", "type", "4", "content", "", "media", "amr").getString("content");
		fanWrites("o_hist", "郑先生", "type", "5", "content", "", "media", "mp4");
		fanWrites("o_hist", "郑先生", "type", "6", "content", "", "title", "保养套餐", "description", "五折", "url", "http://chat.example/a");
		// 2 texts, 5 typed messages and 5 questions make the 12 rows waited for below.
		for (int i = 1; i <= 5; i++) {
			fanWrites("o_hist", "郑先生", "type", "1", "content", "第" + i + "个问题");
		}
		ListView chatList = chat.findViewById(R.id.chat_list);
		waitFor(() -> chatList.getAdapter().getCount() == 12); // the voice and the video once downloaded
		chat.findViewById(R.id.more_btn).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.chat_history_layout).performClick();
		ChatHistoryActivity history = open(chat, ChatHistoryActivity.class);
		PullToRefreshListView pull = history.findViewById(R.id.chat_history_list);
		ListView list = pull.getRefreshableView();
		// The first page holds 10 messages. HeaderViewListAdapter adds 2 more rows for the
		// pull-to-refresh wrapper views.
		waitFor(() -> list.getAdapter().getCount() == 10 + 2);
		// without network a pull down stops spinning, and the next pull gets the page
		app().setNetState(false);
		pullDown(pull);
		// With the app's network flag off, the pull ends with this toast instead of a request.
		waitForToast("网络连接不可用、请检查网络设置");
		assertFalse(texts(pull).contains("获取消息中"));
		app().setNetState(true);
		pullDown(pull);
		// The second pull loads the remaining 2 of the 12 messages, and the toast says nothing
		// older remains.
		waitForToast("聊天记录已获取完");
		ListAdapter messages = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(12, messages.getCount());
		// The oldest message comes first, showing the earlier page was placed above the first one.
		assertEquals("郑先生|最早的一句|", texts(messages.getView(0, null, list)));
		// Each index is the view that must be visible for that message: two texts, then picture,
		// location, voice, video and the link shown as text.
		int[] shown = { R.id.content_tv, R.id.content_tv, R.id.picture_iv, R.id.position_iv, R.id.yuyin_iv, R.id.video_iv, R.id.content_tv };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(View.VISIBLE, messages.getView(i, null, list).findViewById(shown[i]).getVisibility());
		}
		assertTrue(texts(messages.getView(6, null, list)).contains("标题:保养套餐\n描述:五折"));
		waitFor(() -> ((ImageView) messages.getView(2, null, list).findViewById(R.id.picture_iv)).getDrawable() != null);

		// The voice gets a 2000 ms duration and a 1000 ms preparation delay, so playback can only
		// begin after the clock moves on.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2000, 1000)); // loads in a second
		long tapped = SystemClock.uptimeMillis();
		messages.getView(4, null, list).findViewById(R.id.yuyin_iv).performClick();
		// An unchanged uptime shows the tap returned without blocking on preparation.
		assertEquals(tapped, SystemClock.uptimeMillis()); // the screen does not wait for it
		// Advancing the main looper by one second lets preparation finish, and playback starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(app().getMp().isPlaying());

		// nothing more: a pull down stops spinning at once
		pullDown(pull);
		// All pages are loaded, so this pull clears its spinner without waiting for a request.
		assertTrue(!texts(pull).contains("获取消息中"));
	}

	@Test
	public void fansListPagesAndSearchesAndOpensTheChat() throws Exception {
		// Twelve fans follow without writing anything, since no type or content is given.
		for (int i = 10; i < 22; i++) {
			fanWrites("o_fan" + i, "粉丝甲" + i);
		}
		WxFanUserActivity fans = openFromHome(WxFanUserActivity.class);
		ListView list = fans.findViewById(R.id.wx_fan_user_list);
		TextView footer = fans.findViewById(R.id.load_more_tv);
		// The first page holds 10 fans plus the footer row.
		waitFor(() -> list.getAdapter().getCount() == 10 + 1);
		assertEquals("继续加载", footer.getText().toString());
		footer.performClick();
		waitFor(() -> list.getAdapter().getCount() > 10 + 1);

		TextView key = fans.findViewById(R.id.key_et);
		key.setText("粉丝甲");
		// The search is handled only while the box has focus, so focus is set before the Enter key
		// is sent.
		shadowOf(fans).setCurrentFocus(key); // the user tapped into the box
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> list.getAdapter().getCount() == 10 + 1 && "继续加载".equals(footer.getText().toString()));
		footer.performClick();
		// The search matches all 12 fans: a first page of 10, then 2 more, and the footer says
		// loading is done.
		waitFor(() -> list.getAdapter().getCount() == 12 + 1 && "已加载完".equals(footer.getText().toString()));
		// The nickname is read from the first shown row, so the test does not depend on sort
		// order.
		String nickname = ((TextView) list.getChildAt(0).findViewById(R.id.nickname_tv)).getText().toString();
		tap(list, nickname);
		ChatActivity chat = open(fans, ChatActivity.class);
		assertEquals(nickname, ((TextView) chat.findViewById(R.id.title_tv)).getText().toString());
		// a key with a space
		fanWrites("o_fan_sp", "Tom Lee");
		key.setText("Tom Lee");
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The key containing a space still finds exactly one fan.
		waitFor(() -> list.getAdapter().getCount() == 1 + 1 && "已加载完".equals(footer.getText().toString()));
	}

	/** Tells the app the network changed to this state. */
	private static void network(boolean up) {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		// Wifi and mobile are both set, so the app sees the same state whichever network it
		// checks.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, true, state));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper runs the connectivity receiver before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theServiceStopsWithoutNetworkAndRestartsWhenItComesBack() throws Exception {
		AccessWxUserActivity access = openFromHome(AccessWxUserActivity.class);
		// Drains stops recorded earlier, so the next stop read belongs to the network loss.
		while (shadowOf(app()).getNextStoppedService() != null) {
			// the stops asked for before this point
		}
		network(false);
		assertEquals(ChatService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(app().isNetState());
		SocketIO connection = app().getSocket();
		// Robolectric only records the stop, so the test destroys the service itself.
		service.onDestroy(); // Android ends the stopped service
		assertFalse(connection.isConnected());

		fanWrites("o_offline", "陈先生", "type", "1", "content", "网络断了吗");
		network(true);
		assertTrue(app().isNetState());
		// Network back: the app asks to start the service again, and the test creates it and waits
		// for its socket.
		ChatService restarted = startChatService();
		// wifi joins the mobile network: the service restarts while connected and leaves one connection
		connection = app().getSocket();
		// Network is reported up a second time while the service is already connected.
		network(true);
		restarted.onDestroy();
		// Destroying the restarted service closes the connection that was current before that
		// second report.
		assertFalse(connection.isConnected());
		startChatService();
		fanWrites("o_offline", "陈先生", "type", "1", "content", "又连上了");
		emit(app().getSocket(), "shutdown", "o_nobody"); // answered after the app has handled the message
		access.findViewById(R.id.unaccess_vipuser_count_layout).performClick();
		UnAccessWxUserActivity waiting = open(access, UnAccessWxUserActivity.class);
		View row = waitFor(() -> row(waiting.findViewById(R.id.unaccess_vipuser_list), "陈先生"));
		// The message written offline and the one after reconnecting both count, giving 2 unread.
		assertEquals("2", ((TextView) row.findViewById(R.id.unread_message_total_tv)).getText().toString());
	}
}
