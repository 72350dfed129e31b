/*
 * Shows one VIP user's visit history as a list and lets the user delete entries. When the view is
 * created, the code reads the store id, access token and VIP user id from the "ccwk" preferences
 * and starts an async GET. A long press opens a confirmation dialog, and confirming starts an
 * async POST that deletes that entry. Both responses go to decodeJsonData. It treats a success
 * with "visit_histories" as list data and any other success as a finished delete. deleteView and
 * deletePosition carry the confirmed row from the dialog to that later response.
 */
package com.elbevo.ccwk.sales.vipuser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipUserVisitHistoryFragment extends Fragment {
    /**
     * Set when a delete is confirmed and read only in decodeJsonData after the delete response;
     * they hold the row of the most recently confirmed delete.
     */
    private View deleteView;
    private int deletePosition;
    private View vipUserVisitHistoryFragmentView;
    private ListView vipUserVisitHistoryListView;
    /**
     * The same list object is handed to the adapter, so the adapter's addItem, deleteItem and
     * cleanList change this list, and the dialog reads the entry id from it.
     */
    private List<HashMap<String, Object>> vipUserVisitHistoryList;
    private VisitHistoryListViewAdapter visitHistoryListViewAdapter;
    private String url;
    private SharedPreferences sharedPreferences;
    private String storeId;
    private String accessToken;
    private String vipUserId;
    private TextView vipUserVisitHistoryTextView;
    /**
     * Loaded once in onCreateView and reused for every delete.
     */
    private Animation deleteAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewPager is passed only so layout params can be resolved; attachToRoot is false, so
        // the page view is returned unattached.
        vipUserVisitHistoryFragmentView = inflater.inflate(R.layout.vip_user_visit_history_fragment,
                (ViewGroup) getActivity().findViewById(R.id.vip_user_detail_viewpager), false);
        vipUserVisitHistoryListView = (ListView) vipUserVisitHistoryFragmentView
                .findViewById(R.id.vip_user_visit_history_list);
        // The list starts empty and is bound before any data arrives; rows appear after the GET
        // response is decoded.
        vipUserVisitHistoryList = new ArrayList<HashMap<String, Object>>();
        visitHistoryListViewAdapter = new VisitHistoryListViewAdapter(getActivity(), vipUserVisitHistoryList);
        vipUserVisitHistoryListView.setAdapter(visitHistoryListViewAdapter);
        vipUserVisitHistoryTextView = (TextView) vipUserVisitHistoryFragmentView
                .findViewById(R.id.vip_user_visit_history_tv);
        vipUserVisitHistoryListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                View layout = getActivity().getLayoutInflater().inflate(R.layout.hint_dialog, null);
                final AlertDialog deleteVisitHistoryDialog = new AlertDialog.Builder(getActivity()).create();
                // The dialog is shown before its window content is set, so the custom hint_dialog
                // layout replaces the default AlertDialog content that show installs.
                deleteVisitHistoryDialog.show();
                deleteVisitHistoryDialog.getWindow().setContentView(layout);
                Button okButton = (Button) layout.findViewById(R.id.ok_btn);
                Button cancelButton = (Button) layout.findViewById(R.id.cancel_btn);
                TextView dialogTitleTextView = (TextView) layout.findViewById(R.id.dialog_title_tv);
                dialogTitleTextView.setText("确定删除跟进记录吗?");
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteView = view;
                        deletePosition = position;
                        deleteVisitHistoryDialog.dismiss();
                        // The id is taken from the backing list at the long-pressed position, so
                        // the list must still match the on-screen order when OK is tapped.
                        String visitHistoryId = (String) vipUserVisitHistoryList.get(position).get("visitHistoryId");
                        String keyArray[] = {"store_id", "access_token", "visit_history_id"};
                        String valueArray[] = {storeId, accessToken, visitHistoryId};
                        String deleteVisitHistoryUrl = "https://sapp.sales-backend.example/v1_1_1/index.php?route=member/vip_user/delete_visit_history";
                        postHttpData(deleteVisitHistoryUrl, keyArray, valueArray);
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteVisitHistoryDialog.dismiss();
                    }
                });
                // Returns false, so the long click is reported as not consumed.
                return false;
            }
        });
        // Credentials and the VIP user id default to an empty string when a key is absent; they
        // are read before any request URL is built.
        sharedPreferences = getActivity().getSharedPreferences("ccwk", Context.MODE_PRIVATE);
        storeId = sharedPreferences.getString("storeId", "");
        accessToken = sharedPreferences.getString("accessToken", "");
        vipUserId = sharedPreferences.getString("vipUserId", "");
        deleteAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.out_to_left);
        // The query filters visit records by ref type 1 and a ref id equal to the VIP user id; the
        // values are concatenated into the URL as they are.
        url = "https://sapp.sales-backend.example/v1_1_1/index.php?route=member/visit_history/gets&store_id=" + storeId
                + "&access_token=" + accessToken + "&filter_ref_type_id=1&filter_ref_id=" + vipUserId;
        // The request is asynchronous, so the view is returned at once and filled when the
        // response arrives.
        getHttpData(url);
        return vipUserVisitHistoryFragmentView;
    }

    /**
     * Empties the shown list and redraws it at once, then refetches through the
     * get_visit_histories route; the Bundle argument is not read.
     */
    public void setUpdate(Bundle b) {
        visitHistoryListViewAdapter.cleanList();
        visitHistoryListViewAdapter.notifyDataSetChanged();
        url = "https://sapp.sales-backend.example/v1_1_1/index.php?route=member/vip_user/get_visit_histories&store_id="
                + storeId + "&vip_user_id=" + vipUserId + "&access_token=" + accessToken;
        getHttpData(url);
    }

    /**
     * 提交数据到服务器
     */
    public void postHttpData(String url, String[] keyArray, String[] valueArray) {
        // Any reply other than the literal "cancel" is parsed by decodeJsonData, the same handler
        // used for the list GET.
        AsyncPostData asyncPostData = new AsyncPostData(getActivity(), url, keyArray, valueArray,
                new AsynCompleteListener<String>() {
                    @Override
                    public void taskCompleted(String response) {
                        if (response.equals("cancel")) {
                            return;
                        } else {
                            decodeJsonData(response);
                        }
                    }
                });
        asyncPostData.execute();
    }

    /**
     * 从服务器拉取数据
     */
    public void getHttpData(String url) {
        // Same response handling as postHttpData: "cancel" is ignored and every other reply is
        // decoded.
        AsyncGetData asyncGetData = new AsyncGetData(getActivity(), url, new AsynCompleteListener<String>() {
            @Override
            public void taskCompleted(String response) {
                if (response.equals("cancel")) {
                    return;
                } else {
                    decodeJsonData(response);
                }
            }
        });
        asyncGetData.execute();
    }

    /**
     * 解析从服务器获取的json
     */
    public void decodeJsonData(String jsonData) {
        JSONObject dataJsonObject;
        try {
            dataJsonObject = new JSONObject(jsonData);
            int status = dataJsonObject.getInt("status");
            // status状态, 1为成功
            if (status == 1) {
                // Only list responses carry "visit_histories", so a successful reply without that
                // key takes the delete branch below.
                if (dataJsonObject.has("visit_histories")) {
                    JSONArray visitHistoryJsonArray = dataJsonObject.getJSONArray("visit_histories");
                    if (visitHistoryJsonArray.length() > 0) {
                        // Rows are appended to whatever the list already holds; for example, 3
                        // existing rows plus 2 returned give 5, so setUpdate clears the list
                        // first.
                        for (int i = 0; i < visitHistoryJsonArray.length(); i++) {
                            JSONObject visitHistoryJsonObject = visitHistoryJsonArray.getJSONObject(i);
                            String visitHistoryId = visitHistoryJsonObject.getString("visit_history_id");
                            String visitTypeName = visitHistoryJsonObject.getString("type_name");
                            String visitTypeId = visitHistoryJsonObject.getString("type_id");
                            String visitLicense = visitHistoryJsonObject.getString("car_license");
                            String visitContent = visitHistoryJsonObject.getString("content");
                            visitHistoryListViewAdapter.addItem(visitHistoryId, visitTypeId, visitTypeName,
                                    visitLicense, visitContent);
                        }
                        // The adapter is notified once, after the loop has added every row.
                        visitHistoryListViewAdapter.notifyDataSetChanged();
                        vipUserVisitHistoryListView.setVisibility(View.VISIBLE);
                        vipUserVisitHistoryTextView.setVisibility(View.GONE);
                    } else {
                        // An empty array hides the list and shows the empty-state text.
                        vipUserVisitHistoryTextView.setVisibility(View.VISIBLE);
                        vipUserVisitHistoryListView.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(getActivity(), "删除回访记录成功", Toast.LENGTH_SHORT).show();
                    // The stored row view slides out first; the listener attached just after it
                    // removes the data only when the animation ends.
                    deleteView.startAnimation(deleteAnimation);
                    deleteAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Removing the entry at deletePosition only after the slide-out keeps
                            // the rows below it from shifting while the animation plays.
                            visitHistoryListViewAdapter.deleteItem(deletePosition);
                            visitHistoryListViewAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                // Any status other than 1 passes the whole reply object to Common.showError.
                Common.showError(dataJsonObject, getActivity());
            }
        } catch (JSONException e) {
            // A malformed reply only prints the stack trace and leaves the list unchanged.
            e.printStackTrace();
        }
    }
}
