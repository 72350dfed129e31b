package com.elbevo.ccwk.sales.car;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.consume.ConsumeHistoryActivity;
import com.elbevo.ccwk.sales.consume.RechargeHistoryActivity;
import com.elbevo.ccwk.sales.vipuser.VipUserDetailActivity;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Car Vip User Information Fragment
 */
public class CarVipUserInformationFragment extends Fragment {
    /**
     * The preferences file "ccwk" supplies vipUserId, storeId, accessToken and carId. Each one
     * reads as an empty string when its key is absent.
     */
    private SharedPreferences sharedPreferences;
    private View vipUserInformationLayoutView;//vip user information layout view
    private TextView nameTextView;//name text view
    private ImageView nameImageView;//name image view
    private View nameLayoutView;//name layout view
    private TextView mobileTextView;//mobile text view
    private ImageView mobileImageView;//mobile image view
    private View mobileLayoutView;//mobile layout view
    private TextView sexTextView;//sex text view
    private TextView vipLevelNameTextView;//vip level name text view
    private TextView balanceTextView;//balance text view
    private TextView creditsTextView;//credits text view
    private TextView consumeContentTextView;//consume content text view
    private TextView consumeAmountTextView;//consume amount text view
    private TextView consumeHistoryTotalTextView;//consume history total text view
    private TextView aggregateConsumptionTextView;//aggregate consumption text view
    private TextView aggregateCreditsTextView;//aggregate credits text view
    private ImageView consumeHistoryNextImageView;//consume history next image view
    /**
     * This starts true, so a tap on the name row before the response arrives still opens the
     * detail screen. decodeJsonData sets it false only when the car's owner name is empty or
     * "null".
     */
    private boolean nameFlag = true;//name flag
    private View rechargeHistoryLayoutView;//recharge history layout view
    private View consumeHistoryTotalLayoutView;//consume history total layout view
    private View recentConsumeLayoutView;//recent consume layout view
    private View recentConsumeSubLayoutView;//recent consume sub layout view
    private View carVipUserInformationFragmentView;//Car Vip User Information Fragment view
    private View noVipUserLayoutView;//no vip user layout view
    private String vipUserId;//vip user id
    private String storeId;//store id
    private String accessToken;//access token
    private String carId;//car id
    private String url;//url

