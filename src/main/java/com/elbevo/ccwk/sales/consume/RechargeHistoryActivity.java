/*
 * Shows a VIP member's recharge history as a paged list. onCreate reads the store id and access
 * token from the "ccwk" preferences and the member id from the launching intent, then requests
 * page 1 with ten rows. Later pages are requested either by tapping the footer text or by
 * scrolling until the footer is the last visible row while the server's more flag is 1. Every
 * response goes through getHttpData's callback into decodeJsonData, which appends rows to the
 * adapter's list and sets the footer's text and enabled state. The page counter, more flag and
 * scroll positions are fields shared by these paths.
 */
package com.elbevo.ccwk.sales.consume;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeHistoryActivity extends Activity implements AbsListView.OnScrollListener {

	private TextView title;
	private ListView rechargeHistoryListView;
	private RechargeHistoryListViewAdapter rechargeHistoryListViewAdapter;
	private List<HashMap<String, Object>> rechargeHistoryList;
	private TextView loadMoreTextView;
	private ImageButton backImageButton;
	private View loadMoreView;

	private SharedPreferences sharedPreferences;

	private String storeId;
	private String accessToken;
	private String vipUserId;
	/**
	 * Page number sent in the next request; the click and scroll paths increment it before
	 * building their URL, so only onCreate asks for page 1.
	 */
	private int page = 1;

	/**
	 * Adapter index of the last visible row, updated by onScroll; the footer counts as a row, so
	 * this equals the item count when the footer is at the bottom.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount = 0;
	/**
	 * Copy of the server's more field from the last successful page; it starts at 1, so reaching
	 * the footer before any page arrives still requests the next page.
	 */
	private int more = 1;
	/**
	 * Stays true until a page with at least one row arrives; only while it is true does an empty
	 * page show the no-records footer.
	 */
	private boolean isFirstSearchRechargeHistory = true;
	private ProgressBar rechargeHistoryProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.recharge_history);

		title = (TextView) findViewById(R.id.title_tv);

		title.setText("充值记录");

		rechargeHistoryProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		rechargeHistoryProgressBar.setVisibility(View.VISIBLE);

		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);

		rechargeHistoryListView = (ListView) findViewById(R.id.recharge_history_list);

		// The footer is added before setAdapter, which older ListView versions require for footers
		// to appear.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);

		loadMoreTextView = (TextView) loadMoreView.findViewById(R.id.load_more_tv);

		rechargeHistoryListView.addFooterView(loadMoreView);

		rechargeHistoryList = new ArrayList<HashMap<String, Object>>();

		rechargeHistoryListViewAdapter = new RechargeHistoryListViewAdapter(this, rechargeHistoryList);

		rechargeHistoryListView.setAdapter(rechargeHistoryListViewAdapter);

		rechargeHistoryListView.setOnScrollListener(this);

		loadMoreTextView.setOnClickListener(onClickListener);

		backImageButton.setOnClickListener(onClickListener);

		vipUserId = getIntent().getStringExtra("vipUserId");

		// If the preferences are missing, both the store id and the token fall back to "0" and are
		// sent as is in the query.
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);

		storeId = sharedPreferences.getString("storeId", "0");
		accessToken = sharedPreferences.getString("accessToken", "0");

		// limit=10 sets ten rows per page; the click and scroll paths rebuild this same URL with
		// the current page.
		String url = "https://sales-api.example/v1_1_1/index.php?route=member/vip_user/get_recharge_histories&store_id=" + storeId + "&vip_user_id=" + vipUserId
				+ "&access_token=" + accessToken + "&page=" + page + "&limit=10";

		getHttpData(url);

	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == loadMoreTextView) {
				loadMoreTextView.setText("正在加载");
				// Advances the shared counter, so click-driven and scroll-driven requests continue
				// one sequence of pages.
				page++;
				String url = "https://sales-api.example/v1_1_1/index.php?route=member/vip_user/get_recharge_histories&store_id=" + storeId + "&vip_user_id="
						+ vipUserId + "&access_token=" + accessToken + "&page=" + page + "&limit=10";
				getHttpData(url);
				loadMoreTextView.setText("加载更多");
			}
			if (v == backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
	};

	public void getHttpData(String url) {
		AsyncGetData asyncGetData = new AsyncGetData(this, url, new AsynCompleteListener<String>() {
			public void taskCompleted(String result) {
				// A "cancel" result is dropped without parsing, so the progress bar and the footer
				// keep their current state.
				if (!(result.equals("cancel"))) {
					decodeJsonData(result);
				}
			}
		});
		asyncGetData.execute();
	}

	public void decodeJsonData(String json) {
		try {
			JSONObject result = new JSONObject(json);

			int status = result.getInt("status");
			// The spinner is hidden for any parsed status, but it stays visible if the JSON or its
			// status field cannot be read.
			rechargeHistoryProgressBar.setVisibility(View.GONE);
			if (status == 1) {
				JSONArray rechargeHistories = result.getJSONArray("recharge_histories");

				// Empty first page: the footer is disabled and shows the no-records text, and no
				// rows are added.
				if ((rechargeHistories.length() < 1) && isFirstSearchRechargeHistory) {
					loadMoreTextView.setVisibility(View.VISIBLE);
					loadMoreTextView.setText("无充值记录");
					loadMoreTextView.setEnabled(false);
					rechargeHistoryListViewAdapter.notifyDataSetChanged();
					// visibleLastIndex - visibleItemCount + 1 is the first visible row, e.g. rows
					// 3 to 7 visible gives 7 - 5 + 1 = 3, so the list keeps its place after the
					// refresh.
					rechargeHistoryListView.setSelection(visibleLastIndex - visibleItemCount + 1);
				} else {
					isFirstSearchRechargeHistory = false;
					for (int i = 0; i < rechargeHistories.length(); i++) {
						JSONObject rechargeHistory = rechargeHistories.getJSONObject(i);

						String money = rechargeHistory.getString("money");
						String gift = rechargeHistory.getString("gift");
						String comment = rechargeHistory.getString("comment");
						String rechargeStatus = rechargeHistory.getString("status");
						String dateAdded = rechargeHistory.getString("date_added");
						// Keeps only the text before the first space of date_added; a value with
						// no space is kept whole.
						String date = dateAdded.split(" ")[0];

						rechargeHistoryListViewAdapter.addItem(date, rechargeStatus, money, gift, comment);
						rechargeHistoryListViewAdapter.notifyDataSetChanged();
						rechargeHistoryListView.setSelection(visibleLastIndex - visibleItemCount + 1);
					}
					// Read after the rows are added, so if the field is missing the new rows stay
					// but the footer is not updated.
					more = result.getInt("more");

					loadMoreTextView.setVisibility(View.VISIBLE);
					// A more value of 0 disables the footer; any other value re-enables it for
					// another tap.
					if (more == 0) {
						loadMoreTextView.setText("已加载完");
						loadMoreTextView.setEnabled(false);
					} else {
						loadMoreTextView.setText("继续加载");
						loadMoreTextView.setEnabled(true);
					}
				}
			} else {
				// For any status other than 1, the whole response object is passed to
				// Common.showError with the application context.
				Common.showError(result, getApplicationContext());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Example: first visible row 3 with 5 rows visible gives last index 7.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = rechargeHistoryListViewAdapter.getCount() - 1;
		// index of the footer view, which follows the last item
		int lastIndex = itemsLastIndex + 1;
		// Example: 10 loaded rows take indices 0 to 9 and the footer is 10; only when scrolling
		// stops with index 10 visible and more is 1 is the next page requested.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			if (more == 1) {
				page++;
				String url = "https://sales-api.example/v1_1_1/index.php?route=member/vip_user/get_recharge_histories&store_id=" + storeId + "&vip_user_id=" + vipUserId
						+ "&access_token=" + accessToken + "&page=" + page + "&limit=10";
				getHttpData(url);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing and session timing start here and are closed in onPause.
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
