package com.elbevo.ccwk.sales.car;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.elbevo.ccwk.sales.HomeActivity;
import com.elbevo.ccwk.sales.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The plate camera's arrivals from home: today's, the history, a known and an unknown plate, and the correction. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

	private String token;
	/** Letters of this test's plates. */
	private String key;

	@Before
	public void logIn() throws Exception {
		token = login();
		key = key();
	}

	/** The camera sees a plate (today unless a date is given); returns the recognition's id. */
	private String arrival(String license, String color, String... date) throws Exception {
		return call("simulate/recognition", "store_id", STORE_ID, "license", license, "color_type", color, "date_added", date.length > 0 ? date[0] : "")
				.getString("license_recognition_id");
	}

	/** The list position of the row showing this plate, or -1. */
	private static int position(ListView list, String license) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof JSONObject && ((JSONObject) item).getString("license").equals(license)) {
				return i;
			}
		}
		return -1;
	}

	/** Four letters no other test's plates hold. */
	static String key() {
		String key = "";
		for (long n = System.nanoTime(); key.length() < 4; n /= 26) {
			key += (char) ('A' + n % 26);
		}
		return key;
	}

	private LicenseRecognitionActivity todaysArrivals() {
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.license_recognition_tv).performClick();
		return child(home, LicenseRecognitionActivity.class);
	}

	@Test
	public void todaysArrivalsPullForNewOnesAndOpenTheCarOrTheResult() throws Exception {
		call("member/car/add", "store_id", STORE_ID, "access_token", token, "license", "粤" + key + "01");
		arrival("粤" + key + "01", "1");
		arrival("粤" + key + "02", "2");
		LicenseRecognitionActivity arrivals = todaysArrivals();
		PullToRefreshListView pull = arrivals.findViewById(R.id.car_license_lv);
		ListView list = pull.getRefreshableView();
		waitFor(() -> position(list, "粤" + key + "02") > 0);
		int rows = list.getAdapter().getCount();
		// pulled up: the arrivals after the last row
		arrival("粤" + key + "03", "3");
		float x = pull.getWidth() / 2f, bottom = pull.getHeight() - 10;
		drag(pull, x, bottom, x, bottom - 40, x, bottom - 120, x, bottom - 200, x, bottom - 200);
		waitFor(() -> position(list, "粤" + key + "03") == rows - 1);
		// pulled down: today's again, the newest included
		arrival("粤" + key + "04", "4");
		drag(pull, x, 10, x, 50, x, 130, x, 210, x, 210);
		waitFor(() -> position(list, "粤" + key + "04") == rows);
		assertEquals(rows + 2, list.getAdapter().getCount());
		// a pull the server refuses (the session ended there) ends too, so the next pull loads again
		JSONObject user;
		synchronized (StubServer.class) {
			user = StubServer.TOKENS.remove(token);
		}
		drag(pull, x, 10, x, 50, x, 130, x, 210, x, 210);
		waitForToast("登录已失效，请重新登录");
		synchronized (StubServer.class) {
			StubServer.TOKENS.put(token, user);
		}
		drag(pull, x, 10, x, 50, x, 130, x, 210, x, 210);
		waitFor(() -> list.getAdapter().getCount() == rows + 2);

		// a known plate opens the car's summary, an unknown one the result
		list.performItemClick(null, position(list, "粤" + key + "01"), 0);
		waitFor(() -> shadowOf(arrivals).peekNextStartedActivityForResult());
		assertEquals("粤" + key + "01", child(arrivals, CarImportantInFormationActivity.class).getIntent().getStringExtra("license"));
		assertEquals("2", result(arrivals, list, "粤" + key + "02").getIntent().getStringExtra("color"));
	}

	/** Taps the arrival with this plate, which the store has no car for, and opens the result screen. */
	private static LicenseRecognitionResultActivity result(LicenseRecognitionActivity arrivals, ListView list, String license) throws Exception {
		list.performItemClick(null, position(list, license), 0);
		Intent result = opened(arrivals, LicenseRecognitionResultActivity.class);
		assertEquals(license, result.getStringExtra("license"));
		return start(LicenseRecognitionResultActivity.class, result);
	}

	/** Waits until the screen's last start opens this one (once the server has answered) and returns its Intent. */
	static Intent opened(Activity screen, Class<? extends Activity> opened) throws Exception {
		return waitFor(() -> {
			Intent last = shadowOf(screen).peekNextStartedActivity();
			return last != null && last.getComponent().getClassName().equals(opened.getName()) ? shadowOf(screen).getNextStartedActivity() : null;
		});
	}

	@Test
	public void theHistoryIsPagedAlsoAfterARowWasTapped() throws Exception {
		// later than the other tests' arrivals, so that these fill the first pages
		for (int i = 0; i < 21; i++) {
			arrival("粤" + key + String.format("%02d", i), "1", "2099-01-01 08:" + String.format("%02d", i) + ":00");
		}
		LicenseRecognitionActivity arrivals = todaysArrivals();
		arrivals.findViewById(R.id.License_recognition_history_tv).performClick();
		LicenseRecognitionHistoryActivity history = start(LicenseRecognitionHistoryActivity.class, shadowOf(arrivals).getNextStartedActivity());
		ListView list = history.findViewById(R.id.car_license_lv);
		waitFor(() -> list.getAdapter().getCount() == 11);
		// a tap looks the plate up: it is not the store's car
		list.performItemClick(null, 0, 0);
		assertEquals("粤" + key + "20", opened(history, LicenseRecognitionResultActivity.class).getStringExtra("license"));
		// scrolled to the end, the next page comes
		float x = list.getWidth() / 2f, bottom = list.getHeight() - 10;
		drag(list, x, bottom, x, bottom - 300, x, bottom - 600, x, bottom - 900, x, bottom - 900);
		waitFor(() -> list.getAdapter().getCount() == 21);
		assertEquals("继续加载", text(history.getWindow().getDecorView(), R.id.load_more_tv));
	}

	@Test
	public void anUnknownPlateGetsItsCarOrItsCorrection() throws Exception {
		String id = arrival("粤" + key + "05", "1");
		LicenseRecognitionActivity arrivals = todaysArrivals();
		ListView list = ((PullToRefreshListView) arrivals.findViewById(R.id.car_license_lv)).getRefreshableView();
		waitFor(() -> position(list, "粤" + key + "05") > 0);
		LicenseRecognitionResultActivity result = result(arrivals, list, "粤" + key + "05");
		result.findViewById(R.id.add_car_btn).performClick();
		CarAddActivity add = start(CarAddActivity.class, shadowOf(result).getNextStartedActivity());
		EditText license = add.findViewById(R.id.license_et);
		assertEquals("粤" + key + "05", license.getText().toString());
		license.requestFocus();
		shadowOf(add).setCurrentFocus(license);
		add.findViewById(R.id.save_car_ibtn).performClick();
		waitForToast("保存车辆成功");
		assertEquals(1, call("member/car/search", "store_id", STORE_ID, "access_token", token, "license", key + "05").getJSONArray("cars").length());

		result.findViewById(R.id.car_license_update_tv).performClick();
		LicenseRecognitionUpdateActivity update = start(LicenseRecognitionUpdateActivity.class, shadowOf(result).getNextStartedActivity());
		EditText right = update.findViewById(R.id.right_car_licence_et);
		right.setText("粤" + key + "50");
		update.findViewById(R.id.save_car_license_btn).performClick();
		waitForToast("正确车牌颜色不能为空");
		((CheckBox) update.findViewById(R.id.color_blue_cb)).setChecked(true);
		((CheckBox) update.findViewById(R.id.color_yellow_cb)).setChecked(true);
		assertTrue(!((CheckBox) update.findViewById(R.id.color_blue_cb)).isChecked());
		update.findViewById(R.id.save_car_license_btn).performClick();
		waitForToast("更新车牌成功");
		JSONArray today = call("car/recognition/get_recognitions", "store_id", STORE_ID, "access_token", token, "filter_action", "get_new",
				"filter_date_start", "2015-01-01").getJSONArray("recognitions");
		for (int i = 0; i < today.length(); i++) {
			if (today.getJSONObject(i).getString("license_recognition_id").equals(id)) {
				assertEquals("粤" + key + "50 2", today.getJSONObject(i).getString("license") + " " + today.getJSONObject(i).getString("color_type"));
				return;
			}
		}
		throw new AssertionError("the recognition is gone");
	}
}
