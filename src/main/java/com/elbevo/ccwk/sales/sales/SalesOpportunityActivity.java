/*
 * Shows a store's sales opportunities in a paged, searchable list where rows can be swiped to
 * delete, optionally limited to one car passed in by the caller. Each list fetch builds the same
 * search query from the shared page, key and carId fields and sends it through getHttpData. A
 * confirmed swipe-delete goes through postHttpData instead. Both replies land in decodeJsonData,
 * which tells them apart only by whether the reply carries an "opportunities" array. Pages advance
 * when the footer scrolls into view or is tapped. The list restarts from page 1 after a search, or
 * when a child screen returns result code 1000.
 */
package com.elbevo.ccwk.sales.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sortlistview.FilterEditText;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener itself so it can track the visible rows, which drive both automatic
 * paging and scroll restoration.
 */
public class SalesOpportunityActivity extends Activity implements
        OnScrollListener {

    /**
     * Read once in onCreate for the store id and access token sent with every request.
     */
    private SharedPreferences sharedPreferences;

    private ImageButton backImageButton, addSalesOpportunityImageButton;
    private TextView titleTextView;
    private ProgressBar searchSalesOpportunityProgressBar;
    private View loadMoreView;
    private TextView loadMoreTextView;
    private SwipeMenuListView salesOpportunityListView;
    private FilterEditText keyFilterEditText;
    private SalesOpportunityListViewAdapter salesOpportunityListViewAdapter;
    /**
     * Handed to the adapter at creation; the click and delete handlers look up each row's
     * opportunityId here by list position.
     */
    private List<HashMap<String, Object>> salesOpportunityList;
    /**
     * Set when a delete is confirmed in the dialog and read again only when a reply reaches
     * decodeJsonData's delete branch.
     */
    private View deleteView;
    private int deletePosition;
    /**
     * One shared instance reused for every deleted row; its listener is replaced on each delete
     * reply.
     */
    private Animation deleteAnimation;

    /**
     * page is the 1-based page number put into the next query. more holds the last reply's "more"
     * flag: 1 lets scrolling fetch another page and 0 marks the end.
     */
    private int page = 1, more = 1;
    /**
     * Written by onScroll as the adapter position of the last visible row, footer included, and
     * read to detect the footer and to restore scrolling.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount = 0;

    /**
     * A carId of "0" means no car filter; any other value adds filter_car_id to every query and is
     * passed to the add screen with the other three car fields. An empty key means no key
     * parameter.
     */
    private String storeId, accessToken, carId = "0", vipUserName = "",
            vipUserMobile = "", license = "", key = "";
    private String url = "";

    /**
     * While true, a page with no rows shows the empty-list footer text instead of paging state; it
     * is cleared by the first reply that takes the row-adding branch and never set back.
     */
    private boolean isFirstSearchSalesOpportunity = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.sales_opportunity);

        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText("销售机会");

        keyFilterEditText = (FilterEditText) findViewById(R.id.key_et);
        deleteAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_left);
        backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
        addSalesOpportunityImageButton = (ImageButton) findViewById(R.id.add_sales_opportunity_ibtn);

        addSalesOpportunityImageButton.setOnClickListener(onClickListener);
        backImageButton.setOnClickListener(onClickListener);

        searchSalesOpportunityProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        salesOpportunityListView = (SwipeMenuListView) findViewById(R.id.sales_opportunity_list);
        // The footer is inflated without a parent and sits at the position equal to the row count,
        // which the item-click guard and onScrollStateChanged both rely on.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        loadMoreTextView = (TextView) loadMoreView
                .findViewById(R.id.load_more_tv);

        loadMoreTextView.setOnClickListener(onClickListener);
        // The footer is added before setAdapter because ListView on older Android versions refuses
        // footers added afterwards.
        salesOpportunityListView.addFooterView(loadMoreView);
        salesOpportunityListView.setOnScrollListener(this);

        salesOpportunityList = new ArrayList<HashMap<String, Object>>();
        salesOpportunityListViewAdapter = new SalesOpportunityListViewAdapter(
                this, salesOpportunityList);
        salesOpportunityListView.setAdapter(salesOpportunityListViewAdapter);

        // Every row gets exactly one menu item, a red 90dp delete button, so menu index 0 always
        // means delete.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                        0x25)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        salesOpportunityListView.setMenuCreator(creator);
        salesOpportunityListView
                .setOnMenuItemClickListener(new OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final int position,
                                                   SwipeMenu menu, int index) {
                        switch (index) {
                            case 0:
                                LayoutInflater inflater = getLayoutInflater();
                                final View layout = inflater.inflate(
                                        R.layout.hint_dialog, null);

                                // The custom layout is set on the window after show() because the
                                // dialog installs its own content when first shown, which would
                                // overwrite a layout set earlier.
                                final AlertDialog okDeletedSalesOpportunityDialog = new AlertDialog.Builder(
                                        SalesOpportunityActivity.this).create();
                                okDeletedSalesOpportunityDialog.show();
                                okDeletedSalesOpportunityDialog.getWindow()
                                        .setContentView(layout);

                                Button okButton = (Button) layout.findViewById(R.id.ok_btn);
                                Button cancelButton = (Button) layout.findViewById(R.id.cancel_btn);

                                TextView dialogTitleTextView = (TextView) layout.findViewById(R.id.dialog_title_tv);
                                dialogTitleTextView.setText("确定删除该销售机会吗?");


                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The row is captured here but is animated and removed
                                        // only after the server's reply arrives in decodeJsonData.
                                        deletePosition = position;
                                        // child views are indexed from the first visible row
                                        deleteView = salesOpportunityListView
                                                .getChildAt(position - salesOpportunityListView.getFirstVisiblePosition());
                                        okDeletedSalesOpportunityDialog.dismiss();
                                        String opportunityId = (String) salesOpportunityList
                                                .get(position).get("opportunityId");

                                        String[] names = {"store_id",
                                                "access_token", "opportunity_id"};
                                        String[] values = {storeId, accessToken,
                                                opportunityId};
                                        // The reply carries no "opportunities" array, so
                                        // decodeJsonData routes it to the delete branch.
                                        postHttpData(
                                                "https://api.example/v1_1_1/index.php?route=car/opportunity/delete",
                                                names, values);
                                    }
                                });


                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        okDeletedSalesOpportunityDialog.dismiss();
                                    }
                                });

                                break;
                        }
                        return false;
                    }
                });

        salesOpportunityListView
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {
                        // A tap on the footer arrives with a position equal to the list size and
                        // is ignored here.
                        if (position < salesOpportunityList.size()) {
                            String opportunityId = (String) salesOpportunityList
                                    .get(position).get("opportunityId");

                            Intent intent = new Intent(
                                    SalesOpportunityActivity.this,
                                    SalesOpportunityDetailActivity.class);
                            intent.putExtra("opportunityId", opportunityId);
                            // The request code is never checked; onActivityResult reloads only
                            // when the detail screen returns result 1000.
                            startActivityForResult(intent, 10);
                            overridePendingTransition(R.anim.in_from_right,
                                    R.anim.out_to_left);
                        }
                    }
                });

        keyFilterEditText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter acts, so the matching key-up does not start a
                // second search.
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && KeyEvent.ACTION_DOWN == event.getAction()) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(
                            SalesOpportunityActivity.this.getCurrentFocus()
                                    .getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    key = keyFilterEditText.getText().toString().trim();

                    // An empty box starts no request, but key has already been cleared, so later
                    // page loads of the current list drop the key parameter.
                    if (!key.isEmpty()) {
                        searchSalesOpportunityProgressBar.setVisibility(View.VISIBLE);
                        loadMoreTextView.setVisibility(View.GONE);
                        salesOpportunityListViewAdapter.cleanList();
                        salesOpportunityListViewAdapter.notifyDataSetChanged();
                        // Re-setting the adapter after clearing it scrolls back to the top before
                        // page 1 of the new search is requested.
                        salesOpportunityListView
                                .setAdapter(salesOpportunityListViewAdapter);
                        page = 1;
                        url = "https://api.example/v1_1_1/index.php?route=car/opportunity/search&store_id="
                                + storeId + "&access_token=" + accessToken
                                + "&page=" + page + "&limit=10";

                        if (!carId.equals("0")) {
                            url = url + "&filter_car_id=" + carId;
                        }

                        if (!key.isEmpty()) {
                            url = url + "&key=" + encodeQueryValue(key);
                        }

                        getHttpData(url);
                    }
                }
                return false;
            }
        });

        // Preferences are read after the listeners are set up but before the first request, which
        // needs storeId and accessToken; missing entries become empty strings.
        sharedPreferences = super.getSharedPreferences("ccwk",
                Context.MODE_PRIVATE);

        storeId = sharedPreferences.getString("storeId", "");
        accessToken = sharedPreferences.getString("accessToken", "");

        Intent intent = getIntent();

        // Only car_id is tested; getStringExtra returns null for any of the other three extras the
        // caller left out.
        if (intent.hasExtra("car_id")) {
            carId = intent.getStringExtra("car_id");
            license = intent.getStringExtra("license");
            vipUserName = intent.getStringExtra("vip_user_name");
            vipUserMobile = intent.getStringExtra("vip_user_mobile");
        }

        // First page load. key is still empty at this point, so the key branch below adds nothing
        // on creation.
        url = "https://api.example/v1_1_1/index.php?route=car/opportunity/search&store_id="
                + storeId + "&access_token=" + accessToken + "&page=" + page
                + "&limit=10";

        if (!carId.equals("0")) {
            url = url + "&filter_car_id=" + carId;
        }

        if (!key.isEmpty()) {
            url = url + "&key=" + encodeQueryValue(key);
        }

        getHttpData(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Any request code is accepted, since both child screens are started with 10. The list
        // reloads from page 1 and keeps the car and key filters.
        if (resultCode == 1000) {
            searchSalesOpportunityProgressBar.setVisibility(View.VISIBLE);
            salesOpportunityListViewAdapter.cleanList();
            salesOpportunityListViewAdapter.notifyDataSetChanged();
            page = 1;
            url = "https://api.example/v1_1_1/index.php?route=car/opportunity/search&store_id="
                    + storeId
                    + "&access_token="
                    + accessToken
                    + "&page="
                    + page + "&limit=10";

            if (!carId.equals("0")) {
                url = url + "&filter_car_id=" + carId;
            }


            if (!key.isEmpty()) {
                url = url + "&key=" + encodeQueryValue(key);
            }

            getHttpData(url);
        }
    }

    /**
     * One listener serves the back button, the add button and the footer text, telling them apart
     * by identity.
     */
    OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backImageButton) {
                Intent intent = new Intent();
                // Result 1000 asks the calling screen to reload, the same signal this screen
                // handles in onActivityResult.
                SalesOpportunityActivity.this.setResult(1000, intent);
                SalesOpportunityActivity.this.finish();
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
            }

            if (view == addSalesOpportunityImageButton) {
                Intent intent = new Intent(SalesOpportunityActivity.this,
                        SalesOpportunityAddActivity.class);

                // The car fields are forwarded only when a car filter is active, so the add screen
                // can prefill that car.
                if (!carId.equals("0")) {
                    intent.putExtra("car_id", carId);
                    intent.putExtra("license", license);
                    intent.putExtra("vip_user_name", vipUserName);
                    intent.putExtra("vip_user_mobile", vipUserMobile);
                }

                startActivityForResult(intent, 10);
                overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
            }

            if (view == loadMoreTextView) {
                loadMoreTextView.setText("正在加载");

                // Incremented before the query is built, so the request asks for the next page,
                // e.g. page 2 after the first load.
                page++;

                searchSalesOpportunityProgressBar.setVisibility(View.VISIBLE);
                url = "https://api.example/v1_1_1/index.php?route=car/opportunity/search&store_id="
                        + storeId
                        + "&access_token="
                        + accessToken
                        + "&page="
                        + page
                        + "&limit=10";

                if (!carId.equals("0")) {
                    url = url + "&filter_car_id=" + carId;
                }

                if (!key.isEmpty()) {
                    url = url + "&key=" + encodeQueryValue(key);
                }

                getHttpData(url);

                loadMoreTextView.setText("加载更多");
            }
        }
    };

    /**
     * Converts density-independent pixels for the current screen and truncates, e.g. 90dp at
     * density 2.0 gives 180 pixels and at 1.5 gives 135.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Form-encodes the search text for the query string, e.g. "a b&c" becomes "a+b%26c". UTF-8 is
     * always available in Java, so the catch only satisfies the checked exception.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The name and value arrays are paired by index into the posted fields. A result equal to
     * "cancel" is dropped without parsing.
     */
    public void postHttpData(String url, String[] name, String[] value) {
        AsyncPostData postHttpData = new AsyncPostData(this,
                url, name, value, new AsynCompleteListener<String>() {

            @Override
            public void taskCompleted(String result) {
                if (!result.equals("cancel")) {
                    decodeJsonData(result);
                }
            }
        });
        postHttpData.execute();
    }

    /**
     * Issues a search request; unless the result is "cancel", the reply is parsed by
     * decodeJsonData, the same as for delete replies.
     */
    public void getHttpData(String url) {
        AsyncGetData getHttpData = new AsyncGetData(this, url,
                new AsynCompleteListener<String>() {

                    @Override
                    public void taskCompleted(String result) {
                        if (!result.equals("cancel")) {
                            decodeJsonData(result);
                        }

                    }
                });
        getHttpData.execute();
    }

    /**
     * Handles both search and delete replies. A status of 1 with an "opportunities" array appends
     * a page of rows; a status of 1 without one is taken as a delete confirmation; any other
     * status goes to Common.showError.
     */
    public void decodeJsonData(String result) {
        try {
            JSONObject resultJsonObject = new JSONObject(result);

            // A reply that is not JSON or has no status throws here, before the progress bar is
            // hidden, so the bar stays visible and only a stack trace is printed.
            int status = resultJsonObject.getInt("status");

            searchSalesOpportunityProgressBar.setVisibility(View.GONE);

            if (status == 1) {

                if (resultJsonObject.has("opportunities")) {

                    JSONArray opportunityJsonArray = resultJsonObject
                            .getJSONArray("opportunities");

                    // An empty array counts as "no opportunities" only before any rows have
                    // loaded; later empty pages take the else branch and just refresh the footer
                    // from more.
                    if (opportunityJsonArray.length() < 1
                            && isFirstSearchSalesOpportunity) {
                        loadMoreTextView.setText("没有销售机会");
                        loadMoreTextView.setVisibility(View.VISIBLE);
                    } else {
                        isFirstSearchSalesOpportunity = false;

                        // getString throws on a missing field, which stops the loop; rows added
                        // before that stay in the list and the footer is not updated.
                        for (int i = 0; i < opportunityJsonArray.length(); i++) {
                            JSONObject opportunityJsonObject = opportunityJsonArray
                                    .getJSONObject(i);
                            String opportunityId = opportunityJsonObject
                                    .getString("opportunity_id");
                            String category = opportunityJsonObject
                                    .getString("category");
                            String product = opportunityJsonObject
                                    .getString("product");
                            String money = opportunityJsonObject
                                    .getString("money");
                            String stageName = opportunityJsonObject
                                    .getString("stage_name");
                            String name = opportunityJsonObject
                                    .getString("name");
                            String license = opportunityJsonObject
                                    .getString("car_license");
                            String dateEnd = opportunityJsonObject
                                    .getString("date_end");

                            // A JSON null comes back from getString as the text "null", so both it
                            // and empty text are shown as blank.
                            if (category.isEmpty() || category.equals("null")) {
                                category = "";
                            }
                            if (product.isEmpty() || product.equals("null")) {
                                product = "";
                            }
                            if (money.isEmpty() || money.equals("null")) {
                                money = "";
                            }
                            if (stageName.isEmpty() || stageName.equals("null")) {
                                stageName = "";
                            }
                            if (category.isEmpty() || category.equals("null")) {
                                category = "";
                            }
                            if (name.isEmpty() || name.equals("null")) {
                                name = "";
                            }
                            if (license.isEmpty() || license.equals("null")) {
                                license = "";
                            }
                            if (dateEnd.isEmpty() || dateEnd.equals("null")) {
                                dateEnd = "";
                            }

                            // The currency sign is appended after normalising, so a blank money
                            // shows just "￥" and "1200" shows "1200￥".
                            salesOpportunityListViewAdapter.addItem(
                                    opportunityId, category, product, money
                                            + "￥", stageName, name, license,
                                    dateEnd);

                            salesOpportunityListViewAdapter
                                    .notifyDataSetChanged();
                            // Scrolls back to the row that was first visible at the last scroll,
                            // e.g. last index 10 with 8 visible rows selects row 3, so appending a
                            // page keeps the view in place.
                            salesOpportunityListView
                                    .setSelection(visibleLastIndex
                                            - visibleItemCount + 1);
                        }
                        // Read after the rows are added; a missing "more" throws and leaves the
                        // footer as it was.
                        more = resultJsonObject.getInt("more");

                        loadMoreTextView.setVisibility(View.VISIBLE);

                        if (more == 0) {
                            loadMoreTextView.setText("已加载完");
                            loadMoreTextView.setEnabled(false);
                        } else {
                            loadMoreTextView.setText("继续加载");
                            loadMoreTextView.setEnabled(true);
                        }
                    }
                } else {
                    // Runs for a delete reply. The row is removed from the adapter only when the
                    // slide-out animation ends, using the position saved when the delete was
                    // confirmed.
                    deleteView.startAnimation(deleteAnimation);

                    deleteAnimation
                            .setAnimationListener(new AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    salesOpportunityListViewAdapter
                                            .deleteItem(deletePosition);
                                    salesOpportunityListViewAdapter
                                            .notifyDataSetChanged();
                                }
                            });
                }
            } else {
                // Covers every status other than 1 for both kinds of request. The progress bar has
                // already been hidden above.
                Common.showError(resultJsonObject, getApplicationContext());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The hardware back key mirrors the back button, returning result 1000 so the caller reloads;
     * false is returned for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            setResult(1000, intent);
            finish();

            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }

        return false;
    }

    /**
     * Stores the index of the last visible row, footer included, e.g. first visible 3 with 8 rows
     * visible gives 10.
     */
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Pages automatically only once scrolling stops with the footer as the last visible row. For
     * example, with an adapter count of 10, lastIndex is 10, the footer's position.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int itemsLastIndex = salesOpportunityListViewAdapter.getCount() - 1;
        int lastIndex = itemsLastIndex + 1;

        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex) {
            // more is 1 until a reply reports 0, so once the last page has arrived, further
            // scrolling starts no requests.
            if (more == 1) {
                searchSalesOpportunityProgressBar.setVisibility(View.VISIBLE);

                page++;
                url = "https://api.example/v1_1_1/index.php?route=car/opportunity/search&store_id="
                        + storeId
                        + "&access_token="
                        + accessToken
                        + "&page="
                        + page
                        + "&limit=10";

                if (!carId.equals("0")) {
                    url = url + "&filter_car_id=" + carId;
                }

                if (!key.isEmpty()) {
                    url = url + "&key=" + encodeQueryValue(key);
                }

                getHttpData(url);

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page start and end calls in onResume and onPause are paired so the analytics library
        // records time spent on this screen under the name given.
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

}
