/*
 * Orders model items with CharacterParser.compare on catalog and model content, so entries in #
 * sort last.
 */
package com.elbevo.ccwk.sortlistview;

import java.util.Comparator;

/**
 * 车型按拼音排序
 */
public class ModelPinyinComparator implements Comparator<ModelSortModel> {

	public int compare(ModelSortModel o1, ModelSortModel o2) {
		return CharacterParser.getInstance().compare(o1.getModelCatalog(), o1.getModelContent(), o2.getModelCatalog(), o2.getModelContent());
	}
}
