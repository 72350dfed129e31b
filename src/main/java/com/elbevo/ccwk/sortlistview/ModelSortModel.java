/*
 * Holds one model row as three strings. ModelSortAdapter and ModelPinyinComparator read only the
 * catalog and content, not the id.
 */
package com.elbevo.ccwk.sortlistview;

/**
 * 车型列表的一项：车型id、车型名和拼音首字母（A-Z或#）
 */
public class ModelSortModel {

	private String modelId;
	private String modelContent;
	private String modelCatalog;

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getModelContent() {
		return modelContent;
	}

	public void setModelContent(String modelContent) {
		this.modelContent = modelContent;
	}

	public String getModelCatalog() {
		return modelCatalog;
	}

	public void setModelCatalog(String modelCatalog) {
		this.modelCatalog = modelCatalog;
	}
}
