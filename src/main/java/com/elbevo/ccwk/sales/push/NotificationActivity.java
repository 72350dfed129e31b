package com.elbevo.ccwk.sales.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.db.Notification;
import com.elbevo.ccwk.sales.db.SalesDbHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 通知消息：MessageReceiver保存的推送，最新的在前
 */
public class NotificationActivity extends Activity {
	private TextView titleTextView;
	private ImageButton backImageButton;
	private ListView notificationListView;
	private ArrayList<Notification> notificationList = new ArrayList<Notification>();
	private NotificationListViewAdapter notificationListViewAdapter;
	private String storeId, userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.notification);

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("通知消息");
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		backImageButton.setOnClickListener(onClickListener);

		notificationListView = (ListView) findViewById(R.id.notification_list);
		notificationListViewAdapter = new NotificationListViewAdapter(this, notificationList);
		notificationListView.setAdapter(notificationListViewAdapter);

		SharedPreferences sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "");
		userId = sharedPreferences.getString("userId", "");
	}

	// 读取本地保存的推送
	private void loadNotifications() {
		SalesDbHelper salesDbHelper = new SalesDbHelper(this);
		notificationListViewAdapter.cleanList();
		notificationList.addAll(salesDbHelper.getNotifications(storeId, userId));
		salesDbHelper.close();
		notificationListViewAdapter.notifyDataSetChanged();
	}

	// MessageReceiver保存新推送后通知刷新
	BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadNotifications();
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
	};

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
		loadNotifications();
		registerReceiver(notificationReceiver, new IntentFilter("ReceiverNotification"));
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(notificationReceiver);
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
