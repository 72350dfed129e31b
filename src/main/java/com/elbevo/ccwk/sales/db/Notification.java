/*
 * Immutable holder for one saved push notification's type, title, content and add time, all
 * strings, as built by SalesDbHelper.getNotifications.
 */
package com.elbevo.ccwk.sales.db;

/**
 * 推送通知：MessageReceiver保存的一条推送
 */
public class Notification {
	private String type, title, content, dateAdded;

	public Notification(String type, String title, String content, String dateAdded) {
		this.type = type;
		this.title = title;
		this.content = content;
		this.dateAdded = dateAdded;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getDateAdded() {
		return dateAdded;
	}
}
