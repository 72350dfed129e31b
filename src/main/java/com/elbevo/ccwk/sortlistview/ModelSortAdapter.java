/*
 * Feeds model catalog and content into SortAdapter. getIcon returns 0, which SortAdapter treats as
 * no icon, so model rows hide their image.
 */
package com.elbevo.ccwk.sortlistview;

import android.content.Context;

import java.util.List;

/**
 * 车型列表
 */
public class ModelSortAdapter extends SortAdapter<ModelSortModel> {

	public ModelSortAdapter(Context context, List<ModelSortModel> list) {
		super(context, list);
	}

	protected String getCatalog(ModelSortModel item) {
		return item.getModelCatalog();
	}

	protected String getName(ModelSortModel item) {
		return item.getModelContent();
	}

	protected int getIcon(ModelSortModel item) {
		return 0;
	}
}
