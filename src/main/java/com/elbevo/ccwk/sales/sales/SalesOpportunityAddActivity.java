/*
 * Collects the fields of a new sales opportunity and posts them to the server. The car, customer
 * name and mobile come from launch extras or from the car picker. The category and product come
 * from the opportunity picker, and the comment from the comment screen. Stage and source come from
 * two spinners, and the close date from a date dialog. Every picker is launched with request code
 * 10, so onActivityResult tells replies apart by result code. Save checks the required values,
 * then calls postHttpData, whose reply goes to decodeJsonData; on success the screen finishes with
 * result 1000.
 */
package com.elbevo.ccwk.sales.sales;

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
import com.elbevo.ccwk.tool.ToUpperCase;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 添加销售机会
 */

public class SalesOpportunityAddActivity extends Activity {

	/**
	 * Opened in onCreate on the "ccwk" preferences and read only there, for the store id and
	 * access token.
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Sent as store_id with every save. It is an empty string if the preference was never written.
	 */
	private String storeId;
	private String accessToken;

	private TextView titleTextView;

	private TextView licenseTextView;

	private EditText nameEditText;
	private EditText mobileEditText;

	private EditText moneyEditText;
	private TextView dateEndTextView;
	private TextView opportunityTextView;
	private TextView productTextView;
	private TextView commentTextView;

	private View dateEndLayoutView;
	private View commentLayoutView;

	private View selectCarLayoutView;
	private View opportunityLayoutView;
	private View productLayoutView;

	private Button selectCarButton;
	private ImageButton backImageButton;
	private ImageButton saveSalesOpportunityImageButton;

	private ProgressBar saveSalesOpportunityProgressBar;

	/**
	 * Full comment text returned by CommentActivity. It is also passed back to that screen as its
	 * starting text, while commentTextView may show only a shortened form.
	 */
	private String comment;

	private Spinner stageIdSpinner;
	private Spinner sourceIdSpinner;

