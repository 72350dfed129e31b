/*
 * Shows one reminder event in two tabs held by a ViewFlipper: a page of basic details and a page
 * of follow-up records. Each load sends two GET requests, one for the event detail and one for its
 * logs. decodeJsonData tells the replies apart by whether they carry a "reminder" or an
 * "event_logs" key, so they can arrive in either order. The event id comes from the launching
 * intent in onCreate or from a push notification's custom content in onResume. When the record
 * screen returns result code 1000, the finish bar is toggled and both requests are sent again,
 * with the record list cleared first.
 */
package com.elbevo.ccwk.sales.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elbevo.ccwk.sales.HomeActivity;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderEventDetailActivity extends Activity {

	private TextView titleTextView;
	private TextView basicTextView;
	private TextView recordTextView;
	/**
	 * Tab label whose page is showing. It starts as basicTextView because the basic page is the
	 * flipper's first child. The click handler checks it so that tapping the tab already shown
	 * does not flip.
	 */
	private TextView currentView;

	private Button addRecordButton;
	private Button markFinishButton;
	private View markLayoutView;
	private ImageButton backImageButton;
	private ProgressBar progressBar;
	private ViewFlipper reminderEventDetailViewFlipper;

	private SharedPreferences sharedPreferences;
	private String storeId;
	private String accessToken;

	private TextView reminderTypeNameTextView;
	private TextView nameTextView;
	private TextView mobileTextView;
	private TextView dateAddedTextView;
	private TextView carLicenseTextView;
	private TextView textRepeatTypeTextView;
	private TextView contentTextView;
	private TextView timesTextView;
	private TextView reminderResultTextView;
	private TextView reminderUserNameTextView;
	private ImageView mobileImageView;
	private View mobileLayoutView;

	/**
	 * Id of the event being shown. It stays null when the activity is launched without the extra,
	 * until onResume reads it from a push payload. It goes into every request URL and is passed to
	 * the record screen.
	 */
	private String reminderEventId;

	private TextView reminderEventRecordTextView;
	private ListView reminderEventRecordListView;
	private List<HashMap<String, Object>> reminderEventRecordList;
	private ReminderEventRecordListViewAdapter reminderEventRecordListViewAdapter;

	/**
	 * Set by onResume when a notification click is found; it makes the back button also open
	 * HomeActivity.
	 */
	private boolean isNotification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.reminder_event_detail);

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("待处理详情");

		basicTextView = (TextView) findViewById(R.id.basic_tv);
		recordTextView = (TextView) findViewById(R.id.record_tv);
		currentView = basicTextView;
		addRecordButton = (Button) findViewById(R.id.add_record_btn);
		markFinishButton = (Button) findViewById(R.id.mark_finish_btn);
		markLayoutView = findViewById(R.id.mark_layout);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		reminderEventDetailViewFlipper = (ViewFlipper) findViewById(R.id.reminder_event_detail_viewflipper);

		backImageButton.setOnClickListener(onClickListener);
		basicTextView.setOnClickListener(onClickListener);
		recordTextView.setOnClickListener(onClickListener);
		addRecordButton.setOnClickListener(onClickListener);
		markFinishButton.setOnClickListener(onClickListener);

		sharedPreferences = super.getSharedPreferences("ccwk", MODE_PRIVATE);
		// Missing keys give empty strings, and these still go into every request URL.
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");

		reminderEventId = getIntent().getStringExtra("reminderEventId");

		// Child order matters: the basic page sits at index 0 and the records page at index 1,
		// matching showPrevious/showNext in the tab handler. addRecordView also creates the
		// adapter that onActivityResult and decodeJsonData use.
		reminderEventDetailViewFlipper.addView(addBasicView(R.layout.reminder_event_basic));
		reminderEventDetailViewFlipper.addView(addRecordView(R.layout.reminder_event_record));

		// 从推送打开时没有reminderEventId，由onResume按推送内容请求
		if (reminderEventId == null) {
			return;
		}
		// The two requests are not chained; each reply is routed by its own keys in
		// decodeJsonData.
		String url;
		url = "https://api.sales-app.example/v1_1_1/index.php?route=reminder/reminder/event_detail"
				+ "&store_id=" + storeId + "&access_token=" + accessToken + "&reminder_event_id=" + reminderEventId;
		getHttpData(url);

		url = "https://api.sales-app.example/v1_1_1/index.php?route=reminder/reminder/get_reminder_event_logs"
				+ "&store_id=" + storeId + "&access_token=" + accessToken + "&reminder_event_id=" + reminderEventId;
		getHttpData(url);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode, not requestCode, so any child that returns 1000 triggers this.
		// data must then be non-null; a missing "isFinished" reads as 0, which shows the finish
		// bar.
		switch (resultCode) {
		case 1000:

			Bundle extras = data.getExtras();
			int markFinishFlag = extras.getInt("isFinished");

			if (markFinishFlag == 1) {
				markLayoutView.setVisibility(View.GONE);
			} else {
				markLayoutView.setVisibility(View.VISIBLE);
			}

			String url;
			url = "https://api.sales-app.example/v1_1_1/index.php?route=reminder/reminder/event_detail" + "&store_id="
					+ storeId + "&access_token=" + accessToken + "&reminder_event_id=" + reminderEventId;
			getHttpData(url);
			
			// Emptied before refetching because the logs reply only appends rows. The detail reply
			// needs no clearing since it overwrites its text views.
			reminderEventRecordListViewAdapter.cleanList();
			url = "https://api.sales-app.example/v1_1_1/index.php?route=reminder/reminder/get_reminder_event_logs"
					+ "&store_id=" + storeId + "&access_token=" + accessToken + "&reminder_event_id=" + reminderEventId;
			getHttpData(url);
			break;

		default:
			break;
		}
	}

	/**
	 * Inflates the basic page and caches its views in fields. It must run before any detail reply
	 * is decoded, or the setText calls would hit null fields. The mobile row gets the shared click
	 * handler that opens the call dialog.
	 */
	public View addBasicView(int id) {

		View basicView = LayoutInflater.from(this).inflate(id, null);

		reminderTypeNameTextView = (TextView) basicView.findViewById(R.id.reminder_type_tv);
		nameTextView = (TextView) basicView.findViewById(R.id.name_tv);
		mobileTextView = (TextView) basicView.findViewById(R.id.mobile_tv);
		dateAddedTextView = (TextView) basicView.findViewById(R.id.date_added_tv);
		carLicenseTextView = (TextView) basicView.findViewById(R.id.car_license_tv);
		textRepeatTypeTextView = (TextView) basicView.findViewById(R.id.text_repeat_type_tv);
		contentTextView = (TextView) basicView.findViewById(R.id.content_tv);
		timesTextView = (TextView) basicView.findViewById(R.id.times_tv);
		reminderResultTextView = (TextView) basicView.findViewById(R.id.reminder_result_tv);
		reminderUserNameTextView = (TextView) basicView.findViewById(R.id.reminder_user_name_tv);
		mobileImageView = (ImageView) basicView.findViewById(R.id.mobile_iv);
		mobileLayoutView = basicView.findViewById(R.id.mobile_layout);
		mobileLayoutView.setOnClickListener(onClickListener);

		return basicView;
	}

	/**
	 * Inflates the records page and binds a new empty list to a new adapter. The activity keeps
	 * the list, the adapter and the views, and decodeJsonData fills them.
	 */
	public View addRecordView(int id) {

		View recordView = LayoutInflater.from(this).inflate(id, null);

		reminderEventRecordTextView = (TextView) recordView.findViewById(R.id.reminder_record_tv);

		reminderEventRecordListView = (ListView) recordView.findViewById(R.id.reminder_record_list);
		reminderEventRecordList = new ArrayList<HashMap<String, Object>>();
		reminderEventRecordListViewAdapter = new ReminderEventRecordListViewAdapter(ReminderEventDetailActivity.this,
				reminderEventRecordList);
		reminderEventRecordListView.setAdapter(reminderEventRecordListViewAdapter);

		return recordView;
	}

	/**
	 * Shows the spinner and starts an AsyncGetData task. The callback passes the body to
	 * decodeJsonData unless it is the literal "cancel"; in that case nothing here hides the
	 * spinner.
	 */
	public void getHttpData(String url) {
		progressBar.setVisibility(View.VISIBLE);

		AsyncGetData task = new AsyncGetData(ReminderEventDetailActivity.this, url,
				new AsynCompleteListener<String>() {

					@Override
					public void taskCompleted(String jsonData) {
						if (!jsonData.equals("cancel")) {

							decodeJsonData(jsonData);

						}
					}
				});
		task.execute();

	}

	/**
	 * Parses one reply. A status other than 1 goes to Common.showError. With status 1, a
	 * "reminder" key marks a detail reply, which must also hold "reminder_event"; otherwise an
	 * "event_logs" key marks a logs reply. A JSONException, such as a missing field, is only
	 * logged, and views not yet set keep their old text.
	 */
	public void decodeJsonData(String jsonData) {

		try {
			JSONObject jsonObject = new JSONObject(jsonData);

			int status = jsonObject.getInt("status");
			// Hidden by the first reply that parses, so with two requests in flight the spinner
			// can vanish while the other is still loading.
			progressBar.setVisibility(View.GONE);
			if (status == 1) {

				if (jsonObject.has("reminder")) {
					JSONObject reminderObject = jsonObject.getJSONObject("reminder");

					String reminderTypeName = reminderObject.getString("reminder_type_name");
					String name = reminderObject.getString("name");
					String mobile = reminderObject.getString("mobile");
					String carLicense = reminderObject.getString("car_license");
					String textRepeatType = reminderObject.getString("text_repeat_type");
					String content = reminderObject.getString("content");

					JSONObject reminderEventObject = jsonObject.getJSONObject("reminder_event");

					String times = reminderEventObject.getString("times");
					String dateReminder = reminderEventObject.getString("date_remind");
					String reminderResult = reminderEventObject.getString("result");
					String isFinished = reminderEventObject.getString("is_finished");
					String reminderUserName = reminderEventObject.getString("reminder_user_name");

					// Only the exact string "1" hides the finish bar; any other value, for example
					// "0", shows it.
					if (isFinished.equals("1")) {
						markLayoutView.setVisibility(View.GONE);
					} else {
						markLayoutView.setVisibility(View.VISIBLE);
					}

					// getString returns the text "null" for a JSON null, so both that and an empty
					// string are shown as blank.
					if (reminderTypeName.isEmpty() || reminderTypeName.equals("null")) {
						reminderTypeName = "";
					}

					if (textRepeatType.isEmpty() || textRepeatType.equals("null")) {
						textRepeatType = "";
					}

					if (carLicense.isEmpty() || carLicense.equals("null")) {
						carLicense = "";
					}

					// The placeholder "无" is also shown as blank here and for the mobile number.
					if (name.isEmpty() || name.equals("null") || name.equals("无")) {
						name = "";
					}

					// A blank mobile number disables the row so the call dialog cannot open, and
					// it hides the phone icon.
					if (mobile.isEmpty() || mobile.equals("null") || mobile.equals("无")) {
						mobile = "";
						mobileLayoutView.setEnabled(false);
						mobileImageView.setVisibility(View.GONE);
					} else {
						mobileImageView.setVisibility(View.VISIBLE);
					}

					if (content.isEmpty() || content.equals("null")) {
						content = "";
					}

					if (reminderResult.isEmpty() || reminderResult.equals("null")) {
						reminderResult = "";
					}

					if (reminderUserName.isEmpty() || reminderUserName.equals("null")) {
						reminderUserName = "";
					}

					// The all-zero date "0000-00-00" is shown as blank too.
					if (dateReminder.isEmpty() || dateReminder.equals("null") || dateReminder.equals("0000-00-00")) {
						dateReminder = "";
					}

					reminderTypeNameTextView.setText(reminderTypeName);
					// 标记失败时的失败原因按本提醒的类型列出（从推送打开时列表没有写入）
					sharedPreferences.edit().putString("reminderTypeName", reminderTypeName).commit();
					nameTextView.setText(name);
					mobileTextView.setText(mobile);
					dateAddedTextView.setText(dateReminder);
					carLicenseTextView.setText(carLicense);
					textRepeatTypeTextView.setText(textRepeatType);
					contentTextView.setText(content);
					timesTextView.setText(times);
					reminderResultTextView.setText(reminderResult);
					reminderUserNameTextView.setText(reminderUserName);

				} else if (jsonObject.has("event_logs")) {

					JSONArray eventLogsArray = jsonObject.getJSONArray("event_logs");
					// An empty array shows the placeholder text and hides the list; a reply with
					// zero logs leaves the list hidden.
					if (eventLogsArray.length() < 1) {

						reminderEventRecordTextView.setVisibility(View.VISIBLE);
						reminderEventRecordListView.setVisibility(View.GONE);
					} else {
						reminderEventRecordTextView.setVisibility(View.GONE);
						reminderEventRecordListView.setVisibility(View.VISIBLE);
						for (int i = 0; i < eventLogsArray.length(); i++) {

							JSONObject reminderEventRecordObject = eventLogsArray.getJSONObject(i);

							// The log's own event id, which shadows the field inside this loop. It
							// goes to the adapter, not into any request.
							String reminderEventId = reminderEventRecordObject.getString("reminder_event_id");
							String title = reminderEventRecordObject.getString("title");
							String content = reminderEventRecordObject.getString("content");
							String userName = reminderEventRecordObject.getString("username");
							String dateAdded = reminderEventRecordObject.getString("date_added");
							String isWxNotify = reminderEventRecordObject.getString("is_wx_notify");

							// is_wx_notify and end_status are passed on without normalising, so a
							// JSON null reaches the adapter as the text "null".
							String endStatus = reminderEventRecordObject.getString("end_status");

							if (title.isEmpty() || title.equals("null")) {
								title = "";
							}

							if (content.isEmpty() || content.equals("null")) {
								content = "";
							}

							if (userName.isEmpty() || userName.equals("null")) {
								userName = "";
							}

							if (dateAdded.isEmpty() || dateAdded.equals("null")
									|| dateAdded.equals("0000-00-00 00:00:00")) {
								dateAdded = "";
							}

							reminderEventRecordListViewAdapter.addItem(reminderEventId, title, content, userName,
									dateAdded, isWxNotify, endStatus);
							reminderEventRecordListViewAdapter.notifyDataSetChanged();
						}

					}

				}
			} else {

				progressBar.setVisibility(View.GONE);
				Common.showError(jsonObject, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One listener serves every clickable view. It compares v by identity with the cached fields,
	 * so each view must be the same instance wired up in onCreate or addBasicView.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == basicTextView) {
				if (currentView != basicTextView) {
					// With two children, showPrevious from the records page returns to index 0.
					reminderEventDetailViewFlipper.showPrevious();
					currentView = basicTextView;

					// These animations are set after the flip, so they apply to the next flip
					// rather than this one.
					reminderEventDetailViewFlipper.setInAnimation(ReminderEventDetailActivity.this,
							R.anim.push_right_in);
					reminderEventDetailViewFlipper.setOutAnimation(ReminderEventDetailActivity.this,
							R.anim.push_right_out);
					basicTextView.setBackgroundColor(getResources().getColor(R.color.tab_button_color));

					basicTextView.setTextColor(getResources().getColor(R.color.tab_text_color));

					recordTextView.setBackgroundColor(getResources().getColor(R.color.tab_text_color));

					recordTextView.setTextColor(getResources().getColor(R.color.tab_button_color));

				}
			}
			if (v == recordTextView) {
				if (currentView != recordTextView) {
					reminderEventDetailViewFlipper.showNext();
					currentView = recordTextView;

					reminderEventDetailViewFlipper.setInAnimation(ReminderEventDetailActivity.this,
							R.anim.push_left_in);
					reminderEventDetailViewFlipper.setOutAnimation(ReminderEventDetailActivity.this,
							R.anim.push_left_out);
					recordTextView.setBackgroundColor(getResources().getColor(R.color.tab_button_color));
					recordTextView.setTextColor(getResources().getColor(R.color.tab_text_color));
					basicTextView.setBackgroundColor(getResources().getColor(R.color.tab_text_color));
					basicTextView.setTextColor(getResources().getColor(R.color.tab_button_color));
				}
			}

			if (v == addRecordButton) {
				Intent intent = new Intent(ReminderEventDetailActivity.this, ReminderEventRecordAddActivity.class);
				intent.putExtra("reminderEventId", reminderEventId);
				intent.putExtra("type", "add");
				// Request code 10 is not checked on return; onActivityResult acts only on result
				// code 1000. This branch differs from the mark-finish branch only in the "type"
				// extra.
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}

			if (v == markFinishButton) {
				Intent intent = new Intent(ReminderEventDetailActivity.this, ReminderEventRecordAddActivity.class);
				intent.putExtra("reminderEventId", reminderEventId);
				intent.putExtra("type", "finish");
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}

			if (v == mobileLayoutView) {
				final String mobile = mobileTextView.getText().toString();
				LayoutInflater mInflater = getLayoutInflater();
				View layout = mInflater.inflate(R.layout.hint_dialog, null);
				// The dialog is shown before its window content is replaced, because AlertDialog
				// builds its own content when first shown and would overwrite a layout set
				// earlier.
				final Dialog mobileDialog = new AlertDialog.Builder(ReminderEventDetailActivity.this).create();
				mobileDialog.show();
				mobileDialog.getWindow().setContentView(layout);
				TextView mobileDialogTitleTextView = (TextView) layout.findViewById(R.id.dialog_title_tv);
				mobileDialogTitleTextView.setText("确定拨打" + mobile + "吗?");
				Button cancelButton = (Button) layout.findViewById(R.id.cancel_btn);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mobileDialog.dismiss();
					}
				});
				Button okButton = (Button) layout.findViewById(R.id.ok_btn);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String mobile = mobileTextView.getText().toString();
						// ACTION_CALL dials at once and needs the CALL_PHONE permission. The
						// number is read again from the text view at the time of the tap.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
						startActivity(intent);
						mobileDialog.dismiss();
					}
				});

			}

			if (v == backImageButton) {
				finish();
				// An activity opened from a notification may have no screen beneath it, so the
				// home screen is started after finishing.
				if (isNotification) {
					Intent intent = new Intent(ReminderEventDetailActivity.this, HomeActivity.class);
					startActivity(intent);
				}
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key finishes with the same transition but does not open HomeActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking pairs with onPageEnd in onPause under the same page name.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
		// Non-null when the activity was launched by a push notification click. Its custom content
		// must be JSON holding a "reminder_event_id" string.
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);

		if (click != null) {

			isNotification = true;
			String customContent = click.getCustomContent();

			try {
				JSONObject customObject = new JSONObject(customContent);
				// If parsing fails, the previous reminderEventId is kept, possibly null, and the
				// requests below still go out with it.
				reminderEventId = customObject.getString("reminder_event_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String url;
			url = "https://api.sales-app.example/v1_1_1/index.php?route=reminder/reminder/event_detail" + "&store_id="
					+ storeId + "&access_token=" + accessToken + "&reminder_event_id=" + reminderEventId;
			getHttpData(url);

			url = "https://api.sales-app.example/v1_1_1/index.php?route=reminder/reminder/get_reminder_event_logs"
					+ "&store_id=" + storeId + "&access_token=" + accessToken + "&reminder_event_id=" + reminderEventId;
			getHttpData(url);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

}
