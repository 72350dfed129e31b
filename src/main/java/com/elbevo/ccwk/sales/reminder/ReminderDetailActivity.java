/*
 * Shows one reminder's details on a read-only screen. onCreate binds the views, reads a store id
 * and access token from the "ccwk" shared preferences and the reminder id from the launching
 * intent, and only when that id is present builds a request URL and passes it to getHttpData.
 * getHttpData shows the spinner and runs an AsyncGetData task whose callback hands every result
 * except "cancel" to decodeJsonData, which fills the text views or reports an error. The back
 * button and the hardware Back key both finish with the same slide transition, and
 * onResume/onPause report page start and end to MobclickAgent.
 */
package com.elbevo.ccwk.sales.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderDetailActivity extends Activity {

    /**title**/
    private TextView titleTextView;

    /**返回按钮**/
    private ImageButton backImageButton;

    /**圈圈**/
    private ProgressBar progressBar;

    /**提醒类型**/
    private TextView reminderTypeNameTextView;

    /**客户**/
    private TextView nameTextView;

    /**手机**/
    private TextView mobileTextView;

    /**添加时间**/
    private TextView dateAddedTextView;

    /**车牌号**/
    private TextView carLicenseTextView;

    /**重复**/
    private TextView repeatTypeNameTextView;

    /**内容**/
    private TextView contentTextView;

    /**来源**/
    private TextView sourceTextView;

    /**提醒日期**/
    private TextView reminderDateTextView;

    /**创建人**/
    private TextView reminderUserNameTextView;
    
    /**共享参数**/
    private SharedPreferences sharedPreferences;
    
    /**店面id**/
    private String storeId;
    
    /**access token**/
    private String accessToken;

    /**提醒id**/
    private String reminderId;

    /**
     * Shared click handler that matches the clicked view by identity against backImageButton, so
     * any other view given this listener does nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v==backImageButton) {

                ReminderDetailActivity.this.finish();
                // Called right after finish so the closing screen slides out to the right instead
                // of using the default window animation.
                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            }
        }

    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.reminder_detail);

        titleTextView=(TextView)findViewById(R.id.title_tv);
        titleTextView.setText("提醒详情");

        progressBar=(ProgressBar)findViewById(R.id.progressBar);

        reminderTypeNameTextView=(TextView)findViewById(R.id.reminder_type_tv);

        nameTextView=(TextView)findViewById(R.id.name_tv);
        mobileTextView=(TextView)findViewById(R.id.mobile_tv);
        dateAddedTextView=(TextView)findViewById(R.id.date_added_tv);
        carLicenseTextView=(TextView)findViewById(R.id.car_license_tv);
        repeatTypeNameTextView=(TextView)findViewById(R.id.repeat_type_name_tv);
        contentTextView=(TextView)findViewById(R.id.content_tv);
        sourceTextView=(TextView)findViewById(R.id.source_tv);
        reminderDateTextView=(TextView)findViewById(R.id.date_remind_tv);
        reminderUserNameTextView=(TextView)findViewById(R.id.reminder_user_name_tv);

        backImageButton =(ImageButton)findViewById(R.id.back_ibtn);
        backImageButton.setOnClickListener(onClickListener);
        
        // When a key is missing, storeId and accessToken fall back to "0", and that value is sent
        // in the request URL as it stands.
        sharedPreferences=super.getSharedPreferences("ccwk",Context.MODE_PRIVATE);
        storeId=sharedPreferences.getString("storeId", "0");
        accessToken=sharedPreferences.getString("accessToken", "0");

        Intent intent = getIntent();
        reminderId = intent.getStringExtra("reminderId");

        // Without a reminderId no request is made, the spinner is never shown and every field
        // keeps its layout default.
        if (reminderId!=null){
            // storeId, accessToken and reminderId are concatenated into the query string without
            // URL encoding.
            String httpUrl="https://api.sales-app.example/v1_1_1/index.php?route=reminder/reminder/get_reminder&store_id="+storeId+"&access_token="+accessToken+"&reminder_id="+reminderId;
            this.getHttpData(httpUrl);
        }
    }

    public void getHttpData(String httpUrl){

        // Only decodeJsonData hides the spinner again, so a "cancel" result leaves it in its
        // current state.
        progressBar.setVisibility(View.VISIBLE);

        AsyncGetData task=new AsyncGetData(this, httpUrl, new AsynCompleteListener<String>() {
            @Override
            public void taskCompleted(String result) {

                if(!result.equals("cancel")){
                    ReminderDetailActivity.this.decodeJsonData(result);
                }
            }
        });
        task.execute();
    }

    public void decodeJsonData(String result){
        try {
            JSONObject resultJsonObject=new JSONObject(result);
            // getInt throws JSONException when "status" is absent or not numeric, which sends
            // control to the catch block.
            int status=resultJsonObject.getInt("status");
            // Hidden after status is read but before branching, so the success and the error path
            // both clear the spinner.
            progressBar.setVisibility(View.GONE);

            if(status ==1){

                // A status of 1 without a "reminder" object hides the spinner and leaves the views
                // unchanged, with no message.
                if(resultJsonObject.has("reminder")){

                    JSONObject reminderJsonObject =resultJsonObject.getJSONObject("reminder");

                    // getString throws if any of these ten keys is missing, and since setText runs
                    // only after all reads, one missing key means no view is updated.
                    String reminderTypeName=reminderJsonObject.getString("reminder_type_name");
                    String name=reminderJsonObject.getString("name");
                    String mobile=reminderJsonObject.getString("mobile");
                    String dateRemind=reminderJsonObject.getString("date_remind");
                    String carLicense=reminderJsonObject.getString("car_license");
                    String repeatTypeName=reminderJsonObject.getString("repeat_type_name");
                    String content=reminderJsonObject.getString("content");
                    String source=reminderJsonObject.getString("source");
                    String dateAdded=reminderJsonObject.getString("date_added");
                    String reminderUserName=reminderJsonObject.getString("remind_user_name");

                    // Each field is blanked when empty or the text "null", the form Android's
                    // getString gives for a JSON null, so the screen shows nothing rather than the
                    // word.
                    if (reminderTypeName.isEmpty() || reminderTypeName.equals("null")){
                        reminderTypeName="";
                    }
                    if (repeatTypeName.isEmpty() || repeatTypeName.equals("null")){
                        repeatTypeName="";
                    }
                    if (carLicense.isEmpty() || carLicense.equals("null")){
                        carLicense="";
                    }
                    // Name and mobile also treat "无" as empty, e.g. a mobile of "无" is shown as a
                    // blank field.
                    if (name.isEmpty() || name.equals("null") || name.equals("无")){
                        name="";
                    }
                    if (mobile.isEmpty() || mobile.equals("null") || mobile.equals("无")){
                        mobile="";
                    }
                    if (content.isEmpty() || content.equals("null")){
                        content="";
                    }
                    if (source.isEmpty() || source.equals("null")){
                        source="";
                    }
                    if (reminderUserName.isEmpty()|| reminderUserName.equals("null")){
                        reminderUserName="";
                    }
                    // The reminder date uses a date-only zero placeholder, so "0000-00-00" becomes
                    // "", while date_added below checks the full "0000-00-00 00:00:00" form.
                    if (dateRemind.isEmpty() || dateRemind.equals("null") || dateRemind.equals("0000-00-00")){
                        dateRemind="";
                    }
                    if (dateAdded.isEmpty() || dateAdded.equals("null") || dateAdded.equals("0000-00-00 00:00:00") ){
                        dateAdded="";
                    }

                    reminderUserNameTextView.setText(reminderUserName);
                    reminderTypeNameTextView.setText(reminderTypeName);
                    nameTextView.setText(name);
                    mobileTextView.setText(mobile);
                    dateAddedTextView.setText(dateAdded);
                    reminderDateTextView.setText(dateRemind);
                    carLicenseTextView.setText(carLicense);
                    repeatTypeNameTextView.setText(repeatTypeName);
                    contentTextView.setText(content);
                    sourceTextView.setText(source);
                }
            }else {
                // Any status other than 1 is passed whole to Common.showError with the application
                // context rather than the activity.
                Common.showError(resultJsonObject, getApplicationContext());
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and reported; the screen keeps whatever it showed before.
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the same transition as the back button, matching its exit animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            }
            // false is returned for every key, Back included, so the event is never reported as
            // consumed.
            return false;
        }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen under the page name "SplashScreen"; onPageStart is called before
        // onResume here.
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume in reverse order, ending the "SplashScreen" page before pausing the
        // session.
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
}
