/*
 * Lets the user correct a license plate that was recognised earlier. onCreate reads storeId and
 * accessToken from the "ccwk" preferences and the record id, plate and colour code from the
 * starting Intent, then shows the recognised plate styled by that colour code. The user types the
 * corrected plate and ticks one colour checkbox. The checkbox listener records the pick in
 * rightColor, which the click listener reads when validating a save. A valid save posts the form
 * through postHttpData, and the async callback passes the reply to decodeJsonData, which hides the
 * progress bar and shows the outcome.
 */
package com.elbevo.ccwk.sales.car;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.tool.ToUpperCase;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseRecognitionUpdateActivity extends Activity {
	
	private TextView titleTextView;
	private ProgressBar updateCarLicenseProgressBar;
	private TextView errorLicenseTextView;
	private View errorLicenseMainLayoutView;
	private View errorLicenseSubLayoutView;
	private EditText rightCarLicenseEditText;
	private Button saveCarLicenseButton;
	private ImageButton backImageButton;
	
	private SharedPreferences sharedPreferences;
	
	/**
	 * storeId and accessToken fall back to "0" when absent from preferences, and the Intent values
	 * are displayed or posted exactly as received.
	 */
	private String licenseRecognitionId, license, color, storeId, accessToken;
	/**
	 * Holds the corrected colour code picked through the checkboxes, where "0" means nothing is
	 * picked yet and blocks saving. The codes match the display branches in onCreate: 1 blue, 2
	 * yellow, 3 white, 4 black, 5 green.
	 */
	private String rightColor = "0";
	
	private CheckBox blueCheckBox;
	private CheckBox yellowCheckBox;
	private CheckBox blackCheckBox;
	private CheckBox whiteCheckBox;
	private CheckBox greenCheckBox;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.license_recognition_update);
		
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("识别更正");
		
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "0");
		accessToken = sharedPreferences.getString("accessToken", "0");
		
		updateCarLicenseProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		errorLicenseTextView = (TextView) findViewById(R.id.error_car_license_tv);
		errorLicenseSubLayoutView = findViewById(R.id.error_car_license_layout);
		errorLicenseMainLayoutView = findViewById(R.id.error_car_license_main_layout);
		rightCarLicenseEditText = (EditText) findViewById(R.id.right_car_licence_et);
		rightCarLicenseEditText.setTransformationMethod(new ToUpperCase());
		saveCarLicenseButton = (Button) findViewById(R.id.save_car_license_btn);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		
		blueCheckBox = (CheckBox) findViewById(R.id.color_blue_cb);
        yellowCheckBox = (CheckBox) findViewById(R.id.color_yellow_cb);
        blackCheckBox = (CheckBox) findViewById(R.id.color_black_cb);
        whiteCheckBox = (CheckBox) findViewById(R.id.color_white_cb);
        greenCheckBox = (CheckBox) findViewById(R.id.color_green_cb);
        
        // The listener fields are set by field initializers, which run during construction, so
        // they are already non-null when attached here.
        blueCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        yellowCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        blackCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        whiteCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        greenCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		
		saveCarLicenseButton.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		
		Intent intent = this.getIntent();
		licenseRecognitionId = intent.getStringExtra("licenseRecognitionId");
		license = intent.getStringExtra("license");
		color = intent.getStringExtra("color");
		
		
		// The color extra must be present, since equals is called on it directly. Codes 1 to 5
		// choose the frame and plate backgrounds and the text colour; for example "3" gives a
		// white plate with black text, and any other code falls to the red-text style in the final
		// branch.
		if(color.equals("1"))
		{
			errorLicenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
			errorLicenseSubLayoutView.setBackgroundResource(R.drawable.license_blue_bg);
			errorLicenseTextView.setTextColor(Color.WHITE);
		}
		else if(color.equals("2"))
		{
			errorLicenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
			errorLicenseSubLayoutView.setBackgroundResource(R.drawable.license_yellow_bg);
			errorLicenseTextView.setTextColor(Color.WHITE);
		}
		else if(color.equals("3"))
		{
			errorLicenseMainLayoutView.setBackgroundResource(R.drawable.main_license_black_bg);
			errorLicenseSubLayoutView.setBackgroundResource(R.drawable.license_white_bg);
			errorLicenseTextView.setTextColor(Color.BLACK);
		}
		else if(color.equals("4"))
		{
			errorLicenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
			errorLicenseSubLayoutView.setBackgroundResource(R.drawable.license_black_bg);
			errorLicenseTextView.setTextColor(Color.WHITE);
		}
		else if(color.equals("5"))
		{
			errorLicenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
			errorLicenseSubLayoutView.setBackgroundResource(R.drawable.license_green_bg);
			errorLicenseTextView.setTextColor(Color.WHITE);
		}
		else
		{
			errorLicenseMainLayoutView.setBackgroundResource(R.drawable.main_license_black_bg);
			errorLicenseSubLayoutView.setBackgroundResource(R.drawable.license_white_bg);
			errorLicenseTextView.setTextColor(Color.RED);
		}
		
		// This runs after the colour branch, so a null or empty plate overrides whatever styling
		// that branch applied with placeholder text on the fallback style.
		if(license == null || license.equals("") || license.isEmpty())
		{
			errorLicenseTextView.setText("未知车牌");		
			errorLicenseMainLayoutView.setBackgroundResource(R.drawable.main_license_black_bg);
			errorLicenseSubLayoutView.setBackgroundResource(R.drawable.license_white_bg);
			errorLicenseTextView.setTextColor(Color.RED);
		}
		else{
			String licenseTemp = "";

			// Only lowercase characters are upper-cased and all others are copied unchanged, so
			// "ab12" is shown as "AB12", while characters with no case pass through as they are.
			for(int j = 0; j < license.length(); j++)
			{

				if(Character.isLowerCase(license.charAt(j)))
				{
					licenseTemp += Character.toUpperCase(license.charAt(j));
				} 
				else
				{
					licenseTemp += license.charAt(j);
				}
			}
			errorLicenseTextView.setText(licenseTemp);
		}
	}
	
	
	/**
	 * 按钮监听器
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// Both buttons share this listener, so the clicked view is compared by identity
			// against each field.
			if(v == saveCarLicenseButton)
			{
				String rightLicense = rightCarLicenseEditText.getText().toString().trim();
				
				// An empty plate after trimming is reported before a missing colour, so only one
				// toast appears per tap.
				if(rightLicense.equals("") || rightLicense.isEmpty())
				{
					Toast.makeText(LicenseRecognitionUpdateActivity.this,"正确车牌号不能为空",Toast.LENGTH_SHORT).show();
				}
				else if(rightColor.equals("0"))
				{
					Toast.makeText(LicenseRecognitionUpdateActivity.this,"正确车牌颜色不能为空",Toast.LENGTH_SHORT).show();
				}
				else{
					// The bar stays visible until decodeJsonData parses a reply and hides it.
					updateCarLicenseProgressBar.setVisibility(View.VISIBLE);
					
					// names and values are parallel arrays: each name is posted with the value at
					// the same index.
					String[] names        = {"store_id", "access_token", "license_recognition_id", "correct_license", "correct_color"};
			   		String[] values       = {storeId, accessToken, licenseRecognitionId, rightLicense, rightColor};
			   		
			   		postHttpData("https://api.example/v1_1_1/index.php?route=car/recognition/update_recognition", names, values);
				}
			}
			
			if(v == backImageButton)
			{
				finish();
				LicenseRecognitionUpdateActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			
		}
	};
	
	
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
			
			// Only newly checked boxes are acted on. Clearing the other four boxes fires this
			// listener again with isChecked false, which does nothing, so there is no recursion
			// and the tapped box is left as the only checked one.
			if(isChecked)
			{
				if(view == blueCheckBox)
				{
					greenCheckBox.setChecked(false);
					yellowCheckBox.setChecked(false);
					blackCheckBox.setChecked(false);
					whiteCheckBox.setChecked(false);
					rightColor = "1";
				}
				
				if(view == greenCheckBox)
				{
					blueCheckBox.setChecked(false);
					yellowCheckBox.setChecked(false);
					blackCheckBox.setChecked(false);
					whiteCheckBox.setChecked(false);
					rightColor = "5";
				}
				
				if(view == yellowCheckBox)
				{
					greenCheckBox.setChecked(false);
					blueCheckBox.setChecked(false);
					blackCheckBox.setChecked(false);
					whiteCheckBox.setChecked(false);
					rightColor = "2";
				}
				
				if(view == blackCheckBox)
				{
					greenCheckBox.setChecked(false);
					yellowCheckBox.setChecked(false);
					blueCheckBox.setChecked(false);
					whiteCheckBox.setChecked(false);
					rightColor = "4";
				}
				
				if(view == whiteCheckBox)
				{
					greenCheckBox.setChecked(false);
					yellowCheckBox.setChecked(false);
					blackCheckBox.setChecked(false);
					blueCheckBox.setChecked(false);
					rightColor = "3";
				}
			}
			
		}

	};
	
	
	/**
	 * httppost方法,结果交给decodeJsonData解析
	 * @param actionUrl
	 * @param name
	 * @param value
	 */
	public void postHttpData(String actionUrl, String[] name, String[] value)
	{
		// The request runs asynchronously, and taskCompleted receives the raw response text.
		AsyncPostData asyncPostData = new AsyncPostData(LicenseRecognitionUpdateActivity.this, actionUrl, name, value, new AsynCompleteListener<String>() {
		
		@Override
		public void taskCompleted(String response) {

			// A response of "cancel" is dropped without being parsed.
			if(!response.equals("cancel"))
			{
				decodeJsonData(response);
			}
		}
	    });
	
	    asyncPostData.execute();
	}
	
	/**
	 * 解析json,提示更新车牌结果
	 * @param jsonString
	 */
	public void decodeJsonData(String jsonString)
	{
		try {
			
			JSONObject result = new JSONObject(jsonString);
			// getInt throws JSONException when status is missing or not numeric, which skips the
			// rest of this block and goes to the catch below.
			int status = result.getInt("status");
			
			updateCarLicenseProgressBar.setVisibility(View.GONE);
			
			// Status 1 counts as success; any other value hands the whole response object to
			// Common.showError with the application context.
			if(status == 1)
			{
				Toast.makeText(LicenseRecognitionUpdateActivity.this,"更新车牌成功",Toast.LENGTH_SHORT).show();
			}
			else
			{
				Common.showError(result, getApplicationContext());
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * 物理返回按钮监听器
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware back key finishes with the same slide-out animation as the title back
		// button.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} 
		return false;
	}
	
	
	/**
	 * 友盟统计开始 
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The page tracking started here is ended in onPause, so the two calls stay paired across
		// each resume and pause.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	/**
	 * 友盟统计暂停
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
