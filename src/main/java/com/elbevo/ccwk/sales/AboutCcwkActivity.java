/*
 * Shows a static about screen whose only interaction is leaving it: the back arrow and the
 * hardware back key both finish the activity with the same slide-to-right animation, and page
 * visits are reported to MobclickAgent between onResume and onPause.
 */
package com.elbevo.ccwk.sales;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * 关于车车：应用介绍和版本
 */
public class AboutCcwkActivity extends Activity {
	private TextView titleTextView;
	private ImageButton backImageButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.about_ccwk);

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("关于车车");
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page start here must be matched by the page end in onPause under the same name, so
		// changing one means changing the other.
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
