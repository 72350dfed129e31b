/*
 * Form for adding one record to a car. The user picks a record type through CarRecordTypeActivity
 * and a date through a dialog that defaults to today, optionally fills in mileage and a comment,
 * and sets two toggles; saving posts everything as two parallel name and value arrays. The type
 * label and the key field travel together: key starts as "enter_store" for the default label, may
 * be replaced by the launching intent, and is recomputed from the name the type picker returns.
 * decodeJsonData handles the reply, choosing result code 1002 or 1001 from the intent's "type"
 * extra before finishing.
 */
package com.elbevo.ccwk.sales.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sortlistview.FilterEditText;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;
import com.zcw.togglebutton.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CarRecordAddActivity extends Activity {
	private TextView titleTextView;
	private ImageButton backImageButton;
	private ImageButton saveCarRecordImageButton;
	private ProgressBar saveCarRecordProgressBar;
	private TextView dateTextView;
	private TextView typeTextView;
	private View typeLayoutView;
	private View dateLayoutView;
	private FilterEditText mileageEditText;
	private EditText commentEditText;
	private ToggleButton updateMileageToggleButton;
	private ToggleButton updateDateToggleButton;
	/**
	 * String flags "1" or "0", sent as they are as update_date_enter and update_mileage; the
	 * toggle listeners keep them in step with the toggles.
	 */
	private String isUpdateDateEnter = "1";
	private String isUpdateMileage = "0";
	/**
	 * Record type key posted as "key"; this default matches the default type label set in
	 * onCreate.
	 */
	private String key = "enter_store";
	/**
	 * Caller tag from the intent extra "type"; only decodeJsonData reads it, to pick the result
	 * code.
	 */
	private String type = "";

	private SharedPreferences sharedPreferences;
	private String storeId;
	private String accessToken;
	private String carId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.car_record_add);
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("添加车辆记录");
		saveCarRecordProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		// 日期
		dateTextView = (TextView) findViewById(R.id.date_tv);
		// 类型
		typeTextView = (TextView) findViewById(R.id.type_tv);
		// 备注
		commentEditText = (EditText) findViewById(R.id.comment_et);
		typeTextView.setText("到店");
		// 里程数
		mileageEditText = (FilterEditText) findViewById(R.id.mileage_et);
		// 日期控件
		dateLayoutView = findViewById(R.id.date_layout);
		// 类型控件
		typeLayoutView = findViewById(R.id.type_layout);
		// 返回选择按钮
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		// 添加记录
		saveCarRecordImageButton = (ImageButton) findViewById(R.id.save_car_record_ibtn);

		updateMileageToggleButton = (ToggleButton) findViewById(R.id.update_mileage_tb);
		updateDateToggleButton = (ToggleButton) findViewById(R.id.update_date_tb);

		dateLayoutView.setOnClickListener(onClickListener);
		typeLayoutView.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		saveCarRecordImageButton.setOnClickListener(onClickListener);

		sharedPreferences = super.getSharedPreferences("ccwk",
				Context.MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");

		// The listeners are attached only further down, so the matching flag values are set by the
		// field initializers and by hand below rather than through the toggles.
		updateDateToggleButton.setToggleOn();
		updateMileageToggleButton.setToggleOff();

		// 获取当前时间
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String nowDate = sDateFormat.format(new Date());
		dateTextView.setText(nowDate);

		Intent intent = getIntent();
		if (intent.hasExtra("type")) {
			type = intent.getStringExtra("type");
		}
		carId = intent.getStringExtra("carId");
		if (intent.hasExtra("key")) {
			key = intent.getStringExtra("key");
			// The key "update_mileage" switches the mileage toggle and flag on, so saving then
			// requires a mileage; any other key keeps its value and takes its label from the
			// "name" extra.
			if (key.equals("update_mileage")) {
				updateMileageToggleButton.setToggleOn();
				isUpdateMileage = "1";
			} else {
				typeTextView.setText(intent.getStringExtra("name"));
			}
		}

		updateMileageToggleButton
				.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

					public void onToggle(boolean on) {
						if (on) {
							isUpdateMileage = "1";
						} else {
							isUpdateMileage = "0";
						}
					}
				});
		updateDateToggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

			public void onToggle(boolean on) {
				if (on) {
					isUpdateDateEnter = "1";
				} else {
					isUpdateDateEnter = "0";
				}
			}
		});
	}

	// 按钮事件监听
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each branch compares the clicked view by identity, so only one branch runs per
			// click.
			if (v == typeLayoutView) {
				Intent intent = new Intent(CarRecordAddActivity.this,
						CarRecordTypeActivity.class);
				// The request code is never checked; onActivityResult reacts only to result code
				// 1000.
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
			if (v == saveCarRecordImageButton) {
				// Hides the keyboard before validating so the toasts and progress bar are not
				// covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// This local shadows the type field: it holds the shown label, sent as "name",
				// while the field keeps the caller tag.
				String type = typeTextView.getText().toString().trim();
				// Validation order is type, then date, then mileage only when the mileage flag is
				// "1"; the first failure shows a toast and returns before the progress bar
				// appears.
				if (type.equals("") || type.isEmpty()) {
					Toast.makeText(CarRecordAddActivity.this, "项目类型未选择",
							Toast.LENGTH_SHORT).show();
				} else {
					String date = dateTextView.getText().toString().trim();
					if (date.equals("") || date.isEmpty()) {
						Toast.makeText(CarRecordAddActivity.this, "时间未选择",
								Toast.LENGTH_SHORT).show();
					} else {
						String mileage = mileageEditText.getText().toString()
								.trim();
						if (isUpdateMileage.equals("1")) {
							if (mileage.equals("") || mileage.isEmpty()) {
								Toast.makeText(CarRecordAddActivity.this,
										"里程数未填写", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						String comment = commentEditText.getText().toString()
								.trim();
						// Hidden again in decodeJsonData once the reply parses and has a status.
						saveCarRecordProgressBar.setVisibility(View.VISIBLE);

						// 执行异步请求
						String[] names = new String[] { "store_id",
								"access_token", "car_id", "name", "key",
								"date", "mileage", "comment",
								"update_date_enter", "update_mileage" };
						String[] values = new String[] { storeId, accessToken,
								carId, type, key, date, mileage, comment,
								isUpdateDateEnter, isUpdateMileage };
						postHttpData(
								"https://api.example/v1_1_1/index.php?route=car/record/add",
								names, values);
					}
				}
			}
			if (v == backImageButton) {
				CarRecordAddActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
			if (v == dateLayoutView) {
				final DatePicker datePicker = new DatePicker(
						CarRecordAddActivity.this);
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(
						CarRecordAddActivity.this);
				dateDialog.setTitle("请选择时间");
				dateDialog.setView(datePicker);
				dateDialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int year = datePicker.getYear();
								int month = datePicker.getMonth();
								int dayOfMonth = datePicker.getDayOfMonth();
								// DatePicker months run from 0, hence month + 1 and the threshold
								// 9: month index 2 with day 5 gives "-03-05", while month index 9
								// with day 12 gives "-10-12".
								if (month < 9) {
									if (dayOfMonth < 10) {
										dateTextView.setText(new StringBuilder()
												.append(year).append("-0")
												.append(month + 1)
												.append("-0").append(dayOfMonth));
									} else {
										dateTextView.setText(new StringBuilder()
												.append(year).append("-0")
												.append(month + 1).append("-")
												.append(dayOfMonth));
									}
								}
								if (month >= 9) {
									if (dayOfMonth < 10) {
										dateTextView.setText(new StringBuilder()
												.append(year).append("-")
												.append(month + 1).append("-0")
												.append(dayOfMonth));
									} else {
										dateTextView.setText(new StringBuilder()
												.append(year).append("-")
												.append(month + 1).append("-")
												.append(dayOfMonth));
									}
								}
							}
						}).create();
				dateDialog.setCancelable(true);
				dateDialog.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
				dateDialog.show();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1000 is handled, so leaving the picker any other way keeps the current
		// label and key.
		if (resultCode == 1000) {
			String name = data.getStringExtra("name");
			// Seven known labels map to fixed keys; any other label is still shown but sends an
			// empty key.
			if (name.equals("到店")) {
				key = "enter_store";
			} else if (name.equals("洗车")) {
				key = "wash_car";
			} else if (name.equals("发动机保养")) {
				key = "maintain_engine";
			} else if (name.equals("制动系统保养")) {
				key = "maintain_brake";
			} else if (name.equals("轮胎更换")) {
				key = "replace_tire";
			} else if (name.equals("四轮定位")) {
				key = "wheel_alignment";
			} else if (name.equals("购买保险")) {
				key = "buy_insurance";
			} else {
				key = "";
			}
			typeTextView.setText(name);
		}
	}

	/**
	 * 执行POST数据
	 * 
	 * @param url
	 */
	public void postHttpData(String url, String[] names, String[] values) {
		AsyncPostData task = new AsyncPostData(CarRecordAddActivity.this, url,
				names, values, new AsynCompleteListener<String>() {

					@Override
					public void taskCompleted(String result) {
						// A result of "cancel" is not parsed at all.
						if (!result.equals("cancel")) {
							decodeJsonData(result);
						}
					}
				});
		task.execute();
	}

	/**
	 * 解析JSON数据
	 * 
	 * @param data
	 */
	public void decodeJsonData(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			// A body that is not JSON or lacks "status" goes straight to the catch below, before
			// the progress bar is hidden.
			int status = jsonObject.getInt("status");
			saveCarRecordProgressBar.setVisibility(View.GONE);
			if (status == 1) {
				Toast.makeText(CarRecordAddActivity.this, "添加车辆记录成功",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				// 1002 when launched with type "CarRecordFragment", 1001 for every other caller,
				// including one with no "type" extra.
				if(type.equals("CarRecordFragment")) {
					setResult(1002, intent);
				} else {
					setResult(1001, intent);
				}
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			} else {
				// On any status other than 1 the screen stays open, so the user can correct and
				// save again.
				Common.showError(jsonObject, getApplicationContext());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Gives the hardware back key the same reverse slide animation as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPageEnd call in onPause, under the same page name.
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
