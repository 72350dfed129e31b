/*
 * Shows the store's sales opportunity categories as a two-level expandable list, with each
 * category's product names beneath it, and returns the tapped category and product to the calling
 * screen. onCreate wires the views, reads storeId and accessToken from the "ccwk" preferences,
 * builds the request URL and calls getHttpData. The callback of getHttpData hands the response
 * text to decodeJsonData. decodeJsonData fills two parallel lists held by the activity:
 * opportunityNameList for the groups and productNameList for each group's children. It then
 * notifies the inner adapter, which reads those same lists on every call. Both lists must stay the
 * same length, because the adapter and the child-click handler index productNameList by group
 * position.
 */
package com.elbevo.ccwk.sales.sales;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择销售产品
 *
 */
public class SelectOpportunityActivity extends Activity
{
  private TextView titleTextView;
  private ImageButton backImageButton;
  /**
   * Group labels; the entry at index i belongs with the entry at index i of productNameList.
   */
  private List<String> opportunityNameList;
  /**
   * One inner list of product names per category, appended in the same parsing loop as
   * opportunityNameList so the positions line up.
   */
  private List<List<String>> productNameList;
  /**
   * Scratch list used while parsing; a fresh ArrayList replaces it for each category, so each
   * group gets its own list object instead of all groups sharing one.
   */
  private List<String> productNameSubList;
  private ExpandableListView opportunityCategoriesExpandableListView;
  private OpportunityExpandableListViewAdapter opportunityExpandableListViewAdapter;
  private ProgressBar opportunityCategoriesExpandableListViewProgressBar;
  private SharedPreferences sharedPreferences;
  private String storeId;
  private String url ="";
  private String accessToken;
  // 设置按钮监听
  View.OnClickListener onClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Only the back button is handled here; it closes the screen without calling setResult, so
      // no selection goes back to the caller.
      if (v == backImageButton)  //返回
      {
        SelectOpportunityActivity.this.finish();
        SelectOpportunityActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    super.setContentView(R.layout.select_opportunity);

    titleTextView = (TextView) findViewById(R.id.title_tv); //标题
    titleTextView.setText("销售产品");

    backImageButton = (ImageButton) findViewById(R.id.back_ibtn); //回退按钮
    backImageButton.setOnClickListener(onClickListener);

    opportunityNameList = new ArrayList<String>(); //存销售项名称
    productNameSubList = new ArrayList<String>(); //存产品名称
    productNameList = new ArrayList<List<String>>(); //存放一个销售项下面的产品列表
    opportunityCategoriesExpandableListViewProgressBar = (ProgressBar) findViewById(R.id.progressBar); //进度条
    // Stays visible until decodeJsonData has parsed a response and read its status.
    opportunityCategoriesExpandableListViewProgressBar.setVisibility(View.VISIBLE);
    opportunityCategoriesExpandableListView = (ExpandableListView) findViewById(R.id.select_opportunity_list); //可收缩列表
    // The adapter reads the activity's lists directly, so it shows nothing until decodeJsonData
    // fills them and calls notifyDataSetChanged.
    opportunityExpandableListViewAdapter = new OpportunityExpandableListViewAdapter(this); //可收缩列表数据适配器
    opportunityCategoriesExpandableListView.setAdapter(opportunityExpandableListViewAdapter);

    // 二级列表带返回值
    opportunityCategoriesExpandableListView
            .setOnChildClickListener(new ExpandableListView.OnChildClickListener()
            {
              @Override
              public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
              {
                // groupPosition and childPosition index the same parallel lists that the adapter
                // displays, so the returned names match the tapped row.
                String opportunity = opportunityNameList.get(groupPosition); //获取销售项名称
                String product = productNameList.get(groupPosition).get(childPosition); //获取销售项内商品名称
                Intent intent = new Intent(SelectOpportunityActivity.this, SalesOpportunityDetailActivity.class);
                intent.putExtra("opportunity", opportunity);
                intent.putExtra("product", product);
                // The chosen names go back under the extras "opportunity" and "product" with
                // result code 1003; the intent is only a result carrier and starts no activity.
                SelectOpportunityActivity.this.setResult(1003, intent); //返回数据
                SelectOpportunityActivity.this.finish();
                SelectOpportunityActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); //转出动画

                return false;

              }
            });

