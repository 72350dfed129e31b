/*
 * Edits the text of one visit and returns it to the screen that opened it. The launching intent
 * supplies "intentType" and an optional initial "content". Save stays disabled while the field is
 * empty. On save, the trimmed text is returned in the "content" extra with result code 1001 or
 * 1002, chosen by intentType, and the activity finishes with a slide animation. The back button
 * and the hardware back key finish without setting a result, and onResume/onPause report page
 * start and end to the analytics agent.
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

public class VisitContentActivity extends Activity {
    private TextView titleTextView;
    private EditText contentEditText;
    private Button saveButton;
    private ImageButton backImageButton;
    /**
     * Read from the launching intent in onCreate; it decides which result code save returns.
     */
    private String intentType;
    /**
     * One listener serves both buttons and tells them apart by reference comparison with the
     * stored views.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 保存跟进内容
            if (v == saveButton) {
                // 收起软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the window token of the currently focused view.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                String content = contentEditText.getText().toString().trim();
                // The check runs on trimmed text, so input of only spaces, such as "   ", enables
                // Save but is rejected here with a toast.
                if (content.isEmpty()) {
                    Toast.makeText(VisitContentActivity.this, "回访内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("content", content);
                    // If intentType matches neither value, no result is set and the caller gets
                    // the default canceled result with no content.
                    if (intentType.equals("VipUserVisitHistoryAddActivity")) {
                        VisitContentActivity.this.setResult(1001, intent);
                    } else if (intentType.equals("ReminderVisitHistoryAddActivity")) {
                        VisitContentActivity.this.setResult(1002, intent);
                    }
                    VisitContentActivity.this.finish();
                    // The transition override follows finish so the closing animation applies to
                    // this exit.
                    VisitContentActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
            // 返回
            if (v == backImageButton) {
                VisitContentActivity.this.finish();
                VisitContentActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.visit_content);

        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText("添加回访内容");

        contentEditText = (EditText) findViewById(R.id.content_et);
        saveButton = (Button) findViewById(R.id.save_btn);
        backImageButton = (ImageButton) findViewById(R.id.back_ibtn);

        // Starts disabled; the TextWatcher below turns it on once the field holds text.
        saveButton.setEnabled(false);

        saveButton.setOnClickListener(onClickListener);
        backImageButton.setOnClickListener(onClickListener);

        // Enter on key-down only hides the keyboard; returning false lets the EditText still
        // handle the key.
        contentEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // 收起软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });

        contentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The check uses untrimmed text, so whitespace alone counts as content; it also
                // changes the button background to match its enabled state.
                if (contentEditText.getText().toString().isEmpty()) {
                    saveButton.setEnabled(false);
                    saveButton.setBackgroundResource(R.color.unpressed_feedback_button_background_color);
                } else {
                    saveButton.setEnabled(true);
                    saveButton.setBackgroundResource(R.color.pressed_feedback_button_background_color);
                }
            }
        });

        Intent intent = getIntent();
        intentType = intent.getStringExtra("intentType");
        // The TextWatcher is registered before this setText, so prefilled content enables Save
        // immediately.
        contentEditText.setText(intent.getStringExtra("content"));
        // Places the cursor after the prefilled text.
        contentEditText.setSelection(contentEditText.length());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without setting a result; false is returned for every key, and the
        // superclass handler is not called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return false;
    }

    /**
     * 统计页面第一步
     */
    public void onResume() {
        super.onResume();
        // Page start here pairs with page end in onPause under the same page name, so the two
        // strings must change together.
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    /**
     * 统计页面第二步
     */
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
}
