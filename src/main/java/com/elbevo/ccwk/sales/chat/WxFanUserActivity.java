/*
 * Screen that lists a store's WeChat fans page by page from a search endpoint, with an optional
 * keyword, and opens a chat for a tapped fan. Every request goes through getHttpData, whose
 * callback hands the JSON to decodeJsonData. That method appends rows to the shared wxFanUserList
 * through the inner adapter, caches each new fan's JSON in SharedPreferences and updates the
 * footer from the server's more flag. The initial load, the keyword search, the footer click and
 * scroll-to-bottom loading all share the page counter, key and more flag, and each builds the same
 * URL from that state.
 */
package com.elbevo.ccwk.sales.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sortlistview.FilterEditText;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 微信粉丝列表
public class WxFanUserActivity extends Activity implements AbsListView.OnScrollListener {
	/**
	 * The preferences file "ccwk" holds the login values and a per-fan JSON cache; edit is the
	 * single editor reused for every write.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor edit;

	private String storeId;
	private String access_token;

	private ListView wxFanUserListView;
	/**
	 * This backing list is shared by reference with wxFanUserListViewAdapter, so the item click
	 * listener and the adapter read the same rows.
	 */
	private List<HashMap<String, Object>> wxFanUserList;
	private WxFanUserListViewAdapter wxFanUserListViewAdapter;
	private TextView titleTextView;
	private FilterEditText keyFilterEditText;
	private ImageButton backImageButton;
	private View loadMoreView;
	private TextView loadMoreTextView;
	private ProgressBar wxFanUserProgressBar;

	private WxFanUserHandler handler;

	/**
	 * The next page to request. A new keyword search resets it to 1, and each further page request
	 * increments it first.
	 */
	private int page = 1;
	/**
	 * Copy of the server's more field from the last successful page. A value of 1 lets
	 * scroll-triggered loading fetch another page; 0 stops it.
	 */
	private int more = 1;
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount = 0; // 当前窗口可见项总数
	/**
	 * An empty fans array shows the no-fans text only while this is true; once rows have arrived,
	 * an empty page is handled like any other page.
	 */
	private boolean isFirstSearchWxFanUser = true;

