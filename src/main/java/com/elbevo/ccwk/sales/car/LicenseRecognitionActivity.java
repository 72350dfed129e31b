/*
 * Shows the store's license-plate recognitions for the current day in a pull-to-refresh list, and
 * sends a tapped plate either to a car detail screen or to a recognition result screen. Every
 * server call goes through getHttpData, whose asynchronous callback passes the response to
 * decodeJsonGetData. The isGetCarRequest field tells that parser which kind of response to expect,
 * so it must be set before each call. Pull-down clears the list and fetches the newest entries,
 * while pull-up continues from filterId, the id of the last record parsed. Store id and access
 * token are read from the "ccwk" shared preferences and appended to every request URL.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseRecognitionActivity extends Activity {
	private TextView titleTextView; // 标题
	private ImageButton backImageButton; // 返回
	private ProgressBar searchProgressBar; // 搜索进度条
	private PullToRefreshListView recognitionListView; // 今日到店车辆集合
	/**
	 * Backing list shared with the adapter. It is changed in place and the adapter is then
	 * notified, so it must not be replaced by a new list after onCreate.
	 */
	private LinkedList<JSONObject> recognitions; // 到店车辆集合
	
	private LicenseRecognitionListViewAdapter recognitionListViewAdapter; // 车牌识别
	private TextView licenseRecognitionHistoryTextView; // 历史记录设置
	
	private SharedPreferences sharedPreferences; // 用户数据库
	private String storeId; // 车行号
	private String accessToken; // 登录凭证
	private String start; // 开始时间
	private String end; // 结束时间

	/**
	 * Id of the last row in the most recent list response that had rows. It is sent as filter_id
	 * on pull-up so the next request continues after it, and it stays null until such a response
	 * arrives.
	 */
	private String filterId; // 上拉加载id
	
	private String licenseRecognitionId; // 车牌识别ID
	/**
	 * Set by each refresh listener before its request, and read by the parser when it adds rows.
	 */
	private Boolean isPullDown = false; // 是否是下拉刷新
	/**
	 * Stays true until a list response with at least one row arrives. While it is true, an empty
	 * response shows the no-vehicles layout instead of the list.
	 */
	private Boolean isFirstGetRecognition; // 是否是第一次查询到店车辆
	
	private View recognitionLayoutView; // 到店车辆布局
	private View noRecognitionLayoutView; // 没有到店车辆布局
	
	private String license; // 车牌号码
	private String color; // 颜色
	
	/**
	 * Chooses the branch in decodeJsonGetData: true for the car lookup started by an item tap,
	 * false for list fetches. Requests are asynchronous, so each response is parsed according to
	 * whichever request set the flag last.
	 */
	private boolean isGetCarRequest = false; // 是否是查询查辆请求
	/**
	 * 界面初使化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.license_recognition);
		
		// 设置标题
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("今日到店");
		
		// 查询中动画
		searchProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		// 历史记录设置
		licenseRecognitionHistoryTextView =  (TextView) findViewById(R.id.License_recognition_history_tv);
		// Start and end are both today's date in yyyy-MM-dd form, so every list request covers a
		// single day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		start = dateFormat.format(new Date());		
		end = dateFormat.format(new Date());
		
		// 初使化用户数据库
        sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);

        // 车行号
	    storeId = sharedPreferences.getString("storeId", "0");
	    
	    // 访问凭证
        accessToken = sharedPreferences.getString("accessToken", "0");
        
        // 布局初使化
        recognitionLayoutView = findViewById(R.id.car_license_main_layout);
        noRecognitionLayoutView = findViewById(R.id.no_car_licence_layout);
	    
		// 返回按钮
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		backImageButton.setOnClickListener(onClickListener);
	
		licenseRecognitionHistoryTextView.setOnClickListener(onClickListener);
		
		// 到店车辆
		recognitionListView = (PullToRefreshListView) findViewById(R.id.car_license_lv);
		
		// 到店车辆集合
		recognitions = new LinkedList<JSONObject>();
		
		// 车辆适配器
		recognitionListViewAdapter = new LicenseRecognitionListViewAdapter(this, recognitions);
		recognitionListView.setAdapter(recognitionListViewAdapter);
		
		recognitionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The pull-to-refresh list puts its loading row ahead of the data, so tapped
					// positions are one higher than recognitions indexes. Id, license and color
					// are kept in fields because the lookup response needs them if the car is not
					// found.
					licenseRecognitionId = (String) recognitions.get(position-1).get("license_recognition_id");
					license = (String) recognitions.get(position-1).get("license");
					color = (String) recognitions.get(position-1).get("color_type");
					
					// Must be set before getHttpData so that the response is read as a car lookup
					// and not as a page of rows.
					isGetCarRequest = true;
					String uriAPI = "https://api.backend.example/v1_1_1/index.php?route=member/car/get_car_by_license&store_id=" + storeId + "&access_token=" + accessToken +"&license=" + license;
					getHttpData(uriAPI);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        });

		// 到店车辆集合选择类型
		recognitionListView.setMode(PullToRefreshBase.Mode.BOTH);
		
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		// The header loading layout (true, false) and the footer loading layout (false, true) each
		// get their own labels. The last-updated text is the time the screen was created and is
		// not changed by later refreshes.
		recognitionListView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(timeFormat.format(new Date()));
		recognitionListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉获取今日到店车辆");// 拉时的提示语string
		recognitionListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("获取车辆中"); // 刷新中的提示语string
		recognitionListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开获取今日到店车辆");// 释放时的提示语string
		
		recognitionListView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel(timeFormat.format(new Date()));
		recognitionListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载今日到店车辆");
		recognitionListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("加载车辆中");
		recognitionListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载今日到店车辆");
		
		// 添加刷新监听事件
		recognitionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { // 出现当前状态为下拉时执行
					// Both the shared list and the adapter's own data are emptied before the
					// request, so the list is rebuilt from the newest entries.
					recognitions.clear();
					recognitionListViewAdapter.cleanList();
					recognitionListViewAdapter.notifyDataSetChanged();
					isPullDown = true;
					isGetCarRequest = false;
					String uriAPI = "https://api.backend.example/v1_1_1/index.php?route=car/recognition/get_recognitions&store_id=" + storeId + "&access_token=" + accessToken +"&filter_action=get_new&filter_date_start=" + start + "&filter_date_end=" +  end;
	                getHttpData(uriAPI); // 查询
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { // 出现当前状态为上拉时执行
				isPullDown = false;
				isGetCarRequest = false;
				// filterId comes from the last row parsed, so each pull-up asks for records after
				// the current end of the list.
				String uriAPI = "https://api.backend.example/v1_1_1/index.php?route=car/recognition/get_recognitions&store_id=" + storeId + "&access_token=" + accessToken +"&filter_id=" + filterId + "&filter_date_start=" + start + "&filter_date_end=" +  end;
				getHttpData(uriAPI); // 查询
			}
		});
		
		// 到店车辆初使化为true
		isFirstGetRecognition = true;
		
		// The initial load uses the same get_new query as pull-down, with isGetCarRequest still
		// false.
		String uriAPI = "https://api.backend.example/v1_1_1/index.php?route=car/recognition/get_recognitions&store_id=" + storeId + "&access_token=" + accessToken +"&filter_action=get_new&filter_date_start=" + start + "&filter_date_end=" +  end;
        getHttpData(uriAPI); // 查询
    }
	
    /**
     * 点击事件
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
    	public void onClick(View v) {  // 点击触发该方法
        	// The back button and the hardware back key both return result code 1000 with an empty
        	// intent before finishing, so a caller started for result sees the same outcome either
        	// way.
        	if(v == backImageButton) {  // 返回按钮
    	        Intent intent = new Intent();
    	        setResult(1000, intent); // 返回数据
    	        finish(); // 结束当前activity
    	        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    	    }
        	
        	if(v == licenseRecognitionHistoryTextView) {
        		Intent intent =  new Intent(LicenseRecognitionActivity.this, LicenseRecognitionHistoryActivity.class);
        		startActivity(intent); // 跳转
    	        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        	}
        }
    };
	
	/**
     * 车辆查询
     */
	public void getHttpData(String uriAPI) {
		// 显示loading动画
		searchProgressBar.setVisibility(View.VISIBLE);
		
		// 车辆查询
        AsyncGetData task = new AsyncGetData(this, uriAPI, new AsynCompleteListener<String>() {
        	public void taskCompleted(String result) {
        		// A "cancel" result only ends the refresh animation. Any other result hides the
        		// progress bar and is parsed.
        		if(result.equals("cancel")) {
        			recognitionListView.onRefreshComplete();
        		} else {
    	            // 隐藏loading动画
            		searchProgressBar.setVisibility(View.GONE);

    	            decodeJsonGetData(result); // 解析车辆信息JSON
            	}
        	}
        });
        task.execute();
    }
	
	/**
     * 解析车牌识别信息JSON
     */
	public void decodeJsonGetData(String json) {
		try {
			// 解析JSON信息
			JSONObject result = new JSONObject(json);
			
			// 获取车行状态
	        int status = result.getInt("status");
	        
	        // 如果是车辆信息请求
	        if(isGetCarRequest) { 
	        	// The local license read from the car hides the field of the same name, so the
	        	// detail screen receives the server's license and not the tapped row's. The screen
	        	// is started for result with request code 10.
	        	if(status == 1) { // 车库有车辆信息
			        // 解析单车信息
		        	JSONObject car = result.getJSONObject("car");
		
		        	// 获取车辆信息中的车辆ID
		        	String carId = car.getString("car_id");
		        	
		        	// 获取车辆信息中的车牌号码
		        	String license = car.getString("license");
		        	
		        	// 获取车辆信息中的vip用户ID
		        	String vipUserId = car.getString("vip_user_id");

	        		// 打开车辆重要信息界面
	        		Intent intent =  new Intent(LicenseRecognitionActivity.this, CarImportantInFormationActivity.class);
	        		intent.putExtra("carId", carId);
	        		intent.putExtra("vipUserId", vipUserId);
	        		intent.putExtra("license", license);
	        		startActivityForResult(intent, 10);
	    	        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	        	} else  {
					// The car is not in the garage, so the recognition result screen opens with
					// the id, license and color that the item click saved.
					Intent intent =  new Intent(LicenseRecognitionActivity.this, LicenseRecognitionResultActivity.class);
					intent.putExtra("licenseRecognitionId", licenseRecognitionId);
					intent.putExtra("license", license);
					intent.putExtra("color", color);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	        	}
	        } else {// 今日到店车辆请求
		        if(status == 1) {// 成功
			        // 获取带有到店车辆的JSON信息集合
			        JSONArray recognitionsJson = result.getJSONArray("recognitions");

			        // 判断第一次获取到店车辆不为空
					if(recognitionsJson.length() >= 1 || !isFirstGetRecognition) {
						// 改变第一次获取到店车辆状态
						isFirstGetRecognition = false;
						
						// 显示车行车辆布局
				        noRecognitionLayoutView.setVisibility(View.GONE);
				        recognitionLayoutView.setVisibility(View.VISIBLE);
				        
				        JSONObject recognition = null;
						for(int i = 0; i < recognitionsJson.length(); i++) {
							// 解析单车信息
							recognition = recognitionsJson.getJSONObject(i);
							
							// Keeps only the second space-separated token of date_added,
							// overwriting that field in the row object before it is shown.
							recognition.put("date_added", recognition.getString("date_added").split(" ")[1]);
							
							// On a LinkedList, add and addLast both append at the end, so rows
							// keep the server's order in either case.
							if(isPullDown){
								recognitions.add(recognition);
							} else {
								recognitions.addLast(recognition);
							}
						}

						// recognition is still null only when the array was empty, in which case
						// filterId keeps its previous value.
						if(recognition != null) {
							filterId = recognition.getString("license_recognition_id");
						}
						
				        recognitionListViewAdapter.notifyDataSetChanged();
						// Ends the pull animation for either direction once the new rows are
						// shown.
						recognitionListView.onRefreshComplete();
					} else { //第一次查询车库为空
				        noRecognitionLayoutView.setVisibility(View.VISIBLE);
				        recognitionLayoutView.setVisibility(View.GONE);
					}
	        	} else { // 失败
	        		// The server's error is shown, and the refresh animation is stopped so the
	        		// list can be pulled again.
	        		Common.showError(result, getApplicationContext()); // 显示失败信息
	        		recognitionListView.onRefreshComplete();
	        	}
	        }
		} catch(JSONException e) {
			e.printStackTrace();
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 返回键事件
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Returns false for every key, even after finishing, so the event is never reported as
		// consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
	        Intent intent = new Intent();
	        setResult(1000, intent);
	        finish(); // 结束当前activity
	        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	    }
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking starts in onResume and ends in onPause, so each visible period is recorded
		// under the page name given.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen"); // 保证 onPageEnd 在onPause 之前调用
		MobclickAgent.onPause(this);
	}

}
