/*
 * Searches cars by licence plate and shows the results as a paged list with a load-more footer, a
 * swipe action per row, and a separate panel for a non-member's consumption history. A search
 * comes from the Enter key, the search button, or a licence passed in the launching Intent. Each
 * search resets the adapter and page, then loadMoreData posts the licence, store id, access token,
 * page and a limit of 10 through AsyncPostData. decodeJsonData appends the returned cars and
 * updates the footer from the response's more flag. Scrolling to the footer while idle, or tapping
 * it, advances page and fetches the next batch into the same adapter.
 */
package com.elbevo.ccwk.sales.car;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.tool.ToUpperCase;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *搜索车辆   以及相关操作
 */
public class CarSearchActivity extends Activity implements AbsListView.OnScrollListener{
	private TextView titleTextView;//顶部标题
	private List<HashMap<String, Object>> carList;//车辆列表数据
	private CarListViewAdapter carListViewAdapter;//车辆列表适配器
	private SwipeMenuListView carListView;//车辆列表视图
	private EditText licenseEditText;// 车牌号
	private ProgressBar searchCarProgressBar;//搜索进度条
	private Button searchCarButton;//搜索按钮
	private ImageButton addCarImageButton;//新增车辆按钮
	private ImageButton backImageButton;//返回按钮
	private View addCarLayoutView;//新增车辆布局
	private int page = 1;//当前页码
	private int visibleLastIndex = 0;   //最后的可视项索引   当前能看到列表最后一行的行标
	private int visibleItemCount;       // 当前窗口可见项总数
	private TextView loadMoreTextView;//加载更多元素
	private View loadMoreView;//加载更多视图
	private int more = 1;// 是否有加载更多 0 没有 1 有
	private SharedPreferences sharedPreferences;//本地持久化
	/**
	 * Consumption-history panel, shown in place of the car list when the response carries
	 * nonmember_consume_history.
	 */
	private View consumeHistoryLayoutView;
	/**
	 * Shows that history's licence with lowercase letters uppercased.
	 */
	private TextView carLicenseTextView;
	/**
	 * Shows the history's consume_history_total string as received.
	 */
	private TextView consumeHistoryTotalTextView;
	/**
	 * Wraps the car list; hidden while the consumption-history panel is shown.
	 */
	private View carListLayoutView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.car_search);

		// Holds storeId and accessToken, which loadMoreData reads for every request.
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);		
		titleTextView = (TextView)findViewById(R.id.title_tv);
		titleTextView.setText("搜索车辆");//设置标题
		consumeHistoryLayoutView = findViewById(R.id.consume_history_layout);
		carLicenseTextView = (TextView)findViewById(R.id.car_license_tv);
		consumeHistoryTotalTextView = (TextView)findViewById(R.id.consume_history_total_tv);
		carListView = (SwipeMenuListView)findViewById(R.id.car_list);
		licenseEditText = (EditText)findViewById(R.id.license_et);
		// Input is shown in uppercase, but loadMoreData sends the field's raw text.
		licenseEditText.setTransformationMethod(new ToUpperCase());
		carListLayoutView = findViewById(R.id.car_list_layout);
		searchCarButton = (Button)findViewById(R.id.search_car_btn);
		addCarImageButton = (ImageButton)findViewById(R.id.add_car_ibtn);
		searchCarProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		backImageButton = (ImageButton)findViewById(R.id.back_ibtn);		
		
		// The footer is added before setAdapter because older Android versions reject footer views
		// added after an adapter is set.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);//加载footer
		loadMoreTextView = (TextView)loadMoreView.findViewById(R.id.load_more_tv);//获得加载更多按钮
		carListView.addFooterView(loadMoreView);//把view添加到ListView的footer中		
		
		carList = new ArrayList<HashMap<String, Object>>();
		//生成适配器，数组===》ListItem
		carListViewAdapter = new CarListViewAdapter(this,carList);
		carListView.setAdapter(carListViewAdapter);

		carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Bounds the tap to carList's range, so a position past its last index, such as
				// the footer's, does nothing.
				if(carList != null && position < carList.size()){
					String carId = (String)carList.get(position).get("carId");
					String license = (String)carList.get(position).get("carLicense"); 
					String vipUserId = (String)carList.get(position).get("vipUserId");
					// 跳转车辆详细
					Intent intent = new Intent(CarSearchActivity.this, CarImportantInFormationActivity.class);
					intent.putExtra("carId", carId);
					intent.putExtra("vipUserId", vipUserId);
					intent.putExtra("license", license);
					// Request code 10 is also used by the swipe action's launch.
					startActivityForResult(intent,10);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}			
		});
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "open" item
				SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(90, 186, 90)));																																																																							
				// set item width
				openItem.setWidth(dp2px(90));
				// set a icon
				openItem.setIcon(R.drawable.add);			
				// add to menu
				menu.addMenuItem(openItem);			
			}
		};
		// set creator
		carListView.setMenuCreator(creator);
		// step 2. listener item click event
		carListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,int index) {
				// Only index 0 exists, since the creator adds a single item; it opens the
				// record-add screen for that row's car.
				switch (index) {
				case 0:				    
					// Open  车辆记录添加
					String carId = (String)carList.get(position).get("carId");
					Intent intent = new Intent(CarSearchActivity.this, CarRecordAddActivity.class);
					intent.putExtra("carId", carId);
					startActivityForResult(intent,10);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					break;
				case 1:			   
					break;
				}
				// false : close the menu; true : not close the menu
				return false;
			}
		});
		
		// 新增车辆
		addCarLayoutView = findViewById(R.id.add_car_layout);			
		carListView.setOnScrollListener(this);// 滚动监听
		
		// 监听事件	
		searchCarButton.setOnClickListener(onClickListener);
		addCarImageButton.setOnClickListener(onClickListener);
		loadMoreTextView.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		addCarLayoutView.setOnClickListener(onClickListener);
		consumeHistoryLayoutView.setOnClickListener(onClickListener);

		licenseEditText.setOnKeyListener(new View.OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on the key-down half of Enter, so one press starts one search, not
				// two.
				if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
					// 将输入法从屏幕中隐藏
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					
					String license = licenseEditText.getText().toString().trim();				
					if(license.isEmpty()){
						Toast.makeText(CarSearchActivity.this, "车牌号不能为空", Toast.LENGTH_SHORT).show();
					}else{
						// The Enter path accepts 3 to 7 characters after trimming; e.g. "ab" and
						// "abcdefgh" only toast.
						if(license.length() < 3){
							Toast.makeText(CarSearchActivity.this, "车牌号至少三位数", Toast.LENGTH_SHORT).show();
						}else{
							if(license.length() > 7){
								Toast.makeText(CarSearchActivity.this, "车牌号位数不能大于七位", Toast.LENGTH_SHORT).show();
							}else{
								searchCarProgressBar.setVisibility(View.VISIBLE);
								loadMoreTextView.setVisibility(View.GONE);	// 隐藏	
								
								// 清空
								carListViewAdapter.cleanList();
								carListViewAdapter.notifyDataSetChanged();														
								carListView.setAdapter(carListViewAdapter);		
								consumeHistoryLayoutView.setVisibility(View.GONE);//端口消费显示 
								
								page = 1; // 搜索车辆事件从第一页开始加
								loadMoreData();
							}
						}
					}		
				}
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
		});

		
		String license = this.getIntent().getStringExtra("license");
		// A non-empty licence from the caller is searched at once, without the length checks the
		// key and button paths apply.
		if(!license.isEmpty() && !license.equals("")){// 带车牌参数
			licenseEditText.setText(license);
			licenseEditText.setSelection(licenseEditText.length());// 光标在最后
			
			searchCarProgressBar.setVisibility(View.VISIBLE);
			loadMoreTextView.setVisibility(View.GONE);	// 隐藏	
			
			// 清空
			carListViewAdapter.cleanList();
			carListViewAdapter.notifyDataSetChanged();														
			carListView.setAdapter(carListViewAdapter);		
			
			page = 1; // 搜索车辆事件从第一页开始加
			loadMoreData();			
		}else{// 弹出键盘
			// The keyboard is toggled after a 300 ms delay so it is raised once the screen is laid
			// out.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {  
		        public void run() {  
		            InputMethodManager inputMethodManager=(InputMethodManager)CarSearchActivity.this.getSystemService(INPUT_METHOD_SERVICE);  
		            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
		        }  
		    }, 300);  
		}
	}

	/**
	 * 单击事件
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == searchCarButton) {
				// 将输入法从屏幕中隐藏
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				
				String license = licenseEditText.getText().toString().trim();				
				if(license.isEmpty()){
					Toast.makeText(CarSearchActivity.this, "车牌号不能为空", Toast.LENGTH_SHORT).show();
				}else{
					// This path checks only the 3-character minimum, with no upper bound.
					if(license.length() < 3){
						Toast.makeText(CarSearchActivity.this, "车牌号至少三位数", Toast.LENGTH_SHORT).show();
					}else{
						searchCarProgressBar.setVisibility(View.VISIBLE);
						loadMoreTextView.setVisibility(View.GONE);	// 隐藏	
						
						// 清空
						carListViewAdapter.cleanList();
						carListViewAdapter.notifyDataSetChanged();														
						carListView.setAdapter(carListViewAdapter);		
						consumeHistoryLayoutView.setVisibility(View.GONE);//端口消费显示 
						
						page = 1; // 搜索车辆事件从第一页开始加
						loadMoreData();
					}
				}		
			}
			if(v == loadMoreTextView){// 点击加载更多			
				// loadMoreData only starts the request, so "加载更多" is set straight away, and
				// decodeJsonData sets the final label when the response arrives.
				loadMoreTextView.setText("正在加载");				
				page += 1;
				loadMoreData();
				loadMoreTextView.setText("加载更多");
			}
			if(v == backImageButton){// 返回
				Intent intent = new Intent();   
                // Result code 1000 tells the launching activity the user went back from this
                // screen.
                setResult(1000, intent);   
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}	
			if(v == addCarImageButton){// 添加车辆
				Intent intent = new Intent(CarSearchActivity.this, CarAddActivity.class);
				intent.putExtra("intentType", "CarSearchActivity");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			if(v == addCarLayoutView){// 添加车辆
				Intent intent = new Intent(CarSearchActivity.this, CarAddActivity.class);
				intent.putExtra("intentType", "CarSearchActivity");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);				
			}
		}
	};
	
	/**
	 * dp转px
	 * @param dp The dp
	 * @return The px
	 */
	private int dp2px(int dp) {
		// applyDimension multiplies dp by the screen density; the cast then drops any fraction.
		return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}	

	/**
	 * 分页加载数据
	 */
	public void loadMoreData(){
		String license = licenseEditText.getText().toString();
		// Missing preferences fall back to "0" for both store id and token.
		String storeId = sharedPreferences.getString("storeId", "0");
		String accessToken = sharedPreferences.getString("accessToken", "0");
		
		// names and values pair by index; the page size is fixed at 10 per request.
		String[] names = new String[]{"store_id","access_token","license","page","limit"};
		String[] values = new String[]{storeId,accessToken,license,String.valueOf(page),"10"};
		
		postHttpData("https://api.example/v1_1_1/index.php?route=member/car/search", names, values);	// 提交表单到服务器
	}	
	
    /**
     * 表单数据提交给服务器
     * @param names 控件名称集合
     * @param values 数值集合
     */
	public void postHttpData(String url,String[] names,String[] values){
		AsyncPostData task = new AsyncPostData(CarSearchActivity.this, url, names, values,
				new AsynCompleteListener<String>(){
					@Override
					public void taskCompleted(String result) {
						// A result of "cancel" from the task is ignored; any other string is
						// parsed as JSON.
						if(!result.equals("cancel")){
							decodeJsonData(result);
						}
					}
		});
		task.execute();
	}
	
	/**
	 * 解析返回的json数据
	 * @param jsonData json数据
	 */
	public void decodeJsonData(String jsonData){
		try {			
			JSONObject jsonObject = new JSONObject(jsonData);
			int status = jsonObject.getInt("status");
			// The progress bar is hidden for any parsed status, success or not.
			searchCarProgressBar.setVisibility(View.GONE);
			if(status == 1){				
				JSONArray jsonArray = jsonObject.getJSONArray("cars");
				// Results are shown if at least one car came back or a non-member history exists;
				// otherwise the add-car prompt is shown instead.
				if (jsonArray.length() >= 1 || jsonObject.has("nonmember_consume_history")) {					
					addCarLayoutView.setVisibility(View.GONE);						
					if(jsonObject.has("nonmember_consume_history")){//有消费历史
						consumeHistoryLayoutView.setVisibility(View.VISIBLE);
						carListLayoutView.setVisibility(View.GONE);
						JSONObject nonmemberConsumeHistory = jsonObject.getJSONObject("nonmember_consume_history");// 非会员消费历史
						String carLicense = nonmemberConsumeHistory.getString("car_license");
						String licenseTemp = "";
						for (int j = 0; j < carLicense.length(); j++) {
							// Uppercases only lowercase letters; e.g. "abc123" becomes "ABC123",
							// while digits and other characters pass unchanged.
							if (Character.isLowerCase(carLicense.charAt(j))) {
								licenseTemp += Character.toUpperCase(carLicense.charAt(j));// 转大写显示
							}else{
								licenseTemp += carLicense.charAt(j);
							}
						}							
						String consumeHistoryTotal = nonmemberConsumeHistory.getString("consume_history_total");
						carLicenseTextView.setText(licenseTemp);
						consumeHistoryTotalTextView.setText(consumeHistoryTotal);
					}else{//没有消费历史
						carListLayoutView.setVisibility(View.VISIBLE);
						consumeHistoryLayoutView.setVisibility(View.GONE);						
					}
					for(int i = 0; i < jsonArray.length(); i++){  		
						JSONObject jsonItem = jsonArray.getJSONObject(i);
						String carId = jsonItem.getString("car_id");
						String license = jsonItem.getString("license");
						String name = jsonItem.getString("name");
						String vipUserId = jsonItem.getString("vip_user_id");
						String salesMan = jsonItem.getString("salesman");
						String subStore = jsonItem.getString("substore");
						int brandIcon = 0;
						try{
							// The icon is looked up by name through reflection; brand_id "12"
							// reads R.drawable.auto_12, and an unknown id falls back to
							// auto_default.
							Field field = R.drawable.class.getField("auto_" +jsonItem.getString("brand_id"));// 获得车辆图标
							brandIcon = field.getInt(null);
						}catch(NoSuchFieldException e){
							Field field = R.drawable.class.getField("auto_default");// 获得车辆图标
							brandIcon = field.getInt(null);
						}
						// 车牌转成大写
						String licenseTemp = "";
						for (int j = 0; j < license.length(); j++) {
							if (Character.isLowerCase(license.charAt(j))) {
								licenseTemp += Character.toUpperCase(license.charAt(j));// 转大写显示
							}else{
								licenseTemp += license.charAt(j);
							}
						}	
						// Appends to the adapter, so later pages add below earlier ones until a
						// new search clears it.
						carListViewAdapter.addItem(carId,vipUserId,brandIcon,licenseTemp,name,salesMan,subStore);
						// 通知listView刷新数据
						carListViewAdapter.notifyDataSetChanged();
						// 指定当前列表的选中项
						carListView.setSelection(visibleLastIndex - visibleItemCount + 1);	
					}
					
					// more is read after the cars, and onScrollStateChanged uses it to decide
					// whether to fetch again.
					more = jsonObject.getInt("more");				
					loadMoreTextView.setVisibility(View.VISIBLE);
					// When more is 0 the footer reads "已加载完" and is disabled, so taps stop
					// requesting pages.
					if(more == 0){
						loadMoreTextView.setText("已加载完");
						loadMoreTextView.setEnabled(false); //禁用不可以点击
					}else{
						loadMoreTextView.setText("继续加载");
						loadMoreTextView.setEnabled(true);
					}				
				}else{
					addCarLayoutView.setVisibility(View.VISIBLE);
				}
			}else{
				// Any status other than 1 goes to Common.showError with the whole response object.
				Common.showError(jsonObject,getApplicationContext());	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * 视图滚动事件
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Stored for decodeJsonData, which uses it to restore the scroll position.
		this.visibleItemCount = visibleItemCount;
		// 最后的可视项索引 =当前能看到列表最后一行的行标
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * 滚动状态改变时调用
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// The footer's list position equals the adapter's count; e.g. 10 cars fill indices 0 to 9,
		// so the footer sits at 10.
		int itemsLastIndex = carListViewAdapter.getCount() - 1; //数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1;// 加上底部的loadMoreView项
		// Fires only when scrolling stops with the footer as the last visible row.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&& visibleLastIndex == lastIndex) {
			// page advances on every such stop, but a request is sent only while more is 1.
			page += 1;
			if(more == 1){
				loadMoreData();
			}

		}
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event){ 
        // Back leaves with the same result code 1000 as the back
        // button.
        if(keyCode == KeyEvent.KEYCODE_BACK){  
        	Intent intent = new Intent();   
            setResult(1000, intent);   
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        } 
        // False is returned for every key, including Back after the activity finishes.
        return false;
	} 	
	
	public void onResume() {  
        super.onResume();         
	    // Page tracking under the name "SplashScreen" starts here and is ended by the matching
	    // call in onPause.
	    MobclickAgent.onPageStart("SplashScreen"); //统计页面  
	    // Starts the session timing that MobclickAgent.onPause in onPause stops.
	    MobclickAgent.onResume(this);          //统计时长  
	}   
	 
	public void onPause() {  
	    super.onPause();  
	    // Must match the page name given to onPageStart in onResume.
	    MobclickAgent.onPageEnd("SplashScreen");   
	    MobclickAgent.onPause(this); 
	}
}
