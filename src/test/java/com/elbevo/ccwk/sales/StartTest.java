/*
 * Drives the app's first screens under Robolectric: the splash's choice between login and home,
 * the store-number check, the login and what it writes to the "ccwk" preferences, Home's entries,
 * and a request made while the app believes it is offline. Where the app answers on another
 * thread, each test polls through TestSupport's waitFor or waitForToast instead of asserting at
 * once. TestSupport.login() writes the session into the preferences directly, so tests that begin
 * at Home never go through LoginActivity. Preferences persist within a test, so the order of steps
 * matters: the login target is checked before login() runs.
 */
package com.elbevo.ccwk.sales;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.elbevo.ccwk.sales.car.CarSearchActivity;
import com.elbevo.ccwk.sales.car.LicenseRecognitionActivity;
import com.elbevo.ccwk.sales.chat.AccessWxUserActivity;
import com.elbevo.ccwk.sales.reminder.ReminderEventActivity;
import com.elbevo.ccwk.sales.sales.SalesOpportunityActivity;
import com.elbevo.ccwk.sales.vipuser.VipUserSearchActivity;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The start: splash, store number, login, and requests without a network. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Builds and starts the splash, then advances the main looper by one simulated second so the
	 * splash's delayed hand-off can run. It returns the Intent started next. Robolectric gives
	 * null when nothing started, and the callers' getComponent() would then throw.
	 */
	private Intent splashLeadsTo() {
		StartUpActivity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void splashLeadsToLoginOrHome() throws Exception {
		// Before any login the preferences hold no session, so the splash must open LoginActivity.
		// The only change before the second splash is what login() writes, and that second splash
		// must open HomeActivity.
		assertEquals(LoginActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
		// the splash registered with the push service, whose device token the app keeps for the login
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ccwk", Context.MODE_PRIVATE).getString("deviceToken", "").isEmpty());
		login();
		assertEquals(HomeActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
	}

	@Test
	public void storeNumberIsCheckedByTheServer() throws Exception {
		// Three taps in a fixed order: an empty field, the unknown number 9999, then STORE_ID.
		// Each toast (store number empty, store number unknown) must appear before the next input,
		// because waitForToast polls for up to 15 seconds.
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		store.findViewById(R.id.ok_btn).performClick();
		waitForToast("商户号不能为空");
		((TextView) store.findViewById(R.id.storeid_et)).setText("9999");
		store.findViewById(R.id.ok_btn).performClick();
		waitForToast("商户号不存在");
		((TextView) store.findViewById(R.id.storeid_et)).setText(STORE_ID);
		store.findViewById(R.id.ok_btn).performClick();
		// The next screen starts only after the server answers, so its Intent is polled. Building
		// LoginActivity from that Intent shows the store name the server gave for STORE_ID.
		Intent next = waitFor(() -> shadowOf(store).getNextStartedActivity());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("示例汽车服务中心", ((TextView) login.findViewById(R.id.store_name_tv)).getText().toString());
	}

	@Test
	public void loginStoresTheSessionAndOpensHome() throws Exception {
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		// Seeds what the store screen and the splash would have saved, so LoginActivity can be
		// built directly. The device token "token-1" reappears in the registration key that the
		// last wait checks.
		preferences.edit().putString("storeId", STORE_ID).putString("storeName", "示例汽车服务中心").putString("deviceToken", "token-1").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.username_et)).setText("lisi");
		((TextView) login.findViewById(R.id.password_et)).setText("wrong");
		// The wrong password must give the wrong-credentials toast and start nothing. The second
		// tap, with the seeded password for lisi, must reach Home.
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("用户名或密码错误");
		((TextView) login.findViewById(R.id.password_et)).setText("654321");
		login.findViewById(R.id.login_btn).performClick();
		Intent next = waitFor(() -> shadowOf(login).getNextStartedActivity());
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", preferences.getString("userId", ""));
		assertEquals("李四", preferences.getString("userName", ""));
		// The login answer's pn_setting and feature objects are stored as JSON text, so they are
		// parsed back to check single values.
		assertEquals(0, new org.json.JSONObject(preferences.getString("pn_setting", "")).getInt("system"));
		assertEquals(1, new org.json.JSONObject(preferences.getString("feature", "")).getInt("camera_enabled"));
		// the device is registered for pushes with the new session
		waitFor(() -> preferences.getString("isRegisterDevice_8001_2_token-1", "").equals("1"));
	}

	@Test
	public void homeOpensEachArea() throws Exception {
		login();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// entries and screens are parallel arrays: the view at index i must start the activity at
		// index i. Adding an area means adding to both arrays at the same position.
		int[] entries = { R.id.vip_user_tv, R.id.car_search_tv, R.id.license_recognition_tv, R.id.reminder_event_tv, R.id.sales_opportunity_tv,
				R.id.wechat_tv, R.id.system_message_tv, R.id.settings_tv };
		Class<?>[] screens = { VipUserSearchActivity.class, CarSearchActivity.class, LicenseRecognitionActivity.class, ReminderEventActivity.class,
				SalesOpportunityActivity.class, AccessWxUserActivity.class, SystemMessageActivity.class, SettingsActivity.class };
		for (int i = 0; i < entries.length; i++) {
			// Each click is checked at once. getNextStartedActivity consumes the Intent it
			// returns, so a pass never sees the previous entry's Intent.
			home.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void withoutNetworkTheMessageShowsAndLaterRequestsRun() throws Exception {
		login();
		SalesApplication application = (SalesApplication) RuntimeEnvironment.getApplication();
		final List<String> results = new ArrayList<>();
		// Collects every answer the requests deliver, in order. The offline request should deliver
		// "cancel" and the online one the store JSON, so index 1 is the second request's answer.
		AsynCompleteListener<String> listener = results::add;
		String url = "http://api.shop.example/v1_1_1/index.php?route=common/store&store_id=" + STORE_ID;
		// With the flag off, the request must show the no-network toast and hand "cancel" to the
		// listener.
		application.setNetState(false);
		new AsyncGetData(application, url, listener).execute();
		waitForToast("网络连接不可用、请检查网络设置");
		waitFor(() -> results.contains("cancel"));
		// With the flag back on, the same URL is requested again. results.size() == 2 waits for
		// this answer to follow the earlier "cancel".
		application.setNetState(true);
		new AsyncGetData(application, url, listener).execute();
		waitFor(() -> results.size() == 2);
		assertTrue(results.get(1).contains("示例汽车服务中心"));
	}
}
