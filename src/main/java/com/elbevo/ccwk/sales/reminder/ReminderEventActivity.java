/*
 * Shows a paged list of reminder events fetched from a remote endpoint, with three filter tabs
 * (undone, undone-expired, done) and an unfiltered first load. Every fetch goes through
 * getHttpData, which runs an AsyncGetData task and passes the response to decodeJsonData; that
 * method appends rows to the adapter backing reminderEventList and updates the footer. The shared
 * fields page, more, isClear, currentView and listCount tie together the tabs, the footer button,
 * scroll-to-end paging and reloads after child screens return. A tab switch resets page to 1 and
 * sets isClear, so the next successful response empties the list before appending. Tapping a row
 * or its swipe action stores the type name in preferences and then opens a child screen.
 */
package com.elbevo.ccwk.sales.reminder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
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

/**
 * The activity is its own scroll listener, which drives automatic paging when the list reaches its
 * footer.
 */
public class ReminderEventActivity extends Activity implements AbsListView.OnScrollListener {
	private TextView titleTextView, undoneTextView, undoneExpiredTextView,
			doneTextView, loadMoreTextView;
	private ProgressBar progressBar;
	private ImageButton backImageButton;
	private ImageView reminderImageView;
	private SwipeMenuListView reminderEventListView;

	private SharedPreferences settingInfo;
	private SharedPreferences.Editor settingEdit;

	private View loadMoreView;

	private ReminderEventListViewAdapter reminderEventListViewAdapter;
	private List<HashMap<String, Object>> reminderEventList;

	private String storeId, accessToken, userId;
	/**
	 * page is the 1-based number of the page last requested. more is the server's flag: 1 while
	 * further pages exist, 0 after the last one.
	 */
	private int page = 1, more = 1;
	/**
	 * Both are updated by onScroll. They are used to keep the scroll position while appending and
	 * to detect that the footer has become the last visible row.
	 */
	private int visibleLastIndex = 0, visibleItemCount = 0;
	/**
	 * Stays true until a non-empty page arrives after a clear. An empty first page then shows the
	 * no-reminders text, while an empty later page does not.
	 */
	private boolean isFirstSearchReminderEvent = true;
	/**
	 * Holds the selected tab and is null until a tab is tapped. While it is null, requests carry
	 * no filter_type and onActivityResult reloads nothing.
	 */
	private View currentView;

