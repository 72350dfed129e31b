/*
 * Shows a paged, searchable list of reminders loaded from a remote service, optionally filtered by
 * a VIP user ID or a remind-user ID passed in through the launching Intent. Every load path builds
 * the same query from storeId, accessToken, page, the two filter IDs and the search key, then
 * calls getHttpData: first open, Enter in the search field, a child screen returning 1000, a
 * footer tap, and scrolling to the footer. getHttpData runs the request asynchronously and passes
 * the response to decodeJsonData, which appends rows to the adapter and sets the footer text from
 * the server's "more" flag. All paths share page and the listCount generation counter, and page
 * must be reset to 1 before getHttpData for a new list so that stale responses are dropped.
 */
package com.elbevo.ccwk.sales.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sortlistview.FilterEditText;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderActivity extends Activity implements AbsListView.OnScrollListener {
	private ImageButton backImageButton;
	private FilterEditText keyFilterEditText;
	private TextView titleTextView;
	private ImageButton addReminderImageButton;
	private ReminderListViewAdapter reminderListViewAdapter;
	private List <HashMap <String, Object>> reminderList;
	private ListView reminderListView;
	private ProgressBar reminderProgressBar;
	private View loadMoreView;
	private TextView loadMoreTextView;
	/**
	 * 1-based page sent with limit=10; raised before each load-more request and reset to 1 for a
	 * new list.
	 */
	private int page = 1;
	/**
	 * Generation number of the current list; getHttpData raises it for each page-1 request, and
	 * only responses tagged with the current value are decoded.
	 */
	private int listCount = 0;
	/**
	 * Server's "more" flag from the last decoded page; scroll-triggered loading runs only while it
	 * is 1.
	 */
	private int more = 1;
	/**
	 * Adapter position of the last visible row, footer included, kept current by onScroll.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount = 0;
	private SharedPreferences sharedPreferences;
	private String storeId;
	private String accessToken;
	/**
	 * True until a response with at least one reminder arrives; until then an empty result shows
	 * the no-reminders text.
	 */
	private boolean isFirstSearchReminder = true;
	/**
	 * "0" means no filter, for this field and for vipUserId alike.
	 */
	private String userId = "0";
	
	private String vipUserId = "0";
	private String vipUserName = "";
	private String vipUserMobile = "";
	private String license = "";
	/**
	 * Trimmed search text; it is kept after a search, so every later page or refresh request
	 * carries it too.
	 */
	private String key = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.reminder);
		
		this.titleTextView = (TextView) findViewById(R.id.title_tv);
		this.titleTextView.setText("我的提醒");
		
		keyFilterEditText = (FilterEditText) findViewById(R.id.key_et);
		reminderProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		reminderProgressBar.setVisibility(View.VISIBLE);
		
		backImageButton = (ImageButton)findViewById(R.id.back_ibtn);
		addReminderImageButton = (ImageButton)findViewById(R.id.add_reminder_ibtn);
		reminderListView = (ListView) findViewById(R.id.reminder_list);
		
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        loadMoreTextView = (TextView)loadMoreView.findViewById(R.id.load_more_tv); 
        // The footer sits after all adapter rows, so its position equals the adapter count, which
        // onScrollStateChanged relies on.
        reminderListView.addFooterView(loadMoreView);  
		
		reminderList = new ArrayList<HashMap<String, Object>> ();
		reminderListViewAdapter = new ReminderListViewAdapter(this, reminderList);
		reminderListView.setAdapter(reminderListViewAdapter);

        addReminderImageButton.setOnClickListener(onClickListener);
        backImageButton.setOnClickListener(onClickListener);
        loadMoreTextView.setOnClickListener(onClickListener);
        reminderListView.setOnScrollListener(this);
        
        keyFilterEditText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter searches, so the key-up of the same press does not
				// start a second request.
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					key = keyFilterEditText.getText().toString().trim();
					
					//搜索关键字
					if (!key.isEmpty()) {
						reminderProgressBar.setVisibility(View.VISIBLE);
						loadMoreTextView.setVisibility(View.GONE);
						reminderListViewAdapter.cleanList();
						reminderListViewAdapter.notifyDataSetChanged();
						reminderListView.setAdapter(reminderListViewAdapter);
						// page must be 1 before getHttpData so the request opens a new list
						// generation and answers for the old list are ignored.
						page = 1;
						
						String url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/get_reminders&store_id=" + storeId + "&access_token=" + accessToken + "&page=" + page + "&limit=10";
						
						//如果有车主ID
						if (!vipUserId.equals("0")) {
							url += "&filter_vip_user_id=" + vipUserId;
						}
						
						//如果有提醒人ID
						if (!userId.equals("0")) {
							url += "&filter_remind_user_id=" + userId;
						}
						
						//加入过滤条件
						if (!key.isEmpty()) {
							url += "&key=" + encodeParam(key);
						}
						
						
						getHttpData(url);
					}
					
				}
				
				// Returning false lets the key event continue to the field's default handling.
				return false;
			}
        	
        	
        });
        
        
        reminderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		HashMap<String, Object> entry = reminderList.get(position);
        		String reminderId = (String)entry.get("reminderId");
        		
	            Intent intent = new Intent(ReminderActivity.this, ReminderDetailActivity.class);
	            intent.putExtra("reminderId",reminderId);
	            // Both child screens use request code 10; onActivityResult looks only at the
	            // result code.
	            startActivityForResult(intent, 10);
	            overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
        });

		// storeId and accessToken come from the "ccwk" preferences; missing values become empty
		// strings in the query.
		sharedPreferences = super.getSharedPreferences("ccwk", MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");
		
		Intent intent = getIntent();
		// The four VIP extras are read only when vip_user_id is present, and are later forwarded
		// to ReminderAddActivity.
		if (intent.hasExtra("vip_user_id")) {
			vipUserId = intent.getStringExtra("vip_user_id");
			license = intent.getStringExtra("license");
			vipUserName = intent.getStringExtra("vip_user_name");
			vipUserMobile = intent.getStringExtra("vip_user_mobile");
		}
		
		if (intent.hasExtra("user_id")) {
			userId = intent.getStringExtra("user_id");
			
		}
		
		// On this first load key is still empty, so only the ID filters can apply.
		String url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/get_reminders&store_id=" + storeId + "&access_token=" + accessToken + "&page=" + page + "&limit=10";
		
		//如果有车主ID
		if (!vipUserId.equals("0")) {
			url += "&filter_vip_user_id=" + vipUserId;
		}
		
		//如果有提醒人ID
		if (!userId.equals("0")) {
			url += "&filter_remind_user_id=" + userId;
		}
		
		//加入过滤条件
		if (!key.isEmpty()) {
			url += "&key=" + encodeParam(key);
		}
		
		getHttpData(url);
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
 
        // Result code 1000 from a child means the list is reloaded from page 1; other codes leave
        // it as is.
        if (resultCode == 1000) {//重新更新
        	reminderListViewAdapter.cleanList();
			page = 1;
			
			String url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/get_reminders&store_id=" + storeId + "&access_token=" + accessToken + "&page=" + page + "&limit=10";
			
			//如果有车主ID
			if (!vipUserId.equals("0")) {
				url += "&filter_vip_user_id=" + vipUserId;
			}
			
			//如果有提醒人ID
			if (!userId.equals("0")) {
				url += "&filter_remind_user_id=" + userId;
			}
			
			//加入过滤条件
			if (!key.isEmpty()) {
				url += "&key=" + encodeParam(key);
			}
			
			getHttpData(url);
        }
    }
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == backImageButton) {
	        	Intent intent = new Intent();
	        	// Returns 1000, the same code this screen treats as a request to reload.
	        	ReminderActivity.this.setResult(1000, intent);
				ReminderActivity.this.finish();
	            
		        ReminderActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
				
			}
			
			if (v == addReminderImageButton) {
				Intent intent = new Intent(ReminderActivity.this, ReminderAddActivity.class);
				if (!vipUserId.equals("0")) {
					intent.putExtra("vip_user_id", vipUserId);
					intent.putExtra("license", license);
					intent.putExtra("vip_user_name", vipUserName);
					intent.putExtra("vip_user_mobile", vipUserMobile);
				}
				
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
			
			if (v == loadMoreTextView) {
				loadMoreTextView.setText("正在加载");
				// page advances before the request: with pages 1 and 2 shown, a tap sends page=3.
				page++; //加载更多
				
				String url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/get_reminders&store_id=" + storeId + "&access_token=" + accessToken + "&page=" + page + "&limit=10";
				
				//如果有车主ID
				if (!vipUserId.equals("0")) {
					url += "&filter_vip_user_id=" + vipUserId;
				}
				
				//如果有提醒人ID
				if (!userId.equals("0")) {
					url += "&filter_remind_user_id=" + userId;
				}
				
				//加入过滤条件
				if (!key.isEmpty()) {
					url += "&key=" + encodeParam(key);
				}
				
								
				getHttpData(url);	
			
				loadMoreTextView.setText("加载更多");
			}
		}
	};
	
	
	/**
	 * Percent-encodes a query value as UTF-8, e.g. a space becomes "+"; if the charset were
	 * unsupported the raw value is returned.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	public void getHttpData(String url) {
		// page 1 starts a new list: answers to the requests of an earlier list are dropped
		if (page == 1) {
			listCount++;
		}
		// Captured generation, e.g. a page-2 request made under list 1 is dropped if a new search
		// has since raised listCount to 2.
		final int list = listCount;
		final AsyncGetData task = new AsyncGetData(ReminderActivity.this, url, new AsynCompleteListener<String>() {
			@Override
			public void taskCompleted(String jsonString) {
				// A "cancel" result is skipped, as is any result from an older generation.
				if (!jsonString.equals("cancel") && list == listCount) {
					decodeJsonData(jsonString);
				}
			}
		});
		
		task.execute();
	}
	
	public void decodeJsonData(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			int status = jsonObject.getInt("status");
			// The progress bar is hidden once a status is parsed, whatever its value.
			reminderProgressBar.setVisibility(View.GONE);
			if (status == 1) {
				JSONArray reminders = jsonObject.getJSONArray("reminders");

				// Only an empty answer before any reminder was shown gives the no-reminders text;
				// a later empty page falls through to the "more" handling.
				if (reminders.length() < 1 && isFirstSearchReminder) {
					loadMoreTextView.setText("没有提醒");
					loadMoreTextView.setVisibility(View.VISIBLE);
					
					return;
				}
				
				isFirstSearchReminder = false;

				for (int i=0; i<reminders.length(); i++) {
					JSONObject reminder = reminders.getJSONObject(i);
					String reminderId = reminder.getString("reminder_id");
					String repeatTypeName = reminder.getString("repeat_type_name");
					String name = reminder.getString("name");
					String isFinished = reminder.getString("is_finished");
					String dateReminder = reminder.getString("date_remind");
					String reminderTypeName = reminder.getString("reminder_type_name");
					
					// Empty values, the literal text "null" and "无" are replaced with the same
					// placeholder text.
					if (repeatTypeName.isEmpty() || repeatTypeName.equals("null")) {
						repeatTypeName = "未填写";
					}
					
					if (name.isEmpty() || name.equals("null") || name.equals("无")) {
						name = "未填写";
					}
					
					if (repeatTypeName.isEmpty() || repeatTypeName.equals("null") || repeatTypeName.equals("无")) {
						repeatTypeName = "未填写";
					}
					
					// The all-zero date counts as missing.
					if (dateReminder.isEmpty() || dateReminder.equals("null") || dateReminder.equals("0000-00-00")) {
						dateReminder = "未填写";
					}
					
					reminderListViewAdapter.addItem(reminderId, name, dateReminder, reminderTypeName, repeatTypeName, isFinished);
					reminderListViewAdapter.notifyDataSetChanged();
					
					// Selects the first visible row: rows 5 to 9 on screen give 9 - 5 + 1 = 5,
					// keeping the view in place as rows are appended.
					reminderListView.setSelection(visibleLastIndex - visibleItemCount + 1);
				}
				
				// more == 0 disables the footer so it cannot request further pages.
				more = jsonObject.getInt("more");
				loadMoreTextView.setVisibility(View.VISIBLE);
				if (more == 0) {
					loadMoreTextView.setText("已加载完");
					loadMoreTextView.setEnabled(false);
				}
				else {
					loadMoreTextView.setText("继续加载");
					loadMoreTextView.setEnabled(true);
				}
			}
			else {
				// Any status other than 1 passes the whole response to Common.showError.
				Common.showError(jsonObject, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    @Override  
    public void onScrollStateChanged(AbsListView view, int scrollState) {  
    	int itemsLastIndex = reminderListViewAdapter.getCount()-1; //数据集最后一项的索引  
    	int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项       
    	// With 10 rows, lastIndex is 10, the footer's position, so loading starts when scrolling
    	// stops with the footer as the last visible row and the server reported more.
    	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && this.more == 1) {  
    		page++; //加载更多
	        
	        String url = "https://api.example/v1_1_1/index.php?route=reminder/reminder/get_reminders&store_id=" + storeId + "&access_token=" + accessToken + "&page=" + page + "&limit=10";
			
			//如果有车主ID
			if (!vipUserId.equals("0")) {
				url += "&filter_vip_user_id=" + vipUserId;
			}
			
			//如果有提醒人ID
			if (!userId.equals("0")) {
				url += "&filter_remind_user_id=" + userId;
			}
			
			//加入过滤条件
			if (!key.isEmpty()) {
				url += "&key=" + encodeParam(key);
			}
			
			getHttpData(url);				
    	}  
    }  
      
    @Override  
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
        this.visibleItemCount = visibleItemCount;
        // E.g. firstVisibleItem 3 with 8 rows visible gives last index 10.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;  
    }  
	
    @Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back behaves like the back button, returning 1000; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	Intent intent = new Intent();
            setResult(1000, intent);
        	
            this.finish();
            
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
        }  
        return false;  
    }
    
    //统计时长
  	@Override
  	public void onResume() {
  		super.onResume();
  		// Page timing is recorded under the label "SplashScreen" and is paired with onPageEnd in
  		// onPause.
  		MobclickAgent.onPageStart("SplashScreen"); //统计页面
  		MobclickAgent.onResume(this);
  	}
  	
  	@Override
  	public void onPause() {
  		super.onPause();
  		MobclickAgent.onPageEnd("SplashScreen");
  		MobclickAgent.onPause(this);
  	}

}
