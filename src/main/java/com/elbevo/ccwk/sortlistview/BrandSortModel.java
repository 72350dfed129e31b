/*
 * Holds one brand row as four plain strings; BrandSortAdapter reads catalog, name and image, and
 * BrandPinyinComparator sorts on catalog and name.
 */
package com.elbevo.ccwk.sortlistview;

/**
 * 品牌列表的一项：品牌id、图标名、品牌名和拼音首字母（A-Z或#）
 */
public class BrandSortModel {

	private String brandId;
	private String brandImage;
	private String brandName;
	/**
	 * Compared with # by equality and by first character in SortAdapter, so it must be non-null
	 * and non-empty.
	 */
	private String brandCatalog;

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getBrandImage() {
		return brandImage;
	}

	public void setBrandImage(String brandImage) {
		this.brandImage = brandImage;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getBrandCatalog() {
		return brandCatalog;
	}

	public void setBrandCatalog(String brandCatalog) {
		this.brandCatalog = brandCatalog;
	}
}
