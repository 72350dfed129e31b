/*
 * Binds a list already sorted by catalog letter into sort_list_item rows; subclasses supply the
 * letter, icon and name. A header letter shows only on the first row of each run of equal letters,
 * found by a linear search. The list must therefore be grouped by catalog for each header to
 * appear once. updateListView swaps in a whole new list and redraws.
 */
package com.elbevo.ccwk.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;

import java.util.List;

/**
 * 按拼音首字母分组的列表：每组第一项上显示字母，侧边栏按字母定位（品牌、车型列表共用）
 */
public abstract class SortAdapter<T> extends BaseAdapter {

	private Context mContext;
	private List<T> list;

	public SortAdapter(Context context, List<T> list) {
		this.mContext = context;
		// Keeps the caller's list reference as given.
		this.list = list;
	}

	/** 首字母，A-Z或# */
	protected abstract String getCatalog(T item);

	/** 显示的名称 */
	protected abstract String getName(T item);

	/** 图标，0表示没有图标 */
	protected abstract int getIcon(T item);

	/**
	 * 数据变化时（过滤后）刷新列表
	 */
	public void updateListView(List<T> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is replaced.
		return position;
	}

	/**
	 * 首字母为section的第一项的位置，没有时为-1
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < list.size(); i++) {
			// Compares the catalog's first char with section as a char code, where 'B' is 66. An
			// empty catalog throws here. getView calls this for every row, so each bind scans from
			// the top.
			if (getCatalog(list.get(i)).charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled views are reused as they are, which is why every field below is set again
			// on each call; otherwise a stale header or icon would show. Inflating with a null
			// parent ignores the item root's layout attributes.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sort_list_item, null);
		}
		TextView catalogTextView = (TextView) convertView.findViewById(R.id.catalog_tv);
		ImageView iconImageView = (ImageView) convertView.findViewById(R.id.icon_iv);
		TextView nameTextView = (TextView) convertView.findViewById(R.id.name_tv);
		T item = list.get(position);
		// For rows with letters A, A, B, only rows 0 and 2 show a header, because they are the
		// first positions for their letters.
		String catalog = getCatalog(item);
		// 每组第一项显示字母
		if (position == getPositionForSection(catalog.charAt(0))) {
			catalogTextView.setVisibility(View.VISIBLE);
			catalogTextView.setText(catalog);
		} else {
			catalogTextView.setVisibility(View.GONE);
		}
		int icon = getIcon(item);
		// 0 means no icon, so the image view is hidden.
		if (icon != 0) {
			iconImageView.setVisibility(View.VISIBLE);
			iconImageView.setImageResource(icon);
		} else {
			iconImageView.setVisibility(View.GONE);
		}
		nameTextView.setText(getName(item));
		return convertView;
	}
}
