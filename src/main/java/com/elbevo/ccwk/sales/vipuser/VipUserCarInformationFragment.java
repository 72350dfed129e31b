/*
 * Shows the cars of one VIP member in a list and opens a car's detail screen when a row is tapped.
 * When the view is created, the store id, access token and member id are read from the "ccwk"
 * preferences and built into a GET URL. getHttpData runs that request in the background, and its
 * callback hands the JSON to decodeJsonData. decodeJsonData adds one adapter row per car and
 * switches between the list and an empty-state text. setUpdate clears the rows and repeats the
 * same request, so the list is rebuilt rather than appended to.
 */
package com.elbevo.ccwk.sales.vipuser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.car.CarDetailActivity;
import com.elbevo.ccwk.sales.car.CarListViewAdapter;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipUserCarInformationFragment extends Fragment {
    private View vipUserCarInformationFragmentView;
    private TextView vipUserCarTextView;
    private CarListViewAdapter vipUserCarListViewAdapter;
    private ListView vipUserCarListView;
    /**
     * Row data handed to the adapter when it is constructed; the item click handler reads rows
     * from this list by position.
     */
    private List<HashMap<String, Object>> vipUserCarList;
    /**
     * Comes from shared preferences rather than fragment arguments, so it holds whichever member
     * id was last stored under "vipUserId".
     */
    private String vipUserId;
    private String storeId;
    private String accessToken;
    private String url;
    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view pager is passed only so the layout gets parent layout params; attachToRoot is
        // false because the fragment framework adds the returned view to its container.
        vipUserCarInformationFragmentView = inflater.inflate(R.layout.vip_user_car_information_fragment,
                (ViewGroup) getActivity().findViewById(R.id.vip_user_detail_viewpager), false);
        vipUserCarListView = (ListView) vipUserCarInformationFragmentView.findViewById(R.id.vip_user_car_list);
        vipUserCarList = new ArrayList<HashMap<String, Object>>();
        vipUserCarListViewAdapter = new CarListViewAdapter(getActivity(), vipUserCarList);
        vipUserCarListView.setAdapter(vipUserCarListViewAdapter);
        vipUserCarTextView = (TextView) vipUserCarInformationFragmentView.findViewById(R.id.vip_user_car_tv);

        vipUserCarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The keys "carId", "carLicense" and "vipUserId" must match the keys that the
                // adapter's addItem stores in each row map, otherwise these extras are null.
                String carId = (String) vipUserCarList.get(position).get("carId");
                String license = (String) vipUserCarList.get(position).get("carLicense");
                String vipUserId = (String) vipUserCarList.get(position).get("vipUserId");
                Intent intent = new Intent(getActivity(), CarDetailActivity.class);
                intent.putExtra("carId", carId);
                intent.putExtra("vipUserId", vipUserId);
                intent.putExtra("license", license);
                // The activity is started from the fragment with request code 10, and the slide
                // animation is applied to the host activity right after the launch.
                startActivityForResult(intent, 10);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        sharedPreferences = getActivity().getSharedPreferences("ccwk", Context.MODE_PRIVATE);
        storeId = sharedPreferences.getString("storeId", "");
        accessToken = sharedPreferences.getString("accessToken", "");
        // VipUserDetailActivity writes this value in its onCreate. An absent value gives an empty
        // string, which still goes into the URL.
        vipUserId = sharedPreferences.getString("vipUserId", "");//会员管理Activity传过来的.
        url = "https://api.example/v1_1_1/index.php?route=member/vip_user/get_vip_user&store_id=" + storeId
                + "&vip_user_id=" + vipUserId + "&access_token=" + accessToken;
        // The request is asynchronous, so the view is returned at once and rows appear only when
        // decodeJsonData runs in the callback.
        getHttpData(url);
        return vipUserCarInformationFragmentView;
    }

    //重新显示车辆listview
    public void setUpdate(Bundle bundle) {
        // Clearing first makes the refetch replace the rows; without it, decodeJsonData would
        // append the same cars again after the old ones.
        vipUserCarListViewAdapter.cleanList();
        vipUserCarListViewAdapter.notifyDataSetChanged();
        // Uses the store id, member id and token cached when the view was created; the adapter
        // also exists only after onCreateView, so this relies on that method having run.
        url = "https://api.example/v1_1_1/index.php?route=member/vip_user/get_vip_user&store_id=" + storeId
                + "&vip_user_id=" + vipUserId + "&access_token=" + accessToken;
        getHttpData(url);
    }

    //获取数据，进行解析显示
    public void getHttpData(String url) {
        AsyncGetData getData = new AsyncGetData(getActivity(), url, new AsynCompleteListener<String>() {
            @Override
            public void taskCompleted(String jsonData) {
                // A result equal to "cancel" is ignored; anything else is parsed as a JSON
                // response body.
                if (!jsonData.equals("cancel")) {
                    decodeJsonData(jsonData);
                }
            }
        });
        getData.execute();
    }

    //解析数据
    public void decodeJsonData(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // A missing or non-numeric status throws JSONException, which is only printed, so
            // nothing on screen changes.
            int status = jsonObject.getInt("status");
            if (status == 1) {
                // A successful response without "vip_user" leaves the list and the empty-state
                // text as they are.
                if (jsonObject.has("vip_user")) {
                    JSONObject vipUserObject = jsonObject.getJSONObject("vip_user");
                    // The substore is read once for the member and repeated in every car row.
                    String subStore = vipUserObject.getString("substore");
                    //显示会员车辆信息
                    JSONArray carsArray = vipUserObject.getJSONArray("cars");
                    if (carsArray.length() > 0) {
                        for (int i = 0; i < carsArray.length(); i++) {
                            JSONObject carInformation = carsArray.getJSONObject(i);
                            String carId = carInformation.getString("car_id");
                            String license = carInformation.getString("license");
                            String brandName = carInformation.getString("brand_name");
                            String modelName = carInformation.getString("model_name");
                            String salesMan = carInformation.getString("salesman");

                            int brandIcon = 0;
                            try {
                                // Looks up a generated drawable id by field name, so brand_id "12"
                                // selects R.drawable.auto_12. The value stays 0 if reflection
                                // fails for any reason other than a missing field.
                                brandIcon = R.drawable.class.getField("auto_" + carInformation.getString("brand_id")).getInt(null);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (NoSuchFieldException e) {
                                try {
                                    // A brand without its own drawable falls back to auto_default.
                                    brandIcon = R.drawable.class.getField("auto_default").getInt(null);
                                } catch (IllegalArgumentException e1) {
                                    e1.printStackTrace();
                                } catch (SecurityException e1) {
                                    e1.printStackTrace();
                                } catch (IllegalAccessException e1) {
                                    e1.printStackTrace();
                                } catch (NoSuchFieldException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            //获取车牌小写，进行转大写
                            String licenseTemp = "";
                            // Uppercases the license one character at a time, so "ab12c" becomes
                            // "AB12C"; characters that are not lowercase are copied unchanged.
                            for (int j = 0; j < license.length(); j++) {
                                if (Character.isLowerCase(license.charAt(j))) {
                                    licenseTemp += Character.toUpperCase(license.charAt(j));
                                } else {
                                    licenseTemp += license.charAt(j);
                                }
                            }

                            if (licenseTemp.equals("")) {
                                // An empty license is displayed as "not filled in".
                                licenseTemp = "未填写";
                            }
                            // Chooses the vehicle text. A brand of "-" or empty shows "not filled
                            // in", and a model of "-" or empty shows the brand alone. Otherwise
                            // brand "A" and model "B" show as "A--B".
                            if (brandName.equals("-") || brandName.isEmpty()) {
                                // Every row carries the member id from preferences, not a value
                                // taken from the car object.
                                vipUserCarListViewAdapter.addItem(carId, vipUserId, brandIcon, licenseTemp,
                                        "未填写", salesMan, subStore);
                            } else if (modelName.equals("-") || modelName.isEmpty()) {
                                vipUserCarListViewAdapter.addItem(carId, vipUserId, brandIcon, licenseTemp,
                                        brandName, salesMan, subStore);
                            } else {
                                vipUserCarListViewAdapter.addItem(carId, vipUserId, brandIcon, licenseTemp,
                                        brandName + "--" + modelName, salesMan, subStore);
                            }

                        }

                        // Reattaching the adapter and notifying it makes the list redraw with the
                        // rows added above.
                        vipUserCarListView.setAdapter(vipUserCarListViewAdapter);
                        vipUserCarListViewAdapter.notifyDataSetChanged();
                        vipUserCarListView.setVisibility(ListView.VISIBLE);
                        vipUserCarTextView.setVisibility(TextView.GONE);
                    } else {
                        // With no cars, the empty-state text replaces the list.
                        vipUserCarTextView.setVisibility(TextView.VISIBLE);
                        vipUserCarListView.setVisibility(ListView.GONE);
                    }
                }
            } else {
                // Any status other than 1 sends the whole response to the shared error display.
                Common.showError(jsonObject, getActivity());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
