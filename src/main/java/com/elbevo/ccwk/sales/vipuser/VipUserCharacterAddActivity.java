/*
 * Screen for adding one personal trait to a VIP member. The member id arrives as an intent extra,
 * and the store id and token come from the "ccwk" preferences. The save button stays disabled
 * until the text field has content. Saving trims the text, shows a progress bar and posts four
 * parameters through postHttpData, whose callback passes the reply to decodeJsonData. On status 1
 * the activity returns result code 1000 with the saved text under "vipUserCharacterItem" and
 * closes; otherwise the error is shown and the screen stays open.
 */
package com.elbevo.ccwk.sales.vipuser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class VipUserCharacterAddActivity extends Activity  {
    private TextView titleTextView;
    private ImageButton backImageButton;
    private EditText vipUserCharacterItemEditText;
    private Button saveUserCharacterButton;
    private ProgressBar saveVipUserCharacterProgressBar;
    private String vipUserId;
    private String storeId;
    private SharedPreferences sharedPreferences;
    /**
     * Holds the trimmed text from the last save attempt. decodeJsonData returns it to the caller,
     * so it is set before the request is sent.
     */
    private String vipUserCharacterItem;
    private String accessToken;

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == saveUserCharacterButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard first, even when the input is then rejected.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                vipUserCharacterItem = vipUserCharacterItemEditText.getText().toString().trim();
                // Any non-empty text enables the button, including spaces only. A value like "   "
                // therefore reaches this point and is rejected after trimming.
                if (vipUserCharacterItem.isEmpty()) {
                    Toast.makeText(VipUserCharacterAddActivity.this, "车主个性特质不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                saveVipUserCharacterProgressBar.setVisibility(ProgressBar.VISIBLE);
                // Keys and values are paired by index, so both arrays must keep the same order and
                // length.
                String[] paramKey = {"store_id", "access_token", "vip_user_id", "item"};
                String[] paramValue = {storeId, accessToken, vipUserId, vipUserCharacterItem};
                postHttpData("https://api.example/v1_1_1/index.php?route=member/vip_user/add_character",
                        paramKey, paramValue);
            }
            //返回事件处理
            if (v == backImageButton) {
                // Leaving through the header back button sets no result, so the caller gets the
                // cancelled result code rather than 1000.
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.vip_user_character_add);

        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText("车主个性特征");
        backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
        vipUserCharacterItemEditText = (EditText) findViewById(R.id.user_character_item_et);
        saveUserCharacterButton = (Button) findViewById(R.id.save_user_character_btn);
        saveVipUserCharacterProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Starts disabled because the field starts empty; the text watcher below toggles it from
        // then on.
        saveUserCharacterButton.setEnabled(false);
        backImageButton.setOnClickListener(onClickListener);
        saveUserCharacterButton.setOnClickListener(onClickListener);

        //设置输入完消失键盘
        vipUserCharacterItemEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Both branches return false, so the Enter key still reaches the field after the
                // keyboard is hidden.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return false;
                }
                return false;
            }
        });

        vipUserCharacterItemEditText.addTextChangedListener(new TextWatcher() {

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
                // Checks the untrimmed text, while the click handler trims. The background color
                // resource follows the enabled state.
                if (vipUserCharacterItemEditText.getText().toString().isEmpty()) {
                    saveUserCharacterButton.setEnabled(false);
                    saveUserCharacterButton.setBackgroundResource(R.color.unpressed_feedback_button_background_color);
                } else {
                    saveUserCharacterButton.setEnabled(true);
                    saveUserCharacterButton.setBackgroundResource(R.color.pressed_feedback_button_background_color);
                }
            }
        });

        // Taken only from the launching intent; the preferences supply the store id and token.
        vipUserId = getIntent().getStringExtra("vipUserId");
        sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
        storeId = sharedPreferences.getString("storeId", "");
        accessToken = sharedPreferences.getString("accessToken", "");
    }

    //http请求方法，给三个参数分别是url、paramKey和paramValue
    public void postHttpData(String url, String[] paramKey, String[] paramValue) {
        // Runs the POST in the background with this activity as context; a callback result equal
        // to "cancel" is not parsed.
        AsyncPostData postData = new AsyncPostData(this, url, paramKey, paramValue,
                new AsynCompleteListener<String>() {

                    @Override
                    public void taskCompleted(String jsonData) {
                        if (!jsonData.equals("cancel")) {
                            decodeJsonData(jsonData);//解析http请求得到json数据
                        }
                    }
                });
        postData.execute();
    }

    //json解析数据
    public void decodeJsonData(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            int status = jsonObject.getInt("status");
            // Hidden as soon as a status has been read, whichever way the status turns out.
            saveVipUserCharacterProgressBar.setVisibility(ProgressBar.GONE);
            if (status == 1) {
                Toast.makeText(VipUserCharacterAddActivity.this, "车主个性特质添加成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("vipUserCharacterItem", vipUserCharacterItem);
                // Result code 1000 is the value that VipUserDetailActivity's onActivityResult maps
                // to refreshing the basic-information tab.
                setResult(1000, intent);
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            } else {
                // Passes the application context to the error display, whereas the car fragment
                // passes its activity.
                Common.showError(jsonObject, getApplicationContext());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //监听KEY_BACK实体按键
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Hardware back closes the screen with the same left-to-right transition as the header
        // back button. Returning false leaves the key event unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics page start and resume here pair with the page end and pause in onPause.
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
