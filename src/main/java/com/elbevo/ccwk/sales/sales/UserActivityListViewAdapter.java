/*
 * Adapts a list of follow-up records, supplied by the caller, to ListView rows. Each record is a
 * HashMap keyed by "userActivityId", "type", "userName", "content" and "dateAdded". The adapter
 * keeps the list reference passed to its constructor, so addItem, deleteItem and cleanList change
 * that same list. None of them calls notifyDataSetChanged, so the caller must refresh the view.
 * getView reuses row views through a ViewHolder and picks an icon from the record's type text.
 */
package com.elbevo.ccwk.sales.sales;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;

import java.util.HashMap;
import java.util.List;

/*
 * 为listView添加跟进记录数据Adapter
 */
public class UserActivityListViewAdapter extends BaseAdapter
{
  private List<HashMap<String, Object>> dataList; //数组
  private Context mContext; //上下文

  @Override
  public int getCount()
  {
    return dataList.size();
  }

  @Override
  public HashMap<String, Object> getItem(int position)
  {
    return dataList.get(position);
  }

  /**
   * Removes by index from the shared list; a position outside the list makes the list's remove
   * method throw.
   */
  public void deleteItem(int position)
  {
    dataList.remove(position);
  }

  @Override
  public long getItemId(int position)
  {
    // The position serves as the ID, so IDs shift after deleteItem.
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder = null;

    // A new row is inflated and its views cached in a holder; a recycled row takes the holder from
    // its tag.
    if (convertView == null)
    {
      holder = new ViewHolder();

      convertView = LayoutInflater.from(mContext).inflate(
          R.layout.user_activity_list_item, null);
      holder.userActivityIdTextView = (TextView) convertView.findViewById(R.id.user_activity_id_tv);
      holder.typeTextView = (TextView) convertView.findViewById(R.id.type_tv); //跟进方式
      holder.userNameTextView = (TextView) convertView.findViewById(R.id.username_tv); //跟进人
      holder.contentTextView = (TextView) convertView.findViewById(R.id.content_tv);  //跟进内容
      holder.dateAddedTextView = (TextView) convertView.findViewById(R.id.date_added_tv); //日期
      holder.typeImageView = (ImageView) convertView.findViewById(R.id.type_iv); //跟进方式图标

      convertView.setTag(holder);
    }

    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    // 显示listView子项对应的内容
    holder.userActivityIdTextView.setText((String) getItem(position).get(
        "userActivityId"));

    holder.typeTextView.setText((String) getItem(position).get("type"));
    // String concatenation is used here instead of a cast, so any value type under "userName" is
    // shown after the prefix.
    holder.userNameTextView.setText("跟进人:" + getItem(position).get("userName"));
    holder.contentTextView.setText((String) getItem(position).get("content"));
    holder.dateAddedTextView
        .setText((String) getItem(position).get("dateAdded"));

    /*
     * 显示销售机会的跟进方式对应的图片
     */
    if (((String) getItem(position).get("type")).equals("到店沟通"))
    {
      holder.typeImageView.setImageResource(R.drawable.activity_store);
    }

    if (((String) getItem(position).get("type")).equals("电话"))
    {
      holder.typeImageView.setImageResource(R.drawable.activity_mobile);
    }

    if (((String) getItem(position).get("type")).equals("微信"))
    {
      holder.typeImageView.setImageResource(R.drawable.activity_weixin);
    }

    if (((String) getItem(position).get("type")).equals("短信"))
    {
      holder.typeImageView.setImageResource(R.drawable.activity_sms);
    }

    if (((String) getItem(position).get("type")).equals("QQ"))
    {
      holder.typeImageView.setImageResource(R.drawable.activity_qq);
    }

    if (((String) getItem(position).get("type")).equals("其它"))
    {
      holder.typeImageView.setImageResource(R.drawable.activity_other);
    }
  
    return convertView;
  }

  /*
   * 在界面上显示文本，放置在ViewHolder内，方便取用
   */
  final class ViewHolder
  {
    TextView userActivityIdTextView;
    TextView typeTextView;
    TextView userNameTextView;
    TextView contentTextView;
    TextView dateAddedTextView;
    ImageView typeImageView;
  }

  // 列表适配器
  public UserActivityListViewAdapter(Context context,
      List<HashMap<String, Object>> dataList)
  {
    mContext = context;
    this.dataList = dataList;
  }

  // 添加数据
  public void addItem(String userActivityId, String type, String content, String userName, String dateAdded)
  {
    // These keys must match the ones getView reads, or the rows show empty text.
    HashMap<String, Object> map = new HashMap<String, Object>();

    map.put("content", content);
    map.put("userActivityId", userActivityId);
    map.put("dateAdded", dateAdded);
    map.put("userName",userName);
    map.put("type",type);
    dataList.add(map);
  }

  public void cleanList()
  {
    // Empties the shared list in place, so the caller's reference stays valid and becomes empty.
    final int count = getCount();
    if (count > 0)
    {
      dataList.removeAll(dataList);
    }
  }
}