    /**
     * 监听是否有父项点开
     */
    opportunityCategoriesExpandableListView
            .setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
            {
              @Override
              public void onGroupExpand(int groupPosition)
              {
                // Collapses every group except the one just opened, so at most one category is
                // open; for example, expanding group 2 of 4 collapses groups 0, 1 and 3.
                for (int i = 0; i < opportunityNameList.size(); i++)
                {
                  /**
                   * 展开一个其它的关闭
                   */
                  if (groupPosition != i)
                  {
                    opportunityCategoriesExpandableListView
                            .collapseGroup(i);
                  }
                }
              }
            });

    opportunityCategoriesExpandableListView.setGroupIndicator(getResources()
            .getDrawable(R.drawable.expander_floder));

    // 设置按钮距离控件右边距
    int width = getWindowManager().getDefaultDisplay().getWidth();
    // Places the expand indicator between 35 and 20 pixels from the right edge; on a
    // 720-pixel-wide display the bounds are 685 to 700.
    opportunityCategoriesExpandableListView.setIndicatorBounds(width - 35, width
            - 20);

    sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE); //获取存放数据
    // The store id and token come from shared preferences and are appended to the query string as
    // they are, without URL encoding.
    storeId = sharedPreferences.getString("storeId", "");
    accessToken = sharedPreferences.getString("accessToken", "");
    //设置产品包的接口
    url = "https://sapp.salesapp.example/v1_1_1/index.php?route=car/opportunity/get_opportunity_setting&store_id=" + storeId + "&access_token=" + accessToken;
    getHttpData(url); //呼叫接口
  }

  //呼叫接口
  public void getHttpData(String url)
  {
    AsyncGetData task = new AsyncGetData(this, url,new AsynCompleteListener<String>(){
      @Override
      public void taskCompleted(String result)
      {
        // A result of "cancel" is ignored, which leaves the progress bar showing and the list
        // empty; every other result is parsed as JSON.
        if(!result.equals("cancel"))
        {
        decodeJsonData(result); //逻辑操作
        }
      }});
    task.execute();
  }

  //逻辑操作
  public void decodeJsonData(String jsonString)
  {
    try
    {
      JSONObject jsonObject = new JSONObject(jsonString);
      // getInt throws a JSONException when status is missing, which jumps to the catch before the
      // progress bar is hidden.
      int status = jsonObject.getInt("status");
      // Hidden for any status that parses, whether or not the request succeeded.
      opportunityCategoriesExpandableListViewProgressBar.setVisibility(View.GONE); //获得数据进度条不显示
      if(status==1)
      {
        // Without an opportunity_categories key the lists stay empty and the adapter is not
        // notified.
        if(jsonObject.has("opportunity_categories"))
        {
          JSONArray categoryJsonArray = jsonObject.getJSONArray("opportunity_categories"); //销售项数组
          //遍历销售项数组
          for(int i=0; i<categoryJsonArray.length(); i++)
          {
            JSONObject categoryJsonObject = categoryJsonArray.getJSONObject(i);
            String name = categoryJsonObject.getString("name");
            opportunityNameList.add(name); //销售项名字
            productNameSubList = new ArrayList<String>(); //每次产品名清空
            // A category with no products key still gets an empty child list, so both lists keep
            // the same length.
            if(categoryJsonObject.has("products"))
            {
              JSONArray productJsonArray = categoryJsonObject.getJSONArray("products");
              //遍历销售项下面的产品数组
              for(int j =0; j<productJsonArray.length(); j++)
              {
                JSONObject productJsonObject = productJsonArray.getJSONObject(j);
                String productName = productJsonObject.getString("name");
                productNameSubList.add(productName); //存到产品List里
              }
            }
            productNameList.add(productNameSubList); //产品列表，没有产品时为空列表，与销售项一一对应
          }
          opportunityExpandableListViewAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        // Any status other than 1 passes the whole response object to Common.showError.
        Common.showError(jsonObject, getApplicationContext());
      }
    }
    catch (JSONException e)
    {
      // If parsing fails partway, the categories already added stay in the lists, but the adapter
      // is not notified of them.
      e.printStackTrace();
    }

  }

  // 按下键盘上返回按钮
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) // 参数1：键盘码；参数二：键盘事件
  {
    // The back key closes the screen with the same slide-out animation as the back button; the
    // method returns false for every key.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      finish();
      overridePendingTransition(R.anim.in_from_left,
              R.anim.out_to_right);
    }

    return false;
  }

  /**
   * 展开列表
   */
  class OpportunityExpandableListViewAdapter extends BaseExpandableListAdapter
  {
    /**
     * Used only to get a LayoutInflater for the group and child rows.
     */
    private Context context;  //上下文

    public OpportunityExpandableListViewAdapter(Context context)
    {
      this.context = context;
    }

    @Override
    public int getGroupCount() //得到组的总数
    {
      return opportunityNameList.size(); //销售项名称
    }

    @Override
    public int getChildrenCount(int groupPosition) //得到子项的个数
    {
      // Indexes productNameList by group position, so it relies on decodeJsonData having added one
      // child list for each group name.
      return productNameList.get(groupPosition).size(); //销售项下面的产品名称
    }

    @Override
    public Object getGroup(int groupPosition) //取得组数据项对象
    {
      return opportunityNameList.get(groupPosition); //销售项名称
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) //取得指定组的指定子项对象
    {
      return productNameList.get(groupPosition).get(childPosition); //具体到某一条产品名称
    }

    @Override
    public long getGroupId(int groupPosition) //取得指定组的ID，该ID必须在组中是唯一的,一般是第几个
    {
      // List positions serve as IDs; a child ID is only unique within its own group.
      return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) //取得指定组的指定子项ID，该ID必须在组中是唯一的
    {
      return childPosition;
    }

    /*
     * Whether the child and group IDs are stable across changes to the
     * underlying data.
     */
    @Override
    public boolean hasStableIds()
    {
      return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
      return true;
    }

    //得到每个小项的视图,convertView传过来复用
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup arg4)
    {
      ItemHolder itemHolder = null;
      // A new row is inflated and its TextView cached in a holder; a recycled row takes its holder
      // from the view tag instead.
      if (convertView == null)
      {
        convertView = LayoutInflater.from(context).inflate(
            R.layout.product_name_item, null);
        itemHolder = new ItemHolder();
        itemHolder.productNameTextView = (TextView) convertView.findViewById(R.id.product_name_tv); //小项那个产品名称
       
        convertView.setTag(itemHolder); //设置为数据对象
      }
      else
      {
        itemHolder = (ItemHolder) convertView.getTag(); //取数据显示
      }
      // The text is set on every call because a recycled row may still show another product's
      // name.
      itemHolder.productNameTextView.setText( //设置具体某条的产品名
          productNameList.get(groupPosition).get(childPosition));
      return convertView;
    }
    
    //得到每个组的视图
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup arg3)
    {
      GroupHolder groupHolder = null;
      if (convertView == null)
      {  
        convertView = LayoutInflater.from(context).inflate(
            R.layout.opportunity_name_item, null);
        groupHolder = new GroupHolder();
        groupHolder.opportunityNameTextView = (TextView) convertView
            .findViewById(R.id.opportunity_name_tv);
    
        convertView.setTag(groupHolder);
      }
      else
      {
        groupHolder = (GroupHolder) convertView.getTag();
      }

      // The label is set on every call, for the same recycling reason as the child rows.
      groupHolder.opportunityNameTextView.setText(opportunityNameList.get(groupPosition));
      return convertView;
    }

    /*
     * 视图1,显示销售项名称
     */
    class GroupHolder
    {
      public TextView opportunityNameTextView;
    }

    /*
     * 视图2,显示产品名称
     */
    class ItemHolder
    {
      public TextView productNameTextView;
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Reports page start and resume to the analytics agent under the page name "SplashScreen";
    // onPause ends that same page name.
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
