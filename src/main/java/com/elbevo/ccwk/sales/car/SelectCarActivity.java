/*
 * Lets the user search cars by licence plate, page through the results, and return a chosen car to
 * the caller. A search posts the store id, access token, plate, page number and a page size of 10
 * through loadMoreData. decodeJsonPostData appends the returned cars to the adapter and sets the
 * footer text from the server's "more" flag. Further pages load when the footer is tapped, or when
 * scrolling stops with the footer as the last visible row. Tapping a row fetches that car's
 * details with a GET, and decodeGetJsonData hands them back with result code 1001 and finishes;
 * paging state lives in page, more and isFirstSearchCar.
 */
package com.elbevo.ccwk.sales.car;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.tool.ToUpperCase;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCarActivity extends Activity implements AbsListView.OnScrollListener {

	private SharedPreferences sharedPreferences;
	private ListView carListView;
	private EditText licenseEditText;
	private View carListLayoutView, addCarLayoutView;
	private ImageButton addCarImageButton;
	private Button searchCarButton;
	private TextView loadMoreTextView, titleTextView;
	private View loadMoreView;
	private ProgressBar searchCarProgressBar;
	private ImageButton backImageButton;
	private CarListViewAdapter carListViewAdapter;
	private List<HashMap<String, Object>> carList;
	/**
	 * One-based page number sent with each search; every new search resets it to 1, and it is
	 * raised by one before each further load.
	 */
	private int page = 1;
	/**
	 * Set by onScroll and used by decodeJsonPostData to restore the scroll position after rows are
	 * appended.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount = 0;
	/**
	 * Last "more" flag from the server, where 0 means no further pages; onScrollStateChanged only
	 * sends a request while it is 1.
	 */
	private int more = 1;
	private String storeId, accessToken;
	private String carId, license, name, mobile, vipUserId;
	/**
	 * True until a search returns at least one car, so an empty first page shows the no-result
	 * message while an empty later page is treated as the end of the list.
	 */
	private boolean isFirstSearchCar = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.car_search);

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("选择车辆");

		sharedPreferences = super.getSharedPreferences("ccwk", Activity.MODE_PRIVATE);

		carListView = (ListView) findViewById(R.id.car_list);

		licenseEditText = (EditText) findViewById(R.id.license_et);
		licenseEditText.setTransformationMethod(new ToUpperCase());

		carListLayoutView = findViewById(R.id.car_list_layout);

		addCarLayoutView = findViewById(R.id.add_car_layout);

		addCarImageButton = (ImageButton) findViewById(R.id.add_car_ibtn);

		searchCarButton = (Button) findViewById(R.id.search_car_btn);

		searchCarProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);

		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);

		loadMoreTextView = (TextView) loadMoreView.findViewById(R.id.load_more_tv);

		// The footer sits at the position just after the last car, which onScrollStateChanged
		// relies on to detect the end of the list.
		carListView.addFooterView(loadMoreView);

		carList = new ArrayList<HashMap<String, Object>>();

		carListViewAdapter = new CarListViewAdapter(this, carList);
		carListView.setAdapter(carListViewAdapter);

		carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes carList directly because the list has no header view.
				String carId = (String) carList.get(position).get("carId");
				String getCarHttpUrl = "https://sapp.carsales.example/v1_1_1/index.php?route=member/car/get_car&store_id=" + storeId
						+ "&car_id=" + carId + "&access_token=" + accessToken;
				getHttpData(getCarHttpUrl);
			}
		});

		carListView.setOnScrollListener(this);

		searchCarButton.setOnClickListener(onClickListener);
		loadMoreTextView.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		addCarLayoutView.setOnClickListener(onClickListener);
		addCarImageButton.setOnClickListener(onClickListener);

		// Both fall back to "0" when nothing is stored; they are sent with every request.
		storeId = sharedPreferences.getString("storeId", "0");
		accessToken = sharedPreferences.getString("accessToken", "0");

		licenseEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter runs the search, so one press searches once;
				// returning false lets the event continue to the field's normal handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					String license = licenseEditText.getText().toString().trim();
					// Here the trimmed plate must be 3 to 7 characters long before a search is
					// sent.
					if (license.isEmpty()) {
						Toast.makeText(SelectCarActivity.this, "车牌号不能为空", Toast.LENGTH_SHORT).show();
					} else if (license.length() < 3) {
						Toast.makeText(SelectCarActivity.this, "车牌号至少三位数", Toast.LENGTH_SHORT).show();
					} else if (license.length() > 7) {
						Toast.makeText(SelectCarActivity.this, "车牌号位数不能大于七位", Toast.LENGTH_SHORT).show();
					} else {
						searchCarProgressBar.setVisibility(View.VISIBLE);
						loadMoreTextView.setVisibility(View.GONE);
						// A new search clears old rows and resets paging before the first page is
						// requested, so results from different plates never mix.
						carListViewAdapter.cleanList();
						carListViewAdapter.notifyDataSetChanged();
						carListView.setAdapter(carListViewAdapter);
						page = 1;
						isFirstSearchCar = true;
						loadMoreData();
					}
				}
				return false;
			}
		});
		
		// After 300 ms the soft keyboard is toggled so it opens once the layout is shown; the task
		// runs on the Timer's thread, not the UI thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
			}
		}, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on resultCode rather than requestCode; the only activity started for a result
		// here is CarAddActivity (request 10), and its plate is searched at once.
		switch (resultCode) {
		case 1001:
			// For result 1001 the intent must carry extras with a "license" string, otherwise this
			// line throws.
			String license = data.getExtras().getString("license");
			licenseEditText.setText(license);
			licenseEditText.setSelection(license.length());
			searchCarProgressBar.setVisibility(View.VISIBLE);
			loadMoreTextView.setVisibility(View.GONE);
			carListViewAdapter.cleanList();
			page = 1;
			isFirstSearchCar = true;
			loadMoreData();
			break;
		default:
			break;
		}
	}

	public void loadMoreData() {
		// The field text is read untrimmed at call time, so later pages use whatever the field
		// holds now.
		String license = licenseEditText.getText().toString();
		String paramName[] = { "store_id", "access_token", "license", "page", "limit" };
		String paramValue[] = { storeId, accessToken, license, String.valueOf(page), "10" };
		postHttpData("https://sapp.carsales.example/v1_1_1/index.php?route=member/car/search", paramName, paramValue);
	}

	public void postHttpData(String httpUrl, final String[] paramName, final String[] paramValue) {
		AsyncPostData asyncPostData = new AsyncPostData(this, httpUrl, paramName, paramValue, new AsynCompleteListener<String>() {
			@Override
			public void taskCompleted(String result) {
				// The literal result "cancel" is skipped; any other result is parsed as JSON.
				if (!result.equals("cancel")) {
					decodeJsonPostData(result);
				}
			}
		});
		asyncPostData.execute();
	}

	public void decodeJsonPostData(String jsonData) {
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			int status = jsonObject.getInt("status");
			// The spinner is hidden only after the reply parses and has a status; a JSONException
			// before this line leaves it showing.
			searchCarProgressBar.setVisibility(View.GONE);
			if (status == 1) {
				JSONArray carArray = jsonObject.getJSONArray("cars");

				// Example: a first search returning "cars": [] shows the no-result text and
				// disables the footer, while an empty later page takes the else branch and only
				// updates the footer from "more".
				if (carArray.length() < 1 && isFirstSearchCar) {
					loadMoreTextView.setVisibility(View.VISIBLE);
					loadMoreTextView.setText("没有搜索到车辆");
					loadMoreTextView.setEnabled(false);
					carListViewAdapter.notifyDataSetChanged();
					carListView.setSelection(visibleLastIndex - visibleItemCount + 1);
				} else {
					isFirstSearchCar = false;
					carListLayoutView.setVisibility(View.VISIBLE);
					for (int i = 0; i < carArray.length(); i++) {
						JSONObject jsonCar = carArray.getJSONObject(i);
						String carIdTemp = jsonCar.getString("car_id");
						String licenseTemp = jsonCar.getString("license");
						String nameTemp = jsonCar.getString("name");
						String vipUserId = jsonCar.getString("vip_user_id");
						String salesMan = jsonCar.getString("salesman");
						String subStore = jsonCar.getString("substore");
						int brandIcon = 0;
						try {
							// The icon is looked up by name through reflection; for example,
							// brand_id "12" gives R.drawable.auto_12. An unknown brand falls back
							// to auto_default, and if that is missing too the outer catch ends the
							// loop, keeping only the rows already added.
							brandIcon = R.drawable.class.getField("auto_" + jsonCar.getString("brand_id")).getInt(null);
						} catch (NoSuchFieldException e) {
							brandIcon = R.drawable.class.getField("auto_default").getInt(null);
						}
						carListViewAdapter.addItem(carIdTemp, vipUserId, brandIcon, licenseTemp, nameTemp, salesMan, subStore);
						carListViewAdapter.notifyDataSetChanged();
						// Example: with firstVisibleItem 5 and 4 rows visible, visibleLastIndex is
						// 8, so this selects 8 - 4 + 1 = 5 and keeps the same top row after new
						// items arrive.
						carListView.setSelection(visibleLastIndex - visibleItemCount + 1); // 保持当前位置
					}

					// Read after the loop, so a parse error on any car leaves more at its previous
					// value.
					more = jsonObject.getInt("more");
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
				// Any status other than 1 is passed to Common.showError with the whole reply.
				Common.showError(jsonObject, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	public void getHttpData(String httpUrl) {
		AsyncGetData asyncGetData = new AsyncGetData(this, httpUrl, new AsynCompleteListener<String>() {
			@Override
			public void taskCompleted(String result) {
				if (!result.equals("cancel")) {
					decodeGetJsonData(result);
				}
			}
		});
		asyncGetData.execute();
	}

	public void decodeGetJsonData(String jsonData) {
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			int status = jsonObject.getInt("status");
			if (status == 1) {
				JSONObject carJSONObject = jsonObject.getJSONObject("car");
				// Each field is overwritten only when its key is present, so a missing key keeps
				// the value from an earlier selection in this activity, or null.
				if (carJSONObject.has("car_id")) {
					carId = carJSONObject.getString("car_id");
				}
				if (carJSONObject.has("license")) {
					license = carJSONObject.getString("license");
				}
				if (carJSONObject.has("vip_user_name")) {
					name = carJSONObject.getString("vip_user_name");
				}
				if (carJSONObject.has("vip_user_mobile")) {
					mobile = carJSONObject.getString("vip_user_mobile");
				}
				if (carJSONObject.has("vip_user_id")) {
					vipUserId = carJSONObject.getString("vip_user_id");
				}

				Intent intent = new Intent();
				intent.putExtra("vipUserId", vipUserId);
				intent.putExtra("carId", carId);
				intent.putExtra("license", license);
				intent.putExtra("mobile", mobile);
				intent.putExtra("name", name);
				// Result code 1001 carries vipUserId, carId, license, mobile and name back to the
				// caller, and finishing closes the picker.
				setResult(1001, intent);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			} else {
				Common.showError(jsonObject, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// One listener serves all five views; each branch compares the clicked view by
			// identity.
			if (v == searchCarButton) {

				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String license = licenseEditText.getText().toString().trim();
				if (license.isEmpty()) {
					Toast.makeText(SelectCarActivity.this, "车牌号不能为空", Toast.LENGTH_SHORT).show();
				} else if (license.length() < 3) {
					Toast.makeText(SelectCarActivity.this, "车牌号至少三位数", Toast.LENGTH_SHORT).show();
				} else {
					searchCarProgressBar.setVisibility(View.VISIBLE);
					loadMoreTextView.setVisibility(View.GONE);
					carListViewAdapter.cleanList();
					carListViewAdapter.notifyDataSetChanged();
					carListView.setAdapter(carListViewAdapter);
					page = 1;
					isFirstSearchCar = true;
					loadMoreData();
				}
			}

			if (v == loadMoreTextView) {
				loadMoreTextView.setText("正在加载");
				// page is advanced before the request, so the reply is appended as the next page.
				page++;
				loadMoreData();
				loadMoreTextView.setText("加载更多");
			}

			if (v == backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}

			if (v == addCarLayoutView) {
				// Both the add-car row and the add-car button open CarAddActivity with request
				// code 10 and name this activity through "intentType".
				Intent addCarIntent = new Intent(SelectCarActivity.this, CarAddActivity.class);
				addCarIntent.putExtra("intentType", "SelectCarActivity");
				startActivityForResult(addCarIntent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}

			if (v == addCarImageButton) {
				Intent addCarIntent = new Intent(SelectCarActivity.this, CarAddActivity.class);
				addCarIntent.putExtra("intentType", "SelectCarActivity");
				startActivityForResult(addCarIntent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}

		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// visibleLastIndex is the adapter position of the lowest visible row, with the footer
		// counted.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = carListViewAdapter.getCount() - 1;
		// Example: with 10 cars, itemsLastIndex is 9 and lastIndex is 10, the footer's position,
		// so the next page is requested when scrolling stops with the footer as the last visible
		// row.
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			// page is advanced on every idle stop at the footer, while the request is only sent
			// when more is 1.
			page++;
			if (more == 1) {
				loadMoreData();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the reverse slide animation; false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports page start and session resume to Umeng analytics under the fixed page name
		// "SplashScreen"; onPause closes the same pair.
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