    /**
     * When no VIP user is bound, only the "no VIP user" panel is shown and no request is sent. In
     * that case every view field except the two panels stays null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //inflate car vip user information fragment view
        carVipUserInformationFragmentView=inflater.inflate(R.layout.car_vip_user_information_fragment, (ViewGroup) getActivity().findViewById(R.id.vip_user_detail_viewpager),false);
        //get shared preferences
        sharedPreferences=getActivity().getSharedPreferences("ccwk",Context.MODE_PRIVATE);
        //get vip user id
        vipUserId=sharedPreferences.getString("vipUserId","");
        //get no vip user layout view by id
        noVipUserLayoutView=carVipUserInformationFragmentView.findViewById(R.id.no_vip_user_layout);
        //get vip user information layout view by id
        vipUserInformationLayoutView=carVipUserInformationFragmentView.findViewById(R.id.vip_user_information_layout);
        // "0" marks a car with no VIP user. A missing key yields "", which takes the else branch
        // and still sends the request.
        if(vipUserId.equals("0")){
            //set no vip user layout visible
            noVipUserLayoutView.setVisibility(View.VISIBLE);
            //set vip user information layout gone
            vipUserInformationLayoutView.setVisibility(View.GONE);
        }else{
            //set no vip user layout gone
            noVipUserLayoutView.setVisibility(View.GONE);
            //set vip user information layout visible
            vipUserInformationLayoutView.setVisibility(View.VISIBLE);
            //get name text view by id
            nameTextView=(TextView) carVipUserInformationFragmentView.findViewById(R.id.name_tv);
            //get mobile text view by id
            mobileTextView=(TextView) carVipUserInformationFragmentView.findViewById(R.id.mobile_tv);
            //get sex text view by id
            sexTextView= (TextView) carVipUserInformationFragmentView.findViewById(R.id.sex_tv);
            //get vip level name text view by id
            vipLevelNameTextView=(TextView) carVipUserInformationFragmentView.findViewById(R.id.vip_level_name_tv);
            //get balance text view by id
            balanceTextView= (TextView) carVipUserInformationFragmentView.findViewById(R.id.balance_tv);
            //get credits text view by id
            creditsTextView= (TextView) carVipUserInformationFragmentView.findViewById(R.id.credits_tv);
            //get aggregate consumption text view by id
            aggregateConsumptionTextView=(TextView)carVipUserInformationFragmentView.findViewById(R.id.aggregate_consumption_tv);
            //get aggregate credits text view by id
            aggregateCreditsTextView=(TextView) carVipUserInformationFragmentView.findViewById(R.id.aggregate_credits_tv);
            //get consume content text view by id
            consumeContentTextView= (TextView) carVipUserInformationFragmentView.findViewById(R.id.consume_content_tv);
            //get consume amount text view by id
            consumeAmountTextView= (TextView) carVipUserInformationFragmentView.findViewById(R.id.consume_amount_tv);
            //get consume history total text view by id
            consumeHistoryTotalTextView=(TextView) carVipUserInformationFragmentView.findViewById(R.id.consume_history_total_tv);
            //get name layout view by id
            nameLayoutView=carVipUserInformationFragmentView.findViewById(R.id.name_layout);
            //get mobile layout view by id
            mobileLayoutView=carVipUserInformationFragmentView.findViewById(R.id.mobile_layout);
            //get name image view by id
            nameImageView=(ImageView) carVipUserInformationFragmentView.findViewById(R.id.name_iv);
            //get mobile image view by id
            mobileImageView=(ImageView) carVipUserInformationFragmentView.findViewById(R.id.mobile_iv);
            //get consume history next image view by id
            consumeHistoryNextImageView=(ImageView)carVipUserInformationFragmentView.findViewById(R.id.consume_history_next_iv);
            //get recent consume layout view by id
            recentConsumeLayoutView=carVipUserInformationFragmentView.findViewById(R.id.recent_consume_layout);
            //get recent consume sub layout view by id
            recentConsumeSubLayoutView=carVipUserInformationFragmentView.findViewById(R.id.recent_consume_sub_layout);
            //get consume history total layout view by id
            consumeHistoryTotalLayoutView=carVipUserInformationFragmentView.findViewById(R.id.consume_history_total_layout);
            //get recharge history layout view by id
            rechargeHistoryLayoutView=carVipUserInformationFragmentView.findViewById(R.id.recharge_history_layout);

            //set listener for consume history total layout view
            consumeHistoryTotalLayoutView.setOnClickListener(onClickListener);
            //set listener for mobile layout view
            mobileLayoutView.setOnClickListener(onClickListener);
            //set listener for name layout view
            nameLayoutView.setOnClickListener(onClickListener);
            //set listener for recharge history layout view
            rechargeHistoryLayoutView.setOnClickListener(onClickListener);
            //get store id
            storeId=sharedPreferences.getString("storeId","");
            //get access token
            accessToken=sharedPreferences.getString("accessToken", "");
            //get car id
            carId=sharedPreferences.getString("carId", "");

            //get url
            url = "https://api.example/v1_1_1/index.php?route=member/car/get_car&store_id=" + storeId
                    + "&car_id=" + carId + "&access_token=" + accessToken;
            //send url link to request http get method to get json data
            getHttpData(url);
        }

        // This is returned before the request completes; decodeJsonData fills the views later.
        return carVipUserInformationFragmentView;
    }

    // on click listener
    View.OnClickListener onClickListener=new View.OnClickListener() {
        // Dispatch is by view identity. Only the four rows registered in onCreateView can reach
        // here, and none are registered when there is no VIP user.
        public void onClick(View v) {
            //listener for recharge history layout view
            if(v == rechargeHistoryLayoutView){
                //jump to recharge history activity
                Intent intent = new Intent(getActivity(), RechargeHistoryActivity.class);
                //put vip user id to the intent
                intent.putExtra("vipUserId",vipUserId);
                //start the activity for result
                startActivityForResult(intent,10);
                // This is called right after the launch so the slide animation replaces the
                // default transition for that activity start.
                getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
            }
            //listener for consume history total layout view
            if (v == consumeHistoryTotalLayoutView) {
                //jump to consume history activity
                Intent intent = new Intent(getActivity(), ConsumeHistoryActivity.class);
                intent.putExtra("type","vipUser");
                //put vip user id to the intent
                intent.putExtra("vipUserId",vipUserId);
                //start the activity for result
                startActivityForResult(intent,10);
                //overridePendingTransition activity
                getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);

            }
            //listener for name layout
            if(v==nameLayoutView){
                //if name flag is true
                if(nameFlag) {
                    //jump to the vip user detail activity
                    Intent intent = new Intent(getActivity(), VipUserDetailActivity.class);
                    //set vip user id
                    intent.putExtra("vipUserId", vipUserId);
                    // The name is passed trimmed, so surrounding whitespace from the server is not
                    // carried into the detail screen.
                    intent.putExtra("vipUserName", nameTextView.getText().toString().trim());
                    //start the activity for result
                    startActivityForResult(intent, 10);
                    //overridePendingTransition
                    getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                }else{
                    //show "no car owner information" toast
                    Toast.makeText(getActivity(),"无车主信息",Toast.LENGTH_SHORT).show();
                }

            }
            //listener for mobile layout
            if(v == mobileLayoutView){
                // This is read once for the dialog title. The OK handler reads the view again at
                // the moment it is tapped.
                final String  mobile = mobileTextView.getText().toString();
                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                View layout = layoutInflater.inflate(R.layout.hint_dialog, null);
                // The custom layout is set after show() because AlertDialog installs its own
                // content when first shown and would replace a view set earlier.
                final Dialog mobileDialog = new AlertDialog.Builder(getActivity()).create();
                mobileDialog.show();
                mobileDialog.getWindow().setContentView(layout);
                TextView mobileDialogTitleTextView = (TextView) layout
                        .findViewById(R.id.dialog_title_tv);
                mobileDialogTitleTextView.setText("确定拨打" + mobile + "吗?");
                Button cancelButton = (Button) layout
                        .findViewById(R.id.cancel_btn);
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Cancel only closes the dialog; nothing is dialled.
                        mobileDialog.dismiss();
                    }
                });
                Button okButton = (Button) layout
                        .findViewById(R.id.ok_btn);
                okButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        String mobile = mobileTextView.getText().toString();
                        // ACTION_CALL starts the call without a further dialer step and needs the
                        // CALL_PHONE permission. This dialog is the only confirmation the user
                        // sees.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                        getActivity().startActivity(intent);
                        mobileDialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * This sends a GET through AsyncGetData; the response arrives in taskCompleted on the
     * listener.
     */
    public void getHttpData(String url){
        //get car information from service
        //get asynchronized get data
        AsyncGetData asyncGetData = new AsyncGetData(getActivity(),url, new AsynCompleteListener<String>() {
            @Override
            public void taskCompleted(String response) {
                // A response equal to "cancel" is skipped entirely, so the views keep whatever
                // they currently show.
                if(!response.equals("cancel")){
                    //decode JSON data
                    decodeJsonData(response);
                }
            }
        });
        // execute get data
        asyncGetData.execute();
    }

