/*
 * Lets the user edit one text value, prefilled from the "personality" intent extra, and hand it
 * back to the calling activity. The save button is enabled only while the field holds text. Saving
 * trims that text, rejects a blank result with a toast, and returns it under the same extra key
 * with result code 1003. Back, from the title-bar button or the hardware key, finishes without
 * calling setResult. Every exit uses the same slide animation pair.
 */
package com.elbevo.ccwk.sales.vipuser;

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

public class PersonalityActivity extends Activity {
	private TextView titleTextView;
	private EditText personalityEditText;
	private Button saveButton;
	private ImageButton backImageButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.personality);
		
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("添加个性化特征");
		
		personalityEditText = (EditText) findViewById(R.id.personality_et);
		saveButton = (Button) findViewById(R.id.save_btn);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		
		// Starts disabled; the setText at the end of onCreate triggers the text watcher, so a
		// non-empty extra enables the button straight away.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		
		// Hide the soft keyboard when Enter is pressed
		personalityEditText.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				// Checking ACTION_DOWN hides the keyboard once per Enter press instead of again on
				// the matching ACTION_UP.
				if((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN)){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				// Returning false leaves the key event unconsumed, so the EditText still gets its
				// normal Enter handling.
				return false;
			}
		});
		
		personalityEditText.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				// Only the untrimmed text is checked here, so whitespace-only input still enables
				// saving; the trim in onClick rejects it.
				if(personalityEditText.getText().toString().isEmpty()) {
					saveButton.setEnabled(false);
					saveButton.setBackgroundResource(R.color.unpressed_feedback_button_background_color);
				} else {
					saveButton.setEnabled(true);
					saveButton.setBackgroundResource(R.color.pressed_feedback_button_background_color);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		Intent intent = getIntent();
		personalityEditText.setText(intent.getStringExtra("personality"));
		// Puts the cursor after the prefilled text; for a five-character value the selection index
		// is 5.
		personalityEditText.setSelection(personalityEditText.length());
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == saveButton) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Trimming means "  abc " is returned as "abc", while "   " becomes empty, shows
				// the toast and keeps the screen open.
				String personality = personalityEditText.getText().toString().trim();
				if(personality.isEmpty()) {
					Toast.makeText(PersonalityActivity.this, "特征不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("personality", personality);
				// The trimmed text goes back under the same "personality" key that onCreate reads
				// the initial value from.
				setResult(1003, intent);
				finish();
				// Called after finish so the closing transition uses these animations instead of
				// the default ones.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			
			if(v == backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		
		// False is returned for every key, Back included, after Back has already finished the
		// activity.
		return false;
	}
	
	public void onResume() {
		super.onResume();
		// The start and end calls are paired across onResume and onPause under the same page name
		// string.
		MobclickAgent.onPageStart("SplashScreen");
	    MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
	    MobclickAgent.onPause(this);
	}
}