	/**
	 * The current search keyword; while it is empty, the URL carries no key parameter.
	 */
	private String key = "";

	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.wx_fan);

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(WxFanUserActivity.this));
		// Avatars show the default picture while loading, for an empty URI or on failure. They are
		// cached in memory and on disk and drawn with a 20-pixel corner radius.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_user_picture) // resource
				.showImageForEmptyUri(R.drawable.default_user_picture) // resource
				.showImageOnFail(R.drawable.default_user_picture) // resource
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(20))
				.build();

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("微信粉丝列表");

		keyFilterEditText = (FilterEditText) findViewById(R.id.key_et);
		wxFanUserProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		wxFanUserProgressBar.setVisibility(View.VISIBLE);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		wxFanUserListView = (ListView) findViewById(R.id.wx_fan_user_list);
		loadMoreView = this.getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreTextView = (TextView) loadMoreView.findViewById(R.id.load_more_tv);
		// The load-more footer follows the data rows, so its ListView position equals the
		// adapter's item count, and onScrollStateChanged relies on that.
		wxFanUserListView.addFooterView(loadMoreView);
		wxFanUserList = new ArrayList<HashMap<String, Object>>();
		wxFanUserListViewAdapter = new WxFanUserListViewAdapter(WxFanUserActivity.this, wxFanUserList);
		wxFanUserListView.setAdapter(wxFanUserListViewAdapter);
		wxFanUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// position indexes wxFanUserList directly, which matches because the list has no
				// header views.
				String wxOpenId = (String) (wxFanUserList.get(position).get("wxOpenId"));
				Intent intent = new Intent(WxFanUserActivity.this, ChatActivity.class);
				intent.putExtra("wxOpenId", wxOpenId);
				intent.putExtra("type", "");
				// The chat screen opens with request code 10 and an empty type extra.
				WxFanUserActivity.this.startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

			}
		});

		keyFilterEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 回车键：收起键盘并按关键字重新搜索
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard using the window token of whichever view currently
					// has focus.
					imm.hideSoftInputFromWindow(WxFanUserActivity.this.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					key = keyFilterEditText.getText().toString().trim();
					// An empty keyword does nothing, so the current rows stay in place.
					if (!key.isEmpty()) {
						wxFanUserProgressBar.setVisibility(View.VISIBLE);
						loadMoreTextView.setVisibility(View.GONE);
						// The old rows are dropped and the adapter is reattached, and the page
						// counter restarts at 1 before the first page of the new search is
						// requested.
						wxFanUserListViewAdapter.cleanList();
						wxFanUserListViewAdapter.notifyDataSetChanged();
						wxFanUserListView.setAdapter(wxFanUserListViewAdapter);
						page = 1;
						String url = "https://api.shop.example/v1_1_1/index.php?route=weixin/fan/search&store_id="
								+ storeId + "&access_token=" + access_token + "&page=" + page + "&limit=10";
						if (!key.isEmpty()) {
							url = url + "&key=" + encodeParam(key);
						}
						getHttpData(url);
					}

				}
				// Returning false lets the key event continue to the edit text's default handling.
				return false;
			}

		});

		backImageButton.setOnClickListener(onClickListener);
		loadMoreTextView.setOnClickListener(onClickListener);
		wxFanUserListView.setOnScrollListener(this);

		handler = new WxFanUserHandler();

		sharedPreferences = super.getSharedPreferences("ccwk", Activity.MODE_PRIVATE);
		edit = sharedPreferences.edit();

		// These must be read before the first request below, because every URL embeds them.
		storeId = sharedPreferences.getString("storeId", "");
		access_token = sharedPreferences.getString("accessToken", "");

		String url = "https://api.shop.example/v1_1_1/index.php?route=weixin/fan/search&store_id=" + storeId
				+ "&access_token=" + access_token + "&page=" + page + "&limit=10";
		if (!key.isEmpty()) {
			url = url + "&key=" + encodeParam(key);
		}
		// First page load; key is still empty here, so no key parameter is added.
		getHttpData(url);
	}

	// 关键字编码后放进地址：空格、&、#等不会破坏请求
	private static String encodeParam(String value) {
		try {
			// For example, the key "a b&c" becomes "a+b%26c". If UTF-8 were unsupported, the raw
			// value would be used instead.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backImageButton) {
				WxFanUserActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}

			// The footer click requests the next page as scroll loading does. When more is 0 the
			// footer is disabled, so clicks stop.
			if (v == loadMoreTextView) {
				loadMoreTextView.setText("正在加载");
				page++;
				String url = "https://api.shop.example/v1_1_1/index.php?route=weixin/fan/search&store_id=" + storeId
						+ "&access_token=" + access_token + "&page=" + page + "&limit=10";
				if (!key.isEmpty()) {
					url = url + "&key=" + encodeParam(key);
				}
				getHttpData(url);
				loadMoreTextView.setText("加载更多");
			}
		}
	};

	public void getHttpData(String url) {
		AsyncGetData task = new AsyncGetData(WxFanUserActivity.this, url, new AsynCompleteListener<String>() {
			@Override
			public void taskCompleted(String result) {
				// Any result other than "cancel" is parsed. On "cancel" nothing changes, so the
				// progress bar keeps its state.
				if (!result.equals("cancel")) {
					decodeJsonData(result);
				}

			}
		});
		task.execute();
	}

	// json数据解析
	public void decodeJsonData(String json) {
		// Parses one page of the search response. The progress bar is hidden once a status is
		// read, status 1 appends the fans, and any other status goes to Common.showError. A
		// JSONException stops parsing and is only logged: rows already added stay, and the footer
		// is not updated.
		try {

			JSONObject result = new JSONObject(json);
			int status = result.getInt("status");
			wxFanUserProgressBar.setVisibility(View.GONE);
			if (status == 1) {
				JSONArray wxFanUsers = result.getJSONArray("fans");
				if (wxFanUsers.length() < 1 && isFirstSearchWxFanUser) {
					loadMoreTextView.setText("没有微信粉丝列表");
					loadMoreTextView.setVisibility(View.VISIBLE);
				} else {
					isFirstSearchWxFanUser = false;
					for (int j = 0; j < wxFanUsers.length(); j++) {
						JSONObject wxFanUser = wxFanUsers.getJSONObject(j);
						final String wxOpenId = wxFanUser.getString("wx_openid");
						final String nickName = wxFanUser.getString("nickname");
						final String headImgUrl = wxFanUser.getString("headimgurl");
						final String dateAccess = wxFanUser.getString("date_access2");
						String province = wxFanUser.getString("province");
						String city = wxFanUser.getString("city");
						String country = wxFanUser.getString("country");
						// Province, city and country are joined with spaces into address, which is
						// kept only in the cached JSON and not in the row.
						String address = province + " " + city + " " + country;
						wxFanUser.put("address", address);
						// Each fan's JSON is written once per store and open id. Later pages or
						// searches that return the same fan do not overwrite the cached copy.
						if (sharedPreferences.getString("storeid:" + storeId + "wx_openid:" + wxOpenId, "")
								.equals("")) {
							edit.putString("storeid:" + storeId + "wx_openid:" + wxOpenId, String.valueOf(wxFanUser));
							edit.commit();
						}

						wxFanUserListViewAdapter.addItem(wxOpenId, nickName, headImgUrl, dateAccess);
						// visibleLastIndex - visibleItemCount + 1 equals the first visible
						// position from the last onScroll, so the list stays where the user was
						// while rows are appended.
						wxFanUserListView.setSelection(visibleLastIndex - visibleItemCount + 1); // 设置选中项
					}
					// The empty message posted to WxFanUserHandler makes it call
					// notifyDataSetChanged once, after the whole page has been added.
					Message message = Message.obtain();
					handler.sendMessage(message);
					more = result.getInt("more");
					loadMoreTextView.setVisibility(View.VISIBLE);
					// When more is 0 the footer shows the all-loaded text and is disabled;
					// otherwise it stays clickable for the next page.
					if (more == 0) {
						loadMoreTextView.setText("已加载完");
						loadMoreTextView.setEnabled(false);
					} else {
						loadMoreTextView.setText("继续加载");
						loadMoreTextView.setEnabled(true);
					}
				}
			} else {
				Common.showError(result, getApplicationContext());// 显示错误
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 滚动
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The window recorded here counts the footer too. For example, with first visible 3 and 8
		// rows visible, visibleLastIndex is 10.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = wxFanUserListViewAdapter.getCount() - 1; // 最后一项索引的数据
		int lastIndex = itemsLastIndex + 1; // 加上尾部视图
		// Loads the next page only when scrolling stops with the footer as the last visible row
		// and the server reported more. For example, with 10 data rows the footer sits at index
		// 10, so visibleLastIndex must be 10.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && more == 1) {
			this.page++;
			String url = "https://api.shop.example/v1_1_1/index.php?route=weixin/fan/search&store_id=" + storeId
					+ "&access_token=" + access_token + "&page=" + page + "&limit=10";
			if (!key.isEmpty()) {
				url = url + "&key=" + encodeParam(key);
			}
			getHttpData(url);
		}
	}

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and can refresh the
	 * adapter.
	 */
	public class WxFanUserHandler extends android.os.Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			wxFanUserListViewAdapter.notifyDataSetChanged();
		}
	}

	// 微信粉丝用户列表适配器
	public class WxFanUserListViewAdapter extends BaseAdapter {

		private Context mContext;
		/**
		 * One listener instance serves every row; its record of already faded-in images is static
		 * and shared.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		private List<HashMap<String, Object>> dataList;

		public WxFanUserListViewAdapter(Context context, List<HashMap<String, Object>> dataList) {
			this.mContext = context;
			this.dataList = dataList;
		}

		public int getCount() {
			return dataList.size();
		}

		public HashMap<String, Object> getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.wx_fan_list_item, null);
				holder.wxOpenIdTextView = (TextView) convertView.findViewById(R.id.wx_openid_tv);
				holder.headImgUrlImageView = (SmartImageView) convertView.findViewById(R.id.head_img_url_iv);
				holder.nicknameTextView = (TextView) convertView.findViewById(R.id.nickname_tv);
				holder.dateAccessTextView = (TextView) convertView.findViewById(R.id.date_access_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.wxOpenIdTextView.setText((String) dataList.get(position).get("wxOpenId"));
			String nickname = (String) dataList.get(position).get("nickName");
			String headimgurl = (String) dataList.get(position).get("headImgUrl");
			String date_access = (String) dataList.get(position).get("dateAccess");
			if (nickname != null && !nickname.isEmpty() && !nickname.equals("")) {
				holder.nicknameTextView.setText(nickname);
			} else {
				holder.nicknameTextView.setText("车主");
			}
			// The shared options show the default picture for a null or empty URL.
			ImageLoader.getInstance().displayImage(headimgurl, holder.headImgUrlImageView, options,
					animateFirstListener);
			// 显示距最后访问满48小时前剩余的小时数
			holder.dateAccessTextView.setVisibility(View.GONE); // 复用的行不留上一行的时间
			// A null date leaves the row's time hidden.
			if (date_access != null) {
				// date_access must match yyyy-MM-dd HH:mm:ss. If parsing fails, the exception is
				// logged and the time stays hidden.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String now_time = formatter.format(new Date());
				try {
					Date nowDate = formatter.parse(now_time);
					Date accessDate = formatter.parse(date_access);
					// The current time is formatted and parsed back so both dates have
					// whole-second precision, and the division truncates to whole hours.
					long hour = (nowDate.getTime() - accessDate.getTime()) / (60 * 60 * 1000);
					// For example, an access 10 h 30 min ago gives hour 10 and 48 - 10 - 1 = 37,
					// shown as "37h". From 47 hours on the result is below 1, and the label stays
					// hidden.
					long hoursLeft = 48 - hour - 1;
					if (hoursLeft >= 1) {
						holder.dateAccessTextView.setVisibility(View.VISIBLE);
						holder.dateAccessTextView.setText(String.valueOf(hoursLeft) + "h");
					} else {
						holder.dateAccessTextView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		final class ViewHolder {
			TextView wxOpenIdTextView;
			SmartImageView headImgUrlImageView;
			TextView nicknameTextView;
			TextView dateAccessTextView;
		}

		//将获取到的数据放在dataList中，适配器自行将其显示在listview中
		public void addItem(String wxOpenId, String nickName, String headImgUrl, String dateAccess) {
			// getView and the item click read these same keys, so the names must stay in step.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("wxOpenId", wxOpenId);
			map.put("nickName", nickName);
			map.put("headImgUrl", headImgUrl);
			map.put("dateAccess", dateAccess);

			dataList.add(map);
		}

		//清理list数据
		public void cleanList() {
			// Empties the shared list in place, which also clears the activity's wxFanUserList.
			int size = this.dataList.size();
			if (size > 0) {
				this.dataList.removeAll(dataList);
			}
		}

	}

	// 处理键盘上返回按钮
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back closes the screen with the reverse slide animation used by the back
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}

		return false;
	}

	/**
	 * Fades an avatar in over 500 ms only the first time its URI finishes loading, so scrolling
	 * back to a row does not replay the animation.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Being static, the record outlives any single adapter until onDestroy clears it.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, the next time the screen opens each avatar fades in again.
		AnimateFirstDisplayListener.displayedImages.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page and session timing are started for the analytics agent here and ended in onPause,
		// so the two pairs of calls must stay matched.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

}
