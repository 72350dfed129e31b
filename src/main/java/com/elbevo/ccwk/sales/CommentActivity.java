/*
 * Edits a single free-text note for whichever screen started it for a result: the incoming
 * "comment" extra fills the box and saving hands the trimmed text back, while the back arrow or
 * back key closes without setting a result.
 */
package com.elbevo.ccwk.sales;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * 编辑备注：带入原备注(comment)，保存时以1002返回新的备注
 */
public class CommentActivity extends Activity {
	private TextView titleTextView;
	private EditText commentEditText;
	private Button saveButton;
	private ImageButton backImageButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.comment);

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("添加备注");

		commentEditText = (EditText) findViewById(R.id.comment_et);
		saveButton = (Button) findViewById(R.id.save_btn);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);

		saveButton.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);

		commentEditText.setText(getIntent().getStringExtra("comment"));
		// Puts the cursor after the existing text so typing continues at the end; the length is 0
		// when the box is empty.
		commentEditText.setSelection(commentEditText.length());
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == saveButton) {
				// Hides the soft keyboard tied to the text box before the screen closes.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				Intent intent = new Intent();
				// Trimming means a note of only spaces comes back as an empty string;
				// CarEditActivity feeds this same result code and extra into its own
				// onActivityResult when filling an existing car.
				intent.putExtra("comment", commentEditText.getText().toString().trim());
				setResult(1002, intent);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			if (v == backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
