/*
 * Binds a list of license-recognition JSON records to list rows for an Android list view. getView
 * reuses row views through a ViewHolder kept in the view tag, reads four string fields from each
 * record, picks plate backgrounds and text colour from the color_type code, and shows the plate
 * upper-cased. The adapter holds the caller's list object rather than a copy, so changes the
 * caller makes to it, or that cleanList makes, show up once the view is refreshed.
 */
package com.elbevo.ccwk.sales.car;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseRecognitionListViewAdapter extends BaseAdapter {

	private Context mContext;
	private LinkedList<JSONObject> dataList;
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById; it is stored with setTag and
	 * read back with getTag.
	 */
	final class ViewHolder {  
        TextView licenseRecognitionIdTextView;      //车牌识别ID
        TextView licenseTextView;				    //车牌号码
        TextView dateAddedTextView;                 //识别时间
        View licenseSubLayoutView;                  //车牌背景子布局
        View licenseMainLayoutView;                 //车牌背景主布局
    }
	
	@Override
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// holder built; otherwise the holder saved in the tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.license_recognition_list_item, null);
			holder.licenseRecognitionIdTextView = (TextView) convertView.findViewById(R.id.license_recognition_id_tv);
			holder.licenseTextView = (TextView) convertView.findViewById(R.id.car_item_license_tv);
			holder.dateAddedTextView = (TextView) convertView.findViewById(R.id.car_item_date_added_tv);
			holder.licenseSubLayoutView = convertView.findViewById(R.id.car_license_layout);
			holder.licenseMainLayoutView = convertView.findViewById(R.id.car_license_main_layout);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// getString throws JSONException when a key is missing, which skips every later setter, so
		// a recycled row then keeps the previous item's text and colours.
		try {
			String licenseRecognitionId = getItem(position).getString("license_recognition_id");
			String color = getItem(position).getString("color_type");
			String license = getItem(position).getString("license");
			String dateAdded = getItem(position).getString("date_added");
			
			
			// Each colour code picks a main background, a plate background and a text colour; for
			// example "2" gives a white main background, a yellow plate and white text, and any
			// code other than "1" to "5" gets the black, white and red fallback.
			if(color.equals("1"))
			{
				holder.licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
				holder.licenseSubLayoutView.setBackgroundResource(R.drawable.license_blue_bg);
				holder.licenseTextView.setTextColor(Color.WHITE);
			}
			else if(color.equals("2"))
			{
				holder.licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
				holder.licenseSubLayoutView.setBackgroundResource(R.drawable.license_yellow_bg);
				holder.licenseTextView.setTextColor(Color.WHITE);
			}
			else if(color.equals("3"))
			{
				holder.licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_black_bg);
				holder.licenseSubLayoutView.setBackgroundResource(R.drawable.license_white_bg);
				holder.licenseTextView.setTextColor(Color.BLACK);
			}
			else if(color.equals("4"))
			{
				holder.licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
				holder.licenseSubLayoutView.setBackgroundResource(R.drawable.license_black_bg);
				holder.licenseTextView.setTextColor(Color.WHITE);
			}
			else if(color.equals("5"))
			{
				holder.licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_white_bg);
				holder.licenseSubLayoutView.setBackgroundResource(R.drawable.license_green_bg);
				holder.licenseTextView.setTextColor(Color.WHITE);
			}
			else
			{
				holder.licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_black_bg);
				holder.licenseSubLayoutView.setBackgroundResource(R.drawable.license_white_bg);
				holder.licenseTextView.setTextColor(Color.RED);
			}
			
			
			// An empty license replaces the colour styling above with the red fallback and shows
			// the unknown-plate placeholder; otherwise lowercase letters are upper-cased one by
			// one, so "ab12" becomes "AB12".
			if(license != null && !license.equals("") && !license.isEmpty())
			{
				String licenseTemp = "";
				for(int j = 0; j < license.length(); j++)
				{   
			        if(Character.isLowerCase(license.charAt(j)))   
			        {  
			        	licenseTemp = licenseTemp + Character.toUpperCase(license.charAt(j));
			        }   
			        else
			        {  
			        	licenseTemp = licenseTemp + license.charAt(j);
			        }
				}
				
				holder.licenseTextView.setText(licenseTemp);
			}
			else
			{
				holder.licenseTextView.setText("未知车牌");
				holder.licenseMainLayoutView.setBackgroundResource(R.drawable.main_license_black_bg);
				holder.licenseSubLayoutView.setBackgroundResource(R.drawable.license_white_bg);
				holder.licenseTextView.setTextColor(Color.RED);
			}
			
			holder.licenseRecognitionIdTextView.setText(licenseRecognitionId);
			holder.dateAddedTextView.setText(dateAdded);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}

	public LicenseRecognitionListViewAdapter(Context context, LinkedList<JSONObject> dataList)
	{
		this.mContext = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id does not stay with its record when the list changes.
		return position;
	}
	
	/**
	 * Empties the shared list in place; the adapter does not notify the view itself.
	 */
	public void cleanList() {
		int size = dataList.size();
		if (size > 0) {
			dataList.removeAll(dataList);
		}
	}
}
