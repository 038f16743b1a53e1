/*
 * Tests NotificationService's ongoing notification 1122 by inflating its RemoteViews contentView
 * and reading the TextViews. One test walks through three runs: Celsius with the server up,
 * Fahrenheit with the server stopped, so the text must come from the cached forecast, and finally
 * the setting turned off, which must remove the notification. runService waits for the
 * notification to appear or to disappear, depending on what the run should do.
 */
package com.weather.with.background.widget.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weather.standin.StandInServer;
import com.weather.with.background.widget.AppFixture;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.Waits;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.weather.Currently;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);

	/** Runs the service as its alarm does, until notification 1122 is posted (or gone), and returns its views. */
	private View runService(final boolean posted) throws Exception {
		// Clears old notifications only when a post is expected; in the off case the existing
		// notification must stay so that its removal can be observed.
		if (posted) manager.cancelAll();
		Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
		Waits.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for presence when posted is true and for absence when it is false, up to
				// 5000 ms.
				return (notifications.getNotification(1122) != null) == posted;
			}
		}, 5000);
		Notification shown = notifications.getNotification(1122);
		// contentView is applied into a FrameLayout parent to get real views to read; null means
		// no notification is shown.
		return shown == null ? null : shown.contentView.apply(app, new FrameLayout(app));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void ongoingNotificationShowsThePlaceTemperatureFromTheStandInInTheChosenUnit() throws Exception {
		StandInServer server = StandInServer.start(app.getString(R.string.server_url));
		try {
			AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85));
			PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
			// The unit preference is a string, here "false" for Celsius.
			PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
			View shown = runService(true);
			Currently fetched = ApplicationModules.getInstance().getWeatherData(app, 21.03, 105.85).getCurrently();
			String summary = " (" + fetched.getSummary() + ")";
			// Worked: a cached 86 °F becomes (86 − 32) × 5 / 9 = 30, so the line reads "30°C"
			// followed by the summary in parentheses.
			assertEquals(Math.round((fetched.getTemperature() - 32) * 5 / 9) + "°C" + summary, text(shown, R.id.tv_temperature_second));
			assertEquals("Hanoi, Vietnam", text(shown, R.id.tv_address_second));

			// Stopped before the second run, so the Fahrenheit text can only come from the cached
			// forecast.
			server.stop();
			PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
			assertEquals("fresh cache, no fetch", Math.round(fetched.getTemperature()) + "°F" + summary, text(runService(true), R.id.tv_temperature_second));

			PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, app);
			assertNull("turned off, it is removed", runService(false));
		} finally {
			// Also reached after the stop above, so stop is called twice on the success path.
			server.stop();
		}
	}
}
