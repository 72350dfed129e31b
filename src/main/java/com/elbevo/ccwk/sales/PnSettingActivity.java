/*
 * Shows three on/off switches for push settings and saves them to the server. onCreate reads store
 * credentials and two JSON strings from the "ccwk" preferences: "feature" decides whether the
 * camera row is shown, and "pn_setting" seeds the switches. The three int status fields mirror the
 * switches as 1 or 0. Save posts them, and decodeJsonData writes them back to "pn_setting" only
 * after the server reports status 1, so the next visit starts from the saved state.
 */
package com.elbevo.ccwk.sales;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;
import com.zcw.togglebutton.ToggleButton;

import org.json.JSONException;
import org.json.JSONObject;

public class PnSettingActivity extends Activity {
	private String storeId, accessToken;
	private ImageButton backImageButton, savePnSettingImageButton;
	private ToggleButton systemToggleButton, cameraToggleButton, dkfToggleButton;
	private ProgressBar savePnSettingProgressBar;
	private SharedPreferences sharedPreferences;
	private TextView titleTextView;
	private View cameraView, cameraLineView;
	/**
	 * Each status is 1 when its switch is on and 0 when off. It is the value the save request
	 * sends and the value stored on success, and it stays 0 until onCreate or a tap changes it.
	 */
	private int systemPnStatus = 0;
	private int dkfPnStatus = 0;
	private int cameraPnStatus = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pn_setting);
		
		titleTextView = (TextView)findViewById(R.id.title_tv);
		titleTextView.setText("推送设置");
		
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");
		
		cameraToggleButton = (ToggleButton)findViewById(R.id.camera_tb);
		dkfToggleButton = (ToggleButton)findViewById(R.id.dkf_tb);
		systemToggleButton = (ToggleButton)findViewById(R.id.system_tb);
		cameraView = findViewById(R.id.camera_layout);
		cameraLineView = findViewById(R.id.camera_line);
		backImageButton = (ImageButton)findViewById(R.id.back_ibtn);
		savePnSettingImageButton = (ImageButton)findViewById(R.id.save_pn_setting_ibtn);
		savePnSettingProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		// The three listeners keep the status fields in step with user taps; nothing is sent to
		// the server until the save button is pressed.
		cameraToggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
	    	@Override
	    	public void onToggle(boolean on) {
	    		if (on) {
	    			cameraPnStatus = 1;
	    		} else {
	    			cameraPnStatus = 0;
	    		}
	    	}
	    });
		
		dkfToggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
	    	@Override
	    	public void onToggle(boolean on) {
	    		if (on) {
	    			dkfPnStatus = 1;
	    		} else {
	    			dkfPnStatus = 0;
	    		}
	    	}
	    });
		
		systemToggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
	    	@Override
	    	public void onToggle(boolean on) {
	    		if (on) {
	    			systemPnStatus = 1;
	    		} else {
	    			systemPnStatus = 0;
	    		}
	    	}
	    });

		savePnSettingImageButton.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		
		// A parse failure or a missing key throws out of this block and skips every later step.
		// With a bad "feature" the camera row keeps its layout visibility and the fields stay 0.
		// With a bad "pn_setting" the camera visibility is already applied, but the switches are
		// not set and the fields stay 0.
		try {
			JSONObject feature = new JSONObject(sharedPreferences.getString("feature", ""));
			int cameraEnabled = feature.getInt("camera_enabled");
			
			if (cameraEnabled == 1) {
				cameraView.setVisibility(View.VISIBLE);
				cameraLineView.setVisibility(View.VISIBLE);
			} else {
				cameraView.setVisibility(View.GONE);
				cameraLineView.setVisibility(View.GONE);
			}
			
			JSONObject pnSetting = new JSONObject(sharedPreferences.getString("pn_setting", ""));
			int dkf = pnSetting.getInt("dkf");
			int system = pnSetting.getInt("system");
			int camera = pnSetting.getInt("camera");
			
			// Both the field and the switch are set here, so the stored value is in place whether
			// or not setToggleOn/Off notifies the listener.
			if (dkf == 1) {
				dkfPnStatus = 1;
				dkfToggleButton.setToggleOn();
			} else {
				dkfPnStatus = 0;
				dkfToggleButton.setToggleOff();
			}
			
			if (system == 1) {
				systemPnStatus = 1;
				systemToggleButton.setToggleOn();
			} else {
				systemPnStatus = 0;
				systemToggleButton.setToggleOff();
			}
			
			if (camera == 1) {
				cameraPnStatus = 1;
				cameraToggleButton.setToggleOn();
			} else {
				cameraPnStatus = 0;
				cameraToggleButton.setToggleOff();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
    	
		@Override
		public void onClick(View v) {
			
			if (v == backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			
			if (v == savePnSettingImageButton) {
				// The spinner stays visible until decodeJsonData has read a status from the reply.
				savePnSettingProgressBar.setVisibility(View.VISIBLE);
				
				String[] names = {"store_id", "access_token", "dkf", "system", "camera"};
				// Values line up with names by index, and each status goes out as the string "1"
				// or "0".
				String[] values = {storeId, accessToken, String.valueOf(dkfPnStatus), String.valueOf(systemPnStatus), String.valueOf(cameraPnStatus)};
				postHttpData("https://api.sales.example/v1_1_1/index.php?route=user/user/update_pn_setting", names, values);
			}

		}
	};
	
	public void postHttpData(String httpUrl, String[] names, String[] values) {
        AsyncPostData apd = new AsyncPostData(PnSettingActivity.this, httpUrl, names, values, new AsynCompleteListener<String>() {
            @Override
            public void taskCompleted(String response) {
            	// A "cancel" response is not decoded.
            	if (!response.equals("cancel")) {
            		decodeJsonData(response);
            	}
            }
        });
        apd.execute();
    }
	
	public void decodeJsonData(String response) {
		try {
			JSONObject result = new JSONObject(response);
			int status = result.getInt("status");
			
			savePnSettingProgressBar.setVisibility(View.GONE);
			
			if (status == 1) {
				Toast.makeText(PnSettingActivity.this, "推送设置成功", Toast.LENGTH_SHORT).show();
				
				// The stored JSON uses the same three keys that onCreate reads back.
				JSONObject pnSetting = new JSONObject();
				pnSetting.put("dkf", dkfPnStatus);
				pnSetting.put("camera", cameraPnStatus);
				pnSetting.put("system", systemPnStatus);
				
				SharedPreferences.Editor edit = sharedPreferences.edit();
	    		edit.putString("pn_setting", String.valueOf(pnSetting));
				edit.commit();
			} else {
				// Any status other than 1 leaves "pn_setting" untouched and passes the whole reply
				// to Common.showError.
				Common.showError(result, getApplicationContext());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 捕获返回键按钮点击事件  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        // Returns false for every key, including back after finishing, so the event is reported as
        // unhandled.
        return false;  
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// The page name given to MobclickAgent is the literal "SplashScreen"; onPause ends the
		// same name, so the start and end calls pair up.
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
