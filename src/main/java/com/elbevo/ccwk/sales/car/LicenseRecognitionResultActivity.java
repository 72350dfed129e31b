/*
 * Shows one recognised license plate passed in through the launching intent, styled by its colour
 * code the same way as the recognition list rows. onCreate wires the add-car, edit and back
 * controls to one shared click listener, then reads the licenseRecognitionId, license and color
 * extras and sets backgrounds, text colour and upper-cased plate text. The click handler forwards
 * these same extras to the add-car or update screen, and onResume and onPause report page start
 * and end to the analytics agent.
 */
package com.elbevo.ccwk.sales.car;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.umeng.analytics.MobclickAgent;

public class LicenseRecognitionResultActivity extends Activity{
	
	private TextView titleTextView;
	private TextView updateLicenseTextView;
	private View licenseMainLayoutView;
	private View licenseSubLayoutView;
	private ImageButton backImageButton;
	private Button addCarButton;
	private TextView licenseTextView;
	/**
	 * Copied from the intent in onCreate and forwarded unchanged by the click handler.
	 */
	private String licenseRecognitionId, license, color;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		super.setContentView(R.layout.license_recognition_result);  
		
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("识别结果");
		licenseTextView = (TextView) findViewById(R.id.car_license_tv);
		updateLicenseTextView = (TextView) findViewById(R.id.car_license_update_tv);
		licenseSubLayoutView = findViewById(R.id.car_license_layout);
		licenseMainLayoutView = findViewById(R.id.car_license_main_layout);
		addCarButton = (Button) findViewById(R.id.add_car_btn);
    	backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
    	
    	// The listener is an instance field initialised when the activity is constructed, so it is
    	// already set when onCreate registers it.
    	addCarButton.setOnClickListener(onClickListener);
    	backImageButton.setOnClickListener(onClickListener);
    	updateLicenseTextView.setOnClickListener(onClickListener);
    	
    	Intent intent = getIntent();
    	licenseRecognitionId = intent.getStringExtra("licenseRecognitionId");  
    	license = intent.getStringExtra("license");
    	color = intent.getStringExtra("color");
    	
    	/*-----------车牌颜色/车牌-start-----------*/
		if(color.equals("1"))
		{
			licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
			licenseSubLayoutView.setBackgroundResource(R.drawable.license_blue_bg);
			licenseTextView.setTextColor(Color.WHITE);
		}
		else if(color.equals("2"))
		{
			licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
			licenseSubLayoutView.setBackgroundResource(R.drawable.license_yellow_bg);
			licenseTextView.setTextColor(Color.WHITE);
		}
		else if(color.equals("3"))
		{
			licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_black_bg);
			licenseSubLayoutView.setBackgroundResource(R.drawable.license_white_bg);
			licenseTextView.setTextColor(Color.BLACK);
		}
		else if(color.equals("4"))
		{
			licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
			licenseSubLayoutView.setBackgroundResource(R.drawable.license_black_bg);
			licenseTextView.setTextColor(Color.WHITE);
		}
		else if(color.equals("5"))
		{
			licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
			licenseSubLayoutView.setBackgroundResource(R.drawable.license_green_bg);
			licenseTextView.setTextColor(Color.WHITE);
		}
		else
		{
			licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_black_bg);
			licenseSubLayoutView.setBackgroundResource(R.drawable.license_white_bg);
			licenseTextView.setTextColor(Color.RED);
		}
		
		// A null or empty license overrides the colour style with the red fallback and the
		// unknown-plate placeholder; otherwise each lowercase letter is upper-cased, so "sa9b" is
		// shown as "SA9B". Only the displayed text changes; the license field is forwarded as
		// received.
		if(license != null && !license.equals("") && !license.isEmpty())
		{
			String licenseTemp = "";
			for(int j = 0; j < license.length(); j++)
			{   
		        if(Character.isLowerCase(license.charAt(j)))   
		        {  
		        	licenseTemp = licenseTemp + Character.toUpperCase(license.charAt(j));
		        }   
		        else
		        {  
		        	licenseTemp = licenseTemp + license.charAt(j);
		        }
			}
			
			licenseTextView.setText(licenseTemp);
		}
		else
		{
			licenseTextView.setText("未知车牌");
			licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_black_bg);
			licenseSubLayoutView.setBackgroundResource(R.drawable.license_white_bg);
			licenseTextView.setTextColor(Color.RED);
		}
		/*-----------车牌颜色/车牌-end-----------*/
	}
	
	@Override
    /**
     *  监听back键
     */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen with the left-to-right slide, the reverse of the
		// right-to-left slide used when opening the next screens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		}
		return false;
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == addCarButton) {
				Intent intent = new Intent(LicenseRecognitionResultActivity.this, CarAddActivity.class);
				// The add-car screen gets the intentType marker with license and color but no
				// record id, unlike the edit path below.
				intent.putExtra("intentType", "CarLicenseResultActivity");
				intent.putExtra("license", license);
				intent.putExtra("color", color);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
			if (v == updateLicenseTextView) {
				// The edit screen receives the record id along with the raw license and color.
				Intent intent = new Intent(LicenseRecognitionResultActivity.this, LicenseRecognitionUpdateActivity.class);
				intent.putExtra("licenseRecognitionId", licenseRecognitionId);
				intent.putExtra("license", license);
				intent.putExtra("color", color);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
			if (v == backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		}
	};
    
    @Override
	public void onResume() {
      super.onResume();
      // Page start and session resume are reported on every resume and paired with the matching
      // end calls in onPause.
      MobclickAgent.onPageStart("SplashScreen"); //统计页面
      MobclickAgent.onResume(this);          //统计时长
    }
    @Override
	public void onPause() {
      super.onPause();
      MobclickAgent.onPageEnd("SplashScreen");
      MobclickAgent.onPause(this);
    }
}
