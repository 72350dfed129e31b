/*
 * Lets a logged-in user change the password. onCreate reads the store id and access token that
 * LoginActivity saved in the "ccwk" preferences. The OK button checks that both fields are
 * non-empty and posts them with those credentials through AsyncPostData. decodeJsonData then
 * either closes the screen on status 1 or hands the reply to Common.showError.
 */
package com.elbevo.ccwk.sales;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ChangePasswordActivity extends Activity {
	private TextView titleTextView;
	private ImageButton backImageButton;
	private EditText oldPasswordEditText, newPasswordEditText;
	private Button okButton;
	private String storeId, accessToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.change_password);

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("修改密码");
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		oldPasswordEditText = (EditText) findViewById(R.id.old_password_et);
		newPasswordEditText = (EditText) findViewById(R.id.new_password_et);
		okButton = (Button) findViewById(R.id.ok_btn);
		backImageButton.setOnClickListener(onClickListener);
		okButton.setOnClickListener(onClickListener);

		// Missing preferences give empty strings, so a user with no saved login still sends the
		// request with empty credentials and the server's reply decides the outcome.
		SharedPreferences sharedPreferences = super.getSharedPreferences("ccwk", MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}

			if (v == okButton) {
				// The passwords are not trimmed, so spaces are sent as typed and a field of only
				// spaces passes the empty check.
				String oldPassword = oldPasswordEditText.getText().toString();
				String newPassword = newPasswordEditText.getText().toString();
				if (oldPassword.isEmpty()) {
					Toast.makeText(ChangePasswordActivity.this, "原密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (newPassword.isEmpty()) {
					Toast.makeText(ChangePasswordActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					// names and values are parallel arrays: the value at each index is posted
					// under the name at the same index.
					String[] names = { "store_id", "access_token", "old_password", "new_password" };
					String[] values = { storeId, accessToken, oldPassword, newPassword };
					new AsyncPostData(ChangePasswordActivity.this,
							"https://api.sales.example/v1_1_1/index.php?route=user/user/change_password",
							names, values, new AsynCompleteListener<String>() {

								@Override
								public void taskCompleted(String response) {
									// Responses equal to "cancel" are skipped, so nothing is
									// parsed or shown for them.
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
	 * A reply that is not JSON or has no integer status throws JSONException, which is only
	 * printed, so the screen stays open with no message.
	 */
	public void decodeJsonData(String response) {
		try {
			JSONObject result = new JSONObject(response);
			if (result.getInt("status") == 1) {
				Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			} else {
				Common.showError(result, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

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
