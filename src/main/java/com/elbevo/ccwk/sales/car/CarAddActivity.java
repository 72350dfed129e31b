/*
 * Runs the screen for adding a car to a store's records and sending it to the backend. onCreate
 * reads the store id and access token from preferences, then starts three lookup requests. Every
 * server reply, from those lookups, the upload token request or the final save, goes to
 * decodeJsonData, which tells them apart by which key the reply carries. A driving-licence photo
 * comes from the camera or the gallery and passes through onActivityResult, compressImage,
 * doUploadStepOne and doUploadStepTwo. The save button checks the licence plate and posts the form
 * fields together with the uploaded image reference.
 */
package com.elbevo.ccwk.sales.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.CommentActivity;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.SalesApplication;
import com.elbevo.ccwk.sales.qiniu.IO;
import com.elbevo.ccwk.sales.qiniu.JSONObjectRet;
import com.elbevo.ccwk.sales.qiniu.PutExtra;
import com.elbevo.ccwk.sales.vipuser.VipUserSearchActivity;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.tool.Config;
import com.elbevo.ccwk.tool.ToUpperCase;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.loopj.android.image.SmartImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state in fields. Brand, model, comment and member come back from child screens
 * through result codes 1000 to 1003. The spinners and the save button fill the rest when they are
 * used.
 */
public class CarAddActivity extends Activity {

	private TextView titleTextView;
	
	private ImageButton backImageButton;
	private ImageButton saveCarImageButton;
	private TextView vipUserNameTextView;	
	private EditText licenseEditText;
	private ProgressBar saveCarProgressBar;
	private TextView brandIdTextView;
	private TextView modelIdTextView;
	private Spinner colorIdSpinner;
	private Spinner carTypeIdSpinner;
	private Spinner priceGroupIdSpinner;
	private Spinner insuranceCompanyIdSpinner;
	private TextView dateBoughtTextView;
	private TextView dateInsuranceTextView;
	private TextView dateAnnualInspectionTextView;
	private TextView dateLastMaintainTextView;
	private TextView dateRegisteredTextView;
	private TextView dateWashCarTextView;
	private TextView dateLastEnterTextView;
	private TextView dateNextMaintainTextView;
	private TextView dateMaintainEngineTextView;
	private TextView dateMaintainBrakeTextView;
	private TextView dateReplaceTireTextView;
	private TextView dateWheelAlignmentTextView;
	private TextView dateNextReplaceTireTextView;
	private TextView dateNextWheelAlignmentTextView;
	private EditText mileageEditText;
	private EditText mileageLastMaintainEditText;
	private EditText mileageNextMaintainEditText;
	private EditText engineNumberEditText;
	private EditText frameNumberEditText;
	private EditText chassisNumberEditText;
	private EditText gearboxNumberEditText;
	private TextView commentTextView;
	/**
	 * Shows the uploaded licence photo. Tapping it opens the camera or gallery popup, and it is
	 * given the remote image address once an upload succeeds.
	 */
	private SmartImageView drivingLicenseImageView;	
	private Button selectVipUserButton;
	
	private View brandLayoutView;
	private View modelLayoutView;
	private View colorLayoutView;
	private View dateBoughtLayoutView;
	private View dateInsuranceLayoutView;
	private View dateLastMaintainLayoutView;
	private View dateAnnualInspectionLayoutView;
	private View commentLayoutView;
	private View dateRegisteredLayoutView;
	private View dateWashCarLayoutView;
	private View dateLastEnterLayoutView;
	private View dateNextMaintainLayoutView;
	private View dateMaintainEngineLayoutView;
	private View dateMaintainBrakeLayoutView;
	private View dateReplaceTireLayoutView;
	private View dateWheelAlignmentLayoutView;
	private View dateNextReplaceTireLayoutView;
	private View dateNextWheelAlignmentLayoutView;
	
	/**
	 * Display labels for the three server-driven spinners, with position 0 always the placeholder
	 * item. The matching server ids live in maps that decodeJsonData builds, not here.
	 */
	private ArrayList<String> colorIdArray;
	private ArrayList<String> priceGroupIdArray;
	private ArrayList<String> insuranceCompanyIdArray;
	private ArrayAdapter<String> colorIdAdapter;
	/**
	 * Built from the fixed Config.CAR_TYPE_ID list, so the car type position doubles as the value
	 * sent to the server.
	 */
	private ArrayAdapter<String> carTypeIdAdapter;
	private ArrayAdapter<String> priceGroupIdAdapter;
	private ArrayAdapter<String> insuranceCompanyIdAdapter;
	
	private SharedPreferences sharedPreferences;
	/**
	 * Sent with every request as a query or form parameter. It is empty when preferences hold no
	 * token.
	 */
	protected String accessToken;
	protected String storeId;
	
	/**
	 * "0" means no member chosen yet. The 1003 result leaves this alone when the search screen
	 * returns "0", so an earlier choice survives.
	 */
	private String vipUserId = "0";
	private String license;
	private String brandId;
	private String modelId;
	private String colorId;
	/**
	 * Holds the selected spinner position as a string, not a server id. Position 2 is sent as "2".
	 */
	private String carTypeId;
	private String priceGroupId;
	private String insuranceCompanyId;
	private String dateBought;
	private String dateInsurance;
	private String dateAnnualInspection;
	private String dateLastMaintain;
	private String dateRegistered;
	private String dateWashCar;
	private String dateLastEnter;
	private String dateNextMaintain;
	private String dateMaintainEngine;
	private String dateMaintainBrake;
	private String dateReplaceTire;
	private String dateWheelAlignment;  
	private String dateNextReplaceTire;
	private String dateNextWheelAlignment;
	private String mileage;
	private String mileageLastMaintain;
	private String mileageNextMaintain; 
	private String engineNumber;
	private String frameNumber;
	private String chassisNumber; 
	private String gearboxNumber;
	/**
	 * Full comment text as returned by the comment screen, while commentTextView shows at most the
	 * first 15 characters.
	 */
	private String comment = "";
	/**
	 * Empty until doUploadStepTwo succeeds, then a small JSON string. It is posted as
	 * driving_license_image either way.
	 */
	protected String drivingLicenseImageUrl = "";
	
	/**
	 * Recreated on each photo tap. itemsOnClick dismisses it before acting on the chosen row.
	 */
	private SelectPicPopupWindow menuWindow;
	private SimpleDateFormat sDateFormat;     //日期格式化
	
