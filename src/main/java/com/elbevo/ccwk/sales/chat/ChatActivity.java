/*
 * Chat screen for one customer, chosen by the wxOpenId extra and drawn from the local database
 * rather than the server. getAndShowMessages resets that customer's unread count and reloads the
 * whole history; it runs on resume, on each matching broadcast and after a send succeeds. Sending
 * emits over the application's shared socket, and the acknowledgement passes through ChatHandler
 * to the main thread. There the sent text is stored as history and the customer row is updated
 * before the reload. While resumed, a preference marks this chat as open and a receiver listens
 * for chat broadcasts; onPause undoes both.
 */
package com.elbevo.ccwk.sales.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.SalesApplication;
import com.elbevo.ccwk.sales.db.SalesDbHelper;
import com.umeng.analytics.MobclickAgent;

import io.socket.IOAcknowledge;
import io.socket.SocketIO;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与一位车主的聊天窗口：本地聊天记录，随ChatService的广播更新，发送文字消息
 */
public class ChatActivity extends Activity {

	/**
	 * Action the receiver registers for; senders must use the same string.
	 */
	private static final String CHAT_BROAD_CAST = "chat_broad_cast"; // 广播常量
	private static final int SEND_SUCCESS = 1; // 发送成功
	private static final int SEND_FAILURE = 0; // 发送失败

	private TextView titleTextView;
	private ImageButton backImageButton;
	private Button moreButton; // 车主信息、聊天记录菜单
	private ListView chatListView;
	private EditText contentEditText;
	private Button sendButton;
	private SelectChatWindow selectChatWindow;

	/**
	 * Rebuilt from the database on each refresh; the adapter holds this same list.
	 */
	private LinkedList<JSONObject> chatList; // 显示的聊天消息
	private ChatHistoryAdapter chatAdapter;
	private SalesDbHelper salesDbHelper;
	private SharedPreferences sharedPreferences;
	private SalesApplication salesApplication;
	private ChatBroadcast chatBroadcast;
	private ChatHandler chatHandler;

