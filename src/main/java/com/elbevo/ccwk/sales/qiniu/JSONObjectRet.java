package com.elbevo.ccwk.sales.qiniu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传结果为JSON的回调：把返回的内容解析成JSONObject交给onSuccess，解析失败时调用onFailure
 */
public abstract class JSONObjectRet extends CallRet {

	public abstract void onSuccess(JSONObject obj);

	@Override
	public void onSuccess(byte[] body) {
		try {
			onSuccess(new JSONObject(new String(body, "UTF-8")));
		} catch (JSONException e) {
			onFailure(e);
		} catch (java.io.UnsupportedEncodingException e) {
			onFailure(e);
		}
	}
}
