/*
 * Checks that WidgetStorage keeps a place key and a position per widget id. A second save for the
 * same id replaces the first without touching other ids, and resetWidgetState clears them all.
 */
package com.weather.with.background.widget.widgets;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WidgetStorageTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachWidgetKeepsItsOwnPlaceUntilReset() {
		WidgetStorage.saveWidgetAddress(context, 7, "21.03,105.85", 0);
		WidgetStorage.saveWidgetAddress(context, 8, "40.71,-74.0", 1);
		// This replaces widget 7's first save; widget 8 keeps its own values.
		WidgetStorage.saveWidgetAddress(context, 7, "48.85,2.35", 2);

		assertEquals("48.85,2.35", WidgetStorage.getWidgetAddressId(context, 7));
		assertEquals(2, WidgetStorage.getWidgetAddressPosition(context, 7));
		assertEquals("40.71,-74.0", WidgetStorage.getWidgetAddressId(context, 8));
		assertEquals(1, WidgetStorage.getWidgetAddressPosition(context, 8));

		// After the reset, an unknown id gives an empty key and position -1.
		WidgetStorage.resetWidgetState(context);
		assertEquals("", WidgetStorage.getWidgetAddressId(context, 8));
		assertEquals(-1, WidgetStorage.getWidgetAddressPosition(context, 8));
	}
}