	private ArrayAdapter<String> stageIdAdapter;
	private ArrayAdapter<String> sourceIdAdapter;
	/**
	 * Stays empty until the stage spinner reports a selection, and save refuses to post while it
	 * is empty.
	 */
	private String stageId = "";
	private String sourceId = "";
	/**
	 * "0" means no car chosen yet. Save rejects "0", an empty string and the text "null", so the
	 * value only changes through launch extras or the car picker.
	 */
	private String carId = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.sales_opportunity_add);
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("添加销售机会");
		licenseTextView = (TextView) findViewById(R.id.car_license_tv);
		licenseTextView.setTransformationMethod(new ToUpperCase());
		nameEditText = (EditText) findViewById(R.id.name_et);
		mobileEditText = (EditText) findViewById(R.id.mobile_et);
		dateEndTextView = (TextView) findViewById(R.id.date_end_tv);
		opportunityTextView = (TextView) findViewById(R.id.opportunity_tv);
		productTextView = (TextView) findViewById(R.id.product_tv);
		moneyEditText = (EditText) findViewById(R.id.money_et);
		commentTextView = (TextView) findViewById(R.id.comment_tv);
		
		dateEndLayoutView = findViewById(R.id.date_end_layout);
		commentLayoutView = findViewById(R.id.comment_layout);
		
		selectCarLayoutView = findViewById(R.id.select_car_layout);
		opportunityLayoutView = findViewById(R.id.opportunity_layout);
		productLayoutView = findViewById(R.id.product_layout);

		selectCarButton = (Button) findViewById(R.id.select_car_btn);

		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		saveSalesOpportunityImageButton = (ImageButton) findViewById(R.id.save_sales_opportunity_ibtn);

		saveSalesOpportunityProgressBar = (ProgressBar)findViewById(R.id.progressBar);

		stageIdSpinner = (Spinner) findViewById(R.id.stage_id_spinner);
		stageIdSpinner.setPrompt("请选择销售阶段");
		stageIdAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Config.STAGE_ID);
		stageIdAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stageIdSpinner.setAdapter(stageIdAdapter);
		stageIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner passes its displayed item view here, which the simple_spinner_item
				// layout makes a TextView, so it can be restyled in place.
				TextView stageIdTextView = (TextView) view;
				stageIdTextView.setTextColor(getResources().getColor(
						R.color.spinner_color));
				stageIdTextView.setTextSize(14);
				// Stage ids are the one-based spinner position, so the first entry (position 0) is
				// sent as "1".
				stageId = String.valueOf(position+1);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		sourceIdSpinner = (Spinner) findViewById(R.id.source_id_spinner);
		sourceIdSpinner.setPrompt("请选择机会来源");
		sourceIdAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Config.SOURCE_ID);
		sourceIdAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sourceIdSpinner.setAdapter(sourceIdAdapter);
		sourceIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView sourceIdTextView = (TextView) view;
				sourceIdTextView.setTextColor(getResources().getColor(
						R.color.spinner_color));
				sourceIdTextView.setTextSize(14);
				// the seventh source maps to server id 100
				if (position == 6) {
					// Position 6 plus 94 gives 100, while positions 0 to 5 give 1 to 6.
					sourceId = String.valueOf(position + 94);
				} else {
					sourceId = String.valueOf(position + 1);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// One shared listener handles all of these views and tells them apart by identity.
		commentLayoutView.setOnClickListener(onClickListener);
		dateEndLayoutView.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);

		opportunityLayoutView.setOnClickListener(onClickListener);
		productLayoutView.setOnClickListener(onClickListener);

		saveSalesOpportunityImageButton.setOnClickListener(onClickListener);
		selectCarButton.setOnClickListener(onClickListener);
		
		selectCarLayoutView.setOnClickListener(onClickListener);

		sharedPreferences = super.getSharedPreferences("ccwk",
				Context.MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");

		// When the caller already knows the car, it passes car_id with its license and customer
		// details, so the car picker need not be opened.
		Intent intent = this.getIntent();

		if (intent.hasExtra("car_id")) {

			carId = intent.getStringExtra("car_id");
			String license = intent.getStringExtra("license");
			String vipUserName = intent.getStringExtra("vip_user_name");
			String vipUserMobile = intent.getStringExtra("vip_user_mobile");

			licenseTextView.setText(license);
			nameEditText.setText(vipUserName);
			mobileEditText.setText(vipUserMobile);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Dispatch is on resultCode because every launch uses request code 10. Results not listed
		// here, such as a cancelled picker, leave the form unchanged.
		switch (resultCode) {
		case 1001:
			Bundle bundle = data.getExtras();
			carId = bundle.getString("carId");
			licenseTextView.setText(bundle.getString("license"));
			// The picker can return the literal text "null" for a missing name or mobile, and that
			// text is not copied into the field.
			if (bundle.getString("name").equals("null")) {
				nameEditText.setText(bundle.getString(""));
			} else {
				nameEditText.setText(bundle.getString("name"));
			}
			if (bundle.getString("mobile").equals("null")) {
				mobileEditText.setText(bundle.getString(""));
			} else {
				mobileEditText.setText(bundle.getString("mobile"));
			}
			// Moves the cursor to the end of each prefilled field so editing continues after the
			// existing text.
			nameEditText.setSelection(nameEditText.length());
			mobileEditText.setSelection(mobileEditText.length());
			break;
		case 1002:
			// 添加备注
			comment = data.getExtras().getString("comment");
			// The label shows at most 15 characters plus an ellipsis, so a 20-character comment
			// shows its first 15 and then "...". The field keeps the full text for posting.
			if (comment.length() > 15) {
				commentTextView.setText(comment.substring(0, 15) + "...");
			} else {
				commentTextView.setText(comment);
			}
			break;

		// The opportunity picker returns category and product together, which is why both layouts
		// open the same screen.
		case 1003:

			Bundle bundleSelectOpportunity = data.getExtras();
			String opportunity = bundleSelectOpportunity.getString("opportunity");
			String product = bundleSelectOpportunity.getString("product");
			opportunityTextView.setText(opportunity);
			productTextView.setText(product);

			break;
		}

	}

	/**
	 * keys and values are paired by index. A reply of "cancel" is not decoded, so the progress bar
	 * shown by save stays visible in that case.
	 */
	public void postHttpData(String url, String[] keys, String[] values) {

		AsyncPostData asyncPostData = new AsyncPostData(this, url, keys,
				values, new AsynCompleteListener<String>() {

					@Override
					public void taskCompleted(String taskResultString) {
						if (!taskResultString.equals("cancel")) {
							decodeJsonData(taskResultString);
						}
					}
				});
		asyncPostData.execute();
	}

	public void getHttpData(String url) {
		AsyncGetData asyncGetData = new AsyncGetData(this, url,
				new AsynCompleteListener<String>() {

					@Override
					public void taskCompleted(String taskResultString) {

						if (!taskResultString.equals("cancel")) {
							decodeJsonData(taskResultString);
						}
					}
				});
		asyncGetData.execute();
	}

	/**
	 * Hides the progress bar before parsing so it is gone for success, server errors and
	 * unparsable replies alike. A JSONException is only printed, so the user sees no message.
	 */
	public void decodeJsonData(String taskResultString) {
		try {
			saveSalesOpportunityProgressBar.setVisibility(View.GONE);
			JSONObject jsonObject = new JSONObject(taskResultString);
			int status = jsonObject.getInt("status");
			// Status 1 is success. The caller receives result 1000 with isUpdate set to "yes" and
			// can reload its data. Any other status is passed to Common.showError.
			if (status == 1) {
				Toast.makeText(SalesOpportunityAddActivity.this, "保存销售机会成功",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("isUpdate", "yes");
				setResult(1000, intent);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			} else {
				Common.showError(jsonObject,getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each branch is a separate if that compares the clicked view by identity. Only one branch can
	 * match, because the views are distinct.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == opportunityLayoutView) {
				Intent intent = new Intent(SalesOpportunityAddActivity.this,
						SelectOpportunityActivity.class);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			if (v == productLayoutView) {
				Intent intent = new Intent(SalesOpportunityAddActivity.this,
						SelectOpportunityActivity.class);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			if (v == saveSalesOpportunityImageButton) {

				// The soft keyboard is hidden before validation so the toasts and progress bar are
				// not covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				// The checks run in a fixed order and stop at the first failure with a toast.
				// Mobile and comment are not checked.
				if (carId.isEmpty() || carId.equals("0") || carId.equals("null")) {
					Toast.makeText(SalesOpportunityAddActivity.this, "车牌号未选择",
							Toast.LENGTH_SHORT).show();
					return;
				}

				String name = nameEditText.getText().toString();
				if (name.isEmpty() || name.equals("")) {
					Toast.makeText(SalesOpportunityAddActivity.this, "姓名不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				String category = opportunityTextView.getText().toString();
				if (category.isEmpty() || category.equals("")) {
					Toast.makeText(SalesOpportunityAddActivity.this,
							"机会类别不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				String product = productTextView.getText().toString();
				if (product.isEmpty() || product.equals("")) {
					Toast.makeText(SalesOpportunityAddActivity.this,
							"销售产品不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				String money = moneyEditText.getText().toString();
				if (money.isEmpty() || money.equals("")) {
					Toast.makeText(SalesOpportunityAddActivity.this,
							"销售金额不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if (stageId.isEmpty() || stageId.equals("")) {
					Toast.makeText(SalesOpportunityAddActivity.this,
							"销售阶段未选择", Toast.LENGTH_SHORT).show();
					return;
				}
				if (sourceId.isEmpty() || sourceId.equals("")) {
					Toast.makeText(SalesOpportunityAddActivity.this,
							"机会来源未选择", Toast.LENGTH_SHORT).show();
					return;
				}
				String dateEnd = dateEndTextView.getText().toString();
				if (dateEnd.isEmpty() || dateEnd.equals("")) {
					Toast.makeText(SalesOpportunityAddActivity.this,
							"结单时间不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				// Shown here and hidden again only in decodeJsonData.
				saveSalesOpportunityProgressBar.setVisibility(View.VISIBLE);
				
				String mobile = mobileEditText.getText().toString();

				String url = "https://sapp.sales.example/v1_1_1/index.php?route=car/opportunity/add";
				// This order must match the values array below, because postHttpData pairs keys
				// and values by index.
				String[] keys = { "store_id", "access_token", "name", "mobile",
						"car_id", "category", "product", "money", "stage_id",
						"source_id", "date_end", "comment" };
				String[] values = { storeId, accessToken, name, mobile, carId,
						category, product, money, stageId, sourceId, dateEnd,
						comment };

				postHttpData(url, keys, values);
			}

			if (v == backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}

			if (v == selectCarButton ) {

				Intent intent = new Intent(SalesOpportunityAddActivity.this,
						SelectCarActivity.class);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			if (v == selectCarLayoutView ) {

				Intent intent = new Intent(SalesOpportunityAddActivity.this,
						SelectCarActivity.class);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
			
			// The current comment is passed in so the comment screen can start from the text
			// already entered.
			if (v == commentLayoutView) {
				Intent intent = new Intent(SalesOpportunityAddActivity.this,
						CommentActivity.class);
				intent.putExtra("comment", comment);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			if (v == dateEndLayoutView) {

				final DatePicker datePicker = new DatePicker(
						SalesOpportunityAddActivity.this);
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(
						SalesOpportunityAddActivity.this);

				dateDialog.setTitle("请选择最迟处理时间");
				dateDialog.setView(datePicker);
				dateDialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								int year = datePicker.getYear();
								int month = datePicker.getMonth();
								int day = datePicker.getDayOfMonth();

								// format as yyyy-MM-dd, month is zero-based
								if (month < 9 && day >= 10) {
									dateEndTextView.setText(year + "-0"
											+ (month + 1) + "-" + day);
								}
								if (month >= 9 && day >= 10) {
									dateEndTextView.setText(year + "-"
											+ (month + 1) + "-" + day);
								}
								if (month >= 9 && day < 10) {
									dateEndTextView.setText(year + "-"
											+ (month + 1) + "-0" + day);
								}
								if (month < 9 && day < 10) {
									dateEndTextView.setText(year + "-0"
											+ (month + 1) + "-0" + day);
								}

							}
						}).create();

				// Either button closes the dialog, and the negative button leaves the date
				// unchanged.
				dateDialog.setCancelable(true);
				dateDialog.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create();

				dateDialog.show();

			}

		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes with the same slide-out animation as the back button. Returning false for
		// every key means no key event is marked as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here and onPageEnd in onPause use the same page name, so each visit is
		// counted as one page view.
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
