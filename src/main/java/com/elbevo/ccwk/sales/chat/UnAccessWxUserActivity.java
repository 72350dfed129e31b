/*
 * Shows the customers still waiting to be taken on for the store and user ids saved in the "ccwk"
 * preferences. Each row opens a swipe menu for joining or deleting the customer. Joining emits a
 * "join" event on the application's socket and, on errcode 0, marks the customer accessed, moves
 * their unread messages into history and opens ChatActivity. Rows are removed with a slide-out
 * animation, and wxOpenIdMap maps each openid to its row index for that removal. A broadcast
 * receiver, registered between onResume and onPause, removes, reloads or toasts rows as the server
 * reports changes.
 */
package com.elbevo.ccwk.sales.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.SalesApplication;
import com.elbevo.ccwk.sales.db.SalesDbHelper;
import com.elbevo.ccwk.sales.db.UnReadMessage;
import com.elbevo.ccwk.sales.db.WxUser;
import com.umeng.analytics.MobclickAgent;

import io.socket.IOAcknowledge;
import io.socket.SocketIO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待接入车主
 */
public class UnAccessWxUserActivity extends Activity
{
	/**
	 * Value of Message.what for a join refused with errcode 40003; UnAccessWxUserHandler matches
	 * on it.
	 */
	private final static int JOIN_FAILURE = 0;

	/**
	 * Only intents with this action reach ChatBroadcast, and onReceive checks it again.
	 */
	private static final String CHAT_BROAD_CAST = "chat_broad_cast";

	private SalesApplication salesApplication;

	private Intent serviceIntent;
	private SocketIO socket;

	private TextView titleTextView;
	private ImageButton backImageButton;

	private SalesDbHelper salesDbHelper;

	private ChatBroadcast chatBroadcast;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor edit;

	private String storeId;
	private String userId;
	private ArrayList<WxUser> unAccessWxUserList;
	private View unAccessWxUserLayoutView;
	private View noUnAccessWxUserLayoutView;
	private SwipeMenuListView unAccessWxUserListView;
	private UnAccessWxUserListViewAdapter unAccessWxUserListViewAdapter;

	/**
	 * Maps openid to its index in unAccessWxUserList; both delete paths read it when their
	 * animation ends to find the row to drop.
	 */
	private Map<String, Integer> wxOpenIdMap = new HashMap<String, Integer>();

	private Animation deleteAnimation;
	/**
	 * Shared by the swipe-delete and broadcast-delete paths; each path overwrites it with the row
	 * it animates.
	 */
	private View deleteView;

