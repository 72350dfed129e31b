/*
 * Shows one car's details on three swipeable tabs: car information, member information and car
 * records. On creation it reads carId, vipUserId and license from the launching intent, shows the
 * license as the title and saves both ids to the "ccwk" preferences. The page listener records the
 * selected tab in globalPosition and changes the top-right button to match, and that button's
 * click opens the edit or add-record screen for that tab. On return, onActivityResult uses the
 * fragment references cached by ViewPagerAdapter to tell the right tab to refresh.
 */
package com.elbevo.ccwk.sales.car;

import android.annotation.SuppressLint;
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
import com.elbevo.ccwk.tool.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

public class CarDetailActivity extends FragmentActivity {

	private TextView titleTextView;
	private PagerSlidingTabStrip tabs;
	
	private String carId;
	private String vipUserId;	
	private DisplayMetrics displayMetrics;	
	private SharedPreferences sharedPreferences;	
	private ImageButton updateCarImageButton;
	private ImageButton backImageButton;
	
	private CarBasicInformationFragment basicFragment;
	private CarVipUserInformationFragment vipUserFragment;
	private CarRecordFragment carRecordFragment;
	
	/**
	 * Starts at 0 to match the first page, so a click before any swipe opens the car edit screen.
	 */
	private int globalPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.car_detail);
		
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("车辆详情");
		
		Intent intent = getIntent();
		carId = intent.getStringExtra("carId");
		vipUserId = intent.getStringExtra("vipUserId");
		// Replaces the fixed title set just above with the license passed by the caller.
		titleTextView.setText(intent.getStringExtra("license"));
		
		sharedPreferences = super.getSharedPreferences("ccwk", MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("carId", carId);
		editor.putString("vipUserId", vipUserId);
		// The ids are committed before the pager and its fragments are created.
		editor.commit();
		
		updateCarImageButton=(ImageButton) findViewById(R.id.update_car_ibtn);
		backImageButton=(ImageButton) findViewById(R.id.back_ibtn);
		
		updateCarImageButton.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		
		displayMetrics = this.getResources().getDisplayMetrics();
		// get view pager widget
		ViewPager viewPager = (ViewPager) findViewById(R.id.car_detail_viewpager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.car_tabs);
		// fill adapter into view pager
		viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
		tabs.setViewPager(viewPager);
		// set values of tabs
		setTabsValue();

	    tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				globalPosition = position;
				// Tab 0 shows an edit icon and tab 2 an add icon. Tab 1 hides the button because
				// onClick has no action for position 1.
				switch (position) {
				case 0:
					updateCarImageButton.setVisibility(View.VISIBLE);
					updateCarImageButton.setImageResource(R.drawable.edit);
					break;
				case 1:				
					updateCarImageButton.setVisibility(View.GONE);
					break;
				case 2:
					updateCarImageButton.setVisibility(View.VISIBLE);
					updateCarImageButton.setImageResource(R.drawable.add);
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
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Leaves with a slide to the right, the same exit the hardware back key uses in
			// onKeyDown.
			if(v==backImageButton){
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			
			if(v==updateCarImageButton){
				if (globalPosition == 0) {
					// 编辑车辆
					Intent intent = new Intent(CarDetailActivity.this,CarEditActivity.class);
					intent.putExtra("carId", carId);
					// Both launches use request code 10, so the result is told apart by result
					// code alone.
					startActivityForResult(intent, 10);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else if (globalPosition == 2) {
					// 新增车辆记录					
					Intent intent = new Intent(CarDetailActivity.this,CarRecordAddActivity.class);
					intent.putExtra("carId", carId);
					intent.putExtra("type", "CarRecordFragment");
					startActivityForResult(intent, 10);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		}
	};
	
	// 编辑车辆的返回值
		@Override
		protected void onActivityResult(int requestCode,
										int resultCode,
										Intent data) {
			// Switches on resultCode, not requestCode: 1000 and 1001 refresh the basic-information
			// tab, and 1002 refreshes the records tab. A fragment the pager has not built yet is
			// null and is skipped.
			switch (resultCode) {
			case 1000:
				if (basicFragment!=null) {
					basicFragment.setUpdate();
				}
				break;
			case 1001:
				if (basicFragment!=null) {
					basicFragment.setUpdate();
				}
				break;
			//车辆记录的返回值
			case 1002:
				if (carRecordFragment!=null) {
					carRecordFragment.setUpdate();
				}
				break;
			default:
				break;
			}
		}

	@SuppressLint("ResourceAsColor")
	private void setTabsValue() {
		// expand size
		tabs.setShouldExpand(true);
		// to remove the [Dividing Line] of tab bar
		tabs.setDividerColor(Color.TRANSPARENT);
		// set the height of underline
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics));
		// set the height of the indicator
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics));
		// set the text size of tab
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, displayMetrics));
		// set the color of indicator
		tabs.setIndicatorColor(Color.parseColor("#45c01a"));
		// set the text color of selection
		tabs.setSelectedTextColor(Color.parseColor("#45c01a"));
		// No background when Tab is pressed
		tabs.setTabBackground(0);
	}

	public class ViewPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Gives both the tab labels and the page count, so adding a title needs a matching case in
		 * getItem.
		 */
		private final String[] titles = { "车辆信息", "会员信息", "车辆记录" };

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				// Each fragment is created once and stored in an activity field, which lets
				// onActivityResult reach the same instance later.
				if (basicFragment == null) {
					basicFragment = new CarBasicInformationFragment();
				}
				fragment = basicFragment;
				break;
			case 1:
				if (vipUserFragment == null) {
					vipUserFragment = new CarVipUserInformationFragment();
				}
				fragment = vipUserFragment;
				break;
			case 2:
				if (carRecordFragment == null) {
					carRecordFragment = new CarRecordFragment();
				}
				fragment = carRecordFragment;
				break;

			default:
				break;
			}
			return fragment;
		}
	}

	@Override
	public boolean onKeyDown(int aKeyCode,
							 KeyEvent aEvent) {
		// The back key finishes with the same slide animation as the on-screen back button. All
		// keys return false, so the event is not marked as handled.
		if (aKeyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts page timing for analytics under a fixed page name. onPause ends it with the same
		// name.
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
