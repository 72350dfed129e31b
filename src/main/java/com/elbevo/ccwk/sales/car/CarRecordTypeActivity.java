/*
 * Lets the user pick a car record type and hands the chosen name back to the calling activity.
 * onCreate reads storeId and accessToken from the ccwk preferences and requests the store's record
 * settings by GET. decodeJsonData then fills the adapter from the car_record_types array of the
 * reply. Tapping a row returns its name with result code 1000 and closes the screen with a
 * slide-out animation, while the back button and back key close it without setting a result.
 */
package com.elbevo.ccwk.sales.car;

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
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarRecordTypeActivity extends Activity {

	/**
	 * 标题
	 */
	private TextView titleTextView;

	/**
	 * 返回
	 */
	private ImageButton backImageButton;
	
	private ListView carRecordTypeListView;
	
	private List<HashMap<String, Object>> carRecordTypeList;
	
	private CarRecordTypeListViewAdapter carRecordTypeListViewAdapter;
	
	private SharedPreferences sharedPreferences;
	
	private String storeId;
	
	private String accessToken;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.car_record_type);
		
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("项目类型");
		
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		backImageButton.setOnClickListener(onClickListener);
		
		carRecordTypeListView = (ListView)findViewById(R.id.car_record_type_list);
		
		// The click handler reads rows from this list, so it must be the same list the adapter
		// fills.
		carRecordTypeList = new ArrayList<HashMap<String,Object>>();
		
		carRecordTypeListViewAdapter = new CarRecordTypeListViewAdapter(this,carRecordTypeList);
		carRecordTypeListView.setAdapter(carRecordTypeListViewAdapter);
		
		carRecordTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Reads the name entry of the tapped row; setResult has to come before finish for
				// the calling activity to receive the name.
				String name = (String) carRecordTypeList.get(position).get("name");
				Intent intent = new Intent();
				intent.putExtra("name",name);
				CarRecordTypeActivity.this.setResult(1000, intent);
				CarRecordTypeActivity.this.finish();
				CarRecordTypeActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		/**
		 * 获取storeId和access_token
		 */
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		// Both fall back to an empty string when nothing has been stored yet.
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");
		
		String urlSetting = "https://sapp.api.example/v1_1_1/index.php?route=car/record/get_record_setting&store_id=" + storeId +"&access_token=" + accessToken;
		getHttpData(urlSetting);
	}
	
	/**
	 * 返回键点击事件监听器
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == backImageButton){
				/**
				 * 返回
				 */
				CarRecordTypeActivity.this.finish();
				CarRecordTypeActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
	};
	
	/**
	 * 发送post请求
	 * 
	 * @param url
	 * @param postDataKeys
	 * @param postDataValues
	 */
	public void postHttpData(String url, String[] postDataKeys,
			String[] postDataValues) {
		// Sends the keys and values by POST and routes the reply through the same decodeJsonData
		// as the GET path.
		AsyncPostData task = new AsyncPostData(this, url, postDataKeys,
				postDataValues, new AsynCompleteListener<String>() {
					// 回调方法
					@Override
					public void taskCompleted(String response) {
						// 防止用户取消通知发生错误
						if (!response.equals("cancel")) {
							decodeJsonData(response);
						}
					}
				});
		task.execute();
	}

	/**
	 * 发送get请求
	 * 
	 * @param url
	 */
	public void getHttpData(String url) {
		AsyncGetData task = new AsyncGetData(this, url,
				new AsynCompleteListener<String>() {
					// 回调方法
					@Override
					public void taskCompleted(String response) {
						// 防止用户取消通知发生错误
						if (!response.equals("cancel")) {
							decodeJsonData(response);
						}
					}
				});
		task.execute();
	}
	
	/**
	 * 解析返回值
	 * 
	 * @param responseData
	 */
	public void decodeJsonData(String responseData) {
		try {
			JSONObject jsonObject = new JSONObject(responseData);
			// getInt throws JSONException when status is missing or not numeric, which lands in
			// the catch below with nothing shown to the user.
			int status = jsonObject.getInt("status");
			if (status == 1) {
				// A successful reply without car_record_types leaves the list unchanged.
				if (jsonObject.has("car_record_types")) {
					JSONArray carRecordTypes = jsonObject.getJSONArray("car_record_types");
					if(carRecordTypes.length() >= 1){
						for (int i = 0; i < carRecordTypes.length(); i++) {
							JSONObject carRecordType = carRecordTypes.getJSONObject(i);
							// Each entry needs string name and key fields. A missing one throws
							// and stops the loop, and rows added before it stay in the list.
							String name = carRecordType.getString("name");
							String key = carRecordType.getString("key");
							carRecordTypeListViewAdapter.addItem(name, key);
							// Notifying after every item redraws the list once per entry rather
							// than once at the end.
							carRecordTypeListViewAdapter.notifyDataSetChanged();
						}
					}
				}
				
			} else {
				/**
				 * 提示错误
				 */
				Common.showError(jsonObject, getApplicationContext());
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false for every key, the back key included after finish, leaves the event to
		// the default handling as well.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports page start and end to the analytics agent under the page name SplashScreen,
		// paired with the calls in onPause.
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
