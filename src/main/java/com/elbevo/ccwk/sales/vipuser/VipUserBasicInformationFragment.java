package com.elbevo.ccwk.sales.vipuser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.consume.ComboActivity;
import com.elbevo.ccwk.sales.consume.ConsumeHistoryActivity;
import com.elbevo.ccwk.sales.consume.RechargeHistoryActivity;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员详情的会员信息页：会员资料、车主个性特征，及其消费记录、充值记录、会员套餐的入口
 */
public class VipUserBasicInformationFragment extends Fragment {
    private View vipUserBasicInformationFragmentView;
    private TextView nameTextView, mobileTextView, sexTextView, cardNumberTextView, vipLevelTextView,
            levelDateExpiredTextView, birthdayTextView, qqTextView, telephoneTextView, addressTextView,
            wxAccountTextView, salesmanTextView, personalityTextView, commentTextView, vipUserCharacterTextView;
    private View vipUserCharacterLayoutView, consumeHistoryLayoutView, rechargeHistoryLayoutView, comboLayoutView;
    private String vipUserId;
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vipUserBasicInformationFragmentView = inflater.inflate(R.layout.vip_user_basic_information_fragment,
                (ViewGroup) getActivity().findViewById(R.id.vip_user_detail_viewpager), false);
        View view = vipUserBasicInformationFragmentView;
        nameTextView = (TextView) view.findViewById(R.id.name_tv);
        mobileTextView = (TextView) view.findViewById(R.id.mobile_tv);
        sexTextView = (TextView) view.findViewById(R.id.sex_tv);
        cardNumberTextView = (TextView) view.findViewById(R.id.card_number_tv);
        vipLevelTextView = (TextView) view.findViewById(R.id.vip_level_tv);
        levelDateExpiredTextView = (TextView) view.findViewById(R.id.level_date_expired_tv);
        birthdayTextView = (TextView) view.findViewById(R.id.birthday_tv);
        qqTextView = (TextView) view.findViewById(R.id.qq_tv);
        telephoneTextView = (TextView) view.findViewById(R.id.telephone_tv);
        addressTextView = (TextView) view.findViewById(R.id.address_tv);
        wxAccountTextView = (TextView) view.findViewById(R.id.wx_account_tv);
        salesmanTextView = (TextView) view.findViewById(R.id.salesman_tv);
        personalityTextView = (TextView) view.findViewById(R.id.personality_tv);
        commentTextView = (TextView) view.findViewById(R.id.comment_tv);
        vipUserCharacterTextView = (TextView) view.findViewById(R.id.vip_user_character_tv);
        vipUserCharacterLayoutView = view.findViewById(R.id.vip_user_character_layout);
        consumeHistoryLayoutView = view.findViewById(R.id.consume_history_layout);
        rechargeHistoryLayoutView = view.findViewById(R.id.recharge_history_layout);
        comboLayoutView = view.findViewById(R.id.combo_layout);
        vipUserCharacterLayoutView.setOnClickListener(onClickListener);
        consumeHistoryLayoutView.setOnClickListener(onClickListener);
        rechargeHistoryLayoutView.setOnClickListener(onClickListener);
        comboLayoutView.setOnClickListener(onClickListener);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ccwk", Context.MODE_PRIVATE);
        vipUserId = sharedPreferences.getString("vipUserId", "");//会员详情Activity存入
        url = "https://api.example/v1_1_1/index.php?route=member/vip_user/get_vip_user&store_id="
                + sharedPreferences.getString("storeId", "") + "&vip_user_id=" + vipUserId + "&access_token="
                + sharedPreferences.getString("accessToken", "");
        getHttpData(url);
        return vipUserBasicInformationFragmentView;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            if (v == vipUserCharacterLayoutView) {
                intent = new Intent(getActivity(), VipUserCharacterAddActivity.class);
            }
            if (v == consumeHistoryLayoutView) {
                intent = new Intent(getActivity(), ConsumeHistoryActivity.class);
            }
            if (v == rechargeHistoryLayoutView) {
                intent = new Intent(getActivity(), RechargeHistoryActivity.class);
            }
            if (v == comboLayoutView) {
                intent = new Intent(getActivity(), ComboActivity.class);
            }
            intent.putExtra("vipUserId", vipUserId);
            //添加特征后以1000返回，由会员详情页刷新本页
            startActivityForResult(intent, 10);
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    //重新显示会员信息
    public void setUpdate() {
        getHttpData(url);
    }

    public void getHttpData(String url) {
        AsyncGetData getData = new AsyncGetData(getActivity(), url, new AsynCompleteListener<String>() {
            @Override
            public void taskCompleted(String jsonData) {
                if (!jsonData.equals("cancel")) {
                    decodeJsonData(jsonData);
                }
            }
        });
        getData.execute();
    }

    public void decodeJsonData(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            int status = jsonObject.getInt("status");
            if (status == 1) {
                JSONObject vipUser = jsonObject.getJSONObject("vip_user");
                show(nameTextView, vipUser.getString("name"));
                show(mobileTextView, vipUser.getString("mobile"));
                String sex = vipUser.getString("sex");
                show(sexTextView, sex.equals("1") ? "男" : sex.equals("2") ? "女" : "");
                show(cardNumberTextView, vipUser.getString("card_number"));
                show(vipLevelTextView, vipUser.getString("level_name"));
                show(levelDateExpiredTextView, vipUser.getString("level_date_expired"));
                show(birthdayTextView, vipUser.getString("birthday"));
                show(qqTextView, vipUser.getString("qq"));
                show(telephoneTextView, vipUser.getString("telephone"));
                show(addressTextView, vipUser.getString("address"));
                show(wxAccountTextView, vipUser.getString("wx_account"));
                show(salesmanTextView, vipUser.getString("salesman"));
                show(personalityTextView, vipUser.getString("personality"));
                show(commentTextView, vipUser.getString("comment"));
                JSONArray characters = vipUser.getJSONArray("characters");
                String items = "";
                for (int i = 0; i < characters.length(); i++) {
                    items += (i == 0 ? "" : "、") + characters.getJSONObject(i).getString("item");
                }
                show(vipUserCharacterTextView, items);
            } else {
                Common.showError(jsonObject, getActivity());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //空值显示为未填写
    private void show(TextView textView, String value) {
        if (value.isEmpty() || value.equals("null") || value.equals("0000-00-00")) {
            textView.setText("未填写");
        } else {
            textView.setText(value);
        }
    }
}
