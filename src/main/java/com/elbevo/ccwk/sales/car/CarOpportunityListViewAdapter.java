/*
 * Backs a list view of opportunity rows, each a map with the keys opportunityId, product, userId
 * and name. Rows are appended through addItem and emptied through cleanList, and callers then call
 * notifyDataSetChanged themselves. getView reuses recycled row views through a ViewHolder kept in
 * the view tag. It blanks product and name when they are empty or the literal text "null", and
 * colors the name blue when the row's userId equals the userId saved in the "ccwk" preferences.
 */
package com.elbevo.ccwk.sales.car;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;

import java.util.HashMap;
import java.util.List;

public class CarOpportunityListViewAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The same list object the caller passed in, so addItem and cleanList change the caller's list
	 * too.
	 */
	private List<HashMap<String, Object>> dataList;

	public CarOpportunityListViewAdapter(Context mContext,
			List<HashMap<String, Object>> list) {
		this.mContext = mContext;
		this.dataList = list;
	}

	/**
	 * Caches the row's three text views plus the name view's original colors, so a recycled row
	 * can be restored after it was painted blue.
	 */
	final class ViewHolder {
		TextView opportunityId;
		TextView product;
		TextView name;
		ColorStateList defaultNameColors;
	}

	public int getCount() {
		return dataList.size();
	}

	public HashMap<String, Object> getItem(int position) {
		return dataList.get(position);
	}

	/**
	 * The id is only the position, so it changes when rows before it are removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.car_opportunity_list_item, null);
			holder.opportunityId = (TextView) convertView
					.findViewById(R.id.opportunity_id_tv);
			holder.product = (TextView) convertView.findViewById(R.id.product_tv);
			holder.name = (TextView) convertView.findViewById(R.id.name_tv);
			// Read once at inflation, before any color change, so it holds the layout's own colors
			// rather than a blue left over from an earlier row.
			holder.defaultNameColors = holder.name.getTextColors();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.opportunityId.setText((String) getItem(position).get(
				"opportunityId"));
		String product = (String) getItem(position).get("product");
		// Values must be non-null strings; an empty value or the text "null" both show as blank.
		if (!product.isEmpty() && !product.equals("null")) {
			holder.product.setText(product);
		} else {
			holder.product.setText("");
		}
		String name = (String) getItem(position).get("name");
		if (!name.isEmpty() && !name.equals("null")) {
			holder.name.setText(name);
			// A missing userId preference falls back to "0", so a row matches only if its own
			// userId is "0".
			SharedPreferences sharedPreferences = mContext.getSharedPreferences(
					"ccwk", Context.MODE_PRIVATE);
			String userId = sharedPreferences.getString("userId", "0");
			String userIdTemp = (String) getItem(position).get("userId");
			if (userIdTemp.equals(userId)) {
				holder.name.setTextColor(Color.parseColor("#1785fd"));
			} else {
				// The reset is needed because a recycled view may still carry the blue from the
				// row it showed before.
				holder.name.setTextColor(holder.defaultNameColors);
			}
		} else {
			holder.name.setText("");
		}
		return convertView;
	}

	public void addItem(String opportunityId, String product, String userId,
			String name) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("opportunityId", opportunityId);
		map.put("product", product);
		map.put("userId", userId);
		map.put("name", name);
		dataList.add(map);
	}

	/**
	 * Removing the list from itself empties it, and the caller's list empties with it.
	 */
	public void cleanList() {
		int size = dataList.size();
		if (size > 0) {
			dataList.removeAll(dataList);
		}
	}
}
