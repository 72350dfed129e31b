/*
 * Exercises the settings screens end to end against StubServer. Each test logs in, opens Settings
 * from Home with the open helper, and acts through views. It then waits for toasts, dialogs or
 * intents and checks stored preferences and server records. Tests that change the password or push
 * settings call the API afterwards to restore them.
 */
package com.elbevo.ccwk.sales;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.elbevo.ccwk.sales.chat.ChatService;
import com.elbevo.ccwk.tool.Common;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Settings from Home: password, feedback and about, update check, push settings, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Taps a view of a screen and opens the screen it starts, as Android would. */
	static Activity open(Activity from, int viewId) throws Exception {
		// The click handler runs synchronously, and Robolectric records the started intent instead
		// of launching it.
		from.findViewById(viewId).performClick();
		// This is null if the click started nothing, which makes the next line throw.
		Intent next = shadowOf(from).getNextStartedActivity();
		// Builds the target screen through its full lifecycle with the recorded intent, so the
		// screen sees that intent's extras.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	static Activity fromHome(int viewId) throws Exception {
		// Builds a fresh Home on each call, so no state carries over between opens.
		return open(Robolectric.buildActivity(HomeActivity.class).setup().get(), viewId);
	}

	private static void type(Activity activity, int viewId, String text) {
		((TextView) activity.findViewById(viewId)).setText(text);
	}

	private SharedPreferences preferences() {
		// The same file and mode that Common.checkIsLogined reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences("ccwk", Context.MODE_PRIVATE);
	}

	@Test
	public void changePasswordChecksTheOldOneAndTheNewOneLogsIn() throws Exception {
		login("lisi", "654321");
		Activity change = open(fromHome(R.id.settings_tv), R.id.change_password_layout);
		type(change, R.id.old_password_et, "wrong");
		type(change, R.id.new_password_et, "abc123");
		change.findViewById(R.id.ok_btn).performClick();
		waitForToast("原密码错误");
		type(change, R.id.old_password_et, "654321");
		change.findViewById(R.id.ok_btn).performClick();
		waitForToast("密码修改成功");
		// A successful change finishes the change screen.
		assertTrue(change.isFinishing());
		// The new password must log in, and the old one must now be refused with status 0.
		String token = login("lisi", "abc123");
		assertEquals(0, call("common/login", "store_id", STORE_ID, "username", "lisi", "password", "654321").getInt("status"));
		// Restores the original password so other tests can still log in as lisi.
		call("user/user/change_password", "store_id", STORE_ID, "access_token", token, "old_password", "abc123", "new_password", "654321");
	}

	@Test
	public void feedbackIsSentAndAboutOpens() throws Exception {
		login();
		Activity settings = fromHome(R.id.settings_tv);
		Activity feedback = open(settings, R.id.feedback_layout);
		// Empty content is rejected with a toast.
		feedback.findViewById(R.id.ok_btn).performClick();
		waitForToast("反馈内容不能为空");
		type(feedback, R.id.content_et, "希望能按车牌搜索会员");
		feedback.findViewById(R.id.ok_btn).performClick();
		waitForToast("感谢您的反馈");
		// The stub keeps the submitted feedback, found here by user id 1.
		assertEquals("希望能按车牌搜索会员", StubServer.find("feedbacks", "user_id", "1").getString("content"));
		assertTrue(open(settings, R.id.about_ccwk_layout) instanceof AboutCcwkActivity);
	}

	@Test
	public void updateCheckFindsNoneThenANewerRelease() throws Exception {
		login();
		Activity settings = fromHome(R.id.settings_tv);
		settings.findViewById(R.id.update_soft_layout).performClick();
		waitForToast("当前已是最新版本");
		// Publishes version 1.5.0 on the stub so the second check finds a newer release.
		call("simulate/app_version", "platform", "android", "version", "1.5.0", "update_url", "http://api.sales.example:81/ccwk-1.5.0.apk");
		settings.findViewById(R.id.update_soft_layout).performClick();
		// Waits for the dialog instead of reading it right after the click.
		Dialog dialog = waitFor(ShadowDialog::getLatestDialog);
		assertEquals("发现新版本,建议立即更新使用.", ((TextView) dialog.findViewById(R.id.dialog_content_tv)).getText().toString());
		// a download that can't reach its host closes the spinner and says so
		dialog.findViewById(R.id.ok_btn).performClick();
		// Captured right after confirming, before the failed download dismisses it.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitForToast("新版本下载失败");
		assertFalse(progress.isShowing());
	}

	@Test
	public void pushSettingsShowTheStoredOnesAndAreSaved() throws Exception {
		String token = login();
		Activity settings = fromHome(R.id.settings_tv);
		Activity pnSetting = open(settings, R.id.pn_setting_layout);
		assertEquals(View.VISIBLE, pnSetting.findViewById(R.id.camera_layout).getVisibility());
		// Flips system from on to off; the other two stay on, which gives 1 0 1 below.
		pnSetting.findViewById(R.id.system_tb).performClick();
		pnSetting.findViewById(R.id.save_pn_setting_ibtn).performClick();
		waitForToast("推送设置成功");
		login();
		JSONObject stored = new JSONObject(preferences().getString("pn_setting", ""));
		assertEquals("1 0 1", stored.getInt("dkf") + " " + stored.getInt("system") + " " + stored.getInt("camera"));
		// Turns all three back on for the other tests.
		call("user/user/update_pn_setting", "store_id", STORE_ID, "access_token", token, "dkf", "1", "system", "1", "camera", "1");
		// a store without the camera feature has no camera row
		preferences().edit().putString("feature", "{\"camera_enabled\":0}").commit();
		// A new screen is opened so that it reads the changed feature flag when it is built.
		assertEquals(View.GONE, open(settings, R.id.pn_setting_layout).findViewById(R.id.camera_layout).getVisibility());
	}

	@Test
	public void logoutMarksTheDeviceAndStopsTheChat() throws Exception {
		String token = login();
		// Sets the token locally and registers it on the stub, so logout has a device to mark.
		preferences().edit().putString("deviceToken", "device-9").commit();
		call("device/device/register_device", "store_id", STORE_ID, "access_token", token, "device_token", "device-9");
		Activity settings = fromHome(R.id.settings_tv);
		settings.findViewById(R.id.logout_bt).performClick();
		// Logout does not start the Login screen immediately, so the test waits for that intent.
		Intent next = waitFor(() -> shadowOf(settings).getNextStartedActivity());
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Status 2 on the stub's device record shows logout reported this device.
		assertEquals("2", StubServer.find("devices", "device_token", "device-9").getString("status"));
		assertFalse(Common.checkIsLogined(settings));
		// Logout clears the login values but keeps the device token.
		assertEquals("device-9", preferences().getString("deviceToken", ""));
		// Logout must also stop the chat service.
		assertEquals(ChatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
