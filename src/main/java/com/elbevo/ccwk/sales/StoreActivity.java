/*
 * Lets the user enter a store number and posts it to the store route. When the reply has status 1,
 * it saves the returned store id, name and image to the "ccwk" preferences and opens LoginActivity
 * with the same three values as extras. The click listener starts the request, postHttpData runs
 * it asynchronously, and decodeJsonData handles the reply. Pressing back returns to
 * StartUpActivity instead of the previous screen.
 */
package com.elbevo.ccwk.sales;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends Activity {

	// 页面标头
	private TextView title;

	// 商户号输入框
	private EditText storeIdEditText;

	// 确定按钮
	private Button okButton;

	// Memory global variables
	private SharedPreferences sharedPreferences;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.store);

		// 页面标头
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("选择商户");

		// 控件引用初始化
		storeIdEditText = (EditText) findViewById(R.id.storeid_et);
		okButton = (Button) findViewById(R.id.ok_btn);
		okButton.setOnClickListener(onClickListener);

		// Only decodeJsonData uses this, and it runs after a network reply, so the field is set
		// before its first use.
		sharedPreferences = super.getSharedPreferences("ccwk", MODE_PRIVATE);
	}

	// 事件监听
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == okButton) {

				// Trimming makes input of only spaces count as empty, so it gets the toast instead
				// of a request.
				String storeId = storeIdEditText.getText().toString().trim();
				if (!storeId.isEmpty()) {
					String[] names = { "store_id" };
					String[] values = { storeId };
					postHttpData(
							"https://api.shop.example/v1_1_1/index.php?route=common/store",
							names, values);
				} else {
					Toast.makeText(StoreActivity.this, "商户号不能为空",
							Toast.LENGTH_SHORT).show();
				}

			}
		}

	};

	/**
	 * 异步Post请求
	 * 
	 * @param url
	 * @param names
	 * @param values
	 */
	public void postHttpData(String url, String[] names, String[] values) {
		AsyncPostData asyncPostData = new AsyncPostData(this, url, names,
				values, new AsynCompleteListener<String>() {

					@Override
					public void taskCompleted(String response) {
						// A reply of exactly "cancel" is dropped without parsing; any other text
						// goes to decodeJsonData.
						if (!response.equals("cancel")) {
							decodeJsonData(response);
						}
					}

				});
		asyncPostData.execute();

	}

	/**
	 * JSON数据解析
	 * 
	 * @param jsonData
	 */
	public void decodeJsonData(String jsonData) {

		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			// A missing status or store field throws JSONException, which is only printed, so the
			// screen stays as it was.
			if (jsonObject.getInt("status") == 1) {

				JSONObject storeJson = jsonObject.getJSONObject("store");
				String storeId = storeJson.getString("store_id");
				String storeName = storeJson.getString("name");
				String storeImage = storeJson.getString("image");

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("storeId", storeId);
				editor.putString("storeName", storeName);
				editor.putString("storeImage", storeImage);
				// commit writes synchronously, so the saved store is stored before LoginActivity
				// starts; SystemMessageActivity later reads "storeId" from this same "ccwk" file.
				editor.commit();

				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("storeId", storeId);
				intent.putExtra("storeName", storeName);
				intent.putExtra("storeImage", storeImage);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);

			} else {
				Common.showError(jsonObject, getApplicationContext());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 退出时，返回启动页
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(StoreActivity.this, StartUpActivity.class);
			// CLEAR_TOP removes activities above an existing StartUpActivity in the task, and
			// finishing this one too means back never lands here again.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports page start and end to Umeng analytics under the name "SplashScreen"; onPause
		// makes the matching end calls.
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
