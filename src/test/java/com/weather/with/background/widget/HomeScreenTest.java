/*
 * Drives the home screen as the app launches it against a local server with two saved places,
 * Hanoi and London. It covers the cached forecast shown on each page, wrap-around paging with the
 * title, dots and drawer, pull-to-refresh and its 15-minute cache, the drawer and back key, the
 * radar preview, share and rate, the pro and exit prompts, and the offline start. The static
 * helpers home, frames, text, back, swipe, cached and celsius are also used by ForecastDetailTest.
 * They act only through the activity's views, touch and key events and the app's own cache, and
 * the input helpers end by drawing frames so animations finish before the next check. Tests
 * compare what a page shows against the forecast read back from the cache after loading.
 */
package com.weather.with.background.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.utility.SharedPreference;
import com.weather.standin.StandInServer;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.fragments.HomeWeatherFragment;
import com.weather.with.background.widget.fragments.NavigationDrawerFragment;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.weather.WeatherGlobals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's jobs, from MainActivity as the app starts it, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * Started before any home screen opens in each test and stopped after it.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(AppFixture.context().getString(R.string.server_url));
		// Hanoi is saved first, so it is the first page shown and the place whose latitude is kept
		// under KEY_ADD_DATABASE_WEATHER.
		AppFixture.savePlaces(AppFixture.place("Hanoi, Vietnam", 21.03, 105.85),
				AppFixture.place("London, England, United Kingdom", 51.51, -0.13));
	}

	@After
	public void tearDown() {
		// There is no null check here because no test in this class stops the server itself.
		server.stop();
	}

	/** Starts the home screen and waits until its page shows the weather. */
	static ActivityController<MainActivity> home() throws Exception {
		ActivityController<MainActivity> home = AppFixture.startHome();
		final MainActivity main = home.get();
		// Fails the test unless the shown page's temperature text becomes non-empty within the
		// 10000 bound, the sign that the first forecast has arrived and been bound to the page.
		assertTrue(Waits.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(AppFixture.shownPage(main).getView(), R.id.tvTemperature).length() > 0;
			}
		}, 10000));
		return home;
	}

	/** Draws frames, so scrolls and drawer slides run to their end. */
	static void frames(MainActivity main) throws Exception {
		// A 400 by 700 bitmap is only something to draw into; twenty draws 50 ms apart let about a
		// second of scrolls and slides run.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			main.getWindow().getDecorView().draw(canvas);
			Waits.run(50);
		}
	}

	static String text(View root, int id) {
		// The id must name a TextView under root: any other view type throws ClassCastException,
		// and a missing one throws NullPointerException.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String title(MainActivity main) {
		// The title is the tvTitle text inside the main toolbar, which follows the shown page.
		return text(main.findViewById(R.id.toolbar), R.id.tvTitle);
	}

	static void back(MainActivity main) throws Exception {
		// Only the key-down event is sent; frames then lets a drawer close or a fragment pop
		// finish.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(main);
	}

	static void menuIcon(MainActivity main) throws Exception {
		ViewGroup toolbar = (ViewGroup) main.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// The toolbar's navigation icon is an ImageButton child, and every such child is
			// clicked.
			if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
		}
		frames(main);
	}

	static void swipe(MainActivity main, int dx) throws Exception {
		View pager = main.getViewPager();
		long t = SystemClock.uptimeMillis();
		// A leftward swipe (dx < 0) starts at 300 and a rightward one at 20, so for the 280 px
		// swipes used the finger stays between 20 and 300. For dx -280 it moves in ten steps of 28
		// px from 300 to 20 over 200 ms and lifts at 220 ms.
		float x = dx < 0 ? 300 : 20;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, 200, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, 200, 0));
		frames(main);
	}

	static WeatherEntity cached(double lat, double lng) {
		// Returns the forecast for these coordinates as ApplicationModules holds it; tests read it
		// after the page has loaded to know what the page should show.
		return ApplicationModules.getInstance().getWeatherData(AppFixture.context(), lat, lng);
	}

	static String celsius(double fahrenheit) {
		// Converts first, then rounds: 77 gives "25" and 33.8 gives "1".
		return String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit)));
	}

	@Test
	public void eachSavedPlaceShowsItsOwnForecastCachedAndTheFirstIsKeptForTheLockScreen() throws Exception {
		MainActivity main = home().get();
		View page = AppFixture.shownPage(main).getView();
		WeatherEntity hanoi = cached(21.03, 105.85);
		// Default settings show Celsius, km/h with a trailing space, a percentage and mbar, so
		// each expected text converts the cached value the same way.
		assertEquals(celsius(hanoi.getCurrently().getTemperature()), text(page, R.id.tvTemperature));
		assertEquals(celsius(hanoi.getDaily().getData().get(0).getTemperatureMax()), text(page, R.id.tvMaxTemperature));
		assertEquals(celsius(hanoi.getCurrently().getDewPoint()), text(page, R.id.tvDewPoint));
		assertEquals(Math.round(WeatherUtils.mphToKmh(hanoi.getCurrently().getWindSpeed())) + " ", text(page, R.id.tvWindSpeed));
		assertEquals(Math.round(hanoi.getCurrently().getHumidity() * 100) + "%", text(page, R.id.tvHumidity));
		assertEquals(Math.round(hanoi.getCurrently().getPressure()) + " mbar", text(page, R.id.tvPressure));
		assertEquals(WeatherUtils.formatTime(hanoi.getDaily().getData().get(0).getSunriseTime() * 1000L,
				"Asia/Ho_Chi_Minh", "HH:mm"), text(page, R.id.tvSunrise));
		// There are 48 hours in both the list and the chart, and 8 days in both the day list and
		// the daily chart.
		assertEquals(48, ((RecyclerView) page.findViewById(R.id.rvHour)).getAdapter().getItemCount());
		assertEquals(48, ((LineDataSet) ((LineData) ((LineChart) page.findViewById(R.id.line_chart_hourly)).getData()).getDataSetByIndex(0)).getValues().size());
		assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
		assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvChartDaily)).getAdapter().getItemCount());
		// The background must be the resource chosen from the current conditions' icon.
		assertEquals(WeatherUtils.getBackgroundResource(hanoi.getCurrently().getIcon()),
				shadowOf(((ImageView) main.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId());
		// Hanoi's latitude is kept under this key as a quoted JSON value.
		assertTrue(PreferenceHelper.getStringKey("KEY_ADD_DATABASE_WEATHER", main).contains("\"latitude\":\"21.03\""));

		// Swiping left by 280 px moves to London's page, and the extra second lets its forecast
		// load.
		swipe(main, -280);
		Waits.run(1000);
		page = AppFixture.shownPage(main).getView();
		WeatherEntity london = cached(51.51, -0.13);
		assertEquals(celsius(london.getCurrently().getTemperature()), text(page, R.id.tvTemperature));
		// The two temperatures must differ by more than 0.5, so the match above can only come from
		// London's forecast and not Hanoi's.
		assertNotEquals(hanoi.getCurrently().getTemperature(), london.getCurrently().getTemperature(), 0.5);
		// The key still holds Hanoi after London is shown, so it keeps only the first place.
		assertTrue(PreferenceHelper.getStringKey("KEY_ADD_DATABASE_WEATHER", main).contains("\"latitude\":\"21.03\""));
	}

	@Test
	public void pagesWrapAroundAndTheTitleDotsAndDrawerHomeFollow() throws Exception {
		MainActivity main = home().get();
		HomeWeatherFragment first = AppFixture.shownPage(main);
		assertEquals("Hanoi, Vietnam", title(main));
		swipe(main, 280);
		// page 0 repeats the last entry (the ad page) and the pager moves to its real page
		assertEquals(3, main.getViewPager().getCurrentItem());
		assertEquals(main.getString(R.string.txt_advertisement), title(main));
		// Swiping left from the ad page at item 3 lands on item 1, so the step past the last page
		// wraps back to Hanoi.
		swipe(main, -280);
		assertEquals(1, main.getViewPager().getCurrentItem());
		assertEquals("Hanoi, Vietnam", title(main));
		swipe(main, -280);
		assertEquals("London, England, United Kingdom", title(main));
		// The dot indicator draws three circles, one per place plus the ad page, and the second
		// one, London's, is drawn filled.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 50, Bitmap.Config.ARGB_8888));
		main.findViewById(R.id.indicatorHome).draw(canvas);
		assertEquals(3, shadowOf(canvas).getCirclePaintHistoryCount());
		assertEquals(android.graphics.Paint.Style.FILL, shadowOf(canvas).getDrawnCircle(1).paint.getStyle());

		// Home in the drawer brings back item 1 and the very fragment object that was first shown.
		menuIcon(main);
		main.findViewById(R.id.llHome).performClick();
		frames(main);
		assertEquals(1, main.getViewPager().getCurrentItem());
		assertEquals("Hanoi, Vietnam", title(main));
		assertTrue(first.getView().isShown());
	}

	@Test
	public void pullToRefreshUsesTheCacheFor15MinutesThenAsksTheServer() throws Exception {
		MainActivity main = home().get();
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) AppFixture.shownPage(main).getView().findViewById(R.id.swipe_refresh_layout);
		// The page has only just loaded, so a pull within 15 minutes must keep the cached update
		// time and stop the spinner.
		long loaded = cached(21.03, 105.85).getUpdatedTime();
		pull(refresh);
		assertEquals(loaded, cached(21.03, 105.85).getUpdatedTime());
		assertFalse(refresh.isRefreshing());

		WeatherEntity old = cached(21.03, 105.85);
		// Backdating the cached forecast by 20 minutes, past the 15-minute limit, makes the next
		// pull ask the server; 1500 ms is waited for the reply.
		old.setUpdatedTime(System.currentTimeMillis() - 20 * 60000L);
		ApplicationModules.getInstance().saveWeatherData(main, 21.03, 105.85, old);
		pull(refresh);
		Waits.run(1500);
		// The new update time must fall within the last minute.
		assertTrue(cached(21.03, 105.85).getUpdatedTime() > System.currentTimeMillis() - 60000L);
		assertFalse(refresh.isRefreshing());
	}

	/** A pull on the page; the spinner's end-of-slide animation needs a rendered frame, so its listener is called. */
	private static void pull(SwipeRefreshLayout refresh) throws Exception {
		long t = SystemClock.uptimeMillis();
		// A drag straight down from y 50 to 650 in ten steps of 60 px, far enough to set the
		// layout refreshing.
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 50, 0));
		for (int i = 1; i <= 10; i++) {
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 150, 50 + i * 60, 0));
		}
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 150, 650, 0));
		assertTrue(refresh.isRefreshing());
		// mListener is the layout's private field for its refresh listener, so this reflection
		// depends on that field name in the support library.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
		// A short wait lets the work the listener starts begin; callers wait longer when they need
		// a server reply.
		Waits.run(100);
	}

	@Test
	public void menuIconAndBackOpenCloseTheDrawerPopAPushedListAndThenAskToExit() throws Exception {
		MainActivity main = home().get();
		menuIcon(main);
		// The first back press closes the open drawer and does nothing else.
		assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START));
		back(main);
		assertFalse(NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START));

		AppFixture.shownPage(main).getView().findViewById(R.id.llMoreHour).performClick();
		frames(main);
		// The 48-hour list is pushed on the back stack, and the drawer is locked closed while it
		// shows.
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));
		back(main);
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));
		assertEquals("Hanoi, Vietnam", title(main));
		menuIcon(main);
		assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START));
		// One back press closes the drawer. A second, with nothing left to close or pop, shows the
		// exit dialog with its never-show-again box.
		back(main);
		back(main);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.cb_never_show_again) != null);
	}

	@Test
	public void radarPreviewGetsTheWindPageOfThePlaceAndSurvivesAStopDuringItsLoad() throws Exception {
		ActivityController<MainActivity> home = home();
		WebView radar = (WebView) AppFixture.shownPage(home.get()).getView().findViewById(R.id.web_radar_address);
		// The radar is loaded as HTML data with a base URL, built around the shown place's
		// coordinates and the wind overlay.
		String html = shadowOf(radar).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("lat: 21.03, lon: 105.85"));
		assertTrue(html.contains("W.setOverlay('wind')"));

		// the page never finishes here: leaving during the load and coming back loads it again
		// into the same live view, and the 30 s timeout gives up without killing the view
		home.pause().stop().restart().start().resume();
		Waits.run(500);
		assertTrue(shadowOf(radar).getLastLoadDataWithBaseURL().data.contains("lat: 21.03, lon: 105.85"));
		// Idling 31 s runs just past the 30 s timeout, so its callback has fired before the
		// destroy check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(shadowOf(radar).wasDestroyCalled());
	}

	@Test
	public void shareAndRateStartTheirIntents() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.ComposerActivity";
		// Registering one activity for a plain-text ACTION_SEND gives the share code a package to
		// target.
		shadowOf(AppFixture.context().getPackageManager()).addResolveInfoForIntent(send, twitter);
		MainActivity main = home().get();
		View page = AppFixture.shownPage(main).getView();
		// Drops the activities started during launch, so the next started activity is the share
		// chooser.
		shadowOf(main.getApplication()).clearNextStartedActivities();

		page.findViewById(R.id.iv_share_home).performClick();
		Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
		// The chooser wraps the real share intent in EXTRA_INTENT, whose text ends with the app's
		// package id.
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", shared.getPackage());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.weather.with.background.widget"));

		page.findViewById(R.id.iv_rate_home).performClick();
		// Rate must open the store details URI for the app's package.
		assertEquals("market://details?id=com.weather.with.background.widget",
				shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void proPromptComesOnTheThirdLaunchAndNoThanksStopsItForGood() throws Exception {
		// With the launch counter at 0 and the prompt enabled, the first two launches show no
		// MaterialDialog and the third one does.
		SharedPreference.setInt(AppFixture.context(), "GET_PRO_APP_VERSION", 0);
		SharedPreference.setBoolean(AppFixture.context(), "GET_PRO_APP_VERSION_DISABLE", false);
		AppFixture.startHome();
		AppFixture.startHome();
		assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		AppFixture.startHome();
		MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The neutral button is the "no thanks" choice, and it closes the prompt.
		prompt.getActionButton(DialogAction.NEUTRAL).performClick();
		assertFalse(prompt.isShowing());

		// With the counter moved to 9 after the neutral choice, a new launch shows no dialog at
		// all; reset clears the earlier dialogs so that the null check proves this.
		SharedPreference.setInt(AppFixture.context(), "GET_PRO_APP_VERSION", 9);
		ShadowDialog.reset();
		AppFixture.startHome();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void giftIconStaysHiddenWhileNoAdLoads() throws Exception {
		MainActivity main = home().get();
		Waits.run(1000);
		// With no ad loaded after a second, the gift icon stays GONE.
		assertEquals(View.GONE, main.findViewById(R.id.iv_gift_home).getVisibility());
	}

	@Test
	public void exitDialogClosesTheAppAndNeverShowAgainSkipsItNextTime() throws Exception {
		MainActivity main = home().get();
		// Back with the drawer closed and nothing pushed opens the exit dialog.
		back(main);
		Dialog exit = ShadowDialog.getLatestDialog();
		((CheckBox) exit.findViewById(R.id.cb_never_show_again)).setChecked(true);
		((android.support.v7.app.AlertDialog) exit).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Checking never-show-again before the positive button stores the choice, and 300 ms lets
		// the finish take effect.
		Waits.run(300);
		assertTrue(main.isFinishing());
		// The reset makes the null check below prove that the second launch showed no dialog and
		// that back finished it directly.
		ShadowDialog.reset();
		MainActivity again = AppFixture.startHome().get();
		back(again);
		assertTrue(again.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void withNoPlaceOnlineTheAdPageShowsWithoutTheNetworkDialogAndIsRefreshedOnResume() throws Exception {
		// With no places saved, the ad page is shown and no network dialog may appear.
		AppFixture.savePlaces();
		ActivityController<MainActivity> home = AppFixture.startHome();
		assertNull(ShadowDialog.getLatestDialog());
		home.pause().resume();
		View page = AppFixture.shownPage(home.get()).getView();
		// After pause and resume, the shared top ad view must be attached to this page's
		// ll_ads_two container.
		assertSame(page.findViewById(R.id.ll_ads_two), WeatherGlobals.topAdView.getParent());
	}

	@Test
	public void offlineStartShowsTheNetworkDialogTheToastAndTheDefaultBackground() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) AppFixture.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null active network info makes the launch run offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity main = AppFixture.startHome().get();
		assertEquals(main.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
		// Without a forecast, the default bg1 background is shown.
		assertEquals(R.drawable.bg1, shadowOf(((ImageView) main.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId());
		android.support.v7.app.AlertDialog network = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(network.isShowing());
		network.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click before the started activity is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the Wi-Fi settings for a result.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
	}
}