	/**
	 * Holds the camera output file while capturing, the gallery content URI after picking, and
	 * finally the compressed file path that IO.putFile receives.
	 */
	private Uri uri;               //保存图片的URI
	/**
	 * Must stay set between starting the camera and onActivityResult, because the camera result is
	 * found by rebuilding the path from this name, not from the returned intent.
	 */
	private String pictureName = "";          //获取拍照时图片的文件名
	/**
	 * Path of the compressed JPEG produced by compressImage. An empty string here means
	 * compression failed and no upload is started.
	 */
	private String tempFilePath = "";         //压缩后图片的临时文件路径名
	
	
	
	/** When the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or each lookup returns null.
		super.setContentView(R.layout.car_from);
		
		//获取布局文件中的组件
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("添加车辆");
		
		colorIdArray = new ArrayList<String>();
		priceGroupIdArray = new ArrayList<String>();
		insuranceCompanyIdArray = new ArrayList<String>();
		
		vipUserNameTextView = (TextView) findViewById(R.id.vip_user_name_tv);
		licenseEditText = (EditText) findViewById(R.id.license_et);
		// A transformation method only changes how the text is displayed, so getText still returns
		// what was typed. The save handler therefore upper-cases the plate again itself.
		licenseEditText.setTransformationMethod(new ToUpperCase());
		saveCarProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		brandIdTextView = (TextView) findViewById(R.id.brand_id_tv);
		modelIdTextView = (TextView) findViewById(R.id.model_id_tv);
		colorIdSpinner = (Spinner) findViewById(R.id.color_id_spinner);
		carTypeIdSpinner = (Spinner) findViewById(R.id.type_spinner);
		insuranceCompanyIdSpinner = (Spinner) findViewById(R.id.insurance_company_spinner);
		priceGroupIdSpinner = (Spinner) findViewById(R.id.price_group_spinner);
		dateBoughtTextView = (TextView) findViewById(R.id.date_bought_tv);
		dateInsuranceTextView = (TextView) findViewById(R.id.date_insurance_tv);
		dateAnnualInspectionTextView = (TextView) findViewById(R.id.date_annual_inspection_tv);
		dateLastMaintainTextView = (TextView) findViewById(R.id.date_last_maintain_tv);
		dateRegisteredTextView = (TextView) findViewById(R.id.date_registered_tv);
		dateWashCarTextView = (TextView) findViewById(R.id.date_wash_car_tv);
		dateLastEnterTextView = (TextView) findViewById(R.id.date_last_enter_tv);
		dateNextMaintainTextView = (TextView) findViewById(R.id.date_next_maintain_tv);
		dateMaintainEngineTextView = (TextView) findViewById(R.id.date_maintain_engine_tv);
		dateMaintainBrakeTextView = (TextView) findViewById(R.id.date_maintain_brake_tv);
		dateReplaceTireTextView = (TextView) findViewById(R.id.date_replace_tire_tv);
		dateWheelAlignmentTextView = (TextView) findViewById(R.id.date_wheel_alignment_tv);
		dateNextReplaceTireTextView = (TextView) findViewById(R.id.date_next_replace_tire_tv);
		dateNextWheelAlignmentTextView = (TextView) findViewById(R.id.date_next_wheel_alignment_tv);
		mileageEditText = (EditText) findViewById(R.id.mileage_et);
		mileageLastMaintainEditText = (EditText) findViewById(R.id.mileage_last_maintain_et);
		mileageNextMaintainEditText = (EditText) findViewById(R.id.mileage_next_maintain_et);
		engineNumberEditText = (EditText) findViewById(R.id.engine_number_et);
		// Same display-only upper-casing as the licence field. engineNumber is read from getText
		// and sent as typed.
		engineNumberEditText.setTransformationMethod(new ToUpperCase());
		frameNumberEditText = (EditText) findViewById(R.id.frame_number_et);
		chassisNumberEditText = (EditText) findViewById(R.id.chassis_number_et);
		gearboxNumberEditText = (EditText) findViewById(R.id.gearbox_number_et);
		commentTextView = (TextView) findViewById(R.id.comment_tv);
		commentLayoutView = findViewById(R.id.comment_layout);
		drivingLicenseImageView = (SmartImageView) findViewById(R.id.driving_license_iv);
		brandLayoutView = findViewById(R.id.brand_layout);
		modelLayoutView = findViewById(R.id.model_layout);
		colorLayoutView = findViewById(R.id.color_layout);
		dateBoughtLayoutView = findViewById(R.id.date_bought_layout);
		dateInsuranceLayoutView = findViewById(R.id.date_insurance_layout);
		dateLastMaintainLayoutView = findViewById(R.id.date_last_maintain_layout);
		dateAnnualInspectionLayoutView = findViewById(R.id.date_annual_inspection_layout);
		dateRegisteredLayoutView = findViewById(R.id.date_registered_layout);
		dateWashCarLayoutView = findViewById(R.id.date_wash_car_layout);
		dateLastEnterLayoutView = findViewById(R.id.date_last_enter_layout);
		dateNextMaintainLayoutView = findViewById(R.id.date_next_maintain_layout);
		dateMaintainEngineLayoutView = findViewById(R.id.date_maintain_engine_layout);
		dateMaintainBrakeLayoutView = findViewById(R.id.date_maintain_brake_layout);
		dateReplaceTireLayoutView = findViewById(R.id.date_replace_tire_layout);
		dateWheelAlignmentLayoutView = findViewById(R.id.date_wheel_alignment_layout);
		dateNextReplaceTireLayoutView = findViewById(R.id.date_next_replace_tire_layout);
		dateNextWheelAlignmentLayoutView = findViewById(R.id.date_next_wheel_alignment_layout);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		saveCarImageButton = (ImageButton) findViewById(R.id.save_car_ibtn);
		selectVipUserButton = (Button) findViewById(R.id.select_vip_user_btn);
		
		//设置按钮的事件监听
		brandLayoutView.setOnClickListener(onClickListener);
		// All the views in this block share the single onClickListener field, which works out the
		// tapped view by comparing references.
		modelLayoutView.setOnClickListener(onClickListener);
		colorLayoutView.setOnClickListener(onClickListener);
		dateBoughtLayoutView.setOnClickListener(onClickListener);
		dateInsuranceLayoutView.setOnClickListener(onClickListener);
		dateLastMaintainLayoutView.setOnClickListener(onClickListener);
		dateAnnualInspectionLayoutView.setOnClickListener(onClickListener);
		commentLayoutView.setOnClickListener(onClickListener);
		selectVipUserButton.setOnClickListener(onClickListener);	
		drivingLicenseImageView.setOnClickListener(onClickListener);	
		dateWashCarLayoutView.setOnClickListener(onClickListener);
		dateLastEnterLayoutView.setOnClickListener(onClickListener);
		dateNextMaintainLayoutView.setOnClickListener(onClickListener);
		dateMaintainEngineLayoutView.setOnClickListener(onClickListener);
		dateMaintainBrakeLayoutView.setOnClickListener(onClickListener);
		dateReplaceTireLayoutView.setOnClickListener(onClickListener);
		dateWheelAlignmentLayoutView.setOnClickListener(onClickListener);
		dateNextReplaceTireLayoutView.setOnClickListener(onClickListener);
		dateNextWheelAlignmentLayoutView.setOnClickListener(onClickListener);
		dateRegisteredLayoutView.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		saveCarImageButton.setOnClickListener(onClickListener);
		
		
		//获取SharePreferences
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		// The "ccwk" preferences file supplies the store id and access token. Missing keys give
		// empty strings, which are then sent as empty parameters.
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");
		
		
		//接收上一个activity页面传过来的值。1 VipUserDetailActivity 2 CarLicenseResultActivity
		Intent intent = getIntent();
		// Only two caller types are recognised. VipUserDetailActivity pre-selects the member,
		// CarLicenseResultActivity pre-fills the plate, and any other value leaves both blank.
		String intentType = intent.getStringExtra("intentType");
		if(intentType.equals("VipUserDetailActivity")){
			vipUserId = intent.getStringExtra("vipUserId");
			vipUserNameTextView.setText(intent.getStringExtra("vipUserName"));
		}else if(intentType.equals("CarLicenseResultActivity")){
			licenseEditText.setText(intent.getStringExtra("license"));
		}
		
		//先把变量初始化
		license = "";
		// Brand and model start empty so the model picker refuses to open until a brand is chosen.
		// The spinner ids start at "0", the placeholder value.
		brandId = "";
		modelId = "";		
		colorId = "0";
		priceGroupId = "0";
		insuranceCompanyId = "0";
		carTypeId = "0";
		
	    //设置车辆类型下拉框
	    carTypeIdSpinner.setPrompt("请选择车辆类型");
		//将可选内容与ArrayAdapter连接起来
	    carTypeIdAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,Config.CAR_TYPE_ID);
		//设置下拉时的样式
		carTypeIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//将adapter添加到spinner中
		carTypeIdSpinner.setAdapter(carTypeIdAdapter);
		
		// Fires on the initial selection too, so carTypeId becomes "0" for the first entry as soon
		// as the spinner lays out.
		carTypeIdSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			//Spinner选项被选中时的监听触发	
			public void onItemSelected(AdapterView<?> arg0, View view,
					int position, long arg3) {
				TextView carTypeIdTextView = (TextView)view;
				carTypeIdTextView.setTextColor(getResources().getColor(R.color.spinner_color));//设置颜色
				carTypeIdTextView.setTextSize(14.0f);//设置大小
				// Restyles the selected row's view on each selection, then records its position.
				carTypeId = String.valueOf(position);
			}
		    //Spinner选项没有被选中时的监听触发	
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});	
		
		//获取后台颜色、保险公司、车价范围		
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		// Repeats the preference read from above. The values are the same ones the URLs below
		// need.
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");
		String url = "https://sapp.carservice.example/v1_1_1/index.php?route=member/car/get_autocolors&store_id=" + 
				storeId + "&access_token=" + accessToken;
		// The three lookups are started one after another without waiting. decodeJsonData tells
		// their replies apart by key, so the order in which they arrive does not matter.
		getHttpData(url);		
		url = "https://sapp.carservice.example/v1_1_1/index.php?route=member/car/get_price_groups&store_id=" + 
				storeId + "&access_token=" + accessToken;
		getHttpData(url);
		url = "https://sapp.carservice.example/v1_1_1/index.php?route=member/car/get_insurance_companies&store_id=" + 
				storeId + "&access_token=" + accessToken;
		getHttpData(url);
		
	}	

	
	//界面返回之后所要做的操作
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  	    	
		// Child screens below are matched on resultCode, while photo results further down are
		// matched on requestCode together with RESULT_OK.
		System.out.println("requestCode:"+requestCode);		
		// 1000 is brand, 1001 model, 1002 comment and 1003 member. Other result codes, such as a
		// plain back from a child screen, skip this switch.
		switch(resultCode){
			case 1000:			
				Bundle bundle = data.getExtras();	
				brandId = bundle.getString("brandId");
				String brandContent = bundle.getString("brandContent");
				// Only a different brand clears the model, so picking the same brand again keeps
				// the chosen model. Picking another brand empties both the model label and
				// modelId.
				if(!brandContent.equals(brandIdTextView.getText().toString())){
					brandIdTextView.setText(brandContent);		
					modelIdTextView.setText("");	
					modelId = "";
				}
				break;
			case 1001:
				bundle = data.getExtras();		
				modelId = bundle.getString("modelId");
				String modelContent = bundle.getString("modelContent");		
				modelIdTextView.setText(modelContent);	
				break;
			case 1002:
				comment = data.getExtras().getString("comment");
				// Long comments are cut for display. A 20-character comment shows its first 15
				// characters plus "...", while the full text stays in comment for saving.
				if(comment.length() > 15){
					commentTextView.setText(comment.substring(0, 15) + "...");
				}else{
					commentTextView.setText(comment);
				}
				break;
			case 1003:
				bundle = data.getExtras();		
				String vipUserIdTemp = bundle.getString("vipUserId");
				// A returned id of "0" is treated as no selection, so the earlier member stays.
				if(!vipUserIdTemp.equals("0")){
					vipUserId = vipUserIdTemp;
					vipUserNameTextView.setText(bundle.getString("vipUserName"));
				}
		}
		
		//选择图片完成时
		if(resultCode == RESULT_OK){
			// requestCode 0 is the camera started in itemsOnClick and 1 is the gallery picker.
			if(requestCode == 0){		
				// The camera was told to write to external storage under pictureName, so the same
				// path is rebuilt here to find the photo.
				String imagePath = Environment.getExternalStorageDirectory().getPath() + 
								"/" + pictureName;
				tempFilePath = compressImage(this, imagePath);
				if(!tempFilePath.equals("")){
					// The compressed file path has no scheme. It is wrapped as a Uri only so it
					// can travel in the uri field to doUploadStepTwo.
					uri = Uri.parse(tempFilePath);
					doUploadStepOne();
				}				
            }else if(requestCode == 1){
            	//如果上传图片不为空		
	            if(data != null){		            	
	            	// For the gallery the picked item comes back as a content URI, which
	            	// uriToImagePath turns into a file path before compressing.
	            	uri = data.getData();	            	
		    	  	String imagePath = uriToImagePath(this, uri);
		            tempFilePath = compressImage(this, imagePath);
		            if(!tempFilePath.equals("")){
		            	uri = Uri.parse(tempFilePath);
						doUploadStepOne();
					}            
	            }
            }
		}
		
	}

	
	//网络请求（post）
	public void postHttpData(String url,String[] names,String[] values){
		// Every POST reply except the literal "cancel" goes to the shared decodeJsonData
		// dispatcher.
		AsynCompleteListener<String> listener = new AsynCompleteListener<String>(){
			public void taskCompleted(String result) {		
				if(!result.equals("cancel")){
					decodeJsonData(result);
				}
			}
		};
		AsyncPostData task = new AsyncPostData(this,url,names,values,listener);
		task.execute();
	}
	
	
	//网络请求（get）
	public void getHttpData(String url){
		// Same routing as postHttpData. The lookups, the upload token request and the save all end
		// in decodeJsonData.
		AsynCompleteListener<String> listener = new AsynCompleteListener<String>(){
			public void taskCompleted(String result) {		
				if(!result.equals("cancel")){
					decodeJsonData(result);
				}
			}
		};
		AsyncGetData task = new AsyncGetData(this,url,listener);
		task.execute();
	}
	
	//解析服务器返回的Json数据
	public void decodeJsonData(String json){
		try {
			// A reply without an integer status throws JSONException and is only logged.
			JSONObject result = new JSONObject(json);
			int status = result.getInt("status");			
			
			// Hidden for every parsed reply, success or not, so a failed save also stops the
			// spinner.
			saveCarProgressBar.setVisibility(ProgressBar.GONE);
			
			if(status == 1){		
				
				// The reply type is chosen by the first key found, in the order autocolors,
				// insurance_companies, price_groups, uptoken. A successful reply with none of them
				// is taken as the save result.
				if(result.has("autocolors")){   
					JSONArray autoColors = result.getJSONArray("autocolors");						
					JSONObject autoColor;
					final Map<String,String> colorIdsMap = new HashMap<String,String>();					
					// The placeholder is added at position 0 and mapped to id "0", which shifts
					// server items by one. With two colours, position 2 maps to the second
					// colour's color_id. Labels are appended, so the list grows if this reply
					// arrives again.
					colorIdArray.add("请选择");
					colorIdsMap.put("0", "0");
					for(int i=0; i<autoColors.length();i++){
						autoColor = autoColors.getJSONObject(i);
						colorIdArray.add(autoColor.getString("name"));
						colorIdsMap.put(String.valueOf(i+1), autoColor.getString("color_id"));
					}					
					//设置颜色下拉框
					colorIdSpinner.setPrompt("请选择颜色");
					colorIdAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,colorIdArray);
					colorIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					colorIdSpinner.setAdapter(colorIdAdapter);	
					colorIdSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
						//Spinner选项被选中时的监听触发	
						public void onItemSelected(AdapterView<?> arg0, View view,
								int position, long arg3) {
							TextView colorIdTextView = (TextView)view;
							colorIdTextView.setTextColor(getResources().getColor(R.color.spinner_color));//设置颜色
							colorIdTextView.setTextSize(14.0f);//设置大小
							// Turns the spinner position back into a server id through the map
							// captured by this listener. Position 0 gives "0".
							colorId = colorIdsMap.get(String.valueOf(position));
						}
					    //Spinner选项没有被选中时的监听触发	
						public void onNothingSelected(AdapterView<?> arg0) {
							
						}
					});
				}else if(result.has("insurance_companies")){
					// Insurance companies use the server's "id" field rather than color_id, but
					// follow the same placeholder and shift-by-one mapping.
					JSONArray insuranceCompanies = result.getJSONArray("insurance_companies");						
					JSONObject insuranceCompany;
					final Map<String,String> insuranceCompanyIdsMap = new HashMap<String,String>();					
					insuranceCompanyIdArray.add("请选择");
					insuranceCompanyIdsMap.put("0", "0");
					for(int i=0; i<insuranceCompanies.length();i++){
						insuranceCompany = insuranceCompanies.getJSONObject(i);
						insuranceCompanyIdArray.add(insuranceCompany.getString("name"));
						insuranceCompanyIdsMap.put(String.valueOf(i+1), insuranceCompany.getString("id"));
					}					
					//设置保险公司下拉框
					insuranceCompanyIdSpinner.setPrompt("请选择保险公司");
					insuranceCompanyIdAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,insuranceCompanyIdArray);
					insuranceCompanyIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					insuranceCompanyIdSpinner.setAdapter(insuranceCompanyIdAdapter);	
					insuranceCompanyIdSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
						//Spinner选项被选中时的监听触发	
						public void onItemSelected(AdapterView<?> arg0, View view,
								int position, long arg3) {
							TextView insuranceCompanyIdTextView = (TextView)view;
							insuranceCompanyIdTextView.setTextColor(getResources().getColor(R.color.spinner_color));//设置颜色
							insuranceCompanyIdTextView.setTextSize(14.0f);//设置大小
							// The map is captured per reply, so it always matches the adapter set
							// just above.
							insuranceCompanyId = insuranceCompanyIdsMap.get(String.valueOf(position));
						}
					    //Spinner选项没有被选中时的监听触发	
						public void onNothingSelected(AdapterView<?> arg0) {
							
						}
					});
				}else if(result.has("price_groups")){
					// Price groups follow the same placeholder and shift-by-one mapping as the
					// other two lookups.
					JSONArray priceGroups = result.getJSONArray("price_groups");						
					JSONObject priceGroup;
					final Map<String,String> priceGroupIdsMap = new HashMap<String,String>();					
					priceGroupIdArray.add("请选择");
					priceGroupIdsMap.put("0", "0");
					for(int i=0; i<priceGroups.length();i++){
						priceGroup = priceGroups.getJSONObject(i);
						priceGroupIdArray.add(priceGroup.getString("name"));
						priceGroupIdsMap.put(String.valueOf(i+1), priceGroup.getString("id"));
					}					
					//设置车价范围下拉框
					priceGroupIdSpinner.setPrompt("请选择车价范围");
					priceGroupIdAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,priceGroupIdArray);
					priceGroupIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					priceGroupIdSpinner.setAdapter(priceGroupIdAdapter);	
					priceGroupIdSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
						//Spinner选项被选中时的监听触发	
						public void onItemSelected(AdapterView<?> arg0, View view,
								int position, long arg3) {
							TextView priceGroupIdTextView = (TextView)view;
							priceGroupIdTextView.setTextColor(getResources().getColor(R.color.spinner_color));//设置颜色
							priceGroupIdTextView.setTextSize(14.0f);//设置大小
							// Stores a server id, unlike carTypeId, which stores the raw position.
							priceGroupId = priceGroupIdsMap.get(String.valueOf(position));
						}
					    //Spinner选项没有被选中时的监听触发	
						public void onNothingSelected(AdapterView<?> arg0) {
							
						}
					});
				}else if(result.has("uptoken")){
					// Reply to doUploadStepOne. A non-empty token continues the upload, and an
					// empty one stops it with a message.
					String uptoken = result.getString("uptoken");
					if(!uptoken.equals("")){
						
						doUploadStepTwo(uptoken);		
						
					}else{
						Toast.makeText(this, "上传图片失败:没有获取到上传token", Toast.LENGTH_SHORT).show();
					}
				}else{
					// Reached by any status-1 reply without a recognised key, which here is the
					// member/car/add response.
					Toast.makeText(this, "保存车辆成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// Returns the trimmed plate as typed, not the upper-cased copy that was
					// posted.
					intent.putExtra("license", licenseEditText.getText().toString().trim());
					// Result code 1001 tells the caller a car was added.
					setResult(1001,intent);
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}				

			}else{		
				// Any status other than 1 hands the whole reply to Common.showError.
				Common.showError(result, getApplicationContext());					
			}				
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	//通过URI获取图片路径
	public static String uriToImagePath(Activity activity, Uri uri){
		// Asks the media provider for the file-path column of the picked item.
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor actualimagecursor = activity.managedQuery(uri,proj,null,null,null);
		// A null cursor or a missing column both give -1, and the method returns null.
		int actual_image_column_index = actualimagecursor == null ? -1 : actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if(actual_image_column_index == -1){      //没有这张图片的路径
			return null;
		}
		// Only the first row is read, since a single picked item is expected.
		actualimagecursor.moveToFirst();
		return actualimagecursor.getString(actual_image_column_index);
	}
		
	
	//上传图片(第一步，获取token)
	public void doUploadStepOne(){
		// Network availability is checked before asking for a token, so no request is sent while
		// offline.
		SalesApplication salesApplication = (SalesApplication) getApplication();
		//判断网络状态
		if(!salesApplication.isNetState()){
			Toast.makeText(this, "网络连接不可用、请检查网络设置", Toast.LENGTH_SHORT).show();
		}else{
			// The bucket name is sent with the token request. The reply returns through
			// getHttpData and decodeJsonData to doUploadStepTwo.
			String url = "https://sapp.carservice.example/v1_1_1/index.php?route=common/image/get_uptoken&store_id=" + 
						storeId + "&access_token=" + accessToken + "&bucket=ccwk11";
			getHttpData(url);      //获取uptoken
		}
	}	
	
	
	//上传图片（第二步提交图片）
	public void doUploadStepTwo(String uptoken){
		
		Toast.makeText(this, "正在上传行驶证,请稍等", Toast.LENGTH_SHORT).show();
		
		/*这里我们用由storeID、时间戳、uuid组成七牛云的保存到服务器的文件名，保证了文件的唯一性*/
		sDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
		// The object name joins "car-", the store id, a dash, the 14-digit timestamp and a random
		// UUID with no separator between the last two.
		String date = sDateFormat.format(new java.util.Date());
		final String imageName = new StringBuilder("car-").append(storeId).append("-").append(date).
									append(UUID.randomUUID().toString()).toString();
		// No extra parameters are set, only an empty map.
		PutExtra extra = new PutExtra();
		extra.params = new HashMap<String, String>();
		
