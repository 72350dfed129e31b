package com.elbevo.ccwk.sales;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elbevo.ccwk.sales.vipuser.VipUserDetailActivity;
import com.elbevo.ccwk.sales.vipuser.VipUserSearchActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Shared steps of the tests: the stub server, the login the app stores, waiting for the app's requests. */
public class TestSupport {

	public static final String STORE_ID = "8001";

	static {
		try {
			StubServer.ensureStarted();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a backend route the way the app does (a POST of form fields) and returns its JSON answer. */
	public static JSONObject call(String route, String... namesAndValues) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example/v1_1_1/index.php?route=" + route).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Logs in as a seeded staff member and stores what LoginActivity stores; returns the access token. */
	public static String login(String userName, String password) throws Exception {
		JSONObject answer = call("common/login", "store_id", STORE_ID, "username", userName, "password", password);
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("ccwk", Context.MODE_PRIVATE).edit().putString("storeId", STORE_ID).putString("storeName", "示例汽车服务中心")
				.putString("accessToken", answer.getString("access_token")).putString("userId", answer.getJSONObject("user").getString("user_id"))
				.putString("userName", answer.getJSONObject("user").getString("name")).putString("feature", answer.getJSONObject("feature").toString())
				.putString("pn_setting", answer.getJSONObject("pn_setting").toString()).commit();
		return answer.getString("access_token");
	}

	public static String login() throws Exception {
		return login("zhangsan", "123456");
	}

	/** A mobile number no other test uses. */
	public static String mobile() {
		return String.format("13%09d", Math.abs(System.nanoTime()) % 1000000000L);
	}

	/** Adds a member the way the add screen posts it; returns its id. */
	public static String member(String token, String name, String mobile, String sex) throws Exception {
		call("member/vip_user/add", "store_id", STORE_ID, "access_token", token, "name", name, "mobile", mobile, "sex", sex);
		return call("member/vip_user/search", "store_id", STORE_ID, "access_token", token, "key", mobile)
				.getJSONArray("vip_users").getJSONObject(0).getString("vip_user_id");
	}

	/** Runs the main looper until the condition holds (the app's requests run on real threads), or fails. */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
		return null;
	}

	/** Starts a screen from the Intent its caller built, as far as the user sees it. */
	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen that the last click opened for a result. */
	public static <T extends Activity> T child(Activity parent, Class<T> screen) {
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Hands the child's result back to the screen that started it. */
	public static void returnResult(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps a tab of a PagerSlidingTabStrip and returns the tab's page once the pager has made it. */
	public static View tab(FragmentActivity activity, int stripId, int pagerId, int position) throws Exception {
		((ViewGroup) ((ViewGroup) activity.findViewById(stripId)).getChildAt(0)).getChildAt(position).performClick();
		return waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position).getView());
	}

	/** Home's member entry, then a search for the key. */
	public static VipUserSearchActivity memberSearch(String key) {
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.vip_user_tv).performClick();
		VipUserSearchActivity search = start(VipUserSearchActivity.class, shadowOf(home).getNextStartedActivity());
		EditText keyEditText = search.findViewById(R.id.key_et);
		shadowOf(search).setCurrentFocus(keyEditText);
		keyEditText.setText(key);
		search.findViewById(R.id.search_vip_user_btn).performClick();
		return search;
	}

	/** Searches the one member with this mobile from home and opens its detail. */
	public static VipUserDetailActivity memberDetail(String mobile) throws Exception {
		VipUserSearchActivity search = memberSearch(mobile);
		ListView list = search.findViewById(R.id.vip_user_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(null, 0, 0);
		return start(VipUserDetailActivity.class, shadowOf(search).getNextStartedActivity());
	}

	/** Taps a date row and sets the date in the dialog it opens. */
	public static void pickDate(View row, int year, int month, int day) {
		row.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) shadowOf(dialog).getView()).updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Chooses an entry of a spinner once its entries have come, and waits for the entry to be shown. */
	public static void choose(Spinner spinner, int position) throws Exception {
		waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > position);
		spinner.setSelection(position);
		waitFor(() -> spinner.getSelectedView() != null);
	}

	/** A finger put down at the first point (x, y pairs), moved through the others and lifted at the last a while later. */
	public static void drag(View view, float... points) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			if (action == MotionEvent.ACTION_UP) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			}
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points[i], points[i + 1], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Waits for a toast with this text. */
	public static void waitForToast(final String text) throws Exception {
		waitFor(() -> ShadowToast.showedToast(text));
	}
}
