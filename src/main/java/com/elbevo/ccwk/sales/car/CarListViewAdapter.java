/*
 * Turns a list of per-car maps into rows of car_list_item showing brand icon, plate, name,
 * salesman and service store. addItem writes each map under fixed keys that getView reads back.
 * Both addItem and cleanList change the list given to the constructor in place, so the caller must
 * call notifyDataSetChanged afterwards.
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

/**
 * 车辆列表：品牌图标、车牌号、名称、专属营销员、专属服务店
 */
public class CarListViewAdapter extends BaseAdapter {

	/**
	 * Child views of one row, found once when the row is inflated and kept on the row with setTag,
	 * so a recycled row skips the lookups.
	 */
	final class ViewHolder {
		ImageView brandImageView;
		TextView license;
		TextView name;
		TextView salesMan;
		TextView subStore;
	}

	private Context mContext;

	private List<HashMap<String, Object>> dataList;

	public CarListViewAdapter(Context context, List<HashMap<String, Object>> carList) {
		mContext = context;
		dataList = carList;
	}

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
		// The id is the position itself, so it changes whenever items are added or the list is
		// cleared.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.car_list_item, null);
			holder.brandImageView = (ImageView) convertView.findViewById(R.id.brand_iv);
			holder.license = (TextView) convertView.findViewById(R.id.car_license_tv);
			holder.name = (TextView) convertView.findViewById(R.id.name_tv);
			holder.salesMan = (TextView) convertView.findViewById(R.id.salesman_tv);
			holder.subStore = (TextView) convertView.findViewById(R.id.substore_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// brandIcon must be an Integer drawable id; addItem stores its int argument boxed.
		holder.brandImageView.setImageResource((Integer) getItem(position).get("brandIcon"));
		holder.license.setText((String) getItem(position).get("carLicense"));
		// The three optional fields show empty text for null or for the literal text "null"; the
		// plate is shown as stored.
		holder.name.setText(blankIfNull((String) getItem(position).get("name")));
		holder.salesMan.setText(blankIfNull((String) getItem(position).get("salesMan")));
		holder.subStore.setText(blankIfNull((String) getItem(position).get("subStore")));
		return convertView;
	}

	private static String blankIfNull(String value) {
		return value == null || value.equals("null") ? "" : value;
	}

	// 添加列表项
	public void addItem(String carId, String vipUserId, int brandIcon, String license, String name, String salesMan,
			String subStore) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// carId and vipUserId are never shown; they ride along for callers that read getItem.
		map.put("carId", carId);
		map.put("vipUserId", vipUserId);
		map.put("brandIcon", brandIcon);
		map.put("carLicense", license);
		map.put("name", name);
		map.put("salesMan", salesMan);
		map.put("subStore", subStore);
		dataList.add(map);
	}

	// 清空列表项
	public void cleanList() {
		dataList.clear();
	}
}
