package com.elbevo.ccwk.sales.vipuser;

import android.content.Intent;
import android.os.Bundle;

import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑会员：沿用添加会员的页面和代码，先载入会员原有资料，保存时提交到更新接口
 */
public class VipUserEditActivity extends VipUserAddActivity {
    private String vipUserId;
    private String levelName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleTextView.setText("编辑会员");
        vipUserId = getIntent().getStringExtra("vipUserId");
        String url = "https://sapp.example/v1_1_1/index.php?route=member/vip_user/get_vip_user&store_id=" + storeId
                + "&vip_user_id=" + vipUserId + "&access_token=" + accessToken;
        AsyncGetData getTask = new AsyncGetData(this, url, new AsynCompleteListener<String>() {
            @Override
            public void taskCompleted(String result) {
                if (!result.equals("cancel")) {
                    decodeVipUserData(result);
                }
            }
        });
        getTask.execute();
    }

    //显示会员原有资料
    public void decodeVipUserData(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getInt("status") == 1) {
                JSONObject vipUser = jsonObject.getJSONObject("vip_user");
                nameEditText.setText(vipUser.getString("name"));
                mobileEditText.setText(vipUser.getString("mobile"));
                String sex = vipUser.getString("sex");
                sexTextView.setText(sex.equals("1") ? "男" : sex.equals("2") ? "女" : "");
                cardNumberEditText.setText(vipUser.getString("card_number"));
                levelDateExpiredTextView.setText(vipUser.getString("level_date_expired"));
                birthdayTextView.setText(vipUser.getString("birthday"));
                qqEditText.setText(vipUser.getString("qq"));
                telephoneEditText.setText(vipUser.getString("telephone"));
                addressEditText.setText(vipUser.getString("address"));
                wxAccountEditText.setText(vipUser.getString("wx_account"));
                //备注、个性化特征和专属客服按其页面返回时一样显示
                onActivityResult(10, 1002, new Intent().putExtra("comment", vipUser.getString("comment")));
                onActivityResult(10, 1003, new Intent().putExtra("personality", vipUser.getString("personality")));
                onActivityResult(10, 1004, new Intent().putExtra("userId", vipUser.getString("salesman_id"))
                        .putExtra("name", vipUser.getString("salesman")));
                levelName = vipUser.getString("level_name");
                showVipLevel();
            } else {
                Common.showError(jsonObject, getApplicationContext());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //会员等级和会员资料都载入后，选中会员原有的等级
    private void showVipLevel() {
        int position = vipLevelNameArray.indexOf(levelName);
        if (position > 0) {
            vipLevelIdSpinner.setSelection(position);
        }
    }

    @Override
    public void decodeJsonData(String result) {
        super.decodeJsonData(result);
        showVipLevel();
    }

    //保存时提交到更新接口，并带上会员Id
    @Override
    public void postHttpData(String url, String[] name, String[] value) {
        String[] names = Arrays.copyOf(name, name.length + 1);
        String[] values = Arrays.copyOf(value, value.length + 1);
        names[name.length] = "vip_user_id";
        values[value.length] = vipUserId;
        super.postHttpData("https://sapp.example/v1_1_1/index.php?route=member/vip_user/update", names, values);
    }
}
