/*
 * Tests ServiceLockScreen, the keeper that turns screen-on broadcasts into LockScreen starts.
 * While the keeper exists, screen-on starts LockScreen; once it is destroyed, screen-on starts
 * nothing. The boot broadcast starts the keeper and LockScreen only when KEY_LOCK_SCREEN is true.
 * Robolectric records service starts instead of running them, so the tests read the recorded
 * intents and create the keeper by hand.
 */
package com.weather.with.background.widget.service;

import android.app.Application;
import android.content.Intent;

import com.weather.with.background.widget.AppFixture;
import com.weather.with.background.widget.database.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceLockScreenTest {

	@Test
	public void whileRunningItHandsScreenOnToTheReceiverWhichStartsTheLockScreen() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85));

		// Creating the keeper is enough for the screen-on broadcast below to reach its receiver.
		ServiceController<ServiceLockScreen> keeper = Robolectric.buildService(ServiceLockScreen.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(LockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// After destroy, a screen-on must start nothing, so the receiver goes away with the
		// keeper.
		keeper.destroy();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bootStartsTheKeeperOnlyWithTheLockScreenOnSoALaterScreenOnShowsIt() {
		Application app = RuntimeEnvironment.getApplication();
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// With the lock setting unset, boot must start no service.
		assertNull(shadowOf(app).getNextStartedService());

		PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent keeper = shadowOf(app).getNextStartedService();
		assertEquals(ServiceLockScreen.class.getName(), keeper.getComponent().getClassName());
		// With the setting on, boot records the keeper start first and then a LockScreen start.
		assertEquals(LockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The recorded intent is used to create the keeper, because the recorded start did not run
		// it.
		Robolectric.buildService(ServiceLockScreen.class, keeper).create();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(LockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
