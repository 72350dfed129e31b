/*
 * Shows a list of users fetched for the stored store and returns the one the user picks, as its id
 * and name, with result code 1004. onCreate reads storeId and accessToken from the "ccwk"
 * preferences, builds the request URL and calls getHttpData. The AsyncGetData callback passes the
 * response text to decodeJsonGetData, which adds rows through the adapter and hides the progress
 * bar. Leaving with the back button or the hardware Back key also returns 1004, but with userId
 * "0" and an empty name.
 */
package com.elbevo.ccwk.sales.vipuser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends Activity {
	private SharedPreferences sharedPreferences;
	private TextView titleTextView;
	private ListView userListView;
	/**
	 * The same list object is passed to the adapter; the click listener reads each row as a map
	 * with "userId" and "name" keys.
	 */
	private List<HashMap<String, Object>> userList;
	private UserListViewAdapter userListViewAdapter;
	private ProgressBar searchuserProgressBar;
	private ImageButton backImageButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.user);
		
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("专属客服");
		
		userListView = (ListView) findViewById(R.id.user_list);
		searchuserProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		backImageButton.setOnClickListener(onClickListener);
		
		userList = new ArrayList<HashMap<String, Object>>();
		userListViewAdapter = new UserListViewAdapter(this, userList);
		userListView.setAdapter(userListViewAdapter);
		
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Ignores any position outside the list: with 3 rows, only positions 0 to 2 are
				// used.
				if(userList == null || position >= userList.size()) {
					return;
				}
				
				// These casts require the values stored under these keys to be Strings.
				String userId = (String) userList.get(position).get("userId");
				String name = (String) userList.get(position).get("name");
				
				Intent intent = new Intent();
				intent.putExtra("userId", userId);
				intent.putExtra("name", name);
				setResult(1004, intent);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		// With the "0" fallbacks, a missing value is sent as store_id=0 or access_token=0 instead
		// of being left out of the URL.
		String storeId = sharedPreferences.getString("storeId", "0");		
		String accessToken = sharedPreferences.getString("accessToken", "0");
		String url = "https://api.example/v1_1_1/index.php?route=user/user/get_users&store_id=" + storeId + "&access_token=" + accessToken;
		getHttpData(url);
	}
	
	public void getHttpData(String url) {
		AsyncGetData task = new AsyncGetData(UserActivity.this, url, new AsynCompleteListener<String>(){
			public void taskCompleted(String result) {
				// A result equal to "cancel" is not parsed, so the progress bar stays visible and
				// the list stays empty.
				if(!result.equals("cancel")) {
					decodeJsonGetData(result);
				}
			}
        });
		
        task.execute();
	}
	
	public void decodeJsonGetData(String data) {
    	try {
			JSONObject getdata = new JSONObject(data);
			// A missing or non-integer status throws JSONException, which is caught below before
			// the progress bar is hidden.
			int status = getdata.getInt("status");
			// Hidden before the status check, so it goes away for both success and error replies.
			searchuserProgressBar.setVisibility(View.GONE);
			if(status == 1) {
				JSONArray userArray = getdata.getJSONArray("users");
				// Each user object needs all four string fields; a missing one throws, ends the
				// loop and keeps the rows already added.
				for(int i = 0; i < userArray.length(); i++) {
					JSONObject user = userArray.getJSONObject(i);
					String userId = user.getString("user_id");
					String userName = user.getString("username");
					String name = user.getString("name");
					String picture = user.getString("picture");
					userListViewAdapter.addItem(userId, userName, name, picture);
					// Called inside the loop, so the list view refreshes after every added row.
					userListViewAdapter.notifyDataSetChanged(); 
				}
			}
			else {
				// Any status other than 1 hands the whole response object to Common.showError with
				// the application context.
				Common.showError(getdata, getApplicationContext());
			}
		}
    	catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
    }
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == backImageButton) {
				Intent intent = new Intent();
				// Uses the same result code as a real pick, so only the "0" id and empty name set
				// this reply apart.
				intent.putExtra("userId", "0");
				intent.putExtra("name", "");
				setResult(1004, intent);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same exit as the back button: result 1004 with userId "0", then finish and the slide
		// animation.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("userId", "0");
			intent.putExtra("name", "");
			setResult(1004, intent);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		
		// Returns false for every key, including Back after the activity has been finished.
		return false;
	}
	
	public void onResume() {
		super.onResume();
		// Page tracking here uses the same page name string as PersonalityActivity.
		MobclickAgent.onPageStart("SplashScreen");
	    MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
	    MobclickAgent.onPause(this);
	}
}
