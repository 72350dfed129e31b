/*
 * Signs a user in to one store and writes the saved session that the other screens read. The store
 * comes from the intent when StoreActivity reopens this screen, otherwise from the last saved
 * choice. The click listener either goes to store selection or posts the credentials. On status 1,
 * decodeJsonData saves the session to the "ccwk" preferences, calls registerDevice and opens
 * HomeActivity.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	// 页面标头
	private TextView title;

	// 商户名称，点击选择商户
	private TextView storeNameTextView;

	// 用户名、密码输入框
	private EditText userNameEditText;
	private EditText passwordEditText;

	// 登录按钮
	private Button loginButton;

	private ProgressBar progressBar;

	// Memory global variables
	private SharedPreferences sharedPreferences;

	/**
	 * An empty value means no store is chosen, and onCreate then shows a prompt instead of a name.
	 */
	private String storeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.login);

		title = (TextView) findViewById(R.id.title_tv);
		title.setText("登录");

		storeNameTextView = (TextView) findViewById(R.id.store_name_tv);
		userNameEditText = (EditText) findViewById(R.id.username_et);
		passwordEditText = (EditText) findViewById(R.id.password_et);
		loginButton = (Button) findViewById(R.id.login_btn);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		storeNameTextView.setOnClickListener(onClickListener);
		loginButton.setOnClickListener(onClickListener);

		sharedPreferences = super.getSharedPreferences("ccwk", MODE_PRIVATE);

		// StoreActivity传入选择的商户，否则用上次选择的商户
		Intent intent = getIntent();
		if (intent.hasExtra("storeId")) {
			storeId = intent.getStringExtra("storeId");
			storeNameTextView.setText(intent.getStringExtra("storeName"));
		} else {
			storeId = sharedPreferences.getString("storeId", "");
			storeNameTextView.setText(sharedPreferences.getString("storeName", ""));
		}
		// Checked after both branches, so an empty id from either source replaces the name with
		// the prompt text.
		if (storeId.isEmpty()) {
			storeNameTextView.setText("选择商户");
		}
	}

	// 事件监听
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Because of the empty-id test, any click, including the login button, goes to store
			// selection while no store is chosen, so a login request never goes out with an empty
			// store id.
			if (v == storeNameTextView || storeId.isEmpty()) {
				// StoreActivity opens a new LoginActivity with the chosen store
				Intent intent = new Intent(LoginActivity.this, StoreActivity.class);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			} else if (v == loginButton) {
				String userName = userNameEditText.getText().toString().trim();
				// The user name is trimmed but the password is sent exactly as typed.
				String password = passwordEditText.getText().toString();
				if (userName.isEmpty()) {
					Toast.makeText(LoginActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
				} else if (password.isEmpty()) {
					Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					progressBar.setVisibility(View.VISIBLE);
					String[] names = { "store_id", "username", "password" };
					String[] values = { storeId, userName, password };
					new AsyncPostData(LoginActivity.this,
							"https://api.sales.example/v1_1_1/index.php?route=common/login",
							names, values, new AsynCompleteListener<String>() {

								@Override
								public void taskCompleted(String response) {
									// The progress bar is hidden before the "cancel" check, so it
									// clears for every response.
									progressBar.setVisibility(View.GONE);
									if (!response.equals("cancel")) {
										decodeJsonData(response);
									}
								}

							}).execute();
				}
			}
		}

	};

	/**
	 * 登录结果：保存登录信息，注册设备，进入首页
	 */
	public void decodeJsonData(String jsonData) {
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			if (jsonObject.getInt("status") == 1) {
				JSONObject userJson = jsonObject.getJSONObject("user");
				// The token is at the top level of the reply, while the user id and name are
				// inside "user". Every key read here is required, and a missing one throws before
				// commit, so nothing is saved.
				String accessToken = jsonObject.getString("access_token");
				String userId = userJson.getString("user_id");

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("storeId", storeId);
				// The shown store name is saved, and HomeActivity later uses it as its title.
				editor.putString("storeName", storeNameTextView.getText().toString());
				editor.putString("accessToken", accessToken);
				editor.putString("userId", userId);
				editor.putString("userName", userJson.getString("name"));
				// feature and pn_setting are stored as JSON text, so whoever reads them must parse
				// them again.
				editor.putString("feature", jsonObject.getJSONObject("feature").toString());
				editor.putString("pn_setting", jsonObject.getJSONObject("pn_setting").toString());
				editor.commit();

				registerDevice(accessToken, userId);

				Intent intent = new Intent(this, HomeActivity.class);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			} else {
				Common.showError(jsonObject, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向服务器注册推送设备，注销时SettingsActivity把标记改为"2"
	 */
	private void registerDevice(String accessToken, String userId) {
		String deviceToken = sharedPreferences.getString("deviceToken", "");
		// The flag key ties registration to one store, user and device token; for store 5, user 12
		// and token t1 it is isRegisterDevice_5_12_t1, so a new token or another user triggers a
		// fresh registration.
		final String key = "isRegisterDevice_" + storeId + "_" + userId + "_" + deviceToken;
		// Nothing is sent when no device token has been saved yet, or when this combination is
		// already marked "1".
		if (deviceToken.isEmpty() || sharedPreferences.getString(key, "").equals("1")) {
			return;
		}
		String[] names = { "store_id", "access_token", "device_type", "device_token" };
		String[] values = { storeId, accessToken, "android", deviceToken };
		// It gets the application context rather than this activity, which finishes right after
		// this call while the request may still be running.
		new AsyncPostData(getApplicationContext(),
				"https://api.sales.example/v1_1_1/index.php?route=device/device/register_device",
				names, values, new AsynCompleteListener<String>() {

					@Override
					public void taskCompleted(String response) {
						try {
							if (new JSONObject(response).getInt("status") == 1) {
								// The flag is set only on status 1, so a failed or unparsable
								// reply leaves it unset and the next login tries again.
								sharedPreferences.edit().putString(key, "1").commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}).execute();
	}

	/**
	 * 退出时，返回启动页
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, StartUpActivity.class);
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
