package com.elbevo.ccwk.sales.db;

/**
 * 本地保存的未读消息（车主尚未被接入时收到的消息）
 */
public class UnReadMessage {

	private String messageId;
	private String type;
	private String content;
	private String dateAdded;

	public UnReadMessage(String messageId, String type, String content, String dateAdded) {
		this.messageId = messageId;
		this.type = type;
		this.content = content;
		this.dateAdded = dateAdded;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public String getDateAdded() {
		return dateAdded;
	}
}