	    // Passes the token, object name, compressed file uri and a callback to IO.putFile. The
	    // callback drives the progress bar and stores the result.
	    IO.putFile(this, uptoken, imageName, uri, extra, new JSONObjectRet() {
			@Override
			public void onProcess(long current, long total) {
				// Shown on every progress callback, hidden again on success or failure.
				saveCarProgressBar.setVisibility(ProgressBar.VISIBLE);
			}
			@Override
			public void onSuccess(JSONObject resp) {
				saveCarProgressBar.setVisibility(ProgressBar.GONE);
				// The display address is the fixed public host plus the same object name used for
				// the upload.
				String imageUrl = "http://ccwk11.qiniudn.com/" + imageName;
				drivingLicenseImageView.setImageUrl(imageUrl);
				
				// Builds the value stored for saving, holding the bucket under "b", the object
				// name under "k" and the number 1 under "t".
				JSONObject picture = new JSONObject();
				try {
					picture.put("b", "ccwk11");
					picture.put("k", imageName);
					picture.put("t", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only a successful upload sets this. A failed upload leaves the previous value,
				// empty or an earlier success.
				drivingLicenseImageUrl = picture.toString();
				Toast.makeText(CarAddActivity.this, "行驶证上传成功", Toast.LENGTH_SHORT).show();
			}
		    @Override
			public void onFailure(Exception ex) {
		    	saveCarProgressBar.setVisibility(ProgressBar.GONE);
			}
		});	
	    
	}
	
	//压缩图片
	public static String compressImage(Context context, String filePath){
		// Stays empty unless every step through the file write succeeds, so callers test for "" to
		// detect failure.
		String tempFilePath = "";
		 
		try{	 		
	 		//通过采样率来进行压缩。
	 	    BitmapFactory.Options options = new BitmapFactory.Options();  
		    // The first pass reads only the image size into options, without allocating pixels.
		    options.inJustDecodeBounds = true;  	                // 不从内存加载
		    BitmapFactory.decodeFile(filePath,options);
				    
		    // Targets about 800 by 800. The decoder applies the sample size by rounding it down to
		    // a power of two, so a computed 3 decodes at half size.
		    options.inSampleSize = calculateInSampleSize(options, 800, 800);
		          
		    // 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		    options.inJustDecodeBounds = false;
		    // The second pass decodes the pixels at the reduced size.
		    Bitmap bitmap = BitmapFactory.decodeFile(filePath,options);
		    // An unreadable file or path gives a null bitmap and the empty result.
		    if(bitmap == null){                  //读不出图片
		    	return tempFilePath;
		    }
		    
		    //判断图片是否需要转正	    
		    int degree = readPictureDegree(filePath);                    //获取图片的转向		    		    			    	    
		    // Rotates by the EXIF angle so sideways camera photos are upright before encoding.
		    bitmap = rotateBitmap(bitmap,degree);         //图片转正
		    
		    //通过质量来进行压缩；	
		    ByteArrayOutputStream baos=new ByteArrayOutputStream();
		    // JPEG at quality 50 into memory. Closing a ByteArrayOutputStream has no effect, so
		    // toByteArray still works below.
		    bitmap.compress(Bitmap.CompressFormat.JPEG,50,baos);
		    if(baos != null){  
                baos.close();  
            }  
				    
		    //将压缩好的图片存放到SD卡
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
			// Millisecond-level timestamp plus UUID keeps temporary file names distinct between
			// calls.
			String date = sDateFormat.format(new java.util.Date());	
			// The file is written to the root of external storage.
			tempFilePath = Environment.getExternalStorageDirectory().getPath() + 
						"/" + date + UUID.randomUUID().toString() + ".jpg";
			
			File file = new File(tempFilePath);  
			// Removes any file already at this path before writing.
			if(file.exists()){ 
				file.delete();  
			}
			FileOutputStream fos = new FileOutputStream(file);			
			fos.write(baos.toByteArray());
			if(fos != null){  
                fos.close();  
            }			

	 	}catch(FileNotFoundException e){
	 		// A missing or unwritable file is swallowed and the empty path returned. An
	 		// OutOfMemoryError shows a toast instead.
	 		e.getMessage();
	 	}catch(OutOfMemoryError error){
	 		error.printStackTrace();
	 		Toast toast=Toast.makeText(context, "图片太大",Toast.LENGTH_SHORT);
	 		toast.show();
	 	}catch(IOException e2){
	 		e2.printStackTrace();
	 	}
		// Returns the written JPEG's path on success.
		return tempFilePath;
	}
	
	//图片转正
	private static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
		    // Null in gives null out, so callers must still check.
		    if (bitmap == null)
		        return null;		    
		    int w = bitmap.getWidth();
		    int h = bitmap.getHeight();
		    // Setting pre rotate
		    Matrix mtx = new Matrix();
		    // Rotates about the origin. createBitmap with filtering then fits the full rotated
		    // image into a new bitmap.
		    mtx.postRotate(rotate);
		    // Rotating Bitmap
		    return Bitmap.createBitmap(bitmap,0,0,w,h,mtx,true);		    
    }
	
