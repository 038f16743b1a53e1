/*
 * Runs the app end to end in one Robolectric test, with native graphics so the screenshot holds
 * real pixels. It starts StandInServer at the app's server_url and drives SettingActivity, then
 * the MainActivity that Done launches. It polls until a visible tvTemperature has text, then dumps
 * the visible texts and a PNG, and the finally block stops the server whatever fails. visibleText
 * and printTexts walk the view tree depth first and skip every subtree that is not on screen.
 */
package com.weather.with.background.widget;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weather.standin.StandInServer;
import com.weather.with.background.widget.activities.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -B -Pstart test): starts the stand-in servers and the app as its user
 * would, from the launcher on a first run. It taps Done on the settings screen, answers the
 * location permission with "deny" (this host has no GPS), waits until the home screen shows the
 * weather of the place found by IP, prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInServer server = StandInServer.start(app.getString(R.string.server_url));
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// Built from the launch intent, so the settings screen gets the same intent the
			// launcher would give it.
			SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
			Waits.run(1000);
			settings.findViewById(R.id.tvDone).performClick();
			// Robolectric only records startActivity, so the home activity is built here from the
			// intent that Done recorded.
			Intent home = shadowOf(settings).getNextStartedActivity();
			final MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
			// Called directly because Robolectric shows no permission dialog; both location
			// permissions are answered as denied.
			main.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED,
					PackageManager.PERMISSION_DENIED});
			boolean shown = Waits.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					TextView temperature = visibleText(main.getWindow().getDecorView(), R.id.tvTemperature);
					return temperature != null && temperature.getText().length() > 0;
				}
			}, 20000);
			Waits.run(1000);
			View screen = main.getWindow().getDecorView();
			printTexts(screen);
			// Sized to the decor view's laid-out size; createBitmap throws if the width or height
			// is zero.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// Relative to the working directory, and FileOutputStream fails if the target
			// directory does not exist.
			File png = new File("target/screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen written to " + png.getAbsolutePath());
			assertTrue("the home screen shows no weather", shown);
		} finally {
			server.stop();
		}
	}

	private static boolean onScreen(View view) {
		// isShown needs the view and all its ancestors to be visible and attached;
		// getGlobalVisibleRect further drops views that are entirely clipped or have zero size.
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	private static TextView visibleText(View view, int id) {
		// A hidden parent ends the walk, so a tvTemperature on an off-screen pager page is never
		// found.
		if (!onScreen(view)) return null;
		if (view.getId() == id && view instanceof TextView) return (TextView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = visibleText(group.getChildAt(i), id);
				// The first match in depth-first order wins.
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void printTexts(View view) {
		if (!onScreen(view)) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
