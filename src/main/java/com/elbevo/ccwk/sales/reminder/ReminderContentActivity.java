/*
 * A screen for editing a reminder's text. It is prefilled from the "content" extra, and its save
 * button is enabled only while the field holds any text. Saving returns the trimmed text under
 * "content" with result code 1000, the code ReminderAddActivity reads as content.
 */
package com.elbevo.ccwk.sales.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.umeng.analytics.MobclickAgent;

public class ReminderContentActivity extends Activity {

	private Button saveButton;
	private ImageButton backImageButton;
	private TextView titleTextView;

	private EditText contentEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.content);

		this.titleTextView = (TextView) findViewById(R.id.title_tv);
		this.titleTextView.setText("添加提醒内容");

		contentEditText = (EditText) findViewById(R.id.content_et);

		saveButton = (Button) findViewById(R.id.save_btn);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);

		// 初始时保存按钮不能使用
		saveButton.setEnabled(false);
		// The save button and back button share one listener that compares the clicked view by
		// identity.
		saveButton.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);

		// Enter only hides the keyboard; returning false lets the EditText still handle the key
		// itself.
		contentEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});

		contentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The check uses the untrimmed text, so whitespace alone enables the button; the
				// trimmed check on save catches that case.
				if (contentEditText.getText().toString().isEmpty()) {
					saveButton.setEnabled(false);
					saveButton
							.setBackgroundResource(R.color.unpressed_feedback_button_background_color);
				} else {
					saveButton.setEnabled(true);
					saveButton
							.setBackgroundResource(R.color.pressed_feedback_button_background_color);
				}
			}
		});

		Intent intent = getIntent();
		// The text is set after the watcher is attached, so prefilled content enables the save
		// button at once.
		contentEditText.setText(intent.getStringExtra("content"));
		// Places the cursor after the prefilled text.
		contentEditText.setSelection(contentEditText.length());

	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// 保存内容
			if (v == saveButton) {
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				// Trimmed text is what gets returned; whitespace-only input shows a toast and the
				// screen stays open.
				String content = contentEditText.getText().toString().trim();
				if (content.isEmpty()) {
					Toast.makeText(ReminderContentActivity.this, "备注不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("content", content);
					// Result 1000 matches the content case in ReminderAddActivity's
					// onActivityResult.
					ReminderContentActivity.this.setResult(1000, intent);
					finish();
					ReminderContentActivity.this.overridePendingTransition(
							R.anim.in_from_left, R.anim.out_to_right);
				}

			}

			// 返回按钮
			if (v == backImageButton) {
				// Closing without a result leaves the caller's content unchanged.
				finish();
				ReminderContentActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key behaves like the back button; false is returned for every key.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			overridePendingTransition(
					R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	/**
	 * Umeng page timing under "SplashScreen", paired with the same name in onPause.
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
