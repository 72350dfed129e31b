/*
 * Shows one member's consumption history, paged 10 entries at a time. For non-member records it
 * also shows the person's name, gender, car licence and a tappable phone number. onCreate adds a
 * footer view that serves both as a load-more button and as a status label, then requests page 1.
 * Later pages are requested either by tapping the footer, or by onScrollStateChanged when the list
 * comes to rest with the footer as the last visible row and the previous response reported more
 * data. Each response passes through getHttpData to decodeJsonData, which appends rows to the
 * adapter and updates the footer text and the more flag. The page, more and scroll-index fields
 * are shared by these paths, and page is incremented before each follow-up request.
 */
package com.elbevo.ccwk.sales.consume;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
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

public class ConsumeHistoryActivity extends Activity implements AbsListView.OnScrollListener{
	private View mobileLayoutView;
	private TextView nameTextView;
	private TextView mobileTextView;
	private TextView sexTextView;
	private TextView carLicenseTextView;
	private View nonmemberInfoLayoutView;
	private TextView title;
	private ImageButton backImageButton;
	private ListView consumeHistoryListView;
	private ConsumeHistoryListViewAdapter consumeHistoryListViewAdapter;
	private List<HashMap<String, Object>> consumeHistoryList;
	private ProgressBar consumeHistoryProgressBar;
	private View loadMoreView;
	private TextView loadMoreTextView;
	private SharedPreferences sharedPreferences;
	/**
	 * Page number of the last request; it starts at 1 and is only ever incremented.
	 */
	private int page = 1;
	private int visibleLastIndex = 0;   //ListView中最后一个可见item的索引
	private int visibleItemCount = 0;  //当前窗口可见item总数
	/**
	 * Mirrors the "more" field of the latest response: 1 allows scroll-triggered loading and 0
	 * stops it. It starts at 1 so the first page can be followed by more.
	 */
	private int more = 1;
	private String storeId;
	private String vipUserId;
	private String accessToken;
	private String url;
	/**
	 * Stays true until the first response that contains at least one entry; only while it is true
	 * does an empty result show the no-records message.
	 */
	private boolean isFirstSearchConsumeHistory = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.cosume_history);
		
		title= (TextView) findViewById(R.id.title_tv);
		title.setText("消费记录");
		consumeHistoryProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		consumeHistoryProgressBar.setVisibility(View.VISIBLE);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		consumeHistoryListView = (ListView) findViewById(R.id.consume_history_list);
		
		//添加listView脚部
		loadMoreView = this.getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreTextView = (TextView) loadMoreView.findViewById(R.id.load_more_tv);
		// The footer is added before setAdapter and sits after the last data row, which is why
		// onScrollStateChanged treats index getCount() as the footer.
		consumeHistoryListView.addFooterView(loadMoreView);
		
		//非会员信息列表
		nameTextView = (TextView)findViewById(R.id.name_tv);
		mobileTextView = (TextView)findViewById(R.id.mobile_tv);
		sexTextView = (TextView)findViewById(R.id.sex_tv);
		carLicenseTextView = (TextView)findViewById(R.id.car_license_tv);
		mobileLayoutView = findViewById(R.id.mobile_layout);
		nonmemberInfoLayoutView = findViewById(R.id.nonmember_info_layout);
		
		consumeHistoryList = new ArrayList<HashMap<String, Object>>();//消费记录列表
		consumeHistoryListViewAdapter = new ConsumeHistoryListViewAdapter(this,consumeHistoryList);
		consumeHistoryListView.setAdapter(consumeHistoryListViewAdapter);
		consumeHistoryListView.setOnScrollListener(this);
		
		loadMoreTextView.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		// Tapping the phone row opens a confirmation dialog that places the call.
		mobileLayoutView.setOnClickListener(onClickListener);

		//读取手机本地资料
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId","0");
		accessToken = sharedPreferences.getString("accessToken","0");
		// Null when the intent lacks "vipUserId"; it is then concatenated into the query as
		// "null".
		vipUserId = getIntent().getStringExtra("vipUserId");
		
		url = "https://api.example/v1_1_1/index.php?route=member/vip_user/get_consume_histories"+
				"&store_id="+storeId+"&vip_user_id="+vipUserId+"&access_token="+accessToken+"&page="+page+"&limit=10";
		getHttpData(url);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A footer tap requests the next page; page is advanced before the URL is rebuilt, so
			// after the first load this asks for page 2.
			if(v == loadMoreTextView){
				loadMoreTextView.setText("正在加载");
				page ++;
				url = "https://api.example/v1_1_1/index.php?route=member/vip_user/get_consume_histories"+
						"&store_id="+storeId+
						"&vip_user_id="+vipUserId+
						"&access_token="+accessToken+
						"&page="+page+
						"&limit=10";
				getHttpData(url);
				loadMoreTextView.setText("加载更多");
			}else if(v == backImageButton){
				finish();
				overridePendingTransition(R.anim.in_from_left , R.anim.out_to_right); //animation
			}else if(v == mobileLayoutView){
				// The number is read from the text view set by decodeJsonData; the row is disabled
				// when that number is empty.
				final String mobile = mobileTextView.getText().toString(); 
				View dialogView = getLayoutInflater().inflate(R.layout.hint_dialog, null);
				// The dialog is shown before the content view is set on its window, so hint_dialog
				// replaces the default alert layout.
				final Dialog mobileDialog = new AlertDialog.Builder(ConsumeHistoryActivity.this).create();
				mobileDialog.show();
				mobileDialog.getWindow().setContentView(dialogView);
				TextView mobileDialogTitleTextView = (TextView)dialogView.findViewById(R.id.dialog_title_tv);
				mobileDialogTitleTextView.setText("确定拨打"+mobile+"吗?");
				Button cancelButton = (Button)dialogView.findViewById(R.id.cancel_btn);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mobileDialog.dismiss();
					}
				});
				Button okButton = (Button)dialogView.findViewById(R.id.ok_btn);
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String mobile = mobileTextView.getText().toString(); 
						// ACTION_CALL starts the call directly, which Android allows only when the
						// app holds the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mobile));
						startActivity(intent);
						mobileDialog.dismiss();
					}
				});
			}
		}
	};
	
	/**
	 * No progress handling happens here; a "cancel" result is ignored entirely.
	 */
	public void getHttpData(String url){
		AsyncGetData asynctask=new AsyncGetData(ConsumeHistoryActivity.this,url,new AsynCompleteListener<String>(){
			public void taskCompleted(String response){
				if (! response.equals("cancel")) {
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
			// The progress bar is hidden only once the status field parses, so it stays visible if
			// the response is not valid JSON or lacks status.
			consumeHistoryProgressBar.setVisibility(View.GONE);
			
			if(status ==1){
				JSONArray consumeHistories = json.getJSONArray("consume_histories");
				
				// An empty first page turns the footer into a disabled no-records label, and the
				// nonmember block is skipped in that case.
				if (consumeHistories.length() < 1 && isFirstSearchConsumeHistory == true) {
					loadMoreTextView.setVisibility(View.VISIBLE);
					loadMoreTextView.setText("无消费记录");
					loadMoreTextView.setEnabled(false);
					consumeHistoryListViewAdapter.notifyDataSetChanged();
	            	// visibleLastIndex - visibleItemCount + 1 equals the first visible position
	            	// recorded by onScroll. For example, a last index of 8 with 4 visible gives 5,
	            	// so the list keeps its scroll place after the data change.
	            	consumeHistoryListView.setSelection(visibleLastIndex - visibleItemCount +1);
				}else{
					isFirstSearchConsumeHistory = false;
					
					// The nonmember object is optional, and its whole info panel is hidden when it
					// is absent; it is read again on every page response.
					if (json.has("nonmember")) {
						nonmemberInfoLayoutView.setVisibility(View.VISIBLE);
						JSONObject nonmember = json.getJSONObject("nonmember");
						
						if(nonmember.has("mobile")){
							mobileLayoutView.setVisibility(View.VISIBLE);
							
							String mobile = nonmember.getString("mobile");
							// The literal text "null" and empty text both become an empty string,
							// and the phone row is disabled so no call can be started.
							if(mobile.isEmpty() || mobile.equals("null")){
								mobile = "";
								mobileLayoutView.setEnabled(false);
							}else{
								mobileLayoutView.setEnabled(true);
							}
							mobileTextView.setText(mobile);
						}else{
							mobileLayoutView.setVisibility(View.GONE);
						}
						
						// name, gender and car_license must all be present when nonmember is; a
						// missing key throws JSONException and aborts the rest of this response,
						// including the history rows.
						String name = nonmember.getString("name");
						if(name.isEmpty() || name.equals("null")){
							name = "";
						}
						
						String sex = nonmember.getString("gender");
						if(sex.isEmpty() || sex.equals("null")){
							sex = "";
						}
						
						String carLicense = nonmember.getString("car_license");
						if(carLicense.isEmpty() || carLicense.equals("null")){
							carLicense = "";
						}
						
						nameTextView.setText(name);
						sexTextView.setText(sex);
						carLicenseTextView.setText(carLicense);
					}else{
						nonmemberInfoLayoutView.setVisibility(View.GONE);
					}

					for (int j = 0; j < consumeHistories.length(); j++) {
						JSONObject consumeHistory = consumeHistories.getJSONObject(j);
						
						String content = consumeHistory.getString("content");
						
						String consumeAmount = consumeHistory.getString("consume_amount");
						
						String dateAdded = consumeHistory.getString("date_added");
						// Keeps only the part of date_added before the first space.
						String consumeDate = dateAdded.split(" ")[0];
						
						// Each row gets a fixed mileage label saying that current mileage is not
						// set.
						consumeHistoryListViewAdapter.addItem(consumeDate, consumeAmount, content,"当前里程:未设置");
						// The adapter is notified and the scroll position restored once per entry,
						// inside the loop.
						consumeHistoryListViewAdapter.notifyDataSetChanged();
		            	consumeHistoryListView.setSelection(visibleLastIndex - visibleItemCount +1);
					}

					// A missing "more" field throws here after the rows are already appended,
					// leaving the footer text unchanged.
					more = json.getInt("more");
					
					loadMoreTextView.setVisibility(View.VISIBLE);
					// more == 0 marks the last page, and the footer becomes a disabled finished
					// label; otherwise it stays tappable as a continue-loading button.
					if(more == 0){
						loadMoreTextView.setText("已加载完");
						loadMoreTextView.setEnabled(false);
					}else{
						loadMoreTextView.setText("继续加载");
						loadMoreTextView.setEnabled(true);
					}
				}
			}else{
				Common.showError(json,getApplicationContext());
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//滚动到底部时加载更多
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Records the scroll window on every scroll callback so that onScrollStateChanged and the
        // setSelection calls can use it.
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount -1;
		
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
       // For example, with 20 rows itemsLastIndex is 19 and the footer sits at index 20, so
       // loading starts only when the list stops with index 20 as the last visible item.
       int itemsLastIndex = consumeHistoryListViewAdapter.getCount() - 1;    //数据集最后一项的索引
       int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项
       // Sends the same paged request as the footer tap and shares the same page counter.
       if(scrollState == SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && more == 1) {
    	   page++;
    	   url = "https://api.example/v1_1_1/index.php?route=member/vip_user/get_consume_histories"+
   				"&store_id="+storeId+
   				"&vip_user_id="+vipUserId+
   				"&access_token="+accessToken+
   				"&page="+page+
   				"&limit=10";
				getHttpData(url);
		}
	}
	
	/**
	 * Sums the measured height of every adapter row plus one divider between each pair, then sets
	 * that as the list's layout height so it can show all rows without scrolling. For example, 3
	 * rows of 50 px with 2 px dividers give 150 + 2 * 2 = 154. It returns early for a null list or
	 * adapter.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
	    if (listView == null) {
	        return;
	    }

	    // 获取ListView对应的Adapter

	    ListAdapter listAdapter = listView.getAdapter();

	    if (listAdapter == null) {
	        return;
	    }

	    int totalHeight = 0;

	    for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目

	        View listItem = listAdapter.getView(i, null, listView);

	        listItem.measure(0, 0); // 计算子项View 的宽高

	        totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度 

	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();

	    params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));

	    // listView.getDividerHeight()获取子项间分隔符占用的高度

	    // params.height最后得到整个ListView完整显示需要的高度

	    listView.setLayoutParams(params);

	}

	/**
	 * Uses the same back-key handling as the back button and returns false for every key.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.in_from_left , R.anim.out_to_right); //animation
		}
        return false;
    }
	
	/**
	 * Page tracking uses the same page name as ComboActivity.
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