	private String storeId;
	private String userId;
	private String userName; // 客服名称
	private String wxOpenId; // 车主id
	private String nickName = ""; // 车主昵称
	private String headImgUrl = ""; // 车主头像

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.chat);

		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "");
		userId = sharedPreferences.getString("userId", "");
		userName = sharedPreferences.getString("userName", "");
		wxOpenId = getIntent().getStringExtra("wxOpenId");

		salesApplication = (SalesApplication) getApplication();
		salesDbHelper = SalesDbHelper.getInstance(ChatActivity.this);
		chatHandler = new ChatHandler();

		// 车主资料来自缓存
		String wxUserTemp = sharedPreferences.getString("storeid:" + storeId + "wx_openid:" + wxOpenId, "");
		// The profile JSON is cached in preferences under a key built from store id and open id.
		// If it is missing or unparsable, the title falls back to the default and incoming
		// messages get no avatar.
		if (!wxUserTemp.equals("")) {
			try {
				JSONObject wxUser = new JSONObject(wxUserTemp);
				nickName = wxUser.optString("nickname");
				headImgUrl = wxUser.optString("headimgurl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText(nickName.isEmpty() ? "车主" : nickName);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		moreButton = (Button) findViewById(R.id.more_btn);
		chatListView = (ListView) findViewById(R.id.chat_list);
		contentEditText = (EditText) findViewById(R.id.content_et);
		sendButton = (Button) findViewById(R.id.send_btn);

		backImageButton.setOnClickListener(onClickListener);
		moreButton.setOnClickListener(onClickListener);
		sendButton.setOnClickListener(onClickListener);

		chatList = new LinkedList<JSONObject>();
		chatAdapter = new ChatHistoryAdapter(ChatActivity.this, chatList);
		chatListView.setAdapter(chatAdapter);
	}

	/**
	 * 清零未读数，显示本地聊天记录
	 */
	public void getAndShowMessages() {
		// Only an existing customer row gets its count reset; without one, the history still
		// loads.
		if (salesDbHelper.isWXUserExist(storeId, userId, wxOpenId)) {
			JSONObject wxUser = new JSONObject();
			try {
				wxUser.put("store_id", storeId);
				wxUser.put("user_id", userId);
				wxUser.put("wx_openid", wxOpenId);
				// updateWxUser writes only the keys present, so this zeroes count and leaves the
				// rest of the row alone.
				wxUser.put("count", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			salesDbHelper.updateWxUser(wxUser);
		}

		ArrayList<JSONObject> messages = salesDbHelper.getHistoryMessages(storeId, userId, wxOpenId);
		// Cleared before refilling, so repeated refreshes never duplicate rows.
		chatList.clear();
		for (JSONObject message : messages) {
			try {
				// Store messages take the staff name and no avatar; customer messages take the
				// cached nickname and avatar. type is also copied to msg_type.
				boolean isSendByStore = message.getString("is_send_by_store").equals("1");
				message.put("msg_type", message.getString("type"));
				message.put("name", isSendByStore ? userName : nickName);
				message.put("head_img_url", isSendByStore ? "" : headImgUrl);
				chatList.add(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		chatAdapter.notifyDataSetChanged();
		// Scrolls so the newest message, last in time order, is in view.
		chatListView.setSelection(chatList.size() - 1);
	}

	/**
	 * 通过socket发送文字消息，服务器确认后存入本地聊天记录
	 */
	public void sendMessage() {
		// Trimmed first, so whitespace-only input counts as empty.
		final String content = contentEditText.getText().toString().trim();
		if (content.isEmpty()) {
			Toast.makeText(ChatActivity.this, "消息内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (salesApplication.isNetState()) {
			SocketIO socket = salesApplication.getSocket();
			if (socket != null && socket.isConnected()) {
				JSONObject data = new JSONObject();
				try {
					data.put("wx_openid", wxOpenId);
					// The same type "1" is written to the history and customer rows when the send
					// succeeds.
					data.put("type", "1");
					data.put("content", content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 确认在Socket线程上回调，交给主线程的Handler处理
				socket.emit("message", new IOAcknowledge() {

					@Override
					public void ack(Object... args) {
						try {
							// errcode 0 means sent and carries message_id and date_added; any
							// other code carries errmsg, which is shown as a toast.
							JSONObject result = new JSONObject(args[0].toString());
							Message message = Message.obtain();
							Bundle bundleData = new Bundle();
							if (result.getInt("errcode") == 0) {
								message.what = SEND_SUCCESS;
								bundleData.putString("messageId", result.getString("message_id"));
								// Appending "000" multiplies the server time by 1000 as text, e.g.
								// "1234" becomes "1234000".
								bundleData.putString("dateAdded", result.getString("date_added") + "000");
								// Uses the text captured at send time, not what the box holds when
								// the acknowledgement arrives.
								bundleData.putString("content", content);
							} else {
								message.what = SEND_FAILURE;
								bundleData.putString("errmsg", result.getString("errmsg"));
							}
							message.setData(bundleData);
							// The handler was created in onCreate on the main thread, so the
							// database write and UI refresh run there.
							chatHandler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, data);
			} else {
				// socket未连接，重启聊天服务
				Toast.makeText(ChatActivity.this, "请稍后重试", Toast.LENGTH_SHORT).show();
				Intent serviceIntent = new Intent(ChatActivity.this, ChatService.class);
				// Stopping then starting restarts ChatService. The message is not queued, so the
				// user has to send it again.
				stopService(serviceIntent);
				startService(serviceIntent);
			}
		} else {
			Toast.makeText(ChatActivity.this, "网络连接不可用、请检查网络设置", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 处理发送结果
	 */
	private class ChatHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case SEND_SUCCESS:
				Bundle data = message.getData();
				JSONObject historyMessage = new JSONObject();
				JSONObject wxUser = new JSONObject();
				try {
					historyMessage.put("store_id", storeId);
					historyMessage.put("user_id", userId);
					historyMessage.put("wx_openid", wxOpenId);
					historyMessage.put("message_id", data.getString("messageId"));
					historyMessage.put("type", "1");
					historyMessage.put("content", data.getString("content"));
					historyMessage.put("date_added", data.getString("dateAdded"));
					historyMessage.put("is_send_by_store", "1");
					wxUser.put("store_id", storeId);
					wxUser.put("user_id", userId);
					wxUser.put("wx_openid", wxOpenId);
					wxUser.put("type", "1");
					wxUser.put("content", data.getString("content"));
					wxUser.put("msg_date_added", data.getString("dateAdded"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The sent text is saved as history and as the customer's latest message. Then the
				// input is cleared and the list reloaded from the database, so the new message
				// shows from its stored copy.
				salesDbHelper.addHistoryMessage(historyMessage);
				salesDbHelper.updateWxUser(wxUser);
				contentEditText.setText("");
				getAndShowMessages();
				break;
			case SEND_FAILURE:
				Toast.makeText(ChatActivity.this, message.getData().getString("errmsg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * 新消息或车主接入状态变化时刷新
	 */
	private class ChatBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			// A wx_user broadcast refreshes for any customer; other types refresh only when their
			// wxOpenId is this chat's. Every broadcast must carry type.
			if (type.equals("wx_user") || wxOpenId.equals(intent.getStringExtra("wxOpenId"))) {
				getAndShowMessages();
			}
		}
	}

	// 菜单项：车主信息、聊天记录
	View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The menu closes first; a view id matching neither entry opens nothing.
			selectChatWindow.dismiss();
			Intent intent = null;
			if (v.getId() == R.id.wx_user_info_layout) {
				intent = new Intent(ChatActivity.this, WxUserActivity.class);
			}
			if (v.getId() == R.id.chat_history_layout) {
				intent = new Intent(ChatActivity.this, ChatHistoryActivity.class);
			}
			if (intent != null) {
				intent.putExtra("wxOpenId", wxOpenId);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == backImageButton) {
				back();
			}
			if (v == moreButton) {
				// A new popup is built on every open, and itemsOnClick dismisses the most recent
				// one.
				selectChatWindow = new SelectChatWindow(ChatActivity.this, itemsOnClick);
				selectChatWindow.showAtLocation((View) findViewById(R.id.chat_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			if (v == sendButton) {
				sendMessage();
			}
		}
	};

	/**
	 * 返回1000，车主列表刷新
	 */
	private void back() {
		setResult(1000, new Intent());
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		salesApplication.activityResumed();
		// 正在与该车主聊天：ChatService不再累计未读数、不发通知
		sharedPreferences.edit().putString("currentActivity", storeId + ":" + userId + ":" + wxOpenId + ":" + "ChatActivity").commit();
		chatBroadcast = new ChatBroadcast();
		// Registered only between onResume and onPause; messages saved while paused still show
		// through the reload that follows.
		registerReceiver(chatBroadcast, new IntentFilter(CHAT_BROAD_CAST));
		getAndShowMessages();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		salesApplication.activityPaused();
		// Removes the open-chat marker written in onResume, whose value joins store, user, open id
		// and screen name with colons; commit writes synchronously.
		sharedPreferences.edit().remove("currentActivity").commit();
		unregisterReceiver(chatBroadcast);
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
