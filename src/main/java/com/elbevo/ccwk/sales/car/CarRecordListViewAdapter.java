/*
 * Backs a ListView of car service records, where each row is a map with the string keys recordId,
 * date, name and comment, bound by getView to a recycled row layout. addItem and cleanList change
 * the list passed to the constructor, so the caller must call notifyDataSetChanged afterwards for
 * the list to redraw.
 */
package com.elbevo.ccwk.sales.car;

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

public class CarRecordListViewAdapter extends BaseAdapter {

	/**
	 * 上下文
	 */
	private Context mContext;
	
	/**
	 * 车辆记录
	 */
	private List<HashMap<String,Object>> dataList;

	@Override
	public int getCount() {
		return dataList.size();
	}
	
	@Override
	public HashMap<String, Object> getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so an id no longer names the same record once rows
		// are removed or cleared.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are inflated and looked up only when the list has no recycled row to hand over;
		// the holder stored as the tag spares those findViewById calls when a row is reused.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.car_record_list_item, null);
			holder.recordId = (TextView)convertView.findViewById(R.id.record_id_tv);
			holder.recordImage = (ImageView)convertView.findViewById(R.id.record_iv);
			holder.comment = (TextView)convertView.findViewById(R.id.comment_tv);
			holder.name = (TextView)convertView.findViewById(R.id.name_tv);
			holder.date = (TextView)convertView.findViewById(R.id.date_tv);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.recordId.setText((String)getItem(position).get("recordId"));
		
		holder.date.setText((String)getItem(position).get("date"));
		// Every map must hold a non-null name, or the equals calls below throw.
		String name = (String)getItem(position).get("name");
		// Picks the row icon from the record type name; 到店 and 洗车 share one icon, which is also
		// the fallback for any other name.
		if(name.equals("到店")){
			holder.recordImage.setImageResource(R.drawable.car_record_xc);
		}else if(name.equals("洗车")){
			holder.recordImage.setImageResource(R.drawable.car_record_xc);
		}else if(name.equals("发动机保养")){
			holder.recordImage.setImageResource(R.drawable.car_record_jy);
		}else if(name.equals("制动系统保养")){
			holder.recordImage.setImageResource(R.drawable.car_record_sc);
		}else if(name.equals("购买保险")){
			holder.recordImage.setImageResource(R.drawable.car_record_bx);
		}else if(name.equals("四轮定位")){
			holder.recordImage.setImageResource(R.drawable.car_record_dv);
		}else if(name.equals("轮胎更换")){
			holder.recordImage.setImageResource(R.drawable.car_record_ht);
		}else{
			holder.recordImage.setImageResource(R.drawable.car_record_xc);
		}
		holder.name.setText(name);
		String comment = (String)getItem(position).get("comment");
		// The literal text "null" is shown as blank, like an empty comment; comment itself must
		// not be null.
		if(comment.isEmpty() || comment.equals("null") || comment.equals("")){
			holder.comment.setText("");
		}else{
			holder.comment.setText(comment);
		}
		return convertView;
	}
	
	/**
	 * Keeps the caller's list itself, so rows added through addItem also appear in that list.
	 */
	public CarRecordListViewAdapter(Context context,List<HashMap<String,Object>> dataList){
		mContext = context;
		this.dataList = dataList;
	}
	
	/**
	 * 内部类
	 */
    final class ViewHolder {
    	TextView recordId;
    	ImageView recordImage;
    	TextView comment;
    	TextView name;
    	TextView date;
    }
    
    /**
     * 添加车辆记录到数据源内
     */
    public void addItem(String recordId,String name,String date,String comment) {
    	HashMap<String,Object> map = new HashMap<String,Object>();
    	map.put("recordId", recordId);
    	map.put("date", date);
    	map.put("comment", comment);
    	map.put("name",name);
    	dataList.add(map);
    }
    
    /**
     * 清空列表
     */
    public void cleanList(){
    	int count = dataList.size();
    	if(count > 0){
    		// Removing every element the list contains from itself leaves it empty.
    		dataList.removeAll(dataList);
    	}
    }
}
