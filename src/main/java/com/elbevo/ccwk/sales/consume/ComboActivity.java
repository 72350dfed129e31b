/*
 * Shows the combo packages held by one member. onCreate builds the list screen and requests the
 * first page of up to 10 packages. getHttpData runs that request asynchronously and hands the
 * response to decodeJsonData. decodeJsonData fills ComboListViewAdapter with a header row plus one
 * row per package. The adapter wraps comboList, so rows added through it land in that same list
 * and need notifyDataSetChanged to appear. The store id and access token come from the "ccwk"
 * shared preferences, and the member id comes from the launching intent's "vipUserId" extra.
 */
package com.elbevo.ccwk.sales.consume;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

public class ComboActivity extends Activity {
	private TextView title;
	private ListView comboListView;
	private ComboListViewAdapter comboListViewAdapter;
	/**
	 * Backing list shared by reference with the adapter; it is filled only through
	 * comboListViewAdapter.addItem.
	 */
	private List<HashMap<String, Object>> comboList;
	private TextView comboTextView;
	private ImageButton backImageButton;
	private ProgressBar progressBar;
	
	private SharedPreferences sharedPreferences;
	private String storeId;
	private String vipUserId;
	private String accessToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.combo);
		
		title= (TextView) findViewById(R.id.title_tv);
		title.setText("会员套餐");
		comboTextView = (TextView) findViewById(R.id.combo_tv);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		comboListView = (ListView) findViewById(R.id.combo_list);
		comboList = new ArrayList<HashMap<String, Object>>();
		comboListViewAdapter = new ComboListViewAdapter(this, comboList);
		comboListView.setAdapter(comboListViewAdapter);
		
		backImageButton.setOnClickListener(onClickListener);
		
		// Null if the launching intent carries no "vipUserId" extra; it is then concatenated into
		// the query as the text "null".
		vipUserId = getIntent().getStringExtra("vipUserId");
		
		//读取手机本地资料
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		// Both values fall back to "0" when never stored, so the request is still sent.
		storeId = sharedPreferences.getString("storeId","0");
		accessToken = sharedPreferences.getString("accessToken","0");
		
		String url = "https://api.example/v1_1_1/index.php?route=member/vip_user/get_combos" +
				"&store_id="+storeId+
				"&vip_user_id="+vipUserId+
				"&access_token="+accessToken+
				"&page=" + 1 +
				"&limit=10";
		getHttpData(url);
	}

	/**
	 * Handles only the back button, closing the screen with the same slide-out animation as the
	 * hardware back key.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			if(v == backImageButton){
				finish();
				overridePendingTransition(R.anim.in_from_left , R.anim.out_to_right); //animation
			}
		}
	};
	
	/**
	 * The progress bar is shown before the task starts and is hidden only when the task reports a
	 * result other than "cancel", so a cancelled request leaves it visible.
	 */
	public void getHttpData(String url){
		progressBar.setVisibility(View.VISIBLE);
		AsyncGetData asynctask=new AsyncGetData(ComboActivity.this,url,new AsynCompleteListener<String>(){
			public void taskCompleted(String response){
				if (! response.equals("cancel")) {
					progressBar.setVisibility(View.GONE);
					decodeJsonData(response);
				}
			}
		});
		asynctask.execute();
	}
	
	public void decodeJsonData(String httpResult){
		JSONObject json = null;
		try {
			json = new JSONObject (httpResult);

			int status = json.getInt("status");
			if(status ==1){
				JSONArray combos = json.getJSONArray("combos");
				if(combos.length() > 0){
					// A header row with the column titles is added as the first adapter item, so
					// it is rendered by the same row layout as the data rows.
					comboListViewAdapter.addItem("套餐名称", "套餐数量", "到期时间");
					for (int j = 0; j < combos.length(); j++) {
						JSONObject combo = combos.getJSONObject(j);
						String comboName = combo.getString("name");
						String quantity = combo.getString("quantity");
						String dateTimeAvailable = combo.getString("date_available");
						// date_available is cut at the first space, keeping only the date part of
						// a date-time value; a value without a space is kept whole.
						String dateAvailable = dateTimeAvailable.split(" ")[0];
						
						comboListViewAdapter.addItem(comboName, quantity, dateAvailable);
					}
					comboListViewAdapter.notifyDataSetChanged();
					comboListView.setVisibility(View.VISIBLE);
					comboTextView.setVisibility(View.GONE);
				}else{
					// An empty combos array shows the empty-state text instead of the list.
					comboTextView.setVisibility(View.VISIBLE);
					comboListView.setVisibility(View.GONE);
				}
			}else{
				// Any status other than 1 is passed to Common.showError together with the whole
				// response.
				Common.showError(json,getApplicationContext());
			}
		}catch (JSONException e) {
			// A malformed response or a missing field ends parsing here; rows added before the
			// failure stay in the list, but notifyDataSetChanged has not been called for them.
			e.printStackTrace();
		}
	}
	
	/**
	 * The back key finishes the screen with a slide animation; the method returns false for every
	 * key.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.in_from_left , R.anim.out_to_right); //animation
		}
        return false;
    }
	
	/**
	 * Analytics page tracking is paired: onResume starts the page and onPause ends it under the
	 * same page name.
	 */
	@Override
	public void onResume(){
	    super.onResume();
	    MobclickAgent.onPageStart("SplashScreen"); //统计页面
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
	    super.onPause();
	    MobclickAgent.onPageEnd("SplashScreen");
	    MobclickAgent.onPause(this);
	}
}
