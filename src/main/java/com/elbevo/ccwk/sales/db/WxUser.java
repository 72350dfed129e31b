package com.elbevo.ccwk.sales.db;

/**
 * 本地保存的微信车主（待接入/已接入列表的一行）
 */
public class WxUser {

	private String wxOpenId;
	private String nickName;
	private String headImgUrl;
	private String dateAdded; // 最近消息时间（毫秒），没有消息时为null
	private String type; // 最近消息类型
	private String content; // 最近消息内容
	private int count; // 未读消息数

	public WxUser(String wxOpenId, String nickName, String headImgUrl, String dateAdded, String type, String content, int count) {
		this.wxOpenId = wxOpenId;
		this.nickName = nickName;
		this.headImgUrl = headImgUrl;
		this.dateAdded = dateAdded;
		this.type = type;
		this.content = content;
		this.count = count;
	}

	public String getWxOpenId() {
		return wxOpenId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public int getCount() {
		return count;
	}
}
