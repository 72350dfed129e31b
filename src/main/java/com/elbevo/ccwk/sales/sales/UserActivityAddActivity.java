/*
 * Lets the user write a follow-up record, pick its type from a spinner, and post it to one of two
 * server routes chosen by the "flag" intent extra. onCreate reads storeId and accessToken from the
 * "ccwk" preferences. Then, depending on whether flag is "salesClue" or "salesOpportunity", it
 * keeps the matching carProblemId or opportunityId from the intent. The save handler checks the
 * text and the spinner choice, builds parallel name and value arrays, and calls postHttpData. The
 * callback of postHttpData passes the response to decodeJsonData, which on status 1 returns result
 * code 1000 with isUpdate set to "yes" and closes the screen.
 */
package com.elbevo.ccwk.sales.sales;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.tool.Config;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加跟进记录
 *
 */
public class UserActivityAddActivity extends Activity
{
  private TextView titleTextView;
  private ImageButton backImageButton;
  private ImageButton saveUserActivityImageButton;
  private EditText activityContentEditText;
  private ProgressBar saveUserActivityProgressBar;
  private Spinner activityTypeIdSpinner;
  private View activityTypeIdLayoutView;
  private ArrayAdapter<String> activityTypeIdAdapter;
  /**
   * Set only by the spinner listener; while it is still empty, saving is refused.
   */
  private String activityTypeId = "";
  private SharedPreferences sharedPreferences;
  private String accessToken;
  private String storeId;
  private String opportunityId = "";
  private String carProblemId = "";
  /**
   * Chooses the server route and which id is sent; read from the intent in onCreate.
   */
  private String flag = "";

  // 设置监听事件
  View.OnClickListener onClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      if (v == saveUserActivityImageButton) //保存
      {
        // 隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the focused view's window token before any toast or
        // request.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);

        String activityContent = activityContentEditText.getText().toString();

        // Empty content stops the save with a toast and sends no request.
        if (activityContent.isEmpty() || activityContent.equals("")) //保证跟进内容不为空
        {
          Toast.makeText(UserActivityAddActivity.this, "跟进内容不能为空", Toast.LENGTH_SHORT)
              .show();
        }
        else
        {
          if (activityTypeId.isEmpty() || activityTypeId.equals("")) //保证跟进方式被选
          {
            Toast.makeText(UserActivityAddActivity.this, "跟进方式未选择",
                Toast.LENGTH_SHORT).show();
          }
          else
          {
            saveUserActivityProgressBar.setVisibility(View.VISIBLE);

            // Each flag value selects its own route and id field name; any other flag posts
            // nothing, although the progress bar is already showing by then.
            if (flag.equals("salesClue"))
            {
              // names and values are positional pairs, so both arrays must keep the same order and
              // length.
              String names[] = {"store_id", "access_token", "car_problem_id",
                  "type_id", "content"};
              String values[] = {storeId, accessToken, carProblemId,
                  activityTypeId, activityContent};

              String url = "https://sapp.salesapp.example/v1_1_1/index.php?route=car/car_problem/add_user_activity";
              postHttpData(url, names, values);
            }

            if (flag.equals("salesOpportunity"))
            {
              String names[] = {"store_id", "access_token", "opportunity_id",
                  "type_id", "content"};
              String values[] = {storeId, accessToken, opportunityId,
                  activityTypeId, activityContent};

              String url = "https://sapp.salesapp.example/v1_1_1/index.php?route=car/opportunity/add_user_activity";
              postHttpData(url, names, values);
            }
          }
        }
      }
      // Closes without setting a result, so the caller gets no update flag.
      if (v == backImageButton) //返回上层
      {
        UserActivityAddActivity.this.finish();
        UserActivityAddActivity.this.overridePendingTransition(R.anim.in_from_left,
            R.anim.out_to_right);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) //页面布局
  {
    super.onCreate(savedInstanceState);

    super.setContentView(R.layout.user_activity_add);

    titleTextView = (TextView) findViewById(R.id.title_tv); //标题
    titleTextView.setText("添加跟进记录");
    activityContentEditText = (EditText) findViewById(R.id.activity_content_et); //跟进内容
    activityTypeIdLayoutView = findViewById(R.id.activity_type_id_layout);
    backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
    saveUserActivityImageButton = (ImageButton) findViewById(R.id.save_user_activity_ibtn);
    saveUserActivityProgressBar = (ProgressBar) findViewById(R.id.progressBar); //进度条
    activityTypeIdSpinner = (Spinner) findViewById(R.id.activity_type_id_spinner); //跟进方式
    activityTypeIdSpinner.setPrompt("请选择跟进方式");

    // The spinner labels come from Config.TYPE_ID, and their positions drive the type id mapping
    // below.
    activityTypeIdAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, Config.TYPE_ID);
    activityTypeIdAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    activityTypeIdSpinner.setAdapter(activityTypeIdAdapter);