	/**
	 * Set after a page-1 request for a tab is issued, and consumed by decodeJsonData on the next
	 * status 1 response.
	 */
	private boolean isClear = false;
	/**
	 * Generation counter for lists, compared in getHttpData's callback.
	 */
	private int listCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.reminder_event);

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("今日提醒");
		undoneTextView = (TextView) findViewById(R.id.undone_tv);
		undoneExpiredTextView = (TextView) findViewById(R.id.undone_expired_tv);
		doneTextView = (TextView) findViewById(R.id.done_tv);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		reminderImageView = (ImageView) findViewById(R.id.reminder_iv);
		reminderEventListView = (SwipeMenuListView) findViewById(R.id.reminder_event_list);
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreTextView = (TextView) loadMoreView
				.findViewById(R.id.load_more_tv);

		// The footer is added before setAdapter, which older platform versions require for list
		// footers.
		reminderEventListView.addFooterView(loadMoreView);

		reminderEventList = new ArrayList<HashMap<String, Object>>();
		reminderEventListViewAdapter = new ReminderEventListViewAdapter(this,
				reminderEventList);
		reminderEventListView.setAdapter(reminderEventListViewAdapter);
		reminderEventListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						String reminderEventId = (String) reminderEventList
								.get(position).get("reminderEventId");
						String reminderTypeName = (String) reminderEventList
								.get(position).get("reminderTypeName");

						// settingEdit is assigned near the end of onCreate. This listener only
						// runs after onCreate returns, so the editor exists by then.
						settingEdit.putString("reminderTypeName",
								reminderTypeName);
						settingEdit.commit();
						Intent intent = new Intent(ReminderEventActivity.this,
								ReminderEventDetailActivity.class);
						intent.putExtra("reminderEventId", reminderEventId);
						// Request code 10 is not checked: onActivityResult reloads the current tab
						// whatever the code or result.
						startActivityForResult(intent, 10);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					}
				});

		// swipe menu with a single "check" item
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem closeItem = new SwipeMenuItem(
						getApplicationContext());
				// Green background. The width of 90 dp is converted to pixels for the current
				// screen density.
				closeItem.setBackground(new ColorDrawable(Color.rgb(0x5A, 0xBA,
						0x5A)));
				closeItem.setWidth(dp2px(90));
				closeItem.setIcon(R.drawable.check);
				menu.addMenuItem(closeItem);
			}
		};
		// set creator
		reminderEventListView.setMenuCreator(creator);

		// listen for swipe menu item clicks
		reminderEventListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						// Only index 0 can occur, because the creator adds a single item to each
						// menu.
						switch (index) {
						case 0:
							String reminderEventId = (String) reminderEventList
									.get(position).get("reminderEventId");
							String reminderTypeName = (String) reminderEventList
									.get(position).get("reminderTypeName");

							settingEdit.putString("reminderTypeName",
									reminderTypeName);
							settingEdit.commit();
							Intent intent = new Intent(
									ReminderEventActivity.this,
									ReminderEventRecordAddActivity.class);
							intent.putExtra("reminderEventId", reminderEventId);
							// Same launch as a row tap, but it opens the record-add screen with
							// type "finish" next to the event id.
							intent.putExtra("type", "finish");
							startActivityForResult(intent, 10);
							overridePendingTransition(R.anim.in_from_right,
									R.anim.out_to_left);
							break;
						}
						// false : close the menu; true : not close the menu
						return false;
					}
				});

		undoneTextView.setOnClickListener(onClickListener);
		undoneExpiredTextView.setOnClickListener(onClickListener);
		doneTextView.setOnClickListener(onClickListener);
		reminderImageView.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		loadMoreTextView.setOnClickListener(onClickListener);
		reminderEventListView.setOnScrollListener(this);

		// Values missing from the "ccwk" preferences come back as empty strings and are sent in
		// the query as they are.
		settingInfo = super.getSharedPreferences("ccwk",
				MODE_PRIVATE);
		settingEdit = settingInfo.edit();

		storeId = settingInfo.getString("storeId", "");
		accessToken = settingInfo.getString("accessToken", "");
		userId = settingInfo.getString("userId", "");
		// The first load has page 1 and no filter_type. getHttpData starts a new generation, and
		// isClear stays false because the list is still empty.
		String url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/events&store_id="
				+ storeId + "&access_token=" + accessToken + "&page=" + page + "&limit=10";
		getHttpData(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from a child screen reloads page 1 of the selected tab and marks the list for
		// clearing. With no tab selected, the list keeps its rows.
		if (undoneTextView == currentView) {
			page=1;
			String url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/events&store_id="
					+ storeId
					+ "&access_token="
					+ accessToken
					+ "&page="
					+ page + "&limit=10&filter_type=undone";
			getHttpData(url);
			isClear = true;
		} else if (undoneExpiredTextView == currentView) {
			page=1;
			String url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/events&store_id="
					+ storeId
					+ "&access_token="
					+ accessToken
					+ "&page="
					+ page + "&limit=10&filter_type=undone_expired";
			getHttpData(url);
			isClear = true;
		} else if (doneTextView == currentView) {
			page=1;
			String url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/events&store_id="
					+ storeId
					+ "&access_token="
					+ accessToken
					+ "&page="
					+ page + "&limit=10&filter_type=done";
			getHttpData(url);
			isClear = true;
		}
	}

	/**
	 * Each tab branch runs only when the tapped tab is not already selected, so tapping it again
	 * does nothing. The selected tab takes the button colours, and the other two take the swapped
	 * pair.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url;

			if (v == undoneTextView && undoneTextView != currentView) {
				undoneTextView.setBackgroundColor(getResources().getColor(
						R.color.tab_button_color));
				undoneTextView.setTextColor(getResources().getColor(
						R.color.tab_text_color));
				undoneExpiredTextView.setBackgroundColor(getResources()
						.getColor(R.color.tab_text_color));
				undoneExpiredTextView.setTextColor(getResources().getColor(
						R.color.tab_button_color));
				doneTextView.setBackgroundColor(getResources().getColor(
						R.color.tab_text_color));
				doneTextView.setTextColor(getResources().getColor(
						R.color.tab_button_color));

				// page must be 1 before getHttpData runs, so that the call starts a new generation
				// and drops late answers for the previous tab.
				page = 1;
				url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/events&store_id="
						+ storeId
						+ "&access_token="
						+ accessToken
						+ "&page="
						+ page + "&limit=10&filter_type=undone";

				getHttpData(url);
				isClear = true;

				currentView = undoneTextView;
			}
			if (v == undoneExpiredTextView
					&& undoneExpiredTextView != currentView) {
				undoneExpiredTextView.setBackgroundColor(getResources()
						.getColor(R.color.tab_button_color));
				undoneExpiredTextView.setTextColor(getResources().getColor(
						R.color.tab_text_color));
				undoneTextView.setBackgroundColor(getResources().getColor(
						R.color.tab_text_color));
				undoneTextView.setTextColor(getResources().getColor(
						R.color.tab_button_color));
				doneTextView.setBackgroundColor(getResources().getColor(
						R.color.tab_text_color));
				doneTextView.setTextColor(getResources().getColor(
						R.color.tab_button_color));

				page = 1;
				url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/events&store_id="
						+ storeId
						+ "&access_token="
						+ accessToken
						+ "&page="
						+ page + "&limit=10&filter_type=undone_expired";

				getHttpData(url);
				isClear = true;

				currentView = undoneExpiredTextView;
				reminderEventListView.setClickable(false);
			}
			if (v == doneTextView && doneTextView != currentView) {
				doneTextView.setBackgroundColor(getResources().getColor(
						R.color.tab_button_color));
				doneTextView.setTextColor(getResources().getColor(
						R.color.tab_text_color));
				undoneExpiredTextView.setBackgroundColor(getResources()
						.getColor(R.color.tab_text_color));
				undoneExpiredTextView.setTextColor(getResources().getColor(
						R.color.tab_button_color));
				undoneTextView.setBackgroundColor(getResources().getColor(
						R.color.tab_text_color));
				undoneTextView.setTextColor(getResources().getColor(
						R.color.tab_button_color));

				page = 1;
				url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/events&store_id="
						+ storeId
						+ "&access_token="
						+ accessToken
						+ "&page="
						+ page + "&limit=10&filter_type=done";
				getHttpData(url);
				isClear = true;

				currentView = doneTextView;
			}
			if (v == backImageButton) {
				Intent intent = new Intent();
				setResult(1000, intent);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			if (v == reminderImageView) {
				Intent intent = new Intent(ReminderEventActivity.this,ReminderActivity.class);
				intent.putExtra("user_id", userId);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			// The footer requests the next page with the current tab's filter. page is incremented
			// before the request, so it advances even if the response is dropped or fails.
			if (v == loadMoreTextView) {
				loadMoreTextView.setText("正在加载");
				page++;
				url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/events&store_id="
						+ storeId
						+ "&access_token="
						+ accessToken
						+ "&page=" + page + "&limit=10";
				if (currentView == undoneTextView) {
					url += "&filter_type=undone";
				} else if (currentView == undoneExpiredTextView) {
					url += "&filter_type=undone_expired";
				} else if (currentView == doneTextView) {
					url += "&filter_type=done";
				}

				getHttpData(url);
				// The request is asynchronous, so this text is set right away. decodeJsonData
				// later overwrites it with the text for the result.
				loadMoreTextView.setText("加载更多");
			}
		}
	};

	/**
	 * Captures the current listCount. The callback decodes only when the result is not "cancel"
	 * and no newer list has started. Example: switching tabs raises listCount from 1 to 2, so a
	 * late page-3 answer from the old tab, captured as 1, is ignored.
	 */
	public void getHttpData(String url) {
		progressBar.setVisibility(View.VISIBLE);
		// page 1 starts a new list: answers to the requests of an earlier list are dropped
		if (page == 1) {
			listCount++;
		}
		final int list = listCount;
		AsyncGetData task = new AsyncGetData(
				ReminderEventActivity.this,
				url,
				new AsynCompleteListener<String>() {
					@Override
					public void taskCompleted(String result) {
						if (!result.equals("cancel") && list == listCount) {
							decodeJsonData(result);
						}

					}

				});
		task.execute();
	}

	/**
	 * On status 1 it optionally clears the list, then appends one row per event. Any other status
	 * is passed with the whole object to Common.showError. A JSONException is printed and
	 * otherwise ignored.
	 */
	public void decodeJsonData(String json) {
		try {
			JSONObject result = new JSONObject(json);
			int status = result.getInt("status");
			progressBar.setVisibility(View.GONE);
			if (status == 1) {
				// Clearing here, rather than when the tab is tapped, keeps the old rows on screen
				// until the new page has arrived.
				if (isClear) {
					reminderEventListViewAdapter.cleanList();
					reminderEventListViewAdapter.notifyDataSetChanged();
					more = 1;
					visibleLastIndex = 0;
					visibleItemCount = 0;
					isFirstSearchReminderEvent = true;
					isClear = false;

				}
				JSONArray reminderEvents = result
						.getJSONArray("reminder_events");

				// An empty page after a clear shows the no-reminders text. An empty later page
				// takes the else branch, skips the loop and only updates the footer from more.
				if (reminderEvents.length() < 1 && isFirstSearchReminderEvent) {
					loadMoreTextView.setText("没有提醒");
					loadMoreTextView.setVisibility(View.VISIBLE);
				} else {
					isFirstSearchReminderEvent = false;
					for (int i = 0; i < reminderEvents.length(); i++) {
						JSONObject reminderEvent = reminderEvents
								.getJSONObject(i);
						String reminderEventId = reminderEvent
								.getString("reminder_event_id");
						String carLicense = reminderEvent
								.getString("car_license");
						String name = reminderEvent.getString("name");
						String dateReminder = reminderEvent
								.getString("date_remind");
						String reminderTypeName = reminderEvent
								.getString("reminder_type_name");
						// is_today_added is read as an int but stored in the row as a string.
						String isTodayAdded = String.valueOf(reminderEvent
								.getInt("is_today_added"));

						// An empty value, the literal string "null" and, for some fields, "无" or
						// the all-zero date are treated as missing and replaced with the same
						// placeholder text.
						if (carLicense.isEmpty() || carLicense.equals("null")) {
							carLicense = "未填写";
						}

						if (name.isEmpty() || name.equals("null")
								|| name.equals("无")) {
							name = "未填写";
						}

						if (reminderTypeName.isEmpty()
								|| reminderTypeName.equals("null")
								|| reminderTypeName.equals("无")) {
							reminderTypeName = "未填写";
						}

						if (dateReminder.isEmpty()
								|| dateReminder.equals("null")
								|| dateReminder.equals("0000-00-00")) {
							dateReminder = "未填写";
						}

						reminderEventListViewAdapter.addItem(reminderEventId,
								reminderTypeName, dateReminder, name,
								carLicense, isTodayAdded);

						// Scrolls back to the first row that was visible. Example:
						// visibleLastIndex 10 and visibleItemCount 6 give 10 - 6 + 1 = 5, so the
						// view stays put while rows are added below.
						reminderEventListView.setSelection(visibleLastIndex
								- visibleItemCount + 1);
						reminderEventListViewAdapter.notifyDataSetChanged();
					}

					// more decides the footer state: 0 shows the finished text and disables the
					// footer, any other value enables it for further loading.
					more = result.getInt("more");
					loadMoreTextView.setVisibility(View.VISIBLE);
					if (more == 0) {
						loadMoreTextView.setText("已加载完");
						loadMoreTextView.setEnabled(false);
					} else {
						loadMoreTextView.setText("继续加载");
						loadMoreTextView.setEnabled(true);
					}
				}
			} else {
				Common.showError(result, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts dp to pixels with the display density. Example: 90 dp at density 2.0 gives 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The counts come from the list view and include the footer row.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastIndex equals the adapter count, which is the footer's position because the footer
		// follows the rows. Example: with 10 rows the footer sits at 10, and paging fires when
		// scrolling stops with it as the last visible row while more is 1.
		int itemsLastIndex = reminderEventListViewAdapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && more == 1) {
			page++;
			String url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/events&store_id="
					+ storeId
					+ "&access_token="
					+ accessToken
					+ "&page="
					+ page + "&limit=10";

			if (currentView == undoneTextView) {
				url += "&filter_type=undone";
			} else if (currentView == undoneExpiredTextView) {
				url += "&filter_type=undone_expired";
			} else if (currentView == doneTextView) {
				url += "&filter_type=done";
			}
			getHttpData(url);
		}
	}

	/**************** 按键监听 ****************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the back button: result code 1000, then finish with the reverse slide.
		// The method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(1000, intent);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is paired: start in onResume and end in onPause under the same page name.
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
