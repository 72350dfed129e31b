/*
 * Collects one follow-up record for a reminder event and posts it to the server. onCreate wires
 * the views, sets the finished toggle from the "type" extra, and reads the store id and token from
 * the "ccwk" preferences. The toggle, radio buttons, spinner and two picker screens write into
 * shared fields: typeId, isFinished, resultStatus, reason and visitContent. The save click checks
 * those fields, builds parallel name and value arrays and calls postHttpData, whose callback
 * passes the reply to decodeJsonData. On status 1 the screen returns result code 1000 with the
 * isFinished flag and closes.
 */
package com.elbevo.ccwk.sales.reminder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.vipuser.VisitContentActivity;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.tool.Config;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;
import com.zcw.togglebutton.ToggleButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加提醒事件跟进记录类
 */
public class ReminderEventRecordAddActivity
  extends Activity
{
  private ImageButton backImageButton;
  private RadioButton failedRadioButton;
  private EditText otherReasonEditText;
  private View reminderResultLayoutView;
  private TextView reasonTextView;
  private View reminderFailedReasonLayoutView;
  private ToggleButton reminderIsFinishedToggleButton;
  private ProgressBar saveReminderVisitHistoryProgressBar;
  private ImageButton saveVisitHistoryImageButton;
  private RadioButton successRadioButton;
  private TextView titleTextView;
  private ArrayAdapter<String> typeIdAdapter;
  private Spinner typeIdSpinner;
  private View visitHistoryContentLayoutView;
  private TextView visitHistoryContentTextView;
  private String storeId = "";
  private String accessToken = "";
  private String reminderEventId = "";
  /**
   * "0" means no follow-up type has been chosen; the save click refuses to post while it is still
   * "0".
   */
  private String typeId = "0";
  /**
   * Text sent as "content": it comes from the content screen, or on save it is overwritten by the
   * result text when the reminder is finished.
   */
  private String visitContent = "";
  /**
   * Failure reason name from the reason picker, sent as failed_reason_name; the value "其它"
   * switches to the free-text field.
   */
  private String reason = "";
  /**
   * 1 while the finished toggle is on, 0 otherwise; it is posted as is_finished and returned to
   * the caller.
   */
  private int isFinished = 0;
  /**
   * 0 means no result chosen, 1 success, 2 failure; it is set only by the radio clicks and reset
   * when the toggle goes off.
   */
  private int resultStatus = 0;
  private SharedPreferences sharedPreferences;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    super.setContentView(R.layout.reminder_event_record_add);

    this.titleTextView = (TextView)findViewById(R.id.title_tv);
    this.titleTextView.setText("添加跟进记录");
    this.saveReminderVisitHistoryProgressBar = (ProgressBar)findViewById(R.id.progressBar);
    this.reminderIsFinishedToggleButton = (ToggleButton)findViewById(R.id.reminder_is_finished_tb);
    this.reminderResultLayoutView = findViewById(R.id.remider_result_layout);
    this.successRadioButton = (RadioButton)findViewById(R.id.success_rb);
    this.failedRadioButton = (RadioButton)findViewById(R.id.failed_rb);
    this.visitHistoryContentTextView = (TextView)findViewById(R.id.visit_history_comtent_tv);
    this.reasonTextView = (TextView)findViewById(R.id.reminder_failed_reason_tv);
    this.otherReasonEditText = (EditText)findViewById(R.id.other_reason_et);
    this.typeIdSpinner = (Spinner)findViewById(R.id.visit_history_type_spinner);
    this.visitHistoryContentLayoutView = findViewById(R.id.visit_history_comtent_layout);
    this.reminderFailedReasonLayoutView = findViewById(R.id.reminder_failed_reason_layout);
    this.backImageButton = (ImageButton)findViewById(R.id.back_ibtn);
    this.saveVisitHistoryImageButton = (ImageButton)findViewById(R.id.save_visit_history_ibtn);

    // One shared listener serves all six views, and onClick tells them apart by object identity.
    this.saveVisitHistoryImageButton.setOnClickListener(this.onClickListener);
    this.backImageButton.setOnClickListener(this.onClickListener);
    this.visitHistoryContentLayoutView.setOnClickListener(this.onClickListener);
    this.reminderFailedReasonLayoutView.setOnClickListener(this.onClickListener);
    this.successRadioButton.setOnClickListener(this.onClickListener);
    this.failedRadioButton.setOnClickListener(this.onClickListener);

    this.typeIdSpinner.setPrompt("请选择跟进方式");
    this.typeIdAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Config.TYPE_ID);
    this.typeIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.typeIdSpinner.setAdapter(this.typeIdAdapter);
    this.typeIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // The cast relies on each spinner item view being the TextView built from
        // simple_spinner_item.
        TextView typeIdTextView = (TextView)view;
        typeIdTextView.setTextColor(getResources().getColor(R.color.spinner_color));
        typeIdTextView.setTextSize(14);
        // Position 5 maps to "100" (5 + 95); every other position shifts by one, so position 0
        // gives "1". No item ever maps to the "0" that means nothing selected.
        if (position == 5)
          typeId = String.valueOf(position + 95);
        else
          typeId = String.valueOf(position + 1);
      }

      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });
    this.reminderIsFinishedToggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged()
    {
      public void onToggle(boolean on)
      {
        // When finished, the content row is replaced by the success/failure choice.
        if (on)
        {
          isFinished = 1;
          visitHistoryContentLayoutView.setVisibility(View.GONE);
          reminderResultLayoutView.setVisibility(View.VISIBLE);
          reminderFailedReasonLayoutView.setVisibility(View.GONE);
        }
        else
        {
          isFinished = 0;
          // Clearing the result and both radio buttons means that turning the toggle back on
          // requires a new result choice before saving.
          resultStatus = 0;
          successRadioButton.setChecked(false);
          failedRadioButton.setChecked(false);
          reminderResultLayoutView.setVisibility(View.GONE);
          visitHistoryContentLayoutView.setVisibility(View.VISIBLE);
          reminderFailedReasonLayoutView.setVisibility(View.GONE);
        }
      }
    });
    //接收上个界面传进来的值
    Intent intent = getIntent();
    this.reminderEventId = intent.getStringExtra("reminderEventId");
    String type = intent.getStringExtra("type");
    // The "type" extra must be present, since getStringExtra returns null for a missing key and
    // equals would then throw. Values other than "finish" and "add" leave the layout as inflated.
    if (type.equals("finish"))
    {
      this.reminderIsFinishedToggleButton.setToggleOn();
      this.isFinished = 1;
      this.visitHistoryContentLayoutView.setVisibility(View.GONE);
      this.reminderResultLayoutView.setVisibility(View.VISIBLE);
    }
    else if (type.equals("add"))
    {
      this.reminderIsFinishedToggleButton.setToggleOff();
      this.isFinished = 0;
      this.resultStatus = 0;
      this.reminderResultLayoutView.setVisibility(View.GONE);
      this.visitHistoryContentLayoutView.setVisibility(View.VISIBLE);
    }
    // Missing credentials become empty strings and are still posted.
    this.sharedPreferences = super.getSharedPreferences("ccwk", MODE_PRIVATE);
    this.storeId = this.sharedPreferences.getString("storeId", "");
    this.accessToken = this.sharedPreferences.getString("accessToken", "");
  }
  /**
   * 返回值的监听
   * @param requestCode 请求码
   * @param resultCode 结果码
   * @param data 返回的意图
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Branches on resultCode rather than requestCode because both picker screens are started with
    // request code 10. Code 1001 carries "reason" and 1002 carries "content"; any other code
    // leaves the state unchanged.
    switch (resultCode)
    {
    case 1001:
      this.reason = data.getExtras().getString("reason");
      this.reasonTextView.setText(this.reason);
      // Picking "其它" reveals the free-text field, whose trimmed text is then used as the failure
      // content on save.
      if (this.reason.equals("其它"))
        this.otherReasonEditText.setVisibility(View.VISIBLE);
      else
        this.otherReasonEditText.setVisibility(View.GONE);
      break;
    case 1002:
      this.visitContent = data.getExtras().getString("content");
      // Only the preview is cut: a 20-character text shows its first 12 characters plus "...",
      // while visitContent keeps the full text for posting.
      if (this.visitContent.length() > 12)
        this.visitHistoryContentTextView.setText(this.visitContent.substring(0, 12) + "...");
      else
        this.visitHistoryContentTextView.setText(this.visitContent);
    }
  }
  /**
   * 联网提交数据
   * @param url 地址
   * @param names 参数名数组
   * @param values 与参数名对应的值数组
   */
  public void postHttpData(String url, String[] names, String[] values)
  {
    // The progress bar is hidden again once the reply is parsed, also when it is no JSON with a "status" field.
    this.saveReminderVisitHistoryProgressBar.setVisibility(View.VISIBLE);
    AsyncPostData asyncPostData = new AsyncPostData(this, url, names, values, new AsynCompleteListener<String>()
      {

        public void taskCompleted(String result)
        {
          // A "cancel" result is not parsed at all.
          if (!result.equals("cancel"))
            decodeJsonData(result);
        }
      });
    asyncPostData.execute();
  }
  /**
   * 解析返回过来的数据
   * @param json 返回过来的json数据
   */
  public void decodeJsonData(String json)
  {
    try
    {
      JSONObject jsonObject = new JSONObject(json);
      // A reply without "status" throws here and ends in the catch below, which reports the failure.
      int status = jsonObject.getInt("status");
      this.saveReminderVisitHistoryProgressBar.setVisibility(View.GONE);
      // On success, result code 1000 tells the calling screen a record was saved, and the
      // isFinished extra tells it whether the reminder was closed.
      if (status == 1)
      {
        Toast.makeText(this, "保存跟进记录成功", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.putExtra("isFinished", this.isFinished);
        setResult(1000, intent);
        super.finish();
        //设置返回动作,参数1进入Activity动画资源ID，参数2退出Activity动画资源ID
        super.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
      }
      else
      {
        // For any other status, the parsed reply is passed to Common.showError to report the
        // error.
        Common.showError(jsonObject, getApplicationContext());
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      this.saveReminderVisitHistoryProgressBar.setVisibility(View.GONE);
      Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show();
    }
  }
  /**
   * 点击事件监听
   */
  View.OnClickListener onClickListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // Each radio click unchecks the other button and records the choice. Success hides the
      // reason row and failure shows it.
      if (v == successRadioButton)
      {
        failedRadioButton.setChecked(false);
        reminderFailedReasonLayoutView.setVisibility(View.GONE);
        resultStatus = 1;
      }
      if (v == failedRadioButton)
      {
        successRadioButton.setChecked(false);
        reminderFailedReasonLayoutView.setVisibility(View.VISIBLE);
        resultStatus = 2;
      }
      if (v == backImageButton)
      {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
      }
      if (v == visitHistoryContentLayoutView)
      {
        Intent intent = new Intent(ReminderEventRecordAddActivity.this, VisitContentActivity.class);
        // The current visitContent is passed along under "content", together with an intentType
        // tag naming this flow.
        intent.putExtra("intentType", "ReminderVisitHistoryAddActivity");
        intent.putExtra("content", visitContent);
        startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

      }
      if (v == reminderFailedReasonLayoutView)
      {
        Intent intent = new Intent(ReminderEventRecordAddActivity.this, ReminderFailedReasonActivity.class);
        startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
      }
      if (v == saveVisitHistoryImageButton)
      {
        // Validation runs in order: type chosen, then (if finished) a result, then (if failed) a
        // reason, then non-empty content. Each failed check shows a toast and posts nothing.
        if (typeId.equals("0"))
        {
          Toast.makeText(ReminderEventRecordAddActivity.this, "跟进类型不能为空", Toast.LENGTH_SHORT).show();
        }else {
          String otherReason = "";
          if (isFinished == 1) {
            if (resultStatus == 0) {
              Toast.makeText(ReminderEventRecordAddActivity.this, "请选择提醒结果", Toast.LENGTH_SHORT).show();
              return;
            }
            if (resultStatus == 1)
            {
              visitContent = "成功";
            }
            else if (resultStatus == 2)
            {
              // Example: a failure with reason "其它" and field text "  no answer " posts content
              // "no answer" with the same text as failed_reason_content. With any other picked
              // reason, that reason becomes the content and otherReason stays "".
              if (reason.isEmpty() || reason.equals("其它"))
              {
                //这里拿到editText的值
                otherReason = otherReasonEditText.getText().toString().trim();
                if (otherReason.isEmpty())
                {
                  Toast.makeText(ReminderEventRecordAddActivity.this, "失败原因不能为空", Toast.LENGTH_SHORT).show();
                  return;
                }
                visitContent = otherReason;
              }else {
                visitContent = reason;
              }
            }
          }
          // When the reminder is not finished, this is the only check on the text chosen in the
          // content screen.
          if (visitContent.equals("") || visitContent.isEmpty())
          {
            Toast.makeText(ReminderEventRecordAddActivity.this, "跟进内容不能为空", Toast.LENGTH_SHORT).show();
          }else {
            System.out.println("visitContent:" + visitContent);
            //向服务器提交跟进记录
            String[] names = {"store_id", "access_token", "reminder_event_id", "content", "type_id", "is_finished", "result_status", "failed_reason_name", "failed_reason_content"};
            // Each value must stay at the same index as its name in names, because the two arrays
            // are paired by position.
            String[] values = {storeId, accessToken, reminderEventId, visitContent, typeId, String.valueOf(isFinished), String.valueOf(resultStatus), reason, otherReason };
            postHttpData("https://api.example/v1_1_1/index.php?route=reminder/reminder/add_visit_history", names, values);
          }
        }
      }
    }
  };

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    //当按下手机自带的返回键时
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      super.finish();
      super.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
    // Returns false for every key, after closing the screen with the slide-out animation when the
    // key is back.
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The page start call here is paired with the page end call in onPause, so analytics time each
    // visit to the screen.
    MobclickAgent.onPageStart("SplashScreen");
    MobclickAgent.onResume(this);
  }
  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd( "SplashScreen");
    MobclickAgent.onPause(this);
  }
}
