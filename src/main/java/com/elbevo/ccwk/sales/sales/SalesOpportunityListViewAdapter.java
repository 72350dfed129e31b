/*
 * Binds a list of opportunity rows, each a map of display strings, to the views of a list item.
 * The adapter holds the caller's list itself, so addItem, deleteItem and cleanList change that
 * same list. None of them calls notifyDataSetChanged, so the caller must do so before the list
 * view reflects a change. getView reads exactly the keys that addItem writes.
 */
package com.elbevo.ccwk.sales.sales;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;

import java.util.HashMap;
import java.util.List;

public class SalesOpportunityListViewAdapter extends BaseAdapter {

	private List<HashMap<String, Object>> dataList;
	private Context mContext;

	/**
	 * Caches the eight text views of an inflated row, so a recycled row skips findViewById.
	 */
	final class ViewHolder {
		TextView opportunityIdTextView;
		TextView categoryTextView;
		TextView productTextView;
		TextView moneyTextView;
		TextView stageNameTextView;
		TextView nameTextView;
		TextView licenseTextView;
		TextView dateEndTextView;

	}

	/**
	 * The list is stored by reference, not copied.
	 */
	public SalesOpportunityListViewAdapter(Context context,
			List<HashMap<String, Object>> list) {
		super();
		this.mContext = context;
		this.dataList = list;
		
	}

	@Override
	public int getCount() {
		return this.dataList.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return this.dataList.get(position);
	}
	
	/**
	 * Later rows shift down by one, so ids from getItemId, which are positions, change after a
	 * delete.
	 */
	public void deleteItem(int position){
		dataList.remove(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent. A recycled convertView arrives with its holder already in
			// its tag.
			convertView = LayoutInflater.from(this.mContext).inflate(
					R.layout.sales_opportunity_list_item, null);

			holder.opportunityIdTextView = (TextView) convertView
					.findViewById(R.id.opportunity_id_tv);
			holder.categoryTextView = (TextView) convertView
					.findViewById(R.id.category_tv);
			holder.productTextView = (TextView) convertView
					.findViewById(R.id.product_tv);
			holder.moneyTextView = (TextView) convertView
					.findViewById(R.id.money_tv);
			holder.stageNameTextView = (TextView) convertView
					.findViewById(R.id.stage_name_tv);
			holder.nameTextView = (TextView) convertView
					.findViewById(R.id.name_tv);
			holder.licenseTextView = (TextView) convertView
					.findViewById(R.id.license_tv);
			holder.dateEndTextView = (TextView) convertView
					.findViewById(R.id.date_end_tv);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every value is cast to String, so each map entry must hold a String, as addItem stores.
		holder.opportunityIdTextView.setText((String) this.getItem(position)
				.get("opportunityId"));
		holder.categoryTextView.setText((String) this.getItem(position).get(
				"category"));
		holder.productTextView.setText((String) this.getItem(position).get(
				"product"));
		holder.moneyTextView.setText((String) this.getItem(position).get(
				"money"));
		holder.stageNameTextView.setText((String) this.getItem(position).get(
				"stageName"));
		holder.nameTextView.setText((String) this.getItem(position).get("name"));
		holder.licenseTextView.setText((String) this.getItem(position).get(
				"license"));
		holder.dateEndTextView
				.setText((String) this.getItem(position).get("dateEnd"));

		return convertView;
	}
	
	/**
	 * Stores the values under the keys that getView reads back. Renaming a key on only one side
	 * leaves that text view showing nothing.
	 */
	public void addItem(String opportunityId, String category,
			String product, String money, String stageName, String name,
			String license, String dateEnd) {
		HashMap<String, Object> itemMap = new HashMap<String, Object>();
		itemMap.put("opportunityId", opportunityId);
		itemMap.put("category", category);
		itemMap.put("product", product);
		itemMap.put("money", money);
		itemMap.put("stageName", stageName);
		itemMap.put("name", name);
		itemMap.put("license", license);
		itemMap.put("dateEnd", dateEnd);
		dataList.add(itemMap);
	}
	
    public void cleanList() {
        int listSize = dataList.size();
        if (listSize > 0) {
            // Removing all elements of the list from itself empties it. With an empty list the
            // call is skipped.
            dataList.removeAll(dataList);
        }
    }

}