	/**
	 * Created in onCreate, so its messages are handled on the main thread.
	 */
	private UnAccessWxUserHandler unAccessWxUserHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.unaccess_vip_user);

		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);

		serviceIntent = new Intent(UnAccessWxUserActivity.this, ChatService.class);
		salesApplication = (SalesApplication) getApplication();
		// If the network is up but the socket is missing or disconnected, the service is stopped
		// first, so the startService below restarts it. In every other case startService alone
		// runs.
		socket = salesApplication.getSocket();
		if (salesApplication.isNetState())
		{
			if (socket != null && socket.isConnected())
			{

			} else
			{
				stopService(serviceIntent);
			}
		}
		startService(serviceIntent);

		edit = sharedPreferences.edit();

		// Missing ids default to "", and every database query below is keyed by these two values.
		storeId = sharedPreferences.getString("storeId", "");
		userId = sharedPreferences.getString("userId", "");

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("待接入车主");

		unAccessWxUserHandler = new UnAccessWxUserHandler();

		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		backImageButton.setOnClickListener(onClickListener);

		unAccessWxUserListView = (SwipeMenuListView) findViewById(R.id.unaccess_vipuser_list);
		unAccessWxUserLayoutView = findViewById(R.id.unaccess_vipuser_layout);
		noUnAccessWxUserLayoutView = findViewById(R.id.no_unaccess_vip_user_layout);

		// Item 0 is "join" and item 1 is "delete"; the index switch in onMenuItemClick depends on
		// this order.
		SwipeMenuCreator creator = new SwipeMenuCreator()
		{
			@Override
			public void create(SwipeMenu menu)
			{
				// 创建接入选项
				SwipeMenuItem joinItem = new SwipeMenuItem(getApplicationContext());
				// 设置item的背景
				joinItem.setBackground(new ColorDrawable(Color.rgb(90, 186, 90)));
				// 设置item的宽度
				joinItem.setWidth(dp2px(90));
				// 设置item的标题
				joinItem.setTitle("接入");
				// 设置item标题的字体大小
				joinItem.setTitleSize(18);
				// 设置item标题的字体颜色
				joinItem.setTitleColor(Color.WHITE);
				// 添加到菜单
				menu.addMenuItem(joinItem);

				// 创建删除选项
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				deleteItem.setWidth(dp2px(90));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};

		unAccessWxUserListView.setMenuCreator(creator);
		unAccessWxUserListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu, int index)
			{
				// index is the menu item position from the creator above, not the row; position is
				// the row.
				switch (index)
				{
				case 0:
					join(position);
					break;
				case 1:
					// getChildAt takes an index among the rows on screen
					deleteView = unAccessWxUserListView.getChildAt(position - unAccessWxUserListView.getFirstVisiblePosition());
					// Read before the animation starts, because the listener needs this openid
					// later, when the row's index may have changed.
					String wxOpenId = unAccessWxUserList.get(position).getWxOpenId();
					// Database rows, unread messages and the preference key (e.g. storeId "12",
					// openid "abc" gives "storeid:12wx_openid:abc") are cleared only for a stored
					// customer. The row animation runs either way.
					if (salesDbHelper.isWXUserExist(storeId, userId, wxOpenId))
					{
						salesDbHelper.deleteWxUser(storeId, userId, wxOpenId);
						salesDbHelper.deleteUnReadMessages(storeId, userId, wxOpenId);
						edit.remove("storeid:" + storeId + "wx_openid:" + wxOpenId);
						edit.commit();
					}
					// Each delete gets its own Animation, so its listener is not replaced by the
					// next delete's.
					deleteAnimation = AnimationUtils.loadAnimation(UnAccessWxUserActivity.this, R.anim.out_to_left);
					deleteView.startAnimation(deleteAnimation);
					deleteAnimation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{

						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{

						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							// Removes the row only once the slide-out animation ends, at the
							// owner's position then (the list may have been reloaded or other rows
							// removed meanwhile); the empty-list layout is then chosen from the new size.
							if (wxOpenIdMap.get(wxOpenId) != null)
							{
								unAccessWxUserListViewAdapter.deleteItem(wxOpenIdMap.get(wxOpenId));
							}
							mapWxOpenIds();
							unAccessWxUserListViewAdapter.notifyDataSetChanged();
							if (unAccessWxUserList.size() > 0)
							{
								noUnAccessWxUserLayoutView.setVisibility(View.GONE);
								unAccessWxUserLayoutView.setVisibility(View.VISIBLE);
							} else
							{
								noUnAccessWxUserLayoutView.setVisibility(View.VISIBLE);
								unAccessWxUserLayoutView.setVisibility(View.GONE);
							}
						}
					});
					break;
				}
				// Returning false lets SwipeMenuListView close the open menu after the click.
				return false;
			}
		});

		deleteAnimation = AnimationUtils.loadAnimation(UnAccessWxUserActivity.this, R.anim.out_to_left);

		getAndShowUnAccessVipUser();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (resultCode)
		{
		case 1000:
			getAndShowUnAccessVipUser();
			break;

		default:
			break;
		}
	}

	private int dp2px(int dp)
	{
		// Converts density-independent pixels for the current screen and truncates; e.g. 90 dp at
		// density 2.0 gives 180 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == backImageButton)
			{
				// The helper is released before leaving; the back key does the same in onKeyDown.
				if (salesDbHelper != null)
				{
					salesDbHelper.close();
				}

				Intent intent = new Intent();
				// Result 1000 is the same code this activity reloads on in onActivityResult.
				UnAccessWxUserActivity.this.setResult(1000, intent);
				UnAccessWxUserActivity.this.finish();
				UnAccessWxUserActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
	};

	public void getAndShowUnAccessVipUser()
	{
		// Each reload fetches the helper again, because join and the back paths may have closed
		// it.
		salesDbHelper = SalesDbHelper.getInstance(UnAccessWxUserActivity.this);
		unAccessWxUserList = salesDbHelper.getWxUsers(storeId, userId, "0");

		// A new adapter replaces the old one on every reload, so any animation listener still
		// pending works on the newest adapter and list.
		unAccessWxUserListViewAdapter = new UnAccessWxUserListViewAdapter(UnAccessWxUserActivity.this, unAccessWxUserList);
		unAccessWxUserListView.setAdapter(unAccessWxUserListViewAdapter);
		unAccessWxUserListViewAdapter.notifyDataSetChanged();
		// Must follow the list reload so the map indexes match the rows now shown.
		mapWxOpenIds();
		if (unAccessWxUserList.size() > 0)
		{
			noUnAccessWxUserLayoutView.setVisibility(View.GONE);
			unAccessWxUserLayoutView.setVisibility(View.VISIBLE);
		} else
		{
			noUnAccessWxUserLayoutView.setVisibility(View.VISIBLE);
			unAccessWxUserLayoutView.setVisibility(View.GONE);
		}

		// Re-registered on each reload; a tap on a row joins just like the swipe "join" item.
		unAccessWxUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				join(position);
			}
		});
	}

	/**
	 * The map is rebuilt from scratch on every reload and removal so no stale indexes remain; if an
	 * openid appears twice, the later index wins.
	 */
	private void mapWxOpenIds()
	{
		if (wxOpenIdMap.size() > 0)
		{
			wxOpenIdMap.clear();
		}
		for (int i = 0; i < unAccessWxUserList.size(); i++)
		{
			wxOpenIdMap.put(unAccessWxUserList.get(i).getWxOpenId(), i);
		}
	}

	/**
	 * position indexes the current unAccessWxUserList. Without a network it only toasts. With a
	 * network but a missing or disconnected socket it toasts and restarts ChatService. Otherwise
	 * it emits "join" and handles the reply in the acknowledgement.
	 */
	public void join(int position)
	{
		salesApplication = (SalesApplication) getApplication();
		if (salesApplication.isNetState())
		{
			socket = salesApplication.getSocket();
			if (socket != null && socket.isConnected())
			{
				final String wxOpenId = unAccessWxUserList.get(position).getWxOpenId();
				JSONObject data = new JSONObject();
				try
				{
					// A JSONException here is only printed, and the event is still emitted.
					data.put("wx_openid", wxOpenId);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

				// The payload is {"wx_openid": openid}; the server's reply arrives as the ack's
				// first argument.
				socket.emit("join", new IOAcknowledge()
				{
					@Override
					public void ack(Object... args)
					{
						try
						{
							// The first ack argument is parsed from its string form, and a
							// JSONException from any field read below ends the callback after
							// printing.
							JSONObject result = new JSONObject(args[0].toString());
							int errcode = result.getInt("errcode");
							if (errcode == 0)
							{
								// Marks the customer accessed with a zero count, updating an
								// existing row or inserting a new one.
								JSONObject wxUser = new JSONObject();
								wxUser.put("store_id", storeId);
								wxUser.put("user_id", userId);
								wxUser.put("wx_openid", wxOpenId);
								wxUser.put("access", "1");
								wxUser.put("count", 0);
								if (salesDbHelper.isWXUserExist(storeId, userId, wxOpenId))
								{
									salesDbHelper.updateWxUser(wxUser);
								} else
								{
									salesDbHelper.addWxUser(wxUser);
								}

								// Each unread message is copied into history as sent by the
								// customer (is_send_by_store 0) before the unread rows are
								// deleted, so nothing is lost between the two steps.
								ArrayList<UnReadMessage> messageList = salesDbHelper.getUnReadMessages(storeId, userId, wxOpenId);
								for (int i = 0; i < messageList.size(); i++)
								{
									JSONObject historyMessage = new JSONObject();
									historyMessage.put("store_id", storeId);
									historyMessage.put("user_id", userId);
									historyMessage.put("wx_openid", wxOpenId);
									historyMessage.put("is_send_by_store", 0);
									historyMessage.put("message_id", messageList.get(i).getMessageId());
									historyMessage.put("type", messageList.get(i).getType());
									historyMessage.put("content", messageList.get(i).getContent());
									historyMessage.put("date_added", messageList.get(i).getDateAdded());
									salesDbHelper.addHistoryMessage(historyMessage);
								}

								salesDbHelper.deleteUnReadMessages(storeId, userId, wxOpenId);
								if (salesDbHelper != null)
								{
									salesDbHelper.close();
								}

								Intent intent = new Intent(UnAccessWxUserActivity.this, ChatActivity.class);
								// The chat screen is opened for the openid the server returned,
								// not the one sent.
								intent.putExtra("wxOpenId", result.getString("wx_openid"));
								intent.putExtra("type", "join");
								// Request code 10 is not checked on return; only the result code
								// matters in onActivityResult.
								UnAccessWxUserActivity.this.startActivityForResult(intent, 10);
								UnAccessWxUserActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							} else if (errcode == 40003)
							{
								// The refusal text is sent through the handler so the toast shows
								// on the main thread, not the thread delivering the ack.
								Message message = Message.obtain();
								message.what = JOIN_FAILURE;
								Bundle bundleData = new Bundle();
								bundleData.putString("errmsg", result.getString("errmsg"));
								message.setData(bundleData);
								unAccessWxUserHandler.sendMessage(message);
							} else
							{
								// Error codes other than 0 and 40003 are only printed, with
								// nothing shown to the user.
								String errmsg = result.getString("errmsg");
								System.out.println("errmsg:" + errmsg);
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}, data);
			} else
			{
				Toast.makeText(UnAccessWxUserActivity.this, "请稍后重试", Toast.LENGTH_SHORT).show();
				// Stopping and then starting ChatService forces it to restart and reconnect the
				// socket for a later retry.
				serviceIntent = new Intent(UnAccessWxUserActivity.this, ChatService.class);
				stopService(serviceIntent);
				startService(serviceIntent);
			}
		} else
		{
			Toast.makeText(UnAccessWxUserActivity.this, "网络连接不可用、请检查网络设置", Toast.LENGTH_SHORT).show();
		}

		if (salesDbHelper != null)
		{
			salesDbHelper.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back leaves with result 1000 and closes the helper, just like the title bar's back
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (salesDbHelper != null)
			{
				salesDbHelper.close();
			}

			Intent intent = new Intent();
			setResult(1000, intent);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}

		return false;
	}

	private class UnAccessWxUserHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			// Only JOIN_FAILURE is handled; it shows the server's errmsg.
			super.handleMessage(message);
			switch (message.what)
			{
			case JOIN_FAILURE:
				String errmsg = message.getData().getString("errmsg");
				Toast.makeText(UnAccessWxUserActivity.this, errmsg, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		salesApplication.activityResumed();
		// A fresh receiver is registered on every resume and unregistered in onPause, so the two
		// calls must stay paired.
		chatBroadcast = new ChatBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CHAT_BROAD_CAST);
		registerReceiver(chatBroadcast, intentFilter);

		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(UnAccessWxUserActivity.this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		salesApplication.activityPaused();
		unregisterReceiver(chatBroadcast);

		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(UnAccessWxUserActivity.this);
	}

	private class ChatBroadcast extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(CHAT_BROAD_CAST))
			{
				String type = intent.getStringExtra("type");

				// -2 is used when the extra is absent, so neither -1, 0 nor 1 handling runs.
				int accessStatus = intent.getIntExtra("accessStatus", -2);

				if (type.equals("wx_user"))
				{
					String nickName = intent.getStringExtra("nickName");
					String userName = intent.getStringExtra("userName");
					String wxOpenId = intent.getStringExtra("wxOpenId");
					// -1 removes the customer's row with the slide-out animation.
					if (accessStatus == -1)
					{
						Integer mappedPosition = wxOpenIdMap.get(wxOpenId);
						// only users in this list can be removed from it
						if (mappedPosition != null)
						{
							final int position = mappedPosition;
							// A null row means the row is off screen, and the reload in the else
							// branch takes over.
							deleteView = unAccessWxUserListView.getChildAt(position - unAccessWxUserListView.getFirstVisiblePosition());
							deleteAnimation = AnimationUtils.loadAnimation(UnAccessWxUserActivity.this, R.anim.out_to_left);
							if (deleteView != null)
							{
								deleteView.startAnimation(deleteAnimation);
							} else
							{
								// 行不在屏幕上（列表已滚开）：ChatService已删除该车主，按数据库重新显示
								getAndShowUnAccessVipUser();
							}
							// Set even when no animation was started, in which case it never fires
							// and the reload has already refreshed the list.
							deleteAnimation.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation)
								{

								}

								@Override
								public void onAnimationRepeat(Animation animation)
								{

								}

								@Override
								public void onAnimationEnd(Animation animation)
								{
									// The same removal as the swipe-delete path: the index is read
									// from the map at the end of the animation, then the map and
									// layouts are refreshed.
									if (wxOpenIdMap.get(wxOpenId) != null)
									{
										unAccessWxUserListViewAdapter.deleteItem(wxOpenIdMap.get(wxOpenId));
									}
									mapWxOpenIds();
									unAccessWxUserListViewAdapter.notifyDataSetChanged();
									if (unAccessWxUserList.size() > 0)
									{
										noUnAccessWxUserLayoutView.setVisibility(View.GONE);
										unAccessWxUserLayoutView.setVisibility(View.VISIBLE);
									} else
									{
										noUnAccessWxUserLayoutView.setVisibility(View.VISIBLE);
										unAccessWxUserLayoutView.setVisibility(View.GONE);
									}
								}
							});
						}
						// Shown for every -1 notice, whether or not the customer was in this list.
						Toast.makeText(UnAccessWxUserActivity.this, nickName + "车主被" + userName + "客服接入", Toast.LENGTH_SHORT).show();
					}
					// Status 0 and status 1 both reload the list from the database; status 1 also
					// toasts who took the customer.
					if (accessStatus == 0)
					{
						getAndShowUnAccessVipUser();
					}
					if (accessStatus == 1)
					{
						getAndShowUnAccessVipUser();
						Toast.makeText(UnAccessWxUserActivity.this, nickName + "车主被" + userName + "客服接入", Toast.LENGTH_SHORT).show();
					}
				}

				if (type.equals("message"))
				{
					try
					{
						String nickName = intent.getStringExtra("nickName");
						// The "message" extra is a JSON string with at least "content" and "type".
						JSONObject message = new JSONObject(intent.getStringExtra("message"));
						String content = message.getString("content");
						String msgType = message.getString("type");
						// Previews are toasted only for status 1. Types "1" to "5" map to text,
						// image, structured, voice and video, and any other type shows nothing.
						if (accessStatus == 1)
						{
							if (msgType.equals("1"))
							{
								Toast.makeText(UnAccessWxUserActivity.this, nickName + ":" + content, Toast.LENGTH_SHORT).show();
							} else if (msgType.equals("2"))
							{
								Toast.makeText(UnAccessWxUserActivity.this, nickName + ":[图片]", Toast.LENGTH_SHORT).show();
							} else if (msgType.equals("3"))
							{
								// For type "3" the content is itself JSON, and its "label" field
								// is shown.
								Toast.makeText(UnAccessWxUserActivity.this, nickName + ":" + new JSONObject(content).getString("label"), Toast.LENGTH_SHORT).show();
							} else if (msgType.equals("4"))
							{
								Toast.makeText(UnAccessWxUserActivity.this, nickName + ":[语音]", Toast.LENGTH_SHORT).show();
							} else if (msgType.equals("5"))
							{
								Toast.makeText(UnAccessWxUserActivity.this, nickName + ":[视频]", Toast.LENGTH_SHORT).show();
							}
						}
						// Status 0 reloads the list.
						if (accessStatus == 0)
						{
							getAndShowUnAccessVipUser();
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Releases the helper if this activity ends without using either back path.
		if (salesDbHelper != null)
		{
			salesDbHelper.close();
		}
		super.onDestroy();
	}
}