    /*
     * 下拉实现,选中哪一项
     */
    activityTypeIdSpinner
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
          public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
          {
            // Restyles the selected row each time, relying on simple_spinner_item giving a
            // TextView.
            TextView tv = (TextView) view;

            tv.setTextColor(getResources().getColor(R.color.spinner_color)); //都是某一个颜色
            tv.setTextSize(14.0f); //字体大小
            // Maps the position to the type id that is sent: positions 0 to 4 send 1 to 5, and
            // position 5 sends 100; for example, position 2 sends "3".
            if(position==5)
            {
              activityTypeId = String.valueOf(100);
            }
            else
            {
              activityTypeId = String.valueOf(position + 1); //背后值传递给activityTypeId
            }
          }

          public void onNothingSelected(AdapterView<?> adapterView)
          {
            
          }
        });

    backImageButton.setOnClickListener(onClickListener);
    saveUserActivityImageButton.setOnClickListener(onClickListener);
    activityTypeIdLayoutView.setOnClickListener(onClickListener);

    sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE); //取storeId和accessToken
    storeId = sharedPreferences.getString("storeId", "");
    accessToken = sharedPreferences.getString("accessToken", "");

    Intent intent = getIntent();
    // Every caller must pass the "flag" extra, because equals is called on it directly below.
    flag = intent.getStringExtra("flag");

    if (flag.equals("salesClue"))
    {
      carProblemId = intent.getStringExtra("carProblemId"); //值传递
    }

    if (flag.equals("salesOpportunity"))
    {
      opportunityId = intent.getStringExtra("opportunityId");
    }
  }

  /*
   * 向服务器POST数据
   */
  public void postHttpData(String url, String names[], String values[])
  {
    AsyncPostData task = new AsyncPostData(this, url, names, values,new AsynCompleteListener<String>(){
      @Override
      public void taskCompleted(String result)
      {
        // A result of "cancel" is skipped; any other result is parsed as the server's JSON reply.
        if(!result.equals("cancel"))
        {
        decodeJsonData(result);
        }
      }});

    task.execute();
  }

  /*
   * 向服务器GET数据
   */
  public void getHttpData(String url)
  {
    AsyncGetData task = new AsyncGetData(this, url,new AsynCompleteListener<String>(){
      @Override
      public void taskCompleted(String result)
      {
        if(!result.equals("cancel"))
        {
        decodeJsonData(result);
        }
      }});

    task.execute();
  }

  /*
   * 解析JSON数据
   */
  public void decodeJsonData(String jsonString)
  {
    try
    {
      JSONObject jsonObject = new JSONObject(jsonString);
      // getInt throws when status is missing, which goes to the catch with the progress bar still
      // showing.
      int status = jsonObject.getInt("status");

      if (status == 1)
      {
        saveUserActivityProgressBar.setVisibility(View.GONE);
        Toast.makeText(UserActivityAddActivity.this, "添加销售机会跟进记录成功",
            Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(); //传递值为yes,通知上层更新
        intent.putExtra("isUpdate", "yes");
        // Result code 1000 with isUpdate "yes" tells the caller to reload its records.
        this.setResult(1000, intent);
        finish();
        overridePendingTransition(R.anim.in_from_left,
            R.anim.out_to_right);
      }
      else
      {
        // On failure the screen stays open with the text kept, so the user can correct it and save
        // again.
        saveUserActivityProgressBar.setVisibility(View.GONE);
        Common.showError(jsonObject, getApplicationContext());
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  // 按下键盘上返回按钮
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key closes the screen with the slide-out animation and no result; false is returned
    // for every key.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      finish();
      overridePendingTransition(R.anim.in_from_left,
          R.anim.out_to_right);
    }

    return false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Records page and session timing with the analytics agent; onPause ends the same page name.
    MobclickAgent.onPageStart("SplashScreen"); // 统计页面
    MobclickAgent.onResume(this); // 统计时长
  }

  @Override
  public void onPause()
  {
    super.onPause();
    MobclickAgent.onPageEnd("SplashScreen");
    MobclickAgent.onPause(this);
  }
}