	//计算图片的缩放值
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
		// Raw height and width of image
		final int height = options.outHeight;
		// These sizes come from the bounds-only decode in compressImage.
		final int width = options.outWidth;
		int inSampleSize = 1;
	    // Images within 800 on both sides keep a sample size of 1.
	    if(height > reqHeight || width > reqWidth){
		    // Calculate ratios of height and width to requested height and width
		    int ratio;
		    final int heightRatio = Math.round((float) height / (float) reqHeight);
		    final int widthRatio = Math.round((float) width / (float) reqWidth);
		    // The larger ratio wins, so both sides end up near or under the target. A 3264 by 2448
		    // image gives round(4.08)=4 and round(3.06)=3, so the result is 4.
		    if( heightRatio < widthRatio){
			    ratio = widthRatio;
		    }else{
			    ratio = heightRatio;
		    }
		    inSampleSize = ratio;
	    }
		// Rounding means slightly oversized images stay unscaled. At 1000 by 900 both ratios round
		// to 1.
		return inSampleSize;
	}
				    
	 
	//读取图片属性：旋转的角度
	private static int readPictureDegree(String path) {
        // Orientations other than the three rotations, including flips and a missing tag, give 0.
        int degree  = 0;
        try{
                ExifInterface exifInterface = new ExifInterface(path);
                // Defaults to ORIENTATION_NORMAL when the tag is absent.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                switch(orientation){
                        case ExifInterface.ORIENTATION_ROTATE_90:
                                degree = 90;
                                break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                                degree = 180;
                                break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                                degree = 270;
                                break;
                }
        } catch(IOException e){
                e.printStackTrace();
        }
        // An unreadable file logs the IOException and returns 0, so no rotation is applied.
        return degree;
	}
	
	//监听手机返回按钮
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Back closes the screen with the same slide animation as the back button, without setting
		// a result.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		// Returns false for every key, including back, and never calls the superclass handler.
		return false;
	}
	
	/** 为弹出窗口实现监听类 */
	View.OnClickListener itemsOnClick = new OnClickListener(){

		public void onClick(View v) {
			// Dismissed first so the popup is gone whichever row was tapped.
			menuWindow.dismiss();
			switch(v.getId()){
			    case R.id.photo_layout:    
			    	// The gallery path uses request code 1, which onActivityResult matches.
			    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);		    
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*"); 
					startActivityForResult(intent, 1);
			    	break;
			    case R.id.camera_layout:
			    	// The camera needs mounted external storage because the photo is written
			    	// there.
			    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			    		/*下面这句指定调用相机拍照后的照片存储的路径*/
						File dir = new File(Environment.getExternalStorageDirectory().getPath());    
						if(dir.exists() == false){
							dir.mkdirs();
						}											
						Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						
						//生成不同的文件名
						SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
						String date = sDateFormat.format(new java.util.Date());
						// Timestamp plus UUID plus ".jpg". onActivityResult rebuilds the path from
						// this field.
						pictureName = new StringBuilder(date)
                        				.append(UUID.randomUUID().toString())
                        				.append(".jpg").toString();
						
						File imgFile = new File(dir,pictureName);
						// Camera results are read from this file. The returned intent data is not
						// used for request 0.
						uri = Uri.fromFile(imgFile);
						intent1.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION,0);
						// Passing EXTRA_OUTPUT makes the camera write the full image to the file
						// rather than returning a thumbnail.
						intent1.putExtra(MediaStore.EXTRA_OUTPUT,uri); 
						startActivityForResult(intent1, 0); 
			    	}else{
			    		Toast.makeText(CarAddActivity.this, "存储卡不可用", Toast.LENGTH_SHORT).show();
			    	}		    	
				    break;
				default:
					break;					
			}
		}
	    
	};
	
	OnClickListener onClickListener = new OnClickListener(){
		public void onClick(View v) {	
			
			// The checks below are separate ifs, but each compares against a different view, so
			// one tap runs at most one branch.
			if(v == drivingLicenseImageView){
				//实例化SelectPicPopupWindow			
				menuWindow = new SelectPicPopupWindow(CarAddActivity.this, itemsOnClick);
				//显示窗口
				menuWindow.showAtLocation(CarAddActivity.this.findViewById(R.id.car_from_layout), 
						Gravity.BOTTOM|Gravity.CENTER, 0, 0);  //设置layout在PopupWindow中显示的位置				
			}			
			
		    // Save path. It hides the keyboard, validates the plate, reads every field and posts
		    // one add request.
		    if(v == saveCarImageButton){					
		    	//关闭软键盘
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus supplies the window token the keyboard is attached to.
				imm.hideSoftInputFromWindow(CarAddActivity.this.getCurrentFocus().getWindowToken(),  
						InputMethodManager.HIDE_NOT_ALWAYS); 
			    
		    	// An empty plate stops the save before the progress bar is shown.
		    	license = licenseEditText.getText().toString().trim();				
				if(license.isEmpty()){
					Toast.makeText(CarAddActivity.this, "车牌号不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Only exactly seven characters are accepted after trimming, so 6 or 8 is rejected
				// with a message.
				if(license.length() != 7){
					Toast.makeText(CarAddActivity.this, "车牌号位数只能是七位数", Toast.LENGTH_SHORT).show();
					return;
				}
				
				String licenseTemp = "";
				// Builds an upper-cased copy because the field's transformation method changes
				// only the display. "abc1234" becomes "ABC1234", and digits and characters without
				// case are copied unchanged.
				for(int j=0; j<license.length(); j++){
					if(Character.isLowerCase(license.charAt(j))){
						licenseTemp += Character.toUpperCase(license.charAt(j));
					}else{
						licenseTemp += license.charAt(j);
					}
				}
				
				// Shown here and hidden when decodeJsonData parses the reply.
				saveCarProgressBar.setVisibility(ProgressBar.VISIBLE);				
				
				dateBought = dateBoughtTextView.getText().toString().trim();
				dateInsurance = dateInsuranceTextView.getText().toString().trim();
				dateAnnualInspection = dateAnnualInspectionTextView.getText().toString().trim();
				dateLastMaintain = dateLastMaintainTextView.getText().toString().trim();
				dateRegistered = dateRegisteredTextView.getText().toString().trim();
				dateWashCar = dateWashCarTextView.getText().toString().trim();
				dateLastEnter = dateLastEnterTextView.getText().toString().trim();
				dateNextMaintain = dateNextMaintainTextView.getText().toString().trim();
				dateMaintainEngine = dateMaintainEngineTextView.getText().toString().trim();
				dateMaintainBrake = dateMaintainBrakeTextView.getText().toString().trim();
				dateReplaceTire = dateReplaceTireTextView.getText().toString().trim();
				dateWheelAlignment = dateWheelAlignmentTextView.getText().toString().trim();
				dateNextReplaceTire = dateNextReplaceTireTextView.getText().toString().trim();
				dateNextWheelAlignment = dateNextWheelAlignmentTextView.getText().toString().trim();
				mileage = mileageEditText.getText().toString().trim();
				mileageNextMaintain = mileageNextMaintainEditText.getText().toString().trim();
				mileageLastMaintain = mileageLastMaintainEditText.getText().toString().trim();
				engineNumber = engineNumberEditText.getText().toString().trim();
				frameNumber = frameNumberEditText.getText().toString().trim();
				chassisNumber = chassisNumberEditText.getText().toString().trim();
				gearboxNumber = gearboxNumberEditText.getText().toString().trim();
				
				// names and values are paired by index, 33 each. Any field added or moved must
				// change both arrays at the same position.
				String names[] = {"store_id", "access_token", "vip_user_id","license","brand_id","model_id","color_id","date_bought",
						"date_insurance","date_annual_inspection","mileage","engine_number",
						"frame_number","chassis_number","gearbox_number","comment","date_last_maintain","mileage_last_maintain",
						"mileage_next_maintain","date_wash_car","date_last_enter","date_next_maintain","date_maintain_engine","date_maintain_brake",
						"date_wheel_alignment","date_next_replace_tire","date_next_wheel_alignment","date_replace_tire","price_group_id",
						"insurance_company_id","type","driving_license_image","date_registered"};				
				// carTypeId is sent under "type", and licenseTemp (the upper-cased plate) under
				// "license".
				String values[] = {storeId, accessToken,vipUserId,licenseTemp,brandId,modelId,colorId,dateBought,dateInsurance,
						dateAnnualInspection,mileage,engineNumber,frameNumber,
						chassisNumber, gearboxNumber,comment, dateLastMaintain, mileageLastMaintain, mileageNextMaintain,
						dateWashCar, dateLastEnter, dateNextMaintain, dateMaintainEngine, dateMaintainBrake,dateWheelAlignment,dateNextReplaceTire,
						dateNextWheelAlignment,dateReplaceTire,priceGroupId,insuranceCompanyId,carTypeId,
						drivingLicenseImageUrl, dateRegistered};				
				String url = "https://sapp.carservice.example/v1_1_1/index.php?route=member/car/add";
				
				// The reply reaches decodeJsonData, where a status-1 reply with no lookup keys
				// finishes the screen.
				postHttpData(url,names,values);
		    }
			
			if(v == backImageButton){
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			
			if(v == brandLayoutView){
				Intent intent = new Intent(CarAddActivity.this, SelectBrandActivity.class);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
			if(v == modelLayoutView){
				// The model picker needs brandId, so it refuses until a brand has come back with
				// result 1000.
				if(brandId.equals("") || brandId.isEmpty()){
					Toast.makeText(CarAddActivity.this, "请先选择品牌", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(CarAddActivity.this, SelectModelActivity.class);
					intent.putExtra("brandId", brandId);
					startActivityForResult(intent, 10);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}				
			}		
			
			if(v == selectVipUserButton){
				Intent intent = new Intent(CarAddActivity.this, VipUserSearchActivity.class);
				intent.putExtra("type", "carAdd");
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}	
			
			if(v == dateRegisteredLayoutView){
				// Each date row opens the same kind of dialog and writes a "year-MM-dd" string
				// into its text view. The save handler reads that text back.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择注册时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						// DatePicker months are 0-based, so month+1 is shown. The four ifs cover
						// disjoint cases, so exactly one sets the text. Month index 2 and day 5
						// give "-03-05" after the year.
						if(month < 9 && dayOfMonth >= 10){
							dateRegisteredTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateRegisteredTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateRegisteredTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateRegisteredTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				// The dialog made by create() above is discarded. show() builds a new dialog from
				// this builder, including the cancel button added next.
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				// An empty text view means the date was never picked, and an empty string is
				// posted.
				dateDialog.show();
			}				
			
			if(v == dateBoughtLayoutView){
				// Fills the bought date, posted as date_bought.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择购车时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						// Same padding rule: months with index below 9 (January to September) and
						// days below 10 get a leading zero.
						if(month < 9 && dayOfMonth >= 10){
							dateBoughtTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateBoughtTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateBoughtTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateBoughtTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}	
			
			if(v == dateInsuranceLayoutView){
				// Fills the insurance date, posted as date_insurance.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择购买保险时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateInsuranceTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateInsuranceTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateInsuranceTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateInsuranceTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}	
			
			if(v == dateLastMaintainLayoutView){
				// Fills the last maintenance date, posted as date_last_maintain.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择上次保养时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateLastMaintainTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateLastMaintainTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateLastMaintainTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateLastMaintainTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}		
			
			if(v == dateAnnualInspectionLayoutView){
				// Fills the annual inspection date, posted as date_annual_inspection.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择年检时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateAnnualInspectionTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateAnnualInspectionTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateAnnualInspectionTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateAnnualInspectionTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}
			
			if(v == dateWashCarLayoutView){
				// Fills the last wash date, posted as date_wash_car.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择最近洗车时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateWashCarTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateWashCarTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateWashCarTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateWashCarTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}	
			
			if(v == dateLastEnterLayoutView){
				// Fills the last visit date, posted as date_last_enter.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择最近到店时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateLastEnterTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateLastEnterTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateLastEnterTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateLastEnterTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}	
			
			if(v == dateNextMaintainLayoutView){
				// Fills the next maintenance date, posted as date_next_maintain.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择下次保养时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateNextMaintainTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateNextMaintainTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateNextMaintainTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateNextMaintainTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}	
			
			if(v == dateMaintainEngineLayoutView){
				// Fills the engine maintenance date, posted as date_maintain_engine.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择最近发动机保养时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateMaintainEngineTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateMaintainEngineTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateMaintainEngineTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateMaintainEngineTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}				
			
			if(v == dateMaintainBrakeLayoutView){
				// Fills the brake maintenance date, posted as date_maintain_brake.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择最近制动保养时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateMaintainBrakeTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateMaintainBrakeTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateMaintainBrakeTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateMaintainBrakeTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}	
			
			if(v == dateReplaceTireLayoutView){
				// Fills the tyre replacement date, posted as date_replace_tire.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择最近更换轮胎时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateReplaceTireTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateReplaceTireTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateReplaceTireTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateReplaceTireTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}	
			
			if(v == dateWheelAlignmentLayoutView){
				// Fills the wheel alignment date, posted as date_wheel_alignment.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择最近四轮定位时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateWheelAlignmentTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateWheelAlignmentTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateWheelAlignmentTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateWheelAlignmentTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}	
			
			if(v == dateNextReplaceTireLayoutView){
				// Fills the next tyre replacement date, posted as date_next_replace_tire.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择下次更换轮胎时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateNextReplaceTireTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateNextReplaceTireTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateNextReplaceTireTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateNextReplaceTireTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}	
			
			if(v == dateNextWheelAlignmentLayoutView){
				// Fills the next wheel alignment date, posted as date_next_wheel_alignment.
				final DatePicker datePicker = new DatePicker(CarAddActivity.this);
				
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(CarAddActivity.this);
			    
				dateDialog
			    .setTitle("请选择下次四轮定位时间")
			    .setView(datePicker)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						if(month < 9 && dayOfMonth >= 10){
							dateNextWheelAlignmentTextView.setText(year+"-0"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth >= 10){
							dateNextWheelAlignmentTextView.setText(year+"-"+(month+1)+"-"+dayOfMonth);
						}
						if(month >= 9 && dayOfMonth < 10){
							dateNextWheelAlignmentTextView.setText(year+"-"+(month+1)+"-0"+dayOfMonth);
						}
						if(month < 9 && dayOfMonth < 10){
							dateNextWheelAlignmentTextView.setText(year+"-0"+(month+1)+"-0"+dayOfMonth);
						}
					}
				})
			    .create();
			    
				dateDialog.setCancelable(true);
			    dateDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();
			    
				dateDialog.show();
			}			
			
			if(v == commentLayoutView){
				// Passes the current full comment so the comment screen can edit it. The new text
				// returns with result code 1002.
				Intent intent = new Intent(CarAddActivity.this, CommentActivity.class);
				intent.putExtra("comment", comment);				
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
		}
	};
	
	
	//页面统计
	@Override
	public void onResume() {
        super.onResume();     
        // Page start and end are paired by the same page name in onResume and onPause, and the two
        // must match for the page to be counted.
        MobclickAgent.onPageStart("SplashScreen"); // 统计页面
        MobclickAgent.onResume(this);          //统计时长
    }
    @Override
    public void onPause() {
        super.onPause();
        // Closes the page opened in onResume under the same name, then reports the pause for
        // session timing.
        MobclickAgent.onPageEnd("SplashScreen");  // 统计页面
        MobclickAgent.onPause(this);
    }
	
}
