/*
 * Hosts three tabs for one VIP member: basic information, cars and visit history. The tabs sit in
 * a view pager driven by a tab strip. The member id and name come from the launching intent, and
 * the id is also written to the "ccwk" preferences, which is where the car tab reads it. One
 * header button changes meaning with the selected tab, opening editing, car adding or visit
 * adding, each started for a result. onActivityResult then uses the result code to tell the
 * matching cached fragment to reload.
 */
package com.elbevo.ccwk.sales.vipuser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.car.CarAddActivity;
import com.elbevo.ccwk.tool.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

public class VipUserDetailActivity extends FragmentActivity {
    private PagerSlidingTabStrip tabs;
    private DisplayMetrics displayMetrics;
    private SharedPreferences sharedPreferences;
    /**
     * Set lazily by the adapter's getItem. It stays null until the pager first asks for that page,
     * which is why onActivityResult checks it before use.
     */
    private VipUserBasicInformationFragment basicFragment;
    private VipUserCarInformationFragment carFragment;
    private VipUserVisitHistoryFragment visitHistoryFragment;
    /**
     * Index of the selected tab, updated in onPageSelected; it starts at 0 to match the first page
     * shown.
     */
    private int globalPosition = 0;
    private ImageButton updateVipUserImageButton;
    private TextView titleTextView;
    private ImageButton backImageButton;
    private String vipUserId;
    private String vipUserName;

    public class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * The array length fixes the page count at 3, and its order must match the cases in
         * getItem.
         */
        private final String[] titles = {"会员信息", "车辆信息", "回访记录"};

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        public int getCount() {
            return titles.length;
        }

        public Fragment getItem(int position) {
            // Positions outside 0..2 return null; getCount keeps the pager from asking for them.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // Keeping the instance in an activity field lets onActivityResult reach it
                    // later. getItem creates it at most once per activity instance.
                    if (basicFragment == null) {
                        basicFragment = new VipUserBasicInformationFragment();
                    }
                    fragment = basicFragment;
                    break;
                case 1:
                    if (carFragment == null) {
                        carFragment = new VipUserCarInformationFragment();
                    }
                    fragment = carFragment;
                    break;
                case 2:
                    if (visitHistoryFragment == null) {
                        visitHistoryFragment = new VipUserVisitHistoryFragment();
                    }
                    fragment = visitHistoryFragment;
                    break;
            }
            return fragment;
        }

    }

    //事件点击方法
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //返回事件处理
            if (v == backImageButton) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
            //编辑会员信息,车辆信息,新增回访记录事件处理
            if (v == updateVipUserImageButton) {
                // The selected tab decides which screen opens: 0 edits the member, 1 adds a car
                // and 2 adds a visit record. All three use request code 10.
                switch (globalPosition) {
                    case 0:
                        Intent updateVipUserIntent = new Intent(VipUserDetailActivity.this, VipUserEditActivity.class);
                        updateVipUserIntent.putExtra("vipUserId", vipUserId);
                        startActivityForResult(updateVipUserIntent, 10);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        break;
                    case 1:
                        Intent carAddIntent = new Intent(VipUserDetailActivity.this, CarAddActivity.class);
                        // Tells the car-add screen which screen launched it; the member id and
                        // name are passed alongside.
                        carAddIntent.putExtra("intentType", "VipUserDetailActivity");
                        carAddIntent.putExtra("vipUserId", vipUserId);
                        carAddIntent.putExtra("vipUserName", vipUserName);
                        startActivityForResult(carAddIntent, 10);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        break;
                    case 2:
                        Intent vipUserVisitHistoryAddIntent = new Intent(VipUserDetailActivity.this, VipUserVisitHistoryAddActivity.class);
                        vipUserVisitHistoryAddIntent.putExtra("vipUserId", vipUserId);
                        startActivityForResult(vipUserVisitHistoryAddIntent, 10);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.vip_user_detail);

        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText("会员详情");
        updateVipUserImageButton = (ImageButton) findViewById(R.id.update_vip_user_ibtn);
        backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
        updateVipUserImageButton.setOnClickListener(onClickListener);
        backImageButton.setOnClickListener(onClickListener);

        // Kept in a field for setTabsValue, which converts 1dp, 4dp and 16sp into pixels. At a
        // density of 2.0, for example, the 4dp indicator becomes 8 pixels.
        displayMetrics = getResources().getDisplayMetrics();
        ViewPager pager = (ViewPager) findViewById(R.id.vip_user_detail_viewpager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.vip_user_tabs);
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        tabs.setViewPager(pager);
        setTabsValue();//设置分页属性

        //设置ViewPager滑动监听
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the header button's target in step with the tab. The icon switches to edit
                // on the first tab and to add on the other two.
                globalPosition = position;
                switch (position) {
                    case 0:
                        updateVipUserImageButton.setImageResource(R.drawable.edit);
                        break;
                    case 1:
                        updateVipUserImageButton.setImageResource(R.drawable.add);
                        break;
                    case 2:
                        updateVipUserImageButton.setImageResource(R.drawable.add);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
        Intent intent = getIntent();
        // getStringExtra returns null when the launcher omitted an extra. The id is passed on to
        // every child screen and stored in preferences below.
        vipUserId = intent.getStringExtra("vipUserId");
        vipUserName = intent.getStringExtra("vipUserName");
        sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored under "vipUserId" because the car tab's fragment reads the member id only from
        // preferences. commit writes synchronously before onCreate returns.
        editor.putString("vipUserId", vipUserId);
        editor.commit();

    }

    //编辑会员、添加特征(1000)，添加车辆(1001)，添加回访记录(1003)后刷新对应的页
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result code refreshes only its own tab, and only if that fragment has already been
        // created. Other codes, such as a cancelled return, do nothing.
        if (resultCode == 1000 && basicFragment != null) {
            basicFragment.setUpdate();
        }
        if (resultCode == 1001 && carFragment != null) {
            // Codes 1001 and 1003 expect a result intent, because its extras are read here without
            // a null check.
            carFragment.setUpdate(data.getExtras());
        }
        if (resultCode == 1003 && visitHistoryFragment != null) {
            visitHistoryFragment.setUpdate(data.getExtras());
        }
    }

    //设置分页属性
    @SuppressLint("ResourceAsColor")
    private void setTabsValue() {
        // 设置Tab是自动填充满屏幕的
        tabs.setShouldExpand(true);
        // 设置Tab的分割线是透明的
        tabs.setDividerColor(Color.TRANSPARENT);
        // 设置Tab底部线的高度
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics));
        // 设置Tab Indicator的高度
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics));
        // 设置Tab标题文字的大小
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, displayMetrics));
        // 设置Tab Indicator的颜色
        tabs.setIndicatorColor(Color.parseColor("#45c01a"));
        // 设置选中Tab文字的颜色
        tabs.setSelectedTextColor(Color.parseColor("#45c01a"));
        // 取消点击Tab时的背景色
        tabs.setTabBackground(0);
    }

    //监听KEY_BACK实体按键
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Hardware back finishes with the reverse slide, and returning false reports the key as
        // not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics page start and resume here pair with the page end and pause in onPause.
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
