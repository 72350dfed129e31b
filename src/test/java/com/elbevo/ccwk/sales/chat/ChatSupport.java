package com.elbevo.ccwk.sales.chat;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.HomeActivity;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.SalesApplication;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

/** Steps of the chat tests: the app's screens and ChatService, fans writing, another staff member's phone. */
public class ChatSupport {

	private final List<SocketIO> sockets = new ArrayList<>();
	/** The ChatService that openFromHome started. */
	ChatService service;

	/** Closes the chat connections this test opened (the app's and the other phones'), and waits until the events they had read are handled. */
	@After
	public void disconnect() throws Exception {
		SocketIO socket = app().getSocket();
		if (socket != null) {
			sockets.add(socket);
		}
		for (SocketIO open : sockets) {
			open.disconnect();
		}
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("SocketIO chat.example")));
	}

	static SalesApplication app() {
		return (SalesApplication) RuntimeEnvironment.getApplication();
	}

	/** A WeChat fan writes to the store's account (or only follows it, without a type): names and values of the message. */
	static JSONObject fanWrites(String openId, String nickname, String... message) throws Exception {
		List<String> form = new ArrayList<>(Arrays.asList("store_id", STORE_ID, "wx_openid", openId, "nickname", nickname, "sex", "1",
				"province", "广东", "city", "广州", "country", "中国", "headimgurl", ""));
		form.addAll(Arrays.asList(message));
		return call("simulate/wx_message", form.toArray(new String[0]));
	}

	/** Logs in, opens Home, taps the WeChat entry and starts the ChatService the screen asks for; waits for its connection. */
	<T extends Activity> T openFromHome(Class<T> screen) throws Exception {
		login();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.wechat_tv).performClick();
		AccessWxUserActivity access = open(home, AccessWxUserActivity.class);
		service = startChatService();
		if (screen == UnAccessWxUserActivity.class) {
			access.findViewById(R.id.unaccess_vipuser_count_layout).performClick();
		} else if (screen == WxFanUserActivity.class) {
			access.findViewById(R.id.list_iv).performClick();
		}
		return screen == AccessWxUserActivity.class ? screen.cast(access) : open(access, screen);
	}

	/** Builds the screen that the given one started last, from its Intent. */
	static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
		Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Creates the ChatService that the app last asked to start (Robolectric only records the start) and waits for it to connect. */
	static ChatService startChatService() throws Exception {
		Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(ChatService.class.getName(), intent.getComponent().getClassName());
		ChatService service = Robolectric.buildService(ChatService.class, intent).create().startCommand(0, 1).get();
		waitFor(() -> app().getSocket() != null && app().getSocket().isConnected());
		return service;
	}

	/** Another staff member's phone connected to the chat server; its events are dropped. */
	SocketIO otherPhone(String userId, String userName) throws Exception {
		final SocketIO socket = new SocketIO("https://chat.example:8080");
		final BlockingQueue<Boolean> connected = new ArrayBlockingQueue<>(1);
		socket.connect(new IOCallback() {
			public void onDisconnect() {
			}

			public void onConnect() {
				try {
					socket.emit("connection", new JSONObject().put("store_id", STORE_ID).put("user_id", userId).put("username", userName).put("source", "android"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public void onMessage(String data, IOAcknowledge ack) {
			}

			public void onMessage(JSONObject json, IOAcknowledge ack) {
			}

			public void on(String event, IOAcknowledge ack, Object... args) {
				if (event.equals("connected")) {
					connected.add(true);
				}
			}

			public void onError(SocketIOException e) {
			}
		});
		connected.poll(10, TimeUnit.SECONDS);
		sockets.add(socket);
		return socket;
	}

	/** Emits an event and waits for the server's ack. */
	static JSONObject emit(SocketIO socket, String event, String openId) throws Exception {
		final BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
		socket.emit(event, args -> answer.add(args[0]), new JSONObject().put("wx_openid", openId));
		return new JSONObject(answer.poll(10, TimeUnit.SECONDS).toString());
	}

	/** The text of the latest status-bar notification. */
	static String notificationText() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		return shown.isEmpty() ? null : shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The row of a list whose texts include the given one, scrolled into view; null when there is none. */
	public static View row(ListView list, String text) {
		for (int position = 0; position < list.getCount(); position++) {
			if (texts(list.getAdapter().getView(position, null, list)).contains(text)) {
				if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
					list.setSelection(position);
					list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
					list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
				}
				return list.getChildAt(position - list.getFirstVisiblePosition());
			}
		}
		return null;
	}

	/** Waits for the row with this text and taps it. */
	static void tap(ListView list, String text) throws Exception {
		View row = waitFor(() -> row(list, text));
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	/** All texts of visible TextViews under a view, joined by "|". */
	static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "|";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
