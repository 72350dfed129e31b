/*
 * Lays out reminder rows for a ListView from a list of maps that the adapter shares with its
 * caller rather than copying. addItem appends a row and cleanList empties the list, and neither
 * one notifies the view, so the caller calls notifyDataSetChanged afterwards. getView inflates
 * reminder_list_item only for views it cannot recycle and caches their text views in a ViewHolder
 * kept as the view's tag. It then fills those views from the row's string entries and marks
 * finished reminders with (已结束).
 */
package com.elbevo.ccwk.sales.reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;

import java.util.HashMap;
import java.util.List;

public class ReminderListViewAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * The same list object passed in by the caller, so changes made through either side are seen
	 * by the other.
	 */
	private List<HashMap<String,Object>> dataList;

	public ReminderListViewAdapter(Context context, List<HashMap<String,Object>> dataList)
	{
		mContext = context;
		this.dataList = dataList;
	}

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

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so an id does not stay with its row after rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A recycled view already carries its ViewHolder in the tag, so the findViewById lookups
		// run only for newly inflated rows.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.reminder_list_item, null);
			holder.reminderIdTextView = (TextView)convertView.findViewById(R.id.reminder_id_tv);
			holder.nameTextView = (TextView)convertView.findViewById(R.id.name_tv);
			holder.dateTextView = (TextView)convertView.findViewById(R.id.date_remind_tv);
			holder.reminderTypeNameTextView = (TextView)convertView.findViewById(R.id.reminder_type_name_tv);
			holder.repeatTypeNameTextView = (TextView)convertView.findViewById(R.id.repeat_type_name_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		String isFinished = (String)getItem(position).get("isFinished");
		// Only the exact string "1" counts as finished; any other value shows the plain type name.
		if(isFinished.equals("1")){
			holder.reminderTypeNameTextView.setText((String)getItem(position).get("reminderTypeName")+"(已结束)");
		}else{
			holder.reminderTypeNameTextView.setText((String)getItem(position).get("reminderTypeName"));
		}
		holder.nameTextView.setText((String)getItem(position).get("name"));
		holder.reminderIdTextView.setText((String)getItem(position).get("reminderId"));
		
		holder.dateTextView.setText((String)getItem(position).get("date"));
		holder.repeatTypeNameTextView.setText((String)getItem(position).get("repeatTypeName"));
		
		return convertView;
	}

	/**
	 * Each value is stored under a fixed key that getView reads back. The parameter order differs
	 * from the order of the put calls, so callers must pass reminderId first and isFinished last.
	 */
	public void addItem(String reminderId, String name, String date, String reminderTypeName, String repeatTypeName, String isFinished){
		HashMap<String, Object> temp = new HashMap<String, Object>();
		temp.put("isFinished", isFinished);
		temp.put("reminderId", reminderId);
		temp.put("name", name);
		temp.put("date", date);
		temp.put("reminderTypeName", reminderTypeName);
		temp.put("repeatTypeName", repeatTypeName);	
		
		dataList.add(temp);
	}
	public void cleanList(){
		int size = dataList.size();
		if(size>0){
			// removeAll given the list itself removes every element, leaving the same object empty
			// for the caller too.
			dataList.removeAll(dataList);
		}
	}
	final class ViewHolder {
		TextView reminderIdTextView, nameTextView, dateTextView, reminderTypeNameTextView, repeatTypeNameTextView;
	}
	
}
