/*
 * Checks DbObject's validity window and its distance estimate.
 */
package com.fenbevex.android.BeaMotion.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenbevex.android.BeaMotion.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbObjectTest {

	private static DbObject valid(String from, String to) {
		DbObject o = new DbObject();
		o.setValidFrom(from);
		o.setValidTo(to);
		return o;
	}

	@Test
	public void isValidIncludesBothBoundsAndOpenEnds() {
		String today = DateUtils.getToday();
		// Null bounds leave the window open, and today as both bounds is still valid, so both ends
		// are inclusive.
		assertTrue(valid(null, null).isValid());
		assertTrue(valid(today, today).isValid());
		assertFalse(valid("9999/12/31", null).isValid());
		assertFalse(valid(null, "2000/01/01").isValid());
	}

	@Test
	public void distanceFromRssiUnlessStored() {
		DbObject o = new DbObject();
		o.setRssi(-79);
		// With no stored distance, the value is worked out from rssi: -79 gives 11.0 and -60 gives
		// 1.0. A distance that is set replaces the estimate.
		assertEquals(11.0, o.getDistance(), 0);
		o.setRssi(-60);
		assertEquals(1.0, o.getDistance(), 0);
		o.setDistance(2.5);
		assertEquals(2.5, o.getDistance(), 0);
	}
}
