/*
 * Lets a user record a follow-up visit for one VIP member: on start it fetches the member's cars,
 * then collects a visit type, content and plate number and posts them. Store id and access token
 * come from the "ccwk" preferences, and the member id comes from the launching intent. Both the
 * GET reply and the POST reply go through decodeJsonData, which tells them apart by whether a
 * "vip_user" object is present. With it, the method builds the car picker; without it, the reply
 * counts as a saved record, result 1003 is returned and the screen closes. carId, visitLicense and
 * visitContent are shared between the picker, the content screen callback and the save handler.
 */
package com.elbevo.ccwk.sales.vipuser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipUserVisitHistoryAddActivity extends Activity{
	private TextView titleTextView;
	private ProgressBar saveVipUserVisitHistoryProgressBar;
	private EditText carLicenseEditText;
	private TextView visitHistoryTypeTextView;
	private TextView visitHistoryContentTextView;
	private View visitHistoryContentLayoutView;
	private View visitHistoryLicenseLayoutView;
	private View visitHistoryTypeLayoutView;
	private ImageButton backImageButton;
	private ImageButton saveVisitHistoryImageButton;
	private Button selectCarButton;
	/**
	 * Plate strings shown in the picker, rebuilt from carLicenselist after the member's cars are
	 * decoded.
	 */
	private CharSequence[] carData;
	/**
	 * Uppercased, nonblank plates in reply order; its current size is also the next key for
	 * carIdMap.
	 */
	private List<String> carLicenselist;
	/**
	 * Server id of the picked car, sent as car_id; it stays empty when no car is picked or when
	 * the plate was typed or edited.
	 */
	private String carId = "";
	private String vipUserId = "";
	private String storeId="";
	private String accessToken = "";
	private String url;
	/**
	 * Full visit text returned by the content screen; the content view only shows a shortened
	 * form.
	 */
	private String visitContent ="";
	/**
	 * Plate of the last picked car; on save it is compared with the input box to decide whether
	 * carId still applies.
	 */
	private String visitLicense ="";
	/**
	 * Maps a picker index, written as a string, to that car's id.
	 */
	private Map<String, String> carIdMap;
	/**
	 * Built only when the member reply has at least one car; otherwise it stays null.
	 */
	private AlertDialog selectCarDialog = null;
	/**
	 * Item preselected when the picker is built, updated on each pick.
	 */
	private int selectCarPosition = 0;
	private SharedPreferences sharedPreferences;
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 super.setContentView(R.layout.vip_user_visit_history_add);
		 titleTextView = (TextView)findViewById(R.id.title_tv);
		 titleTextView.setText("添加回访记录");
		 saveVipUserVisitHistoryProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		 carLicenseEditText = (EditText)findViewById(R.id.car_license_et);
		 visitHistoryTypeTextView = (TextView)findViewById(R.id.visit_history_type_tv);
		 visitHistoryContentTextView = (TextView)findViewById(R.id.visit_history_comtent_tv);
		 visitHistoryContentLayoutView = findViewById(R.id.visit_history_comtent_layout); 
		 visitHistoryLicenseLayoutView = findViewById(R.id.visit_history_license_layout); 
		 visitHistoryTypeLayoutView = findViewById(R.id.visit_history_type_layout); 
		 backImageButton = (ImageButton)findViewById(R.id.back_ibtn);
		 saveVisitHistoryImageButton = (ImageButton)findViewById(R.id.save_visit_history_ibtn);
		 selectCarButton = (Button)findViewById(R.id.select_car_btn);
		 saveVisitHistoryImageButton.setOnClickListener(onClickListener);
		 backImageButton.setOnClickListener(onClickListener);
		 selectCarButton.setOnClickListener(onClickListener);
		 visitHistoryContentLayoutView.setOnClickListener(onClickListener);
		 visitHistoryLicenseLayoutView.setOnClickListener(onClickListener);
		 visitHistoryTypeLayoutView.setOnClickListener(onClickListener);
		 carIdMap = new HashMap<String, String>();
		 carLicenselist = new ArrayList<String>(); 
		 vipUserId = getIntent().getStringExtra("vipUserId");
		 sharedPreferences = getSharedPreferences("ccwk",MODE_PRIVATE);
		 storeId = sharedPreferences.getString("storeId","");
		 accessToken = sharedPreferences.getString("accessToken","");
		 // The member lookup URL carries store id, member id and token as query parameters; its
		 // reply fills the car picker.
		 url = "https://app.example/v1_1_1/index.php?route=member/vip_user/get_vip_user&store_id=" + storeId + "&vip_user_id=" + vipUserId + "&access_token=" + accessToken;
		 getHttpData(url);
	 }
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@SuppressLint("CutPasteId")
		public void onClick(View v) {
			if(v == selectCarButton){
				// A non-empty list means decodeJsonData also built selectCarDialog, since both are
				// filled in the same pass, so the null dialog is never shown.
				if(carLicenselist.size()>0){
					selectCarDialog.show();
				} else {
					Toast.makeText(VipUserVisitHistoryAddActivity.this, "没有车辆可选,请手动输入车牌号", Toast.LENGTH_SHORT).show();
				}
			}
			if(v==backImageButton){
	        	finish();
	        	overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	        }	
			if(v==visitHistoryContentLayoutView){
				// The current content is passed along so it can be edited; the reply is matched by
				// result code 1001 in onActivityResult, not by request code 10.
				Intent intent = new Intent(VipUserVisitHistoryAddActivity.this,VisitContentActivity.class);
				intent.putExtra("intentType", "VipUserVisitHistoryAddActivity");
				intent.putExtra("content", visitContent);
	        	startActivityForResult(intent, 10);
	        	overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
			if(v==visitHistoryTypeLayoutView){
		    	View layout = getLayoutInflater().inflate(R.layout.visit_type_dialog, null);
		    	final Dialog visitTypeDialog = new AlertDialog.Builder(VipUserVisitHistoryAddActivity.this).create();
		        visitTypeDialog.show();

		        // The custom layout is set on the window after show(), so it replaces the default
		        // AlertDialog content.
		        visitTypeDialog.getWindow().setContentView(layout);
		        
		        final RadioButton messageRadioButton = (RadioButton)layout.findViewById(R.id.message_rb);
		        final RadioButton phoneRadioButton = (RadioButton)layout.findViewById(R.id.phone_rb);
		        final RadioButton weixinRadioButton = (RadioButton)layout.findViewById(R.id.weixin_rb);
		        final View messageLayoutView  = layout.findViewById(R.id.message_layout);
		        final View phoneLayoutView  = layout.findViewById(R.id.phone_layout);
		        final View weixinLayoutView  = layout.findViewById(R.id.weixin_layout);
		        // Preselects the radio matching the current type label; an empty label leaves all
		        // three unchecked.
		        if(visitHistoryTypeTextView.getText().toString().trim().equals("短信回访")){
		        	messageRadioButton.setChecked(true);
		        }
		        if(visitHistoryTypeTextView.getText().toString().trim().equals("电话回访")){
		        	phoneRadioButton.setChecked(true);
		        } 
		        if(visitHistoryTypeTextView.getText().toString().trim().equals("微信回访")){
		        	weixinRadioButton.setChecked(true);
		        } 
		        // Tapping a row checks its radio, clears the other two, writes the type label and
		        // closes the dialog.
		        messageLayoutView.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	messageRadioButton.setChecked(true);
		            	phoneRadioButton.setChecked(false);
		            	weixinRadioButton.setChecked(false);
		        		visitHistoryTypeTextView.setText("短信回访");
		        		visitTypeDialog.dismiss();
		            }
		          });
		        phoneLayoutView.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	phoneRadioButton.setChecked(true);
		            	messageRadioButton.setChecked(false);
		            	weixinRadioButton.setChecked(false);
		        		visitHistoryTypeTextView.setText("电话回访");
		        		visitTypeDialog.dismiss();
		            }
		          });
		        weixinLayoutView.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	phoneRadioButton.setChecked(false);
		            	messageRadioButton.setChecked(false);
		            	weixinRadioButton.setChecked(true);
		        		visitHistoryTypeTextView.setText("微信回访");
		        		visitTypeDialog.dismiss();
		            }
		          });	
		        // Tapping a radio itself highlights its row, sets the same label as that row and
		        // closes the dialog.
		        messageRadioButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	messageLayoutView.setBackgroundResource(R.color.dialog_pressed_color);
		        		visitHistoryTypeTextView.setText("短信回访");
		        		visitTypeDialog.dismiss();
		            }
		          });
		        phoneRadioButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	phoneLayoutView.setBackgroundResource(R.color.dialog_pressed_color);
		        		visitHistoryTypeTextView.setText("电话回访");
		        		visitTypeDialog.dismiss();
		            }
		          });
		        weixinRadioButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	weixinLayoutView.setBackgroundResource(R.color.dialog_pressed_color);
		        		visitHistoryTypeTextView.setText("微信回访");
		        		visitTypeDialog.dismiss();
		            }
		          });
			}
			if(v==saveVisitHistoryImageButton){
				// Type is checked before content; the first empty one produces a toast and nothing
				// is sent.
				String visitType = visitHistoryTypeTextView.getText().toString().trim();
				if(visitType.equals("")||visitType.isEmpty()){
					Toast.makeText(VipUserVisitHistoryAddActivity.this, "回访类型不能为空", Toast.LENGTH_SHORT).show();
				} else {
					if(visitContent.equals("")||visitContent.isEmpty()){
						Toast.makeText(VipUserVisitHistoryAddActivity.this, "回访内容不能为空", Toast.LENGTH_SHORT).show();
					} else {
						//车牌以输入框为准：手动输入或改过的车牌不对应所选车辆
						String license = carLicenseEditText.getText().toString().trim();
						// Example: picking "AB123" sets carId and visitLicense to that car; if the
						// box is then changed to "AB124", the mismatch clears carId so only the
						// typed plate is sent.
						if(!license.equals(visitLicense)){
							carId = "";
						}
						visitLicense = license;
						// names and values are parallel arrays, so each name pairs with the value
						// at the same index and both must keep the same order.
						String[] names = { "store_id", "access_token","vip_user_id","car_id","car_license","content","type"};
				        String[] values = { storeId,accessToken,vipUserId,carId,visitLicense,visitContent,visitType};
				        // The progress bar is hidden again in decodeJsonData once the reply's
				        // status is read.
				        saveVipUserVisitHistoryProgressBar.setVisibility(View.VISIBLE);
				        postHttpData("https://app.example/v1_1_1/index.php?route=member/vip_user/add_visit_history", names, values);
					}
				}
			}
		}
	 };
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code rather than the request code; 1001 is the code that carries
		// back "content".
		switch (resultCode) {
			case 1001:
				visitContent = data.getExtras().getString("content");
				// Example: a 15-character text shows its first 12 characters followed by "...",
				// while visitContent keeps the full text for saving.
				if(visitContent.length()>12){
					visitHistoryContentTextView.setText(visitContent.substring(0,12)+"...");
				} else {
					visitHistoryContentTextView.setText(visitContent);
				}
				break;
			default:break;
		}
	}
	/**
	 * Runs the GET in the background; a result of "cancel" is dropped, and any other result goes
	 * to decodeJsonData.
	 */
	public void getHttpData(String url){
		AsyncGetData asyncGetData = new AsyncGetData(this,url, new AsynCompleteListener<String>(){
			@Override
			public void taskCompleted(String result) {
			   	if(!result.equals("cancel")){
			   		decodeJsonData(result);
			    } 
			}
		}); 
		asyncGetData.execute();
	}
	   
	 /**
	  * Same flow as getHttpData, but posts the names and values as form fields.
	  */
	 public void postHttpData(String url,String[] names,String[] values){
		AsyncPostData asyncPostData = new AsyncPostData(this,url, names, values, new AsynCompleteListener<String>(){
			@Override
			public void taskCompleted(String result) {
			   	if(!result.equals("cancel")){
			   		decodeJsonData(result);
			    } 
			}
		});
		asyncPostData.execute();
	 	}
	 public void decodeJsonData(String jsonString){	   

		JSONObject jsonObject;
		JSONObject jo;
		String licenseTemp = "";
		try {
		
			jsonObject = new JSONObject(jsonString);
			// A missing or non-integer status throws JSONException, which is only printed, leaving
			// the progress bar visible.
			int  status = jsonObject.getInt("status");
			saveVipUserVisitHistoryProgressBar.setVisibility(View.GONE);
		// Status 1 with "vip_user" is the member lookup reply; status 1 without it is the save
		// reply.
		if(status == 1){ 
			 if(jsonObject.has("vip_user")){
				JSONObject jsonMember = jsonObject.getJSONObject("vip_user");
				JSONArray jsonArray =  jsonMember.getJSONArray("cars");
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						jo = jsonArray.getJSONObject(i);
						String license = jo.getString("license");
						licenseTemp = "";
						// Uppercases lowercase letters one at a time and keeps other characters,
						// so "ab12c" becomes "AB12C".
						for(int j=0;j < license.length();j++){
							if(Character.isLowerCase(license.charAt(j))){
								licenseTemp =  licenseTemp + Character.toUpperCase(license.charAt(j));
							} else {
								licenseTemp =  licenseTemp + license.charAt(j);
							}
						}
						// Blank plates are skipped, so they take no index in the picker and no key
						// in carIdMap.
						if(licenseTemp.equals("")||licenseTemp.isEmpty()){
							
						} else {
							// keyed by position in the license list, as the dialog looks it up
							carIdMap.put(String.valueOf(carLicenselist.size()), jo.getString("car_id"));
							carLicenselist.add(licenseTemp);
						}
					}
					// If every plate was blank, the list stays empty, and the dialog is built with
					// no items; the select button then shows its toast instead.
					carData  = carLicenselist.toArray(new CharSequence[carLicenselist.size()]);
					selectCarDialog = new AlertDialog.Builder(this)
					.setTitle("请选择车牌号")
					.setSingleChoiceItems(carData, selectCarPosition, new DialogInterface.OnClickListener() {
					    
					    public void onClick(DialogInterface dialog, int which) {
					    	selectCarPosition = which;
							// which is the index in carData, the same index used as the map key
							// when the plate was added.
							carId = carIdMap.get(String.valueOf(which));
							carLicenseEditText.setText(carData[which].toString());
							// Records the picked plate as the baseline the save handler compares
							// the input box against.
							visitLicense = carData[which].toString();
							carLicenseEditText.setSelection(carLicenseEditText.length());
					    	selectCarDialog.dismiss();
					    }
					}).create();
				}												
			 }else{
		    	 Toast.makeText(this, "保存回访记录成功",Toast.LENGTH_SHORT).show();
		    	 Intent intent = new Intent();	 
		         // Result code 1003 tells the caller a record was saved; the intent carries no
		         // data.
		         setResult(1003,intent);
		         finish();
		 		 overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);	
			 }
			 
		} else {
		   // Any other status passes the whole reply to Common.showError.
		   Common.showError(jsonObject,getApplicationContext());
		}				        	   
			
			
	   } catch (JSONException e) {
		e.printStackTrace();
	   }
				             
	 }
	 /**
	  * The back key closes the screen with the slide-out animation; false is returned for every
	  * key, including back.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if(keyCode == KeyEvent.KEYCODE_BACK){	
	        	finish();
	        	overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);		        	
	        }	        
	        return false;
	    }
	 public void onResume(){
	   	   super.onResume();
	   	   // Page start and end, and session resume and pause, are reported to analytics in
	   	   // matching pairs under a fixed page name.
	   	   MobclickAgent.onPageStart("SplashScreen");
	   	   MobclickAgent.onResume(this);
	   	}
	   	public void onPause(){
	   		super.onPause();
	   		MobclickAgent.onPageEnd("SplashScreen"); 
	   		MobclickAgent.onPause(this);
	   	}
}
