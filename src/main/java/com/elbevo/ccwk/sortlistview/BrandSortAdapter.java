/*
 * Supplies each brand's catalog, name and icon to SortAdapter, which handles grouping and row
 * binding.
 */
package com.elbevo.ccwk.sortlistview;

import android.content.Context;

import com.elbevo.ccwk.sales.R;

import java.util.List;

/**
 * 品牌列表：图标为auto_<品牌id>，没有时用auto_default
 */
public class BrandSortAdapter extends SortAdapter<BrandSortModel> {

	public BrandSortAdapter(Context context, List<BrandSortModel> list) {
		super(context, list);
	}

	protected String getCatalog(BrandSortModel item) {
		return item.getBrandCatalog();
	}

	protected String getName(BrandSortModel item) {
		return item.getBrandName();
	}

	protected int getIcon(BrandSortModel item) {
		try {
			// Looks up the drawable field auto_<brandImage> by reflection; any failure, such as no
			// field of that name, falls back to auto_default.
			return R.drawable.class.getField("auto_" + item.getBrandImage()).getInt(null);
		} catch (Exception e) {
			return R.drawable.auto_default;
		}
	}
}
