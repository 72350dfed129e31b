/*
 * Reproduces the launcher start under Robolectric with native graphics. The splash is built with a
 * launcher intent, then the main looper is advanced one second so its delayed hand-off can run.
 * The started screen is built from the recorded intent. Its visible texts are printed by a
 * recursive walk, and its decor view is rendered into a PNG.
 */
package com.elbevo.ccwk.sales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README): the launcher opens StartUpActivity, the splash hands over, and the screen it hands
 * over to is printed as its texts and written to target/start.png. Not a test: run only by the start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Loads TestSupport so that any static initialiser it has runs before the splash.
		Class.forName(TestSupport.class.getName());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(org.robolectric.RuntimeEnvironment.getApplication(), StartUpActivity.class);
		Activity splash = Robolectric.buildActivity(StartUpActivity.class, launch).setup().get();
		// Runs messages posted with delays of up to one second. A longer splash delay would leave
		// no next activity, and next would be null below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Robolectric only records started activities, so the next screen is built by hand from
		// the intent's class name and given that intent.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		printTexts(root);
		// createBitmap throws for a width or height of 0, so the decor view must already be laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}

	private void printTexts(View view) {
		// Views that are invisible or gone, along with their children, are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// Uses the text, otherwise the hint in parentheses, otherwise nothing. An empty field
			// with the hint Name prints (Name).
			String text = textView.getText().length() > 0 ? textView.getText().toString() : textView.getHint() == null ? "" : "(" + textView.getHint() + ")";
			if (!text.isEmpty()) {
				System.out.println("  " + text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
