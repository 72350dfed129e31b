package com.elbevo.ccwk.tool;

/**
 * 配置：下拉框的固定选项
 */
public class Config {

	// 车辆类型：下标即提交的类型Id，0为未选择
	public static final String[] CAR_TYPE_ID = { "请选择", "轿车", "SUV", "MPV", "跑车", "面包车", "皮卡", "货车" };

	// 回访、跟进方式：下标0~4对应类型Id 1~5，下标5对应100(其它)
	public static final String[] TYPE_ID = { "到店", "电话", "微信", "短信", "QQ", "其它" };

	// 提醒重复类型：下标即提交的repeat_type，0不重复，1~4依次按天、星期、月、年重复
	public static final String[] REPEAT_TYPE = { "不重复", "每天", "每周", "每月", "每年" };

	// 销售阶段：下标0~n-1对应阶段Id 1~n
	public static final String[] STAGE_ID = { "初步接洽", "需求确认", "方案报价", "谈判审核", "赢单", "输单" };

	// 机会来源：下标0~5对应来源Id 1~6，下标6对应100(其它)
	public static final String[] SOURCE_ID = { "到店", "电话", "微信", "客户介绍", "网络", "活动", "其它" };
}
