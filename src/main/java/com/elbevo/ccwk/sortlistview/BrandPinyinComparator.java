/*
 * Orders brand items through the shared CharacterParser rule: catalog letter first, with # last,
 * then the pinyin spelling of the name.
 */
package com.elbevo.ccwk.sortlistview;

import java.util.Comparator;

/**
 * 品牌按拼音排序
 */
public class BrandPinyinComparator implements Comparator<BrandSortModel> {

	public int compare(BrandSortModel o1, BrandSortModel o2) {
		return CharacterParser.getInstance().compare(o1.getBrandCatalog(), o1.getBrandName(), o2.getBrandCatalog(), o2.getBrandName());
	}
}
