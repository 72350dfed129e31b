/*
 * Shows the failed reasons set up for one reminder type and lets the user pick one or add a new
 * one. onCreate reads the store id, access token and reminder type name from the "ccwk"
 * preferences, sets the title and builds a GET URL. getHttpData loads the reasons, and
 * decodeJsonGetData keeps the returned array in failedReasons and fills the list adapter. Tapping
 * a row returns its reason to the caller with result code 1001 and closes. The add button opens a
 * dialog whose text goes to updateFailedReason, which posts an edited copy of failedReasons and,
 * on success, rebuilds the rows from it.
 */
package com.elbevo.ccwk.sales.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderFailedReasonActivity extends Activity{
	private ImageButton backImageButton, addImageButton;
	private ListView reminderFailedReasonListView;
	
	private ReminderFailedReasonListViewAdapter reminderFailedReasonListViewAdapter;
	/**
	 * Rows backing the adapter; the row click handler reads each row's "reason" entry by position.
	 */
	private List<HashMap<String, Object>> reminderFailedReasonList;
	private TextView titleTextView;
	/**
	 * Reasons as last loaded or last sent, each entry holding reminder_type_name, reason and
	 * is_other; null until decodeJsonGetData gets status 1.
	 */
	private JSONArray failedReasons;
	private String reminderTypeName;
	
	
	private String storeId, accessToken;
	private ProgressBar progressBar;
	private SharedPreferences sharedPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.reminder_failed_reason);
		
		titleTextView = (TextView)findViewById(R.id.title_tv);
		reminderFailedReasonListView = (ListView)findViewById(R.id.reminder_failed_reason_list);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		backImageButton = (ImageButton)findViewById(R.id.back_ibtn);
		addImageButton = (ImageButton)findViewById(R.id.add_ibtn);
		
		backImageButton.setOnClickListener(onClickListener);
		addImageButton.setOnClickListener(onClickListener);
		
		reminderFailedReasonList = new ArrayList<HashMap<String, Object>>();
		reminderFailedReasonListViewAdapter = new ReminderFailedReasonListViewAdapter(ReminderFailedReasonActivity.this, reminderFailedReasonList);
		reminderFailedReasonListView.setAdapter(reminderFailedReasonListViewAdapter);
		reminderFailedReasonListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position is checked against the row count before reading, so a click past
				// the end does nothing.
				if(reminderFailedReasonList != null && position < reminderFailedReasonList.size()){
					String reason = (String)reminderFailedReasonList.get(position).get("reason");
					
					Intent intent = new Intent();
					intent.putExtra("reason", reason);
					// The caller gets the chosen reason under the "reason" extra with result code
					// 1001.
					setResult(1001, intent);
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
				
			}
			
		});
		
		sharedPreferences = super.getSharedPreferences("ccwk", MODE_PRIVATE);
		// Missing keys fall back to "0" for the id and token and to an empty type name, and the
		// request is still sent with those values.
		storeId = sharedPreferences.getString("storeId", "0");
		accessToken = sharedPreferences.getString("accessToken", "0");
		reminderTypeName = sharedPreferences.getString("reminderTypeName", "");
		titleTextView.setText(reminderTypeName+"失败原因");
		String url = "https://sapp.service.example/v1_1_1/index.php?route=reminder/reminder/get_reminder_type&store_id="+storeId+"&access_token="+accessToken+"&reminder_type_name="+reminderTypeName;
		getHttpData(url);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v == backImageButton){
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			// a reason is added to the loaded list only
			if(v == addImageButton && failedReasons != null){
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.reason_dialog, null);
				// The dialog is shown before its content is set, so the custom layout replaces the
				// window content that show creates; the views are then looked up in that layout.
				final Dialog reasonDialog = new AlertDialog.Builder(ReminderFailedReasonActivity.this).create();
				reasonDialog.show();
				reasonDialog.getWindow().setContentView(layout);
				
				final EditText failedReasonEditText = (EditText)layout.findViewById(R.id.failed_reason_et);
				// let the dialog's EditText take focus and bring up the soft keyboard
				reasonDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				reasonDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						
				Button okButton = (Button)layout.findViewById(R.id.ok_btn);
				okButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						String reason = failedReasonEditText.getText().toString().trim();
						
						// The input is trimmed first, so blank or whitespace-only text is refused
						// with a toast and the dialog stays open.
						if(reason.isEmpty()){
							Toast.makeText(ReminderFailedReasonActivity.this, "失败原因不能为空", Toast.LENGTH_SHORT).show();
						}else{
							// "其它" is refused because updateFailedReason appends its own 其它 entry
							// with is_other 1 after any new reason, and a typed one would
							// duplicate it.
							if(reason.equals("其它")){
								Toast.makeText(ReminderFailedReasonActivity.this, "失败原因不能为其它", Toast.LENGTH_SHORT).show();
							}else{
								updateFailedReason(reason);
								// The dialog closes as soon as the request is sent; the outcome
								// arrives later in the response handler.
								reasonDialog.dismiss();
							}
							
						}
					}
					
				});
				
				Button cancelButton = (Button)layout.findViewById(R.id.cancel_btn);
				cancelButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						reasonDialog.dismiss();
					}
					
				});
			}
		}
		
	};
	
	/**
	 * Sends the whole list with the new reason in it. failedReasons is replaced before the reply,
	 * and the previous array is put back if the server refuses or the request fails.
	 */
	public void updateFailedReason(String reason){
		// the list as the server has it, kept until the server has saved the new one
		final JSONArray savedReasons = failedReasons;
		try {
			// Works on a copy parsed from the JSON text, so savedReasons keeps the unchanged array
			// for the rollback.
			failedReasons = new JSONArray(failedReasons.toString());
			if(!reason.isEmpty()){
				JSONObject failedReason;
				// With entries present, the last one is overwritten by the new reason and a fresh
				// 其它 entry is appended after it: [A, 其它] plus C gives [A, C, 其它]. An empty list
				// gets C and then 其它.
				if(failedReasons.length()>=1){
					failedReason = new JSONObject();
					failedReason.put("reminder_type_name", reminderTypeName);
					failedReason.put("reason", reason);
					failedReason.put("is_other", "0");
					// put with an existing index replaces that element rather than inserting
					// before it.
					failedReasons.put(failedReasons.length()-1, failedReason);	
				}else{
					failedReason = new JSONObject();
					failedReason.put("reminder_type_name", reminderTypeName);
					failedReason.put("reason", reason);
					failedReason.put("is_other", "0");
					failedReasons.put(failedReason);	
				}
				
				failedReason = new JSONObject();
				failedReason.put("reminder_type_name", reminderTypeName);
				failedReason.put("reason", "其它");
				failedReason.put("is_other", "1");
				// Using the current length as the index appends at the end.
				failedReasons.put(failedReasons.length(), failedReason);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = new RequestParams();
		// The params go as a streamed JSON body, so failed_reasons is sent as a nested array.
		params.setUseJsonStreamer(true);
		params.setHttpEntityIsRepeatable(true);
		
		params.put("store_id", storeId);
		params.put("access_token", accessToken);
		params.put("reminder_type_name", reminderTypeName);
		params.put("failed_reasons", failedReasons);
		
		String url = "https://sapp.service.example/v1_1_1/index.php?route=reminder/reminder/update_failed_reasons";
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A status other than 1 means the list was not saved, so the old array is restored
				// and the rows are left as they were.
				if(response.optInt("status") != 1){
					failedReasons = savedReasons;
					Common.showError(response, getApplicationContext());
					return;
				}
				// On success the rows are rebuilt from failedReasons, which now holds the copy
				// that was sent.
				reminderFailedReasonListViewAdapter.cleanList();
				try {
					for(int i=0; i<failedReasons.length(); i++){
						JSONObject failedReason = failedReasons.getJSONObject(i);
						String isOther = failedReason.getString("is_other");
						String reason = failedReason.getString("reason");
						reminderFailedReasonListViewAdapter.addItem(reason, isOther);
						reminderFailedReasonListViewAdapter.notifyDataSetChanged();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A failure with a JSON body restores the previous array without a message.
				failedReasons = savedReasons;
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A failure with a non-JSON body gets the same silent rollback.
				failedReasons = savedReasons;
			}
			
		});
	}
	/**
	 * Shows the progress bar and fetches url in the background; the listener receives the body as
	 * a string.
	 */
	public void getHttpData(String url){
		progressBar.setVisibility(View.VISIBLE);
		AsyncGetData task = new AsyncGetData(ReminderFailedReasonActivity.this, url,
				new AsynCompleteListener<String>() {
                @Override
                public void taskCompleted(String result){
                	// A result equal to "cancel" is not parsed.
                	if (!result.equals("cancel")){
                		decodeJsonGetData(result);
                	}
                } 
		    });
		task.execute();
	}
	
	public void decodeJsonGetData(String json) {

		try {
			JSONObject jObject = new JSONObject(json);
			int status = jObject.getInt("status");
			// The bar is hidden once the status field is read, for both success and error
			// statuses.
			progressBar.setVisibility(View.GONE);
			if(status == 1){
				JSONObject reminderType = jObject.getJSONObject("reminder_type");
				// The returned array is kept as it is and becomes the base that the next
				// updateFailedReason copies and edits.
				failedReasons = reminderType.getJSONArray("failed_reasons");
				// Rows are appended to whatever the adapter already holds; nothing is cleared
				// first.
				for(int i =0; i<failedReasons.length(); i++){
					JSONObject failedReason = failedReasons.getJSONObject(i);
					String isOther = failedReason.getString("is_other");
					String reason = failedReason.getString("reason");
					reminderFailedReasonListViewAdapter.addItem(reason, isOther);
					reminderFailedReasonListViewAdapter.notifyDataSetChanged();
				}
			}else{
				Common.showError(jObject, getApplicationContext());
			}
			
		} catch(JSONException e) {
			e.printStackTrace();
		}catch(IllegalArgumentException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Converts dp to pixels with the display density and truncates the result; for example, 10 dp
	 * at density 1.5 gives 15.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,  
                getResources().getDisplayMetrics());  
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same slide animation as the back button, and false is
		// returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
		return false;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Analytics page timing starts here under the name "SplashScreen" and ends under the same
	    // name in onPause, so the two calls must stay paired.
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
