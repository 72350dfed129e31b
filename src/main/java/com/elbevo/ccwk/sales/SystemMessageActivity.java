/*
 * Shows the store's system messages ten per page, with a footer that loads more, per-row
 * mark-as-read and chat buttons, and a mark-all-read action. The store id and access token come
 * from the "ccwk" preferences and go into every request. The GET page requests and the POST mark
 * requests both end in one decodeJsonData, which tells the replies apart by key: "system_messages"
 * appends a page, "marked_count" reloads from page 1, and anything else is taken as a single mark.
 * Scrolling to the footer while more is 1, or tapping the footer, increments page and fetches the
 * next one.
 */
package com.elbevo.ccwk.sales;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.chat.ChatActivity;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessageActivity extends Activity implements
		AbsListView.OnScrollListener {
	private SharedPreferences sharedPreferences;
	private String storeId;
	private String accessToken;
	// Title
	private TextView titleTextView;
	private TextView markAllReadTextView;
	private ProgressBar systemMessageProgressBar;// 加载系统消息时旋转图标
	private ImageButton backImageButton;
	// 列表及列表适配器
	private ListView systemMessageListView;// 系统消息列表
	/**
	 * This is the same list object the adapter holds, so addItem and cleanList through the adapter
	 * change it too.
	 */
	private List<HashMap<String, Object>> systemMessageList;
	private SystemMessageListViewAdapter systemMessageListViewAdapter;
	private View loadMoreView;// 底部加载更多布局
	private TextView loadMoreTextView; // 加载更多
	// 分页
	private int page = 1;// 页数
	/**
	 * Set from each page reply; onScrollStateChanged fetches another page only while it is 1.
	 */
	private int more = 1;// 0表示已经显示到最后一页，1表示还更多
	/**
	 * Set in onScroll and compared with the footer's position to tell that the list is scrolled to
	 * its end.
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount;// 当前窗口可见项总数
	/**
	 * Stays true until a reply carries at least one message, so only an empty first reply shows
	 * the "no messages" footer text.
	 */
	private boolean isFirstSearchSystemMessage = true;// 第一次请求

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.system_message);

		// 控件引用初始化
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("系统消息");
		markAllReadTextView = (TextView) findViewById(R.id.mark_all_read_tv);
		systemMessageProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		systemMessageProgressBar.setVisibility(View.VISIBLE);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		systemMessageListView = (ListView) findViewById(R.id.system_message_list);
		// 实例化底部布局
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreTextView = (TextView) loadMoreView
				.findViewById(R.id.load_more_tv);
		// The footer is added before setAdapter, so it sits at position getCount(), right after
		// the last message.
		systemMessageListView.addFooterView(loadMoreView);
		// 实例化适配器
		systemMessageList = new ArrayList<HashMap<String, Object>>();
		systemMessageListViewAdapter = new SystemMessageListViewAdapter(this,
				systemMessageList);
		systemMessageListView.setAdapter(systemMessageListViewAdapter);
		// 事件监听
		backImageButton.setOnClickListener(onClickListener);
		loadMoreTextView.setOnClickListener(onClickListener);
		markAllReadTextView.setOnClickListener(onClickListener);
		systemMessageListView.setOnScrollListener(this);
		// Tapping a row's unread marker posts mark_read for that id; that reply has neither list
		// key and so ends in the single-mark toast.
		systemMessageListViewAdapter
				.setOnMarkReadClickListener(new SystemMessageListViewAdapter.OnMarkReadClickListener() {
					public void onMarkReadClick(
							String systemMessageId) {
						String[] names = { "store_id", "access_token", "id" };
						String[] values = { storeId, accessToken,
								systemMessageId };
						postHttpData(
								"https://api.shop.example/v1_1_1/index.php?route=system/message/mark_read",
								names, values);
					}
				});
		systemMessageListViewAdapter
				.setOnChatClickListener(new SystemMessageListViewAdapter.OnChatClickListener() {
					public void onChatClick(String wxOpenId) {
						Intent intent = new Intent(
								SystemMessageActivity.this,
								ChatActivity.class);
						intent.putExtra("wxOpenId", wxOpenId);
						intent.putExtra("type", "");
						startActivityForResult(intent, 10);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					}
				});

		// The listeners above only run on later user input, so storeId and accessToken are filled
		// before any of them builds a request.
		sharedPreferences = super.getSharedPreferences("ccwk", MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");
		String url = "https://api.shop.example/v1_1_1/index.php?route=system/message/gets&store_id="
				+ storeId
				+ "&access_token="
				+ accessToken
				+ "&page="
				+ page
				+ "&limit=10";
		// Requests the first page; the progress bar shown above stays until the reply's status is
		// parsed.
		getHttpData(url);
	}

	/**
	 * 事件监听
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
			if (v == loadMoreTextView) {
				loadMoreTextView.setText("正在加载");
				// The URL is built after the increment, so from page 1 a tap asks for page 2;
				// scrolling advances the same counter.
				page++;
				String url = "https://api.shop.example/v1_1_1/index.php?route=system/message/gets&store_id="
						+ storeId
						+ "&access_token="
						+ accessToken
						+ "&page="
						+ page
						+ "&limit=10";
				getHttpData(url);

				loadMoreTextView.setText("加载更多");
			}

			if (v == markAllReadTextView) {
				String[] names = { "store_id", "access_token" };
				String[] values = { storeId, accessToken };
				// The reply carries marked_count, which makes decodeJsonData clear the list and
				// refetch page 1.
				postHttpData(
						"https://api.shop.example/v1_1_1/index.php?route=system/message/mark_all_read",
						names, values);
			}
		}

	};

	/**
	 * 异步Post请求
	 * 
	 * @param url
	 * @param names
	 * @param values
	 */
	public void postHttpData(String url, String[] names, String[] values) {
		AsyncPostData asyncPostData = new AsyncPostData(this, url, names,
				values, new AsynCompleteListener<String>() {

					@Override
					public void taskCompleted(String response) {
						if (!response.equals("cancel")) {
							decodeJsonData(response);
						}
					}

				});
		asyncPostData.execute();

	}

	public void getHttpData(String urlString) {
		AsyncGetData asyncGetData = new AsyncGetData(this, urlString,
				new AsynCompleteListener<String>() {
					@Override
					public void taskCompleted(String result) {
						// A result of exactly "cancel" is skipped; every other result, from GET or
						// POST, goes through the same decoder.
						if (!result.equals("cancel")) {
							decodeJsonData(result);
						}
					}
				});
		asyncGetData.execute();

	}

	/**
	 * JSON数据解析
	 * 
	 * @param jsonData
	 */
	public void decodeJsonData(String jsonData) {

		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			int status = jsonObject.getInt("status");
			// Hidden for any parsed status, success or not; a reply that is not JSON or lacks
			// status throws first and leaves it spinning.
			systemMessageProgressBar.setVisibility(View.GONE); // 加载图标隐藏
			if (status == 1) {
				if (jsonObject.has("system_messages")) {

					JSONArray systemMessagesJsonArray = jsonObject
							.getJSONArray("system_messages");
					// Empty arrays are accepted after the first non-empty page so the footer can
					// still switch to its finished state. For example, page 1 returns 10 items,
					// then page 2 returns none with more 0, and the footer shows the finished
					// text.
					if (systemMessagesJsonArray.length() >= 1
							|| !isFirstSearchSystemMessage) {
						isFirstSearchSystemMessage = false;// 把第一次请求标志置为false
						for (int i = 0; i < systemMessagesJsonArray.length(); i++) {
							JSONObject object = systemMessagesJsonArray
									.getJSONObject(i);

							String systemMessageId = object.getString("id");
							String title = object.getString("title");
							String content = object.getString("content");
							String isRead = object.getString("is_read");
							String dateAdded = object.getString("date_added");
							String type = object.getString("type");
							String refId = object.getString("ref_id");
							String wxOpenId = "";
							if (object.has("wx_openid")) {
								wxOpenId = object.getString("wx_openid");
							}
							// addItem only appends to the shared list; the notify call below makes
							// the ListView redraw.
							systemMessageListViewAdapter.addItem(
									systemMessageId, title, content, isRead,
									dateAdded, type, refId, wxOpenId);
							systemMessageListViewAdapter.notifyDataSetChanged(); // 提示配置器数据变化
							systemMessageListView
									.setSelection(visibleLastIndex
											- visibleItemCount + 1);// 设置选中项
						}

						// more is read after the loop, so a page that lacks this key throws after
						// its items are already added.
						more = jsonObject.getInt("more");
						loadMoreTextView.setVisibility(View.VISIBLE);
						if (more == 0) {
							loadMoreTextView.setText("已加载完");
							loadMoreTextView.setEnabled(false);
						} else {
							loadMoreTextView.setText("继续加载");
							loadMoreTextView.setEnabled(true);
						}

					} else {
						loadMoreTextView.setText("没有系统消息");
						loadMoreTextView.setVisibility(View.VISIBLE);
					}

				} else if (jsonObject.has("marked_count")) {
					Toast.makeText(this, "全部标记为已阅读成功", Toast.LENGTH_SHORT)
							.show();
					// Marking all read changes every row, so the list is emptied and rebuilt from
					// page 1 instead of updated in place.
					systemMessageListViewAdapter.cleanList();
					systemMessageListViewAdapter.notifyDataSetChanged();
					page = 1;
					String url = "https://api.shop.example/v1_1_1/index.php?route=system/message/gets&store_id="
							+ storeId
							+ "&access_token="
							+ accessToken
							+ "&page="
							+ page + "&limit=10";
					getHttpData(url);
				} else {
					Toast.makeText(this, "标记为已阅读成功", Toast.LENGTH_SHORT).show();
				}

			} else {
				Common.showError(jsonObject, getApplicationContext());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Caches the window size for setSelection and the bottom check. For example,
		// firstVisibleItem 5 with 6 visible items gives visibleLastIndex 10.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = systemMessageListViewAdapter.getCount() - 1; // 数据集最后一项的索引
		// Example: with 10 messages, itemsLastIndex is 9 and the footer is at 10, so a
		// visibleLastIndex of 10 triggers page++ once scrolling stops.
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE // 滑到底部且窗口里显示的最后一个索引正好为所有索引的个数，此时加载下一页系统消息
				&& visibleLastIndex == lastIndex
				&& (more == 1)) {
			page++;
			String url = "https://api.shop.example/v1_1_1/index.php?route=system/message/gets&store_id="
					+ storeId
					+ "&access_token="
					+ accessToken
					+ "&page="
					+ page
					+ "&limit=10";
			getHttpData(url);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen with the same reverse slide animation as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
