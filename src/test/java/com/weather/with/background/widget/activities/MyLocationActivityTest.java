/*
 * Drives MyLocationActivity through Robolectric: searching for places, picking a result, deleting
 * a saved place, switching current location, and leaving the screen. Each test builds a fresh
 * activity and reads back stored addresses, the result code and the result intent. Searches go
 * through the StandInServer started before each test and stopped after it. The first test stops
 * that server midway to show that a place saved earlier is still found without it.
 */
package com.weather.with.background.widget.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weather.standin.StandInServer;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.Waits;
import com.weather.with.background.widget.database.Preference;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.location.Geometry;
import com.weather.with.background.widget.models.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyLocationActivityTest {

	/**
	 * Started anew for every test. One test stops it early, so stopServer may stop it a second
	 * time.
	 */
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_url));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Types the text, clicks search, then waits up to 3 s of looper time for at least one row. If
	 * nothing matches, the whole 3 s pass and the list comes back empty.
	 */
	private static ListView search(MyLocationActivity activity, String text) throws Exception {
		((EditText) activity.findViewById(R.id.et_search_location)).setText(text);
		activity.findViewById(R.id.btn_search_location).performClick();
		final ListView results = (ListView) activity.findViewById(R.id.lv_search_location);
		Waits.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.getAdapter().getCount() > 0;
			}
		}, 3000);
		return results;
	}

	/**
	 * Sends only the key-down event, which the assertions treat as enough for the activity to
	 * finish.
	 */
	private static void pressBack(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void searchedPlaceIsAddedAndReturnedAndFoundAgainWithoutTheServer() throws Exception {
		MyLocationActivity activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		ListView results = search(activity, "pari");
		assertEquals(1, results.getAdapter().getCount());
		// ListView rows do not exist until the shadow populates them; without this, getChildAt(0)
		// would be null.
		shadowOf(results).populateItems();
		results.getChildAt(0).findViewById(R.id.ll_item_search).performClick();

		// Picking a result is expected to store it first in the saved list and to return it as the
		// result with the changed-list flag.
		assertEquals("Paris, Ile-de-France, France", Preference.getAddressList(activity).get(0).getFormatted_address());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
		assertEquals("Paris, Ile-de-France, France", result.getStringExtra("KEY_FORMATTED_ADDRESS"));

		// From here on the server is down, so the results must come from what this test saved
		// above.
		server.stop();
		MyLocationActivity again = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		// A blank query gives no rows plus the empty-search toast. The wait in search therefore
		// runs its full 3 s.
		results = search(again, "  ");
		assertEquals(0, results.getAdapter().getCount());
		assertEquals(again.getString(R.string.msg_empty_search), ShadowToast.getTextOfLatestToast());

		// "Par" is only a prefix of the stored name, and it still finds Paris offline.
		results = search(again, "Par");
		assertEquals("Paris, Ile-de-France, France", ((Address) results.getAdapter().getItem(0)).getFormatted_address());
	}

	@Test
	public void deletingAPlaceAndSwitchingCurrentLocationReportAChangedList() throws Exception {
		Address hanoi = new Address();
		hanoi.setFormatted_address("Hanoi, Vietnam");
		hanoi.setGeometry(new Geometry(new Location(21.03, 105.85)));
		Address tokyo = new Address();
		tokyo.setFormatted_address("Tokyo, Japan");
		tokyo.setGeometry(new Geometry(new Location(35.68, 139.69)));
		// Seeds Hanoi then Tokyo, so the first row shown is Hanoi and deleting it leaves only
		// Tokyo.
		Preference.saveDataBase(RuntimeEnvironment.getApplication(), Arrays.asList(hanoi, tokyo));

		MyLocationActivity activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		RecyclerView places = (RecyclerView) activity.findViewById(R.id.rv_my_location);
		// A RecyclerView creates no child rows until it is measured and laid out; 320x480 is room
		// enough for both rows.
		places.measure(0, 0);
		places.layout(0, 0, 320, 480);
		places.getChildAt(0).findViewById(R.id.ivDelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the dialog's positive button before the stored list is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Preference.getAddressList(activity).size());
		assertEquals("Tokyo, Japan", Preference.getAddressList(activity).get(0).getFormatted_address());

		assertFalse(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", activity));
		activity.findViewById(R.id.tg_current_location).performClick();
		assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", activity));

		// Both the delete and the toggle count as changes, so leaving gives RESULT_OK with the
		// changed-list flag.
		pressBack(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
	}

	@Test
	public void aTapThatTakesTheFocusFromTheSearchFieldStillRuns() {
		final MyLocationActivity activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		// Robolectric keeps the focused view in its shadow: the search field has it as the tap
		// comes, and the tap takes it away, as hiding the field would.
		shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.et_search_location));
		View edit = activity.findViewById(R.id.btn_edit_location);
		// Clears the shadow's focus on every touch event and returns false, so the event still
		// goes on to the button's click handling.
		edit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				shadowOf(activity).setCurrentFocus(null);
				return false;
			}
		});
		int[] at = new int[2];
		// The events are sent to the activity in screen coordinates, 5 px inside the button's
		// top-left corner, so they pass through its dispatchTouchEvent.
		edit.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The test takes the delete button becoming visible as the sign that the edit tap ran.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_delete_location).getVisibility());
	}

	@Test
	public void leavingWithoutAChangeReturnsNothing() {
		// With nothing changed, back leaves RESULT_CANCELED.
		MyLocationActivity activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		pressBack(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
