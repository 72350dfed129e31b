/*
 * Shows the follow-up records of a reminder event in a list. Each row is a map with string values
 * under "reminderEventRecordId", "title", "content", "userName", "dateAdded", "isWxNotify" and
 * "endStatus". getView reuses row views through a ViewHolder stored as the view's tag and picks a
 * status icon from endStatus and isWxNotify. The constructor keeps the caller's list itself, so
 * addItem, deleteItem and cleanList change that list, and none of them notifies the view.
 */
package com.elbevo.ccwk.sales.reminder;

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

/**
 * 提醒管理详情跟进记录列表适配器
 */
public class ReminderEventRecordListViewAdapter
  extends BaseAdapter
{
  private Context mContext;

  public ReminderEventRecordListViewAdapter(Context context, List<HashMap<String, Object>> dataList)
  {
    this.mContext = context;
    this.dataList = dataList;
  }

  private List<HashMap<String, Object>> dataList = null;



  public int getCount()
  {
    return this.dataList.size();
  }

  public HashMap<String, Object> getItem(int position)
  {
    return this.dataList.get(position);
  }

  public long getItemId(int position)
  {
    // The row id is simply the position.
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder viewHolder;
    // A row layout is inflated only when the list offers no recycled view; a recycled view brings
    // its holder back through the tag.
    if (convertView == null)
    {
      viewHolder = new ViewHolder();
      convertView = LayoutInflater.from(this.mContext).inflate(R.layout.reminder_event_record_list_item, null);
      viewHolder.reminderEventRecordIdTextView = (TextView)convertView.findViewById(R.id.reminder_event_record_id_tv);//跟进记录id
      viewHolder.titleTextView = (TextView)convertView.findViewById(R.id.title_tv);//跟进标题
      viewHolder.contentTextView = (TextView)convertView.findViewById(R.id.content_tv);//跟进内容
      viewHolder.userNameTextView = (TextView)convertView.findViewById(R.id.username_tv);//跟进员工用户名
      viewHolder.dateAddedTextView = (TextView)convertView.findViewById(R.id.date_added_tv);//跟进日期
      viewHolder.typeImageView = (ImageView)convertView.findViewById(R.id.type_iv);//跟进状态图标
      convertView.setTag(viewHolder);
    }
    else
    {
      viewHolder = (ViewHolder)convertView.getTag();
    }
    //设置显示的内容
    viewHolder.reminderEventRecordIdTextView.setText((String)getItem(position).get("reminderEventRecordId"));//跟进记录id
    viewHolder.titleTextView.setText((String)getItem(position).get("title"));//跟进标题
    viewHolder.contentTextView.setText((String)getItem(position).get("content"));//跟进内容
    viewHolder.userNameTextView.setText((String)getItem(position).get("userName"));//跟进员工用户名
    viewHolder.dateAddedTextView.setText((String)getItem(position).get("dateAdded"));//跟进日期

    String isWxNotify = (String)getItem(position).get("isWxNotify"); //是否微信提醒
    // Both values must be non-null strings, since equals is called on them below.
    String endStatus = (String)getItem(position).get("endStatus");//跟进结果 1成功2失败其他没结果
    // The icon is a check for "1" and a frown for "2". For "0" it is a coffee cup when isWxNotify
    // is "0" and the weixin icon when it is "1". Any other combination also falls back to the
    // weixin icon.
    if (endStatus.equals("1"))
    {
      viewHolder.typeImageView.setImageResource(R.drawable.fa_check);
    }
    else if (endStatus.equals("2"))
    {
      viewHolder.typeImageView.setImageResource(R.drawable.fa_frown);
    }
    else if (endStatus.equals("0") && isWxNotify.equals("0"))
    {
      viewHolder.typeImageView.setImageResource(R.drawable.fa_coffee);
    }
    else if (endStatus.equals("0") && isWxNotify.equals("1"))
    {
      viewHolder.typeImageView.setImageResource(R.drawable.fa_weixin);
    }
    else
    {
      viewHolder.typeImageView.setImageResource(R.drawable.fa_weixin);
    }
    return convertView;
  }

  public void deleteItem(int position)
  {
    this.dataList.remove(position);
  }

  public void addItem(String reminderEventRecordId, String title, String content, String userName, String dateAdded, String isWxNotify, String endStatus)
  {
    HashMap<String, Object> map = new HashMap<>();
    map.put("reminderEventRecordId", reminderEventRecordId);
    map.put("title", title);
    map.put("content", content);
    map.put("userName", userName);
    map.put("dateAdded", dateAdded);
    map.put("isWxNotify", isWxNotify);
    map.put("endStatus", endStatus);
    this.dataList.add(map);
  }

  public void cleanList()
  {
    int size = this.dataList.size();
    if (size > 0)
      this.dataList.removeAll(this.dataList);
  }

   /**
    * Holds one row's child views so a recycled row can be filled without looking them up again.
    */
   final class ViewHolder
  {
     TextView reminderEventRecordIdTextView;
     TextView titleTextView;
     TextView contentTextView;
     TextView userNameTextView;
     TextView dateAddedTextView;
     ImageView typeImageView;
  }
}
