/*
 * Builds a new reminder from a form and posts it to the server's add route. On create it loads the
 * store's reminder type names into a spinner. Content, comment and car owner come from child
 * screens started for result, and onActivityResult routes them by result code: 1000 is content,
 * 1001 is car owner and 1002 is comment. One decodeJsonData handles both the type list reply and
 * the save reply, telling them apart by whether the JSON has "reminder_types". A successful save
 * sets result 1000 and finishes.
 */
package com.elbevo.ccwk.sales.reminder;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.CommentActivity;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.car.SelectCarActivity;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.tool.Config;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderAddActivity extends Activity {

	private String accessToken;
	private String storeId;
	private String remindUserId;
	private String name;
	private String mobile;
	private String carLicense;
	/**
	 * comment, content and reminderTypeName start as "" so the isEmpty checks in the save handler
	 * work before any child screen returns or any type is selected.
	 */
	private String comment = "";
	private String content = "";
	private String reminderTypeName = "";
	private String dateReminder;
	private String daysNotifyAdvance;
	/**
	 * repeatType holds the repeat spinner's position as a string, for example "2" for position 2,
	 * and is posted as repeat_type.
	 */
	private String repeatPeriod = "";
	private String repeatType = "";
	/**
	 * Stays "0" unless an owner is passed in the intent or returned by car selection, and is
	 * posted as remind_vip_user_id.
	 */
	private String vipUserId = "0";

	private TextView titleTextView;
	private TextView commentTextView;
	private TextView contentTextView;
	private TextView dateReminderTextView;
	private TextView repeatPeriodTextView;
	private ImageButton backImageButton;
	private ImageButton saveReminderImageButton;
	private EditText nameEditText;
	private EditText mobileEditText;
	private EditText carLicenseEditText;
	private EditText daysNotifyAdvanceEditText;
	private EditText repeatPeriodEditText;

	private View commentLayoutView;
	private View contentLayoutView;
	private View reminderDateLayoutView;
	private View repeatPeriodLayoutView;

	private Spinner reminderTypeNameSpinner;
	private ArrayAdapter<String> reminderTypeNameAdapter;
	/**
	 * Filled by decodeJsonData from the "name" of each entry in reminder_types, in server order,
	 * and then used as the type spinner's data.
	 */
	private ArrayList<String> reminderTypeArray;

	private Spinner repeatTypeSpinner;
	private ArrayAdapter<String> repeatTypeAdapter;

	private ProgressBar saveReminderProgressBar;

	private Button selectCarButton;

	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.reminder_add);

		this.titleTextView = (TextView) findViewById(R.id.title_tv);
		this.titleTextView.setText("添加提醒");

		reminderTypeArray = new ArrayList<String>();

		nameEditText = (EditText) findViewById(R.id.name_et);
		mobileEditText = (EditText) findViewById(R.id.mobile_et);
		carLicenseEditText = (EditText) findViewById(R.id.car_license_et);
		commentTextView = (TextView) findViewById(R.id.comment_tv);
		contentTextView = (TextView) findViewById(R.id.reminder_content_tv);
		dateReminderTextView = (TextView) findViewById(R.id.reminder_date_tv);
		daysNotifyAdvanceEditText = (EditText) findViewById(R.id.days_notify_advance_et);
		repeatPeriodTextView = (TextView) findViewById(R.id.repeat_period_tv);
		repeatPeriodEditText = (EditText) findViewById(R.id.repeat_period_et);

		commentLayoutView = findViewById(R.id.comment_layout);
		contentLayoutView = findViewById(R.id.reminder_content_layout);
		reminderDateLayoutView = findViewById(R.id.reminder_date_layout);
		repeatPeriodLayoutView = findViewById(R.id.repeat_period_layout);

		// The comment, date and content rows are plain layouts; clicks on them go through the
		// shared onClickListener, which compares the view by identity.
		commentLayoutView.setOnClickListener(onClickListener);
		reminderDateLayoutView.setOnClickListener(onClickListener);
		contentLayoutView.setOnClickListener(onClickListener);

		// 设置提醒类型名称为spinner
		reminderTypeNameSpinner = (Spinner) findViewById(R.id.reminder_type_spinner);

		saveReminderProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		// 设置提醒重复类型为spinner
		repeatTypeSpinner = (Spinner) findViewById(R.id.repeat_type_spinner);
		// The repeat spinner's items come from Config.REPEAT_TYPE; positions 0 to 4 are handled in
		// the switch below.
		repeatTypeSpinner.setPrompt("请选择重复类型");
		repeatTypeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Config.REPEAT_TYPE);
		repeatTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		repeatTypeSpinner.setAdapter(repeatTypeAdapter);
		repeatTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View v,
							int position, long id) {
						// The cast relies on the item view being a TextView, which
						// simple_spinner_item gives.
						TextView tv = (TextView) v;
						tv.setTextColor(getResources().getColor(
								R.color.spinner_color));
						tv.setTextSize(14);
						repeatType = String.valueOf(position);

						// Position 0 hides the period row and clears its unit; positions 1 to 4
						// show it with a unit label, so position 3 shows the row labelled "月".
						switch (Integer.parseInt(repeatType)) {
						case 0:
							repeatPeriodLayoutView.setVisibility(View.GONE);
							repeatPeriodTextView.setText("");
							break;
						case 1:
							repeatPeriodLayoutView.setVisibility(View.VISIBLE);
							repeatPeriodTextView.setText("天");
							break;
						case 2:
							repeatPeriodLayoutView.setVisibility(View.VISIBLE);
							repeatPeriodTextView.setText("星期");
							break;
						case 3:
							repeatPeriodLayoutView.setVisibility(View.VISIBLE);
							repeatPeriodTextView.setText("月");
							break;
						case 4:
							repeatPeriodLayoutView.setVisibility(View.VISIBLE);
							repeatPeriodTextView.setText("年");
							break;

						// Any other position leaves the period row and label as they were.
						default:
							break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

		// 返回、保存、选择车辆按钮
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		saveReminderImageButton = (ImageButton) findViewById(R.id.save_reminder_ibtn);
		selectCarButton = (Button) findViewById(R.id.select_car_btn);

		// 响应按钮的点击事件
		backImageButton.setOnClickListener(onClickListener);
		saveReminderImageButton.setOnClickListener(onClickListener);
		selectCarButton.setOnClickListener(onClickListener);

		// 获取门店id、访问令牌、用户id
		settings = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		// Missing keys default to "", and these values are sent with every request unchanged.
		storeId = settings.getString("storeId", "");
		accessToken = settings.getString("accessToken", "");
		remindUserId = settings.getString("userId", "");

		// 若传入了车主信息则填入表单
		Intent intent = getIntent();
		// When opened for a known owner, the form is prefilled; otherwise vipUserId keeps "0" and
		// the fields start empty.
		if (intent.hasExtra("vip_user_id")) {
			vipUserId = intent.getStringExtra("vip_user_id");
			String license = intent.getStringExtra("license");
			String vipUserName = intent.getStringExtra("vip_user_name");
			String vipUserMobile = intent.getStringExtra("vip_user_mobile");

			carLicenseEditText.setText(license);
			nameEditText.setText(vipUserName);
			mobileEditText.setText(vipUserMobile);
		}

		// 获取提醒类型
		String url = "https://api.sales.example/v1_1_1/index.php?route=reminder/reminder/get_reminder_types&store_id="
				+ storeId + "&access_token=" + accessToken;
		// The type spinner stays empty until this reply arrives, and saving is refused until a
		// type name has been selected.
		this.getHttpData(url);
	}

	/**
	 * The checks are independent ifs, each matched against one view field, so a click runs only
	 * the branch for that view.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v == selectCarButton) {
				Intent intent = new Intent(ReminderAddActivity.this,
						SelectCarActivity.class);
				// Every child screen uses request code 10; onActivityResult routes by result code
				// instead, so the code here does not identify the screen.
				startActivityForResult(intent, 10);
				ReminderAddActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}

			// 保存提醒
			if (v == saveReminderImageButton) {
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				// Validation runs in order: name, mobile, type, content, date. The first empty
				// value shows a toast and returns before the progress bar appears.
				name = nameEditText.getText().toString().trim();
				if (name.isEmpty()) {
					Toast.makeText(ReminderAddActivity.this, "车主姓名不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				mobile = mobileEditText.getText().toString().trim();
				if (mobile.isEmpty()) {
					Toast.makeText(ReminderAddActivity.this, "车主电话不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (reminderTypeName.isEmpty()) {
					Toast.makeText(ReminderAddActivity.this, "提醒类型不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (content.isEmpty()) {
					Toast.makeText(ReminderAddActivity.this, "提醒内容不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The date text is only set by the date dialog below, so it stays empty until the
				// user confirms a date.
				dateReminder = dateReminderTextView.getText().toString().trim();
				if (dateReminder.isEmpty()) {
					Toast.makeText(ReminderAddActivity.this, "提醒时间不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// decodeJsonData hides the bar again on either a success or an error status.
				saveReminderProgressBar.setVisibility(View.VISIBLE);
				// Repeat period, car plate and advance days are optional and may be posted as
				// empty strings.
				repeatPeriod = repeatPeriodEditText.getText().toString().trim();
				carLicense = carLicenseEditText.getText().toString().trim();
				daysNotifyAdvance = daysNotifyAdvanceEditText.getText()
						.toString().trim();

				// names and values are parallel arrays of 14 entries each, paired by index, so a
				// new field must be added at the same position in both.
				String[] names = { "store_id", "access_token",
						"reminder_type_name", "repeat_type", "repeat_period",
						"remind_vip_user_id", "remind_user_id", "name",
						"mobile", "date_remind", "content", "car_license",
						"days_notify_advance", "comment" };
				String[] values = { storeId, accessToken, reminderTypeName,
						repeatType, repeatPeriod, vipUserId, remindUserId,
						name, mobile, dateReminder, content, carLicense,
						daysNotifyAdvance, comment };
				String url = "https://api.sales.example/v1_1_1/index.php?route=reminder/reminder/add";
				postHttpData(url, names, values);
			}

			// 选择提醒时间
			if (v == reminderDateLayoutView) {
				// 获取DatePicker组件对象
				final DatePicker datePicker = new DatePicker(
						ReminderAddActivity.this);
				// 创建构造器
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(
						ReminderAddActivity.this);
				// 设置对话框标题
				dateDialog.setTitle("请选择提醒时间");
				// 设置显示的View对象
				dateDialog.setView(datePicker);
				// 为构造器设置确定按钮
				dateDialog
						.setPositiveButton(
								"确定",
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										// DatePicker months are zero based, hence month + 1.
										int year = datePicker.getYear();
										int month = datePicker.getMonth();
										int day = datePicker.getDayOfMonth();

										// Exactly one of the four conditions holds, and each pads
										// the month and the day to two digits. For example, month
										// index 8 and day 7 take the last branch and give "-09-07"
										// after the year.
										if (month < 9 && day >= 10) {
											dateReminderTextView.setText(year
													+ "-" + "0" + (month + 1)
													+ "-" + day);
										}
										if (month >= 9 && day >= 10) {
											dateReminderTextView.setText(year
													+ "-" + (month + 1) + "-"
													+ day);
										}
										if (month >= 9 && day < 10) {
											dateReminderTextView.setText(year
													+ "-" + (month + 1) + "-0"
													+ day);
										}
										if (month < 9 && day < 10) {
											dateReminderTextView.setText(year
													+ "-0" + (month + 1) + "-0"
													+ day);
										}
									}
								}).create();
				// 为构造器设置可否取消属性
				dateDialog.setCancelable(true);
				// 设置取消按钮
				dateDialog.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {

							// The cancel button only closes the dialog, leaving the previous date
							// text in place.
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
				// 显示对话框
				dateDialog.show();

			}

			// 获取备注
			if (v == commentLayoutView) {
				Intent intent = new Intent(ReminderAddActivity.this,
						CommentActivity.class);
				// The current comment is passed so the comment screen can prefill it.
				intent.putExtra("comment", comment);
				startActivityForResult(intent, 10);
				ReminderAddActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}

			// 获取提醒内容
			if (v == contentLayoutView) {
				Intent intent = new Intent(ReminderAddActivity.this,
						ReminderContentActivity.class);
				// ReminderContentActivity prefills from this extra and returns result 1000 with
				// the edited "content".
				intent.putExtra("content", content);
				startActivityForResult(intent, 10);
				ReminderAddActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}

			// 返回按钮
			if (v == backImageButton) {
				// Leaving without a result, the caller keeps whatever it had before.
				finish();
				ReminderAddActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		}
	};

	/**
	 * Dispatches on resultCode only. Codes other than 1000, 1001 and 1002 fall to default, and
	 * data is then never read.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 1001:
			Bundle bundle = data.getExtras();
			String license = bundle.getString("license");
			String mobile = bundle.getString("mobile");
			String name = bundle.getString("name");
			vipUserId = bundle.getString("vipUserId");

			// The literal text "null" in a returned field is shown as an empty field.
			if (name.equals("null")) {
				name = "";
			}
			if (mobile.equals("null")) {
				mobile = "";
			}
			if (license.equals("null")) {
				license = "";
			}

			nameEditText.setText(name);
			mobileEditText.setText(mobile);
			carLicenseEditText.setText(license);

			// Moves each cursor to the end of the text just set.
			nameEditText.setSelection(nameEditText.length());
			mobileEditText.setSelection(mobileEditText.length());
			carLicenseEditText.setSelection(carLicenseEditText.length());

			break;
		case 1002:
			bundle = data.getExtras();
			comment = bundle.getString("comment");
			// Only the label is shortened, to 15 characters plus "..." (a 20 character comment
			// shows its first 15); the full comment stays in the field and is posted.
			if (comment.length() > 15) {
				commentTextView.setText(comment.substring(0, 15) + "...");
			} else {
				commentTextView.setText(comment);
			}
			break;
		case 1000:
			bundle = data.getExtras();
			content = bundle.getString("content");
			// Same preview rule for content, cut at 10 characters.
			if (content.length() > 10) {
				contentTextView.setText(content.substring(0, 10) + "...");
			} else {
				contentTextView.setText(content);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The listener receives the reply text. The string "cancel" is skipped, and anything else is
	 * parsed by decodeJsonData.
	 */
	public void getHttpData(String url) {
		AsyncGetData asyncGetData = new AsyncGetData(ReminderAddActivity.this,
				url, new AsynCompleteListener<String>() {
					public void taskCompleted(String result) {
						if (!result.equals("cancel")) {
							decodeJsonData(result);
						}
					}
				});
		asyncGetData.execute();
	}

	/**
	 * Same flow as getHttpData but posts the parallel names and values arrays.
	 */
	public void postHttpData(String url, String[] names, String[] values) {
		AsyncPostData asyncPostData = new AsyncPostData(
				ReminderAddActivity.this, url, names, values,
				new AsynCompleteListener<String>() {
					public void taskCompleted(String result) {
						if (!result.equals("cancel")) {
							decodeJsonData(result);
						}
					}
				});
		asyncPostData.execute();
	}

	/**
	 * Status 1 means success. A reply holding "reminder_types" fills the type spinner, and any
	 * other successful reply is taken as a completed save. A non-1 status hides the progress bar
	 * and hands the JSON to Common.showError. A parse failure is only printed.
	 */
	public void decodeJsonData(String json) {
		try {
			JSONObject data = new JSONObject(json);
			if (data.getInt("status") == 1) {

				if (data.has("reminder_types")) {
					JSONArray reminderTypes = data.getJSONArray("reminder_types");

					for (int i = 0; i < reminderTypes.length(); i++) {
						JSONObject reminderType = reminderTypes.getJSONObject(i);
						reminderTypeArray.add(reminderType.getString("name"));
					}

					// The adapter is built after the list is filled, so the spinner shows every
					// name from this reply.
					reminderTypeNameSpinner.setPrompt("请选择提醒类型");
					reminderTypeNameAdapter = new ArrayAdapter<String>(
							ReminderAddActivity.this,
							android.R.layout.simple_spinner_item,
							reminderTypeArray);
					reminderTypeNameAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// 将适配器添加到spinner显示
					reminderTypeNameSpinner.setAdapter(reminderTypeNameAdapter);
					reminderTypeNameSpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(
										AdapterView<?> parent, View v,
										int position, long id) {
									TextView tv = (TextView) v;
									tv.setTextColor(getResources().getColor(
											R.color.spinner_color));
									tv.setTextSize(14);
									// The type name is read from the selected item's displayed
									// text rather than from the list by position.
									reminderTypeName = tv.getText().toString()
											.trim();
								}

								public void onNothingSelected(
										AdapterView<?> arg0) {
								}
							});
				} else {
					saveReminderProgressBar.setVisibility(View.GONE);
					Toast.makeText(ReminderAddActivity.this, "保存提醒成功",
							Toast.LENGTH_SHORT).show();

					Intent intent = new Intent();
					// Result code 1000 tells the caller a reminder was saved.
					setResult(1000, intent);
					finish();
					overridePendingTransition(
							R.anim.in_from_left, R.anim.out_to_right);
				}
			} else {
				saveReminderProgressBar.setVisibility(View.GONE);
				Common.showError(data, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen with the reverse slide animation; false is returned for
		// every key.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			overridePendingTransition(
					R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	/**
	 * Umeng page timing runs under the name "SplashScreen"; onPause ends the same page name so the
	 * two calls stay paired.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

}