    /**
     * Keys are read with get* calls, which throw JSONException when a key is missing. The outer
     * catch then ends the method: views set before that point keep their new values and the rest
     * stay unchanged.
     */
    public void decodeJsonData(String response){
        try {
            //get JSON object
            JSONObject result=new JSONObject(response);
            //get status
            int status=result.getInt("status");
            // Only status 1 counts as success.
            if(status == 1){
                // A successful result without "car" updates nothing.
                if(result.has("car")){
                    JSONObject jsonObject = result.getJSONObject("car");
                    // "access" must be present alongside "car". Its flags decide below whether the
                    // mobile row and the recent consumption block are shown.
                    JSONObject jsonAccessObject = result.getJSONObject("access");
                    // "vip_user" may come as an empty array (no member): then only the fallbacks below run
                    if(jsonObject.optJSONObject("vip_user") != null){
                        // getString turns a JSON null into the text "null", which is why the
                        // checks below compare against "null" as well as empty. All six keys read
                        // here must be present.
                        JSONObject vipUserJsonObject = jsonObject.getJSONObject("vip_user");
                        //initialization variables
                        String sex=vipUserJsonObject.getString("sex");
                        String vipLevelName=vipUserJsonObject.getString("level_name");
                        String credits=vipUserJsonObject.getString("credits");
                        String balance=vipUserJsonObject.getString("balance");
                        String aggregateConsumption=vipUserJsonObject.getString("aggregate_consumption");
                        String aggregateCredits=vipUserJsonObject.getString("aggregate_credits");
                        //determine sex
                        if(sex.equals("1")){
                            // "1" and "2" map to 男 and 女. Any other non-empty code is shown as
                            // received.
                            sex="男";
                        }else if(sex.equals("2")){
                            sex="女";
                        }else if(sex.isEmpty()|| sex.equals("null")){
                            sex="";
                        }
                        //vip level name is empty
                        if(vipLevelName.isEmpty() || vipLevelName.equals("null") || vipLevelName.equals("-")){
                            // "-" counts as no level, the same as empty or "null".
                            vipLevelName="";
                        }
                        //credits is empty
                        if(credits.isEmpty() || credits.equals("null") || credits.equals("0")){
                            // Only exactly "0" is blanked here and for balance and both
                            // aggregates, so a zero value shows nothing. A value such as "0.00"
                            // does not match and is shown unchanged.
                            credits="";
                        }

                        //balance is empty
                        if(balance.isEmpty() || balance.equals("null") || balance.equals("0")){
                            balance="";
                        }
                        //aggregate consumption is empty
                        if(aggregateConsumption.isEmpty() || aggregateConsumption.equals("null") || aggregateConsumption.equals("0")){
                            aggregateConsumption="";
                        }
                        //aggregate credits is empty
                        if(aggregateCredits.isEmpty() || aggregateCredits.equals("null") || aggregateCredits.equals("0")){
                            aggregateCredits="";
                        }
                        //set sex text view text
                        sexTextView.setText(sex);
                        //set vip level name text view text value
                        vipLevelNameTextView.setText(vipLevelName);
                        //set balance text view text value
                        balanceTextView.setText(balance);
                        //set credits text view text
                        creditsTextView.setText(credits);
                        //set aggregate consumption text view text
                        aggregateConsumptionTextView.setText(aggregateConsumption);
                        //set aggregate credits text view text
                        aggregateCreditsTextView.setText(aggregateCredits);
                    }
                    //if there is car vip user
                    if (jsonObject.has("vip_user_name")) {
                        // If the key is absent, the name row and nameFlag keep their previous
                        // state.
                        String carVipUserName = jsonObject.getString("vip_user_name");
                        //if car vip user name is empty
                        if (carVipUserName.isEmpty() || carVipUserName.equals("null")) {
                            //clear car vip user name text view
                            nameTextView.setText("");
                            //set name image view invisible
                            nameImageView.setVisibility(View.GONE);
                            // The row stays enabled so a tap still reaches onClick and shows the
                            // "no owner information" toast instead of opening the detail screen.
                            nameFlag=false;
                            //layout view clickable
                            nameLayoutView.setEnabled(true);
                        } else {
                            //set car vip user text view text = car vip user name
                            nameTextView.setText(carVipUserName);
                            nameImageView.setVisibility(View.VISIBLE);
                            nameFlag=true;
                            //layout view clickable
                            nameLayoutView.setEnabled(true);
                        }
                    }
                    // Access flags are compared as the string "1". Any other value hides the row.
                    String mobileAccess=jsonAccessObject.getString("mobile");
                    if (mobileAccess.equals("1")){
                        //set mobile layout view visible
                        mobileLayoutView.setVisibility(View.VISIBLE);
                        //if there is car vip user mobile
                        if (jsonObject.has("vip_user_mobile")) {
                            String carVipUserMobile = jsonObject.getString("vip_user_mobile");
                            //if car vip user mobile is empty
                            if (carVipUserMobile.isEmpty() || carVipUserMobile.equals("null")) {
                                //clear car vip user mobile text view
                                mobileTextView.setText("");
                                mobileImageView.setVisibility(View.GONE);
                                // The row is disabled when there is no number, so the call dialog
                                // cannot open with an empty number.
                                mobileLayoutView.setEnabled(false);
                            } else {
                                //set car vip user mobile text view text= car vip user mobile
                                mobileTextView.setText(carVipUserMobile);
                                mobileImageView.setVisibility(View.VISIBLE);
                                mobileLayoutView.setEnabled(true);
                            }
                        }
                    }else {
                        //set mobile layout view gone
                        mobileLayoutView.setVisibility(View.GONE);
                    }
                    // The same "1" rule decides whether the recent consumption block is shown.
                    String consumeHistory=jsonAccessObject.getString("consume_history");
                    if(consumeHistory.equals("1")){
                        //set recent consume layout view visible
                        recentConsumeLayoutView.setVisibility(View.VISIBLE);
                        // With no "vip_user" key, the block shows the no-records state.
                        if(jsonObject.has("vip_user")) {
                            try {
                                JSONObject vipUserJsonObject = jsonObject.getJSONObject("vip_user");
                                // This is read as text, and "" or "0" means no records. Any other
                                // value, e.g. "3", shows "消费记录共3条" and requires a
                                // "consume_history" object with "content" and "consume_amount".
                                String consumeHistoryTotal = vipUserJsonObject.getString("consume_history_total");
                                if (consumeHistoryTotal.isEmpty() || consumeHistoryTotal.equals("0")) {
                                    //set recent consume sub layout view gone
                                    recentConsumeSubLayoutView.setVisibility(View.GONE);
                                    //set consume history total text view(consume history total show none)
                                    consumeHistoryTotalTextView.setText("无消费记录");
                                    //set consume history next image view invisible
                                    consumeHistoryNextImageView.setVisibility(View.GONE);
                                    //set consume history total layout view disable
                                    consumeHistoryTotalLayoutView.setEnabled(false);
                                } else {
                                    JSONObject vipUserConsumeHistoryJsonObject = vipUserJsonObject.getJSONObject("consume_history");
                                    String consumeContent = vipUserConsumeHistoryJsonObject.getString("content");
                                    // The amount is shown with a 元 suffix, e.g. "120" becomes
                                    // "消费金额:120元".
                                    String consumeAmount = vipUserConsumeHistoryJsonObject.getString("consume_amount");
                                    //set consume content text view text = "消费内容:" + consume content
                                    consumeContentTextView.setText("消费内容:" + consumeContent);
                                    //set consume amount text view text = "消费金额:" + consume amount
                                    consumeAmountTextView.setText("消费金额:" + consumeAmount + "元");
                                    //set consume history total text view text = "消费记录共" + total no + "条"
                                    consumeHistoryTotalTextView.setText("消费记录共" + consumeHistoryTotal + "条");
                                    //set recent consume sub layout view visible
                                    recentConsumeSubLayoutView.setVisibility(View.VISIBLE);
                                    //set consume history next image view visible
                                    consumeHistoryNextImageView.setVisibility(View.VISIBLE);
                                    //set consume history total layout view can be clicked
                                    consumeHistoryTotalLayoutView.setEnabled(true);

                                }
                            } catch (JSONException e) {
                                // "vip_user" may come as an empty array instead of an object
                                JSONArray jsonArray = jsonObject.getJSONArray("vip_user");
                                // A non-empty array leaves the block as it was. If "vip_user" is
                                // neither an object nor an array, getJSONArray throws out of this
                                // catch to the outer one.
                                if (jsonArray.length() == 0) {
                                    //set recent consume sub layout view gone
                                    recentConsumeSubLayoutView.setVisibility(View.GONE);
                                    //set consume history total text view(consume history total show none)
                                    consumeHistoryTotalTextView.setText("无消费记录");
                                    //set consume history next image view invisible
                                    consumeHistoryNextImageView.setVisibility(View.GONE);
                                    //set consume history total layout view disable
                                    consumeHistoryTotalLayoutView.setEnabled(false);
                                }
                            }
                        }else {
                            //set recent consume sub layout view gone
                            recentConsumeSubLayoutView.setVisibility(View.GONE);
                            //set consume history total text view(consume history total show none)
                            consumeHistoryTotalTextView.setText("无消费记录");
                            //set consume history next image view invisible
                            consumeHistoryNextImageView.setVisibility(View.GONE);
                            //set consume history total layout view disable
                            consumeHistoryTotalLayoutView.setEnabled(false);
                        }
                    }else {
                        //set recent consume layout view gone
                        recentConsumeLayoutView.setVisibility(View.GONE);
                    }
                }
            } else {
                // Error display is delegated with the full result object.
                Common.showError(result,getActivity());
            }
        } catch (JSONException e) {
            // Malformed or incomplete JSON is only logged and no message is shown.
            e.printStackTrace();
        }
    }

    /**
     *
     * 刷新listview大小
     *
     * listView.getDividerHeight()获取子项间分隔符占用的高度
     * listAdapter.getCount()返回的是子项的个数
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // A null list or a null adapter leaves the layout unchanged.
        if (listView == null) {
            return;
        }
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // For example, three rows measuring 60, 60 and 80 px with a 2 px divider give 200 + 2 × 2
        // = 204 px.
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            // Each row is built fresh, without a convertView, only to be measured. The adapter
            // must return a non-null view here.
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height independent of the list's width.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        // This needs the list to already have layout params, as it does after being inflated into
        // a parent.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
    }
}
