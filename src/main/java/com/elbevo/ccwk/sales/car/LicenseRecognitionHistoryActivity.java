/*
 * Pages through all license-plate recognitions from a fixed start date, ten per page, in a list
 * with a load-more footer. A tapped plate is sent either to the car detail screen or to the
 * recognition result screen. Requests go through getHttpData, whose callback passes the response
 * to decodeJsonGetData, and the isGetCarRequest field decides whether that response is read as a
 * car lookup or as a page of records. onScroll records the last visible position, and
 * onScrollStateChanged uses it together with the more flag from the last page to request the next
 * page when the footer is reached. Store id and access token come from the "ccwk" shared
 * preferences.
 */
package com.elbevo.ccwk.sales.car;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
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

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseRecognitionHistoryActivity extends Activity implements AbsListView.OnScrollListener{
	private TextView titleTextView; // 标题
	private ImageButton backImageButton; // 返回
	private ProgressBar searchProgressBar; // 搜索进度条
	private ListView recognitionListView; // 到店车辆集合
	private LinkedList<JSONObject> recognitionList; // 到店车辆集合集合
	private LicenseRecognitionListViewAdapter licenseRecognitionListViewAdapter; // 到店车辆适配器
	private SharedPreferences sharedPreferences; // 用户数据库
	private String storeId; // 车行号
	private String accessToken; // 登录凭证
	
	private String licenseRecognitionId; // 车牌识别ID
	
	/**
	 * One-based page number sent with each list request. It is increased just before the next page
	 * is requested.
	 */
	private int page = 1; // 当前页数
	/**
	 * Holds the server's more value from the last page that was shown: 1 lets onScrollStateChanged
	 * fetch another page, 0 stops it. It starts at 1, so an empty first response leaves paging
	 * allowed.
	 */
	private int more = 1; // 更多判断符
	
	private View loadMoreView; // 查看更多布局
	private TextView loadMoreTextView;

	//序号单位
	private int visibleLastIndex = 0; 
	private int visibleItemCount = 0;
	/**
	 * Stays true until a page with at least one row arrives. While it is true, an empty response
	 * shows the no-records layout.
	 */
	private Boolean isFirstSearchLicenseRecognition = true; // 是否第一次查询车辆标识
	
	private View recognitionLayoutView; // 到店车辆布局
	private View noRecognitionLayoutView; // 没有到店车辆布局
	
	private String license; // 车牌号码
	private String color; // 颜色
	
	/**
	 * Chooses the parser branch: true for the car lookup started by a tap, false for page fetches.
	 * The latest request to set it decides how the next response is read.
	 */
	private boolean isGetCarRequest = false; // 是否是查询查辆请求
	/**
	 * 界面初使化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.license_recognition_history);
		
		// 设置标题
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("到店记录");
		
		// 查询中动画
		searchProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		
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
		
		// 到店车辆
		recognitionListView = (ListView) findViewById(R.id.car_license_lv);
				
		// 加载更多
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreTextView = (TextView) loadMoreView.findViewById(R.id.load_more_tv);
		// The footer comes after the data rows, so its list position equals the number of records.
		// Both the item click and the scroll check rely on this.
		recognitionListView.addFooterView(loadMoreView);
				
		// 到店车辆集合
		recognitionList = new LinkedList<JSONObject>();
				
		// 到店车辆适配器
		licenseRecognitionListViewAdapter = new LicenseRecognitionListViewAdapter(this, recognitionList);
		recognitionListView.setAdapter(licenseRecognitionListViewAdapter);
		
		recognitionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// A plain ListView has no header here, so positions match list indexes
					// directly, and any position at or past the record count is the footer.
					if(position >= recognitionList.size()) { // 点击的是加载更多
						return;
					}
					licenseRecognitionId = (String) recognitionList.get(position).get("license_recognition_id");
					license = (String) recognitionList.get(position).get("license");
					color = (String) recognitionList.get(position).get("color_type");
					
					isGetCarRequest = true;
					String uriAPI = "https://api.backend.example/v1_1_1/index.php?route=member/car/get_car_by_license&store_id=" + storeId + "&access_token=" + accessToken +"&license=" + license;
					getHttpData(uriAPI);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        } );
		
		recognitionListView.setOnScrollListener(this);
		
		// First page: page 1, limit 10, records from the fixed start date onward with no end date.
		String uriAPI = "https://api.backend.example/v1_1_1/index.php?route=car/recognition/get_recognitions&store_id=" + this.storeId + "&access_token=" + this.accessToken +"&filter_date_start=2015-01-01&page=" + this.page + "&limit=10";
        getHttpData(uriAPI); // 车库查询
    }
	
    /**
     * 点击事件
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
    	public void onClick(View v) {  // 点击触发该方法
        	// Unlike the today screen, back here finishes without setting a result.
        	if(v == backImageButton) {  // 返回按钮
    	        finish(); // 结束当前activity
    	        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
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
        		// A "cancel" result is ignored, leaving the progress bar as it is. Any other
        		// result hides the bar and is parsed.
        		if(result.equals("cancel")) {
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
	        	// Any status other than 1 opens the recognition result screen with the tapped
	        	// row's id, license and color. The local license hides the field, so the detail
	        	// screen gets the server's value.
	        	if(status == 1) { // 车库有车辆信息
			        // 解析单车信息
		        	JSONObject car = result.getJSONObject("car");

			        // 获取车辆ID
		        	String carId = car.getString("car_id");
		        	
		        	// 获取车辆信息中的车牌号码
		        	String license = car.getString("license");
		        	
		        	// 获取车辆信息中的vip用户ID
		        	String vipUserId = car.getString("vip_user_id");

	        		// 打开车辆重要信息界面
	        		Intent intent =  new Intent(LicenseRecognitionHistoryActivity.this, CarImportantInFormationActivity.class);
	        		intent.putExtra("carId", carId); // 车辆ID
	        		intent.putExtra("vipUserId", vipUserId);
	        		intent.putExtra("license", license);
	        		startActivityForResult(intent, 10);
	    	        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	        	} else  {
					Intent intent =  new Intent(LicenseRecognitionHistoryActivity.this, LicenseRecognitionResultActivity.class);
					intent.putExtra("licenseRecognitionId", licenseRecognitionId);
					intent.putExtra("license", license);
					intent.putExtra("color", color);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	        	}
	        } else {// 到店记录请求
		        if(status == 1) {// 成功
			        // 获取带有到店车辆的JSON信息集合
			        JSONArray recognitions = result.getJSONArray("recognitions");

			        // 判断第一次获取到店车辆不为空
					if(recognitions.length() >= 1 || !isFirstSearchLicenseRecognition) {
						// 改变第一次获取到店车辆状态
				        isFirstSearchLicenseRecognition = false;
				        
						// 显示车行车辆布局
				        noRecognitionLayoutView.setVisibility(View.GONE);
				        recognitionLayoutView.setVisibility(View.VISIBLE);
				
						for(int i = 0; i < recognitions.length(); i++) {
							// 解析单车信息
							JSONObject recognition = recognitions.getJSONObject(i);
							
							// Keeps only the first space-separated token of date_added, while the
							// today screen keeps the second token.
							recognition.put("date_added", recognition.getString("date_added").split(" ")[0]);
					
							// 放到车辆集合中
							recognitionList.add(recognition);
					
							// 更新车库列表
							licenseRecognitionListViewAdapter.notifyDataSetChanged();
							// Since visibleLastIndex is firstVisibleItem + visibleItemCount - 1,
							// this selects the first row that was visible before the load.
							// Example: first visible 5 and 8 visible give last 12, and 12 - 8 + 1
							// = 5, so the view stays where it was as rows are appended.
							recognitionListView.setSelection(visibleLastIndex - visibleItemCount + 1);
						}
						
						// 获取是否还有更多
						more = result.getInt("more");
						
						// The footer text is shown only after a page that was displayed, and it
						// reflects that page's more flag.
						loadMoreTextView.setVisibility(View.VISIBLE);
						
						// When more is 0 the footer reads as finished and is disabled.
						// onScrollStateChanged also stops requesting, because it needs more == 1.
						if(more == 0) { // 加载完成
							loadMoreTextView.setText("已加载完");
							loadMoreTextView.setEnabled(false);
						} else { // 继续加载
							loadMoreTextView.setText("继续加载");
							loadMoreTextView.setEnabled(true);
						}
					} else { //第一次查询车库为空
				        noRecognitionLayoutView.setVisibility(View.VISIBLE);
				        recognitionLayoutView.setVisibility(View.GONE);
					}
	        	} else { // 失败
	        		Common.showError(result, getApplicationContext()); // 显示失败信息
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
	        finish(); // 结束当前activity
	        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	    }
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking starts in onResume and ends in onPause, pairing each visible period under
		// the page name given.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen"); // 保证 onPageEnd 在onPause 之前调用
		MobclickAgent.onPause(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount; 
		// Example: first visible position 3 with 7 rows on screen gives visibleLastIndex 9.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1; 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastIndex is one past the adapter's last index, which is the footer's position. Example:
		// with 10 records the footer is at position 10. When scrolling stops with visibleLastIndex
		// 10 and more 1, page becomes 2 and the next ten records are requested.
		int itemsLastIndex = licenseRecognitionListViewAdapter.getCount() - 1; 
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && more == 1) { 
			loadMoreTextView.setText("正在加载");
			this.page++;
			// Cleared so that the page response is parsed as records even if a car lookup ran
			// before.
			isGetCarRequest = false;
			String uriAPI = "https://api.backend.example/v1_1_1/index.php?route=car/recognition/get_recognitions&store_id=" + this.storeId + "&access_token=" + this.accessToken +"&filter_date_start=2015-01-01&page=" + this.page + "&limit=10";
			getHttpData(uriAPI);
		}
	}
}
