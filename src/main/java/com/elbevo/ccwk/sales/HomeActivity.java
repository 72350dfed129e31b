/*
 * Acts as the hub after login. Its title shows the store name LoginActivity saved. Every entry row
 * shares one click listener, which maps the tapped view id to the first screen of a feature and
 * opens it for a result with code 10. Back does not return to login; it jumps to StartUpActivity
 * and closes this screen.
 */
package com.elbevo.ccwk.sales;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elbevo.ccwk.sales.car.CarSearchActivity;
import com.elbevo.ccwk.sales.car.LicenseRecognitionActivity;
import com.elbevo.ccwk.sales.chat.AccessWxUserActivity;
import com.elbevo.ccwk.sales.reminder.ReminderEventActivity;
import com.elbevo.ccwk.sales.sales.SalesOpportunityActivity;
import com.elbevo.ccwk.sales.vipuser.VipUserSearchActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 首页：进入各个功能
 */
public class HomeActivity extends Activity {

	// 页面标头
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.home);

		title = (TextView) findViewById(R.id.title_tv);
		// The store name is read once at creation, so a later change to the saved name shows only
		// when this screen is created again; it is empty if none was saved.
		title.setText(getSharedPreferences("ccwk", MODE_PRIVATE).getString("storeName", ""));
		findViewById(R.id.vip_user_tv).setOnClickListener(onClickListener);
		findViewById(R.id.car_search_tv).setOnClickListener(onClickListener);
		findViewById(R.id.license_recognition_tv).setOnClickListener(onClickListener);
		findViewById(R.id.reminder_event_tv).setOnClickListener(onClickListener);
		findViewById(R.id.sales_opportunity_tv).setOnClickListener(onClickListener);
		findViewById(R.id.wechat_tv).setOnClickListener(onClickListener);
		findViewById(R.id.system_message_tv).setOnClickListener(onClickListener);
		findViewById(R.id.settings_tv).setOnClickListener(onClickListener);
	}

	// 事件监听：每个入口打开对应功能的第一个页面
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// intent stays null for any id not listed below, so such a click starts nothing.
			Intent intent = null;
			switch (v.getId()) {
			case R.id.vip_user_tv:
				intent = new Intent(HomeActivity.this, VipUserSearchActivity.class);
				// Only two targets get starting extras, member search with type "no" and car
				// search with an empty license; the others get none.
				intent.putExtra("type", "no");
				break;
			case R.id.car_search_tv:
				intent = new Intent(HomeActivity.this, CarSearchActivity.class);
				intent.putExtra("license", "");
				break;
			case R.id.license_recognition_tv:
				intent = new Intent(HomeActivity.this, LicenseRecognitionActivity.class);
				break;
			case R.id.system_message_tv:
				intent = new Intent(HomeActivity.this, SystemMessageActivity.class);
				break;
			case R.id.settings_tv:
				intent = new Intent(HomeActivity.this, SettingsActivity.class);
				break;
			case R.id.wechat_tv:
				intent = new Intent(HomeActivity.this, AccessWxUserActivity.class);
				break;
			case R.id.reminder_event_tv:
				intent = new Intent(HomeActivity.this, ReminderEventActivity.class);
				break;
			case R.id.sales_opportunity_tv:
				intent = new Intent(HomeActivity.this, SalesOpportunityActivity.class);
				break;
			}
			if (intent != null) {
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		}

	};

	/**
	 * 退出时，返回启动页
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(HomeActivity.this, StartUpActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings StartUpActivity to the top by finishing the
			// activities above an existing instance in the task, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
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
