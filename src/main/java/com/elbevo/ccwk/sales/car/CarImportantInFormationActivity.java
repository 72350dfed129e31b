/*
 * Shows a summary of one car: its owner line and three lists of sales opportunities, reminders and
 * consumption records. onCreate takes the car id, owner id and license from the intent, gives each
 * list view an adapter over an empty list, and requests the summary. getHttpData runs the request,
 * and decodeJsonGetData fills the owner line and all three adapters from the reply. The car detail
 * link passes the same three extras on to CarDetailActivity.
 */
package com.elbevo.ccwk.sales.car;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

/**
 * 车辆重要信息：车主、销售机会、提醒、消费记录，可进入车辆详情
 */
public class CarImportantInFormationActivity extends Activity {
	private TextView titleTextView; // 标题
	private ImageButton backImageButton; // 返回
	private ProgressBar searchProgressBar; // 查询进度条
	private TextView vipUserNameTextView; // 车主
	private TextView carDetailTextView; // 车辆详情

	private CarOpportunityListViewAdapter opportunityListViewAdapter; // 销售机会
	private CarReminderListViewAdapter reminderListViewAdapter; // 提醒
	private CarConsumeHistoryListViewAdapter consumeHistoryListViewAdapter; // 消费记录

	/**
	 * These are set once from the intent in onCreate and reused by the detail link; license also
	 * becomes the title.
	 */
	private String carId, vipUserId, license;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.car_important_information);

		Intent intent = getIntent();
		carId = intent.getStringExtra("carId");
		vipUserId = intent.getStringExtra("vipUserId");
		license = intent.getStringExtra("license");

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText(license);

		searchProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		vipUserNameTextView = (TextView) findViewById(R.id.vip_user_name_tv);
		carDetailTextView = (TextView) findViewById(R.id.car_detail_tv);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);

		// Each adapter starts on an empty list and grows only through addItem when the reply is
		// parsed.
		opportunityListViewAdapter = new CarOpportunityListViewAdapter(this, new ArrayList<HashMap<String, Object>>());
		((ListView) findViewById(R.id.opportunity_list)).setAdapter(opportunityListViewAdapter);
		reminderListViewAdapter = new CarReminderListViewAdapter(this, new ArrayList<HashMap<String, Object>>());
		((ListView) findViewById(R.id.reminder_list)).setAdapter(reminderListViewAdapter);
		consumeHistoryListViewAdapter = new CarConsumeHistoryListViewAdapter(this, new ArrayList<HashMap<String, Object>>());
		((ListView) findViewById(R.id.consume_history_list)).setAdapter(consumeHistoryListViewAdapter);

		backImageButton.setOnClickListener(onClickListener);
		carDetailTextView.setOnClickListener(onClickListener);

		SharedPreferences sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		// Missing credentials here become "0" in the query, unlike the screens that default them
		// to empty strings.
		String storeId = sharedPreferences.getString("storeId", "0");
		String accessToken = sharedPreferences.getString("accessToken", "0");
		getHttpData("https://api.example/v1_1_1/index.php?route=member/car/get_important_info&store_id=" + storeId
				+ "&access_token=" + accessToken + "&car_id=" + carId);
	}

	/**
	 * 点击事件
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			if (v == carDetailTextView) { // 车辆详情
				Intent intent = new Intent(CarImportantInFormationActivity.this, CarDetailActivity.class);
				intent.putExtra("carId", carId);
				intent.putExtra("vipUserId", vipUserId);
				intent.putExtra("license", license);
				// The screen is opened for a result with code 10, but this activity does not
				// override onActivityResult, so coming back does not reload the summary.
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		}
	};

	/**
	 * 查询车辆重要信息
	 */
	public void getHttpData(String uriAPI) {
		searchProgressBar.setVisibility(View.VISIBLE);
		AsyncGetData task = new AsyncGetData(this, uriAPI, new AsynCompleteListener<String>() {
			public void taskCompleted(String result) {
				// The progress bar is hidden only inside this check, so it stays visible after a
				// "cancel" result.
				if (!result.equals("cancel")) {
					searchProgressBar.setVisibility(View.GONE);
					decodeJsonGetData(result);
				}
			}
		});
		task.execute();
	}

	/**
	 * 解析车辆重要信息JSON
	 */
	public void decodeJsonGetData(String json) {
		try {
			JSONObject result = new JSONObject(json);
			if (result.getInt("status") == 1) {
				String vipUserName = result.getString("vip_user_name");
				// An empty name or the literal "null" shows 非会员; any other name X shows as 车主：X.
				vipUserNameTextView.setText(vipUserName.isEmpty() || vipUserName.equals("null") ? "非会员" : "车主：" + vipUserName);

				// The three arrays are parsed in order, and a missing key or field throws
				// JSONException; if reminder_events is absent, the opportunities are already shown
				// but reminders and consumption records stay empty.
				JSONArray opportunities = result.getJSONArray("opportunities");
				for (int i = 0; i < opportunities.length(); i++) {
					JSONObject item = opportunities.getJSONObject(i);
					opportunityListViewAdapter.addItem(item.getString("opportunity_id"), item.getString("product"),
							item.getString("user_id"), item.getString("name"));
				}
				// notifyDataSetChanged runs once per list, after all of its items are added, so
				// the list redraws once rather than once per item.
				opportunityListViewAdapter.notifyDataSetChanged();

				JSONArray reminderEvents = result.getJSONArray("reminder_events");
				for (int i = 0; i < reminderEvents.length(); i++) {
					JSONObject item = reminderEvents.getJSONObject(i);
					reminderListViewAdapter.addItem(item.getString("reminder_event_id"), item.getString("content"),
							item.getString("user_id"), item.getString("name"));
				}
				reminderListViewAdapter.notifyDataSetChanged();

				JSONArray consumeHistories = result.getJSONArray("consume_histories");
				for (int i = 0; i < consumeHistories.length(); i++) {
					JSONObject item = consumeHistories.getJSONObject(i);
					consumeHistoryListViewAdapter.addItem(item.getString("consume_history_id"), item.getString("content"),
							item.getString("date_consumed"));
				}
				consumeHistoryListViewAdapter.notifyDataSetChanged();
			} else {
				// Any status other than 1 adds nothing to the lists and passes the reply to
				// Common.showError.
				Common.showError(result, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回键事件
	 */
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
