/*
 * Builds the form for adding a VIP member to the current store. On start it reads the store id and
 * access token from preferences and fetches the store's VIP levels into a spinner. Sex, birthday
 * and expiry date are picked in dialogs, while tags, comment and salesman come back from child
 * screens through onActivityResult. Every server reply goes through decodeJsonData, which tells
 * apart the level list, a generated card number and a save result by the keys the JSON holds. A
 * successful save sets result 1000 and closes the screen.
 */
package com.elbevo.ccwk.sales.vipuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.CommentActivity;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipUserAddActivity extends Activity{
    /**
     * Spinner labels. Index 0 is the placeholder, and index i+1 is the name of level i from the
     * server. The list is appended to each time a vip_levels reply is decoded and is never
     * cleared.
     */
    protected ArrayList<String> vipLevelNameArray;
    protected TextView titleTextView,sexTextView,birthdayTextView,levelDateExpiredTextView,salesmanTextView, personalityTextView,
    commentTextView;

    protected EditText nameEditText, mobileEditText,qqEditText,telephoneEditText,addressEditText,wxAccountEditText,
    cardNumberEditText;
    protected Spinner vipLevelIdSpinner;

    private ImageButton backImageButton,saveVipUserImageButton;
    private Button getCardNumberButton;
    private ProgressBar saveVipUserProgressBar;
    private SharedPreferences sharedPreferences;
    /**
     * vipLevelId and salesmanId start at "0", meaning nothing chosen. personality and comment
     * start empty. If the user never picks them, these defaults are posted as they are.
     */
    protected String storeId,accessToken,vipLevelId = "0",salesmanId = "0", personality = "", comment = "";
    private View sexLayoutView, salesmanLayoutView, levelDateExpiredLayoutView,
    birthdayLayoutView, personalityLayoutView, commentLayoutView;

    private ArrayAdapter<String> vipLevelIdAdapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view is bound before any listener is attached, because the shared listener
        // compares the clicked view against these fields.
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.vip_user_add);
        titleTextView = (TextView)findViewById(R.id.title_tv);
        titleTextView.setText("添加会员");

        vipLevelNameArray = new ArrayList<String>();

        nameEditText = (EditText)findViewById(R.id.name_et);
        mobileEditText = (EditText)findViewById(R.id.mobile_et);
        sexTextView = (TextView)findViewById(R.id.sex_tv);
        birthdayTextView = (TextView)findViewById(R.id.birthday_tv);
        cardNumberEditText = (EditText)findViewById(R.id.card_number_et);
        levelDateExpiredTextView = (TextView)findViewById(R.id.level_date_expired_tv);
        qqEditText = (EditText)findViewById(R.id.qq_et);
        telephoneEditText = (EditText)findViewById(R.id.telephone_et);
        addressEditText = (EditText)findViewById(R.id.address_et);
        wxAccountEditText = (EditText)findViewById(R.id.wx_account_et);
        personalityTextView = (TextView)findViewById(R.id.personality_tv);
        commentTextView = (TextView)findViewById(R.id.comment_tv);
        salesmanTextView = (TextView)findViewById(R.id.salesman_tv);
        vipLevelIdSpinner = (Spinner)findViewById(R.id.vip_level_id_spinner);
        saveVipUserProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        // The bar stays visible until decodeJsonData parses the first reply with a status.
        saveVipUserProgressBar.setVisibility(View.VISIBLE);
        getCardNumberButton = (Button)findViewById(R.id.get_card_number_btn);
        saveVipUserImageButton = (ImageButton)findViewById(R.id.save_vip_user_ibtn);
        backImageButton = (ImageButton)findViewById(R.id.back_ibtn);
        sexLayoutView = findViewById(R.id.sex_layout);
        salesmanLayoutView = findViewById(R.id.salesman_layout);
        levelDateExpiredLayoutView = findViewById(R.id.level_date_expired_layout);
        birthdayLayoutView = findViewById(R.id.birthday_layout);
        personalityLayoutView = findViewById(R.id.personality_layout);
        commentLayoutView = findViewById(R.id.comment_layout);

        getCardNumberButton.setOnClickListener(onClickListener);
        saveVipUserImageButton.setOnClickListener(onClickListener);
        backImageButton.setOnClickListener(onClickListener);
        sexLayoutView.setOnClickListener(onClickListener);
        salesmanLayoutView.setOnClickListener(onClickListener);
        levelDateExpiredLayoutView.setOnClickListener(onClickListener);
        birthdayLayoutView.setOnClickListener(onClickListener);
        personalityLayoutView.setOnClickListener(onClickListener);
        commentLayoutView.setOnClickListener(onClickListener);

        // Both values default to an empty string when the private "ccwk" preferences lack them,
        // and they are then sent that way in every request.
        sharedPreferences = super.getSharedPreferences("ccwk",
                Context.MODE_PRIVATE);
        storeId = sharedPreferences.getString("storeId", "");
        accessToken = sharedPreferences.getString("accessToken", "");
        //根据链接获取其会员等级数据

        String url = "https://sapp.example/v1_1_1/index.php?route=member/vip_user/get_vip_levels&store_id="+storeId+"&access_token="+accessToken;
        // The reply is handled by the vip_levels branch of decodeJsonData, which fills the
        // spinner.
        getHttpData(url);
    }
    /*
     * 接收上个页面传回的值
     * 1002-->备注界面
     * 1003-->标签界面
     * 1004-->人员选择界面
     * 备注超过15个字、标签超过10个字时截断并加...
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child screen is started with request code 10, so the branch is chosen by the
        // result code the child returns: 1002 for comment, 1003 for tags, 1004 for salesman.
        switch(resultCode){
            case 1002:
                // The full comment is kept in the field and is what the save posts. Only the label
                // is shortened: a 20-character comment shows its first 15 characters plus "...".
                comment = data.getExtras().getString("comment");
                if(comment.length()>15){
                	commentTextView.setText(comment.substring(0,15) + "...");
                }else{
                	commentTextView.setText(comment);
                }
                break;
            case 1003:
                personality = data.getExtras().getString("personality");
                if(personality.length()>10){
                    personalityTextView.setText(personality.substring(0,10)+"...");
                }else{
                	personalityTextView.setText(personality);
                }
                break;
            case 1004:
                Bundle bundle = data.getExtras();
                String userId = bundle.getString("userId");
                // A returned userId of "0" leaves the earlier salesman name and salesmanId
                // unchanged.
                if(!userId.equals("0")){
                	salesmanTextView.setText(bundle.getString("name"));
                	salesmanId = userId;
                }
                break;
        }
    }
    /**
     * One listener serves every clickable view and matches the clicked view by identity. The
     * checks are separate ifs, but each view matches only one of them.
     */
    View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v==salesmanLayoutView){
                // Each of the three child screens uses request code 10; their answers are told
                // apart only by result code.
                Intent intent = new Intent(VipUserAddActivity.this, UserActivity.class);
                startActivityForResult(intent, 10);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
            if(v==personalityLayoutView){
                Intent intent = new Intent(VipUserAddActivity.this, PersonalityActivity.class);
                // The current tags are passed in the intent so the child screen receives the
                // present value.
                intent.putExtra("personality", personality);
                startActivityForResult(intent, 10);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
            if(v==commentLayoutView){
                Intent intent = new Intent(VipUserAddActivity.this, CommentActivity.class);
                intent.putExtra("comment", comment);
                startActivityForResult(intent, 10);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
            if(v==birthdayLayoutView){
            	// A new picker is built on each tap, so the dialog does not start from the
            	// birthday already shown in the label.
            	final DatePicker datePicker = new DatePicker(VipUserAddActivity.this);
            	AlertDialog.Builder dateDialog = new AlertDialog.Builder(
        				VipUserAddActivity.this);
        		dateDialog.setTitle("请选择会员生日时间");
        		// 加载datePicker控件
        		dateDialog.setView(datePicker);
        		dateDialog.setPositiveButton("确定",
        				new DialogInterface.OnClickListener() {

        					@Override
        					public void onClick(DialogInterface dialog, int which) {
        						int year = datePicker.getYear();
        						// getMonth is zero-based, hence month + 1. The four branches
        						// zero-pad month and day into yyyy-MM-dd, and exactly one matches
        						// each date. For example, year 2020, month 2, day 5 takes the last
        						// branch and gives "2020-03-05". month < 9 covers months 1 to 9 as
        						// displayed.
        						int month = datePicker.getMonth();
        						int dayOfMonth = datePicker.getDayOfMonth();
        						if(month<9 && dayOfMonth>=10){
        							birthdayTextView
        							.setText(year
        								+ "-0" + (month + 1)
        								+ "-" + dayOfMonth);
        						}
        						if(month>=9 && dayOfMonth>=10){
        							birthdayTextView
        							.setText(year
        								+ "-" + (month + 1)
        								+ "-" + dayOfMonth);
        						}
        						if(month>=9 && dayOfMonth<10){
        							birthdayTextView
        							.setText(year
        								+ "-" + (month + 1)
        								+ "-0" + dayOfMonth);
        						}
        						if(month<9 && dayOfMonth<10){
        							birthdayTextView
        							.setText(year
        								+ "-0" + (month + 1)
        								+ "-0" + dayOfMonth);
        						}
        						
        					}
        				}).create();
        		// Cancelling, like the empty negative button, dismisses the dialog without
        		// touching the label.
        		dateDialog.setCancelable(true);
        		dateDialog.setNegativeButton("取消",
        				new DialogInterface.OnClickListener() {

        					@Override
        					public void onClick(DialogInterface dialog, int which) {

        					}
        				}).create();
        		dateDialog.show();
            }
            if(v==saveVipUserImageButton){
                //隐藏软键盘
            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
                // The keyboard is hidden before the fields are read and validated.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            	
                String name = nameEditText.getText().toString().trim();
                String mobile = mobileEditText.getText().toString().trim();
                String sex = sexTextView.getText().toString().trim();
                String cardNumber = cardNumberEditText.getText().toString().trim();
                String levelDateExpired = levelDateExpiredTextView.getText().toString().trim();
                String qq = qqEditText.getText().toString().trim();
                String birthday = birthdayTextView.getText().toString().trim();
                String telephone = telephoneEditText.getText().toString().trim();
                String address = addressEditText.getText().toString().trim();
                String wxAccount = wxAccountEditText.getText().toString().trim();
                // Checks run in order: name, mobile, mobile length, then sex. The first failure
                // shows a toast and stops the save.
                if(name.isEmpty() || name.equals("")){
                    Toast.makeText(VipUserAddActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(mobile.isEmpty() || mobile.equals("")){
                    Toast.makeText(VipUserAddActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only a minimum of 11 characters is checked, so longer numbers pass.
                if(mobile.length()<11){
                    Toast.makeText(VipUserAddActivity.this, "手机号位数不足11位", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(sex.isEmpty() || sex.equals("")){
                    Toast.makeText(VipUserAddActivity.this, "性别未选择", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The displayed sex label is mapped to the server's codes, "男" to 1 and "女" to 2.
                // Any other text is posted unchanged.
                if(sex.equals("男")){
                	sex = "1";
                }else if(sex.equals("女")){
                	sex = "2";
                }
                // field and value are parallel arrays of 16 entries, and entry i of field names
                // entry i of value, so they must be reordered together. Unset dates are posted as
                // empty strings.
                String []field = new String[]{"store_id","access_token","name","mobile","sex","card_number","vip_level_id","level_date_expired","qq","birthday","telephone","address","wx_account","comment","personality","salesman_id"};
                String []value = new String[]{storeId,accessToken,name,mobile,sex,cardNumber,vipLevelId,levelDateExpired,qq,birthday,telephone,address,wxAccount,comment,personality,salesmanId};
                String url = "https://sapp.example/v1_1_1/index.php?route=member/vip_user/add";
                // The reply has neither vip_levels nor card_number, so decodeJsonData treats
                // status 1 as a completed save.
                postHttpData(url, field, value);
            }
            if(v==backImageButton){
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
            // The reply carries card_number, which decodeJsonData writes into the card field.
            if(v==getCardNumberButton){
                String url = "https://sapp.example/v1_1_1/index.php?route=member/vip_user/generate_card_number&store_id="+storeId+"&access_token="+accessToken;
                getHttpData(url);
            }
            if(v==sexLayoutView){
			       // The dialog is shown before its window content is swapped for the custom
			       // layout, so the layout replaces the default alert body.
			       LayoutInflater inflater = getLayoutInflater();  
			       View layout = inflater.inflate(R.layout.sex_dialog, null);  
			       final Dialog sexDialog = new AlertDialog.Builder(VipUserAddActivity.this).create();  
			       sexDialog.show();//显示对话框  
			       Window window = sexDialog.getWindow();  
			       window.setContentView(layout);// 设置窗口里的布局  
			       
			       final RadioButton manRadioButton = (RadioButton)layout.findViewById(R.id.sex_man_rb);
			       final RadioButton womanRadioButton = (RadioButton)layout.findViewById(R.id.sex_woman_rb);
			       View sexManLayoutView = layout.findViewById(R.id.sex_man_layout);
			       View sexWomanLayoutView = layout.findViewById(R.id.sex_woman_layout);

			       // The radio matching the current label is pre-checked. A blank label leaves
			       // both unchecked.
			       if(sexTextView.getText().toString().trim().equals("男")){
			    	   manRadioButton.setChecked(true);
			       }
			       if(sexTextView.getText().toString().trim().equals("女")){
			    	   womanRadioButton.setChecked(true);
			       }
			       
				   // Tapping a whole row or its radio button both set the label and close the
				   // dialog.
				   sexManLayoutView.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View arg0) {
							manRadioButton.setChecked(true);
							womanRadioButton.setChecked(false);
							sexTextView.setText("男");
							sexDialog.dismiss();
						}
						
					});
					
				   sexWomanLayoutView.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View arg0) {
							womanRadioButton.setChecked(true);
							manRadioButton.setChecked(false);
							sexTextView.setText("女");
							sexDialog.dismiss();
						}
						
					});
			       
			       manRadioButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						// A tap on the radio itself also highlights its row before the dialog
						// closes.
						sexManLayoutView.setBackgroundResource(R.color.dialog_pressed_color);
						sexTextView.setText("男");
						sexDialog.dismiss();
					}
			    	   
			       });
			       
			       womanRadioButton.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View arg0) {
							sexWomanLayoutView.setBackgroundResource(R.color.dialog_pressed_color);
							sexTextView.setText("女");
							sexDialog.dismiss();
						}
				    	   
				       });
            }
            if(v==levelDateExpiredLayoutView){
            	// Works like the birthday picker, with the same zero-padding into yyyy-MM-dd, but
            	// writes to the expiry date label.
            	final DatePicker datePicker = new DatePicker(VipUserAddActivity.this);
            	AlertDialog.Builder dateDialog = new AlertDialog.Builder(
        				VipUserAddActivity.this);
        		dateDialog.setTitle("请选择过期时间");
        		// 加载datePicker控件
        		dateDialog.setView(datePicker);
        		dateDialog.setPositiveButton("确定",
        				new DialogInterface.OnClickListener() {

        					@Override
        					public void onClick(DialogInterface dialog, int which) {
        						int year = datePicker.getYear();
        						int month = datePicker.getMonth();
        						int dayOfMonth = datePicker.getDayOfMonth();
        						if(month<9 && dayOfMonth>=10){
                                    levelDateExpiredTextView
        							.setText(year
        								+ "-0" + (month + 1)
        								+ "-" + dayOfMonth);
        						}
        						if(month>=9 && dayOfMonth>=10){
        							levelDateExpiredTextView
        							.setText(year
        								+ "-" + (month + 1)
        								+ "-" + dayOfMonth);
        						}
        						if(month>=9 && dayOfMonth<10){
        							levelDateExpiredTextView
        							.setText(year
        								+ "-" + (month + 1)
        								+ "-0" + dayOfMonth);
        						}
        						if(month<9 && dayOfMonth<10){
        							levelDateExpiredTextView
        							.setText(year
        								+ "-0" + (month + 1)
        								+ "-0" + dayOfMonth);
        						}
        						
        					}
        				}).create();
        		dateDialog.setCancelable(true);
        		dateDialog.setNegativeButton("取消",
        				new DialogInterface.OnClickListener() {

        					@Override
        					public void onClick(DialogInterface dialog, int which) {

        					}
        				}).create();
        		dateDialog.show();
            }
        }
    };
    /**
     * Posts the parallel name and value arrays to url. A result of exactly "cancel" is dropped,
     * and any other result is passed to decodeJsonData.
     */
    public void postHttpData(String url, String[] name, String[] value) {
        // 启动一个异步线程提交数据
        AsyncPostData postTask = new AsyncPostData(this, url, name, value,
                new AsynCompleteListener<String>() {

                    @Override
                    public void taskCompleted(String result) {
                        if (!result.equals("cancel")) {
                            decodeJsonData(result);
                        }
                    }

                });
        // 开始拉取服务器数据
        postTask.execute();
    }
    /**
     * Used both for the level list at start and for card number generation. A "cancel" result is
     * ignored here as well.
     */
    public void getHttpData(String url) {
        // 启动一个异步线程获取数据
        AsyncGetData getTask = new AsyncGetData(this, url,
                new AsynCompleteListener<String>() {

                    @Override
                    public void taskCompleted(String result) {
                        if (!result.equals("cancel")) {
                            decodeJsonData(result);
                        }
                    }

                });
        // 开始拉取服务器数据
        getTask.execute();
    }
    /**
     * status is read before anything else, so a reply without it throws JSONException, is logged,
     * and leaves the progress bar showing. For status 1 the branch is chosen by key: vip_levels
     * fills the spinner, card_number fills the card field, and neither means the save succeeded.
     * Any other status is passed to Common.showError.
     */
    public void decodeJsonData(String result){
		try {
			JSONObject jsonObject = new JSONObject(result);
			int status = jsonObject.getInt("status");
            // The bar is hidden for any parsed status, including errors.
            saveVipUserProgressBar.setVisibility(View.GONE);
			switch (status) {
				case 1: 
                    if(jsonObject.has("vip_levels")){
                        JSONArray jsonVipLevelJsonArray = jsonObject.getJSONArray("vip_levels");
                        String vipId = "";
                        final Map<String,String> vipLevelsMap = new HashMap<String,String>();
                        // Map keys are spinner positions as strings, mapped to level ids, and the
                        // placeholder maps "0" to "0". For example, two levels with ids "7" and
                        // "9" give labels [placeholder, first, second] and the map
                        // {"0":"0","1":"7","2":"9"}. Picking position 2 then sets vipLevelId to
                        // "9".
                        vipLevelNameArray.add("请选择");
                        vipLevelsMap.put("0", "0");
                        for(int i=0; i<jsonVipLevelJsonArray.length(); i++){
                            JSONObject vipLevelJsonObject = jsonVipLevelJsonArray.getJSONObject(i);
                            vipId = vipLevelJsonObject.getString("vip_level_id");
                            vipLevelNameArray.add(vipLevelJsonObject.getString("name"));
                            vipLevelsMap.put(String.valueOf(i+1), vipId);
                        }
                        vipLevelIdSpinner.setPrompt("请选择会员等级");//设置提示信息
                        vipLevelIdAdapter = new ArrayAdapter<String>(VipUserAddActivity.this, android.R.layout.simple_spinner_item, vipLevelNameArray);
                        vipLevelIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        vipLevelIdSpinner.setAdapter(vipLevelIdAdapter);
                        vipLevelIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View v, int pos,
                                    long arg3) {
                                // The selected view is cast to TextView and restyled, which relies
                                // on simple_spinner_item being a TextView.
                                TextView tv = (TextView) v;
                                tv.setTextColor(getResources().getColor(R.color.spinner_color));
                                tv.setTextSize(14.0f);
                                // Choosing the placeholder resets vipLevelId to "0".
                                vipLevelId = vipLevelsMap.get(String.valueOf(pos));
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                    }else{
                        if(jsonObject.has("card_number")){
                            String cardNumber = jsonObject.getString("card_number");
                            cardNumberEditText.setText(cardNumber);
                            // Moves the cursor to the end of the generated number.
                            cardNumberEditText.setSelection(cardNumberEditText.length()); 
                        }else{
                            Toast.makeText(VipUserAddActivity.this, "保存会员成功", Toast.LENGTH_SHORT).show();
                            // The caller receives result code 1000 before this screen closes with
                            // the reverse slide.
                            setResult(1000);//编辑会员时，会员详情据此刷新
                            finish();
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        }
                    }
				break;
				default:
					Common.showError(jsonObject, getApplicationContext());
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    /**
     * Back closes the screen with the same reverse animation as the back button. The method
     * returns false for every key, including back.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return false;  
    }
    /**
     * Starts page timing and the session with the analytics agent. onPause ends both under the
     * same page name.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
      }
      public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
      }
}
