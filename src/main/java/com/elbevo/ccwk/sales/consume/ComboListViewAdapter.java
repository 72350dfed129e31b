/*
 * Adapts a list of row maps to rows of the combo list; each map holds comboName, comboQuantity and
 * comboDateAvailable strings. addItem appends to the list passed to the constructor, which the
 * caller also holds. getView renders each entry with a view holder cached in the row's tag. Empty
 * names and placeholder dates are replaced with display text at render time, so the stored values
 * stay unchanged.
 */
package com.elbevo.ccwk.sales.consume;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;

import java.util.HashMap;
import java.util.List;

public class ComboListViewAdapter extends BaseAdapter {
	/**
	 * The same list object the caller passed in; changes made through addItem or cleanList are
	 * visible to the caller and need notifyDataSetChanged on the adapter.
	 */
	private List<HashMap<String, Object>> dataList;
	private Context mContext;

	public ComboListViewAdapter(Context context,List<HashMap<String, Object>> list){
		mContext = context;
		dataList = list;
	}
	
	public int getCount() {
		return dataList.size();
	}
	
	public HashMap<String,Object> getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		// Row ids are just positions, so they shift when rows are removed.
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Recycled views carry their ViewHolder in the tag, so findViewById runs only once per
		// inflated row.
		if(convertView == null){
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.vip_user_combo_list_item, null);
			holder.comboNameTextView = (TextView)convertView.findViewById(R.id.combo_name_tv);
			holder.comboQuantityTextView = (TextView)convertView.findViewById(R.id.combo_quantity_tv);
			holder.comboDateAvailableTextView = (TextView)convertView.findViewById(R.id.combo_date_available_tv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Values are cast to String; addItem stores only strings, so the cast holds for rows added
		// through it.
		String comboName = (String) getItem(position).get("comboName");
		if(comboName.isEmpty() || comboName.equals("")){
			// An empty name is shown as the "not filled in" label (未填写).
			holder.comboNameTextView.setText("未填写");
		}else{
			holder.comboNameTextView.setText(comboName);
		}
		
		holder.comboQuantityTextView.setText((String) getItem(position).get("comboQuantity"));
		
		String date = (String) getItem(position).get("comboDateAvailable");
		// A date of "-" or "0000-00-00" is shown as permanent (永久) instead of as a date; any other
		// text, including the header label, is shown as is.
		if(date.equals("-") || date.equals("0000-00-00")){
			holder.comboDateAvailableTextView.setText("永久");
		}else{
			holder.comboDateAvailableTextView.setText(date);
		}

		return convertView;
	}

	final class ViewHolder{
        TextView comboNameTextView;
        TextView comboQuantityTextView;
        TextView comboDateAvailableTextView;
	}
	
    public void addItem(String comboName,String comboQuantity,String comboDateAvailable) {
    	HashMap<String, Object> item = new HashMap<String, Object>();
    	item.put("comboName", comboName);
    	item.put("comboQuantity", comboQuantity);
    	item.put("comboDateAvailable", comboDateAvailable);
        dataList.add(item);
    }
    
    /**
     * Empties the shared list in place; the caller must still call notifyDataSetChanged.
     */
    public void cleanList(){
    	int size = dataList.size();
    	if (size > 0) { 
    		dataList.removeAll(dataList);
    	}
    }
}
