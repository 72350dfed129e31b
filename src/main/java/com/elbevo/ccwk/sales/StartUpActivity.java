/*
 * Launch screen that registers for push, then after one second forwards to HomeActivity if
 * Common.checkIsLogined reports a login, or to LoginActivity otherwise. The delay is a delayed
 * message to mHandler, and its what value picks the target. This screen is not finished when it
 * forwards; onNewIntent finishes it when it is brought back with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.elbevo.ccwk.sales;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elbevo.ccwk.tool.Common;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

public class StartUpActivity extends Activity {
	/**
	 * These two values only need to differ from each other; any other what falls through to the
	 * login screen.
	 */
	private static final int GO_LOGIN = 10002;
	private static final int GO_HOME = 10003;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GO_LOGIN:
            	Intent intent = new Intent(StartUpActivity.this, LoginActivity.class);
            	StartUpActivity.this.startActivityForResult(intent, 10);
        	    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            // Home opens without the slide transition used for login.
            case GO_HOME:
            	Intent intent1 = new Intent(StartUpActivity.this, HomeActivity.class);
            	StartUpActivity.this.startActivityForResult(intent1, 10);
                break;
            default:
            	Intent intentdefault = new Intent(StartUpActivity.this, LoginActivity.class);
            	StartUpActivity.this.startActivityForResult(intentdefault, 10);
        	    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            }
            super.handleMessage(msg);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		 // Push registration uses the application context and runs before super.onCreate.
		 XGPushManager.registerPush(getApplicationContext());
		
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.startup);
		
		 MobclickAgent.updateOnlineConfig(this);
		
		if(Common.checkIsLogined(this)) {
			mHandler.sendEmptyMessageDelayed(GO_HOME, 1000);
		} else {
			mHandler.sendEmptyMessageDelayed(GO_LOGIN, 1000);
		}
	}
	
	@Override  
    protected void onNewIntent(Intent intent) {  
        super.onNewIntent(intent);  
        // The flag is tested with a bitwise AND, so other flags set alongside CLEAR_TOP do not
        // change the outcome.
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0){  
            finish();  
        }  
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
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
