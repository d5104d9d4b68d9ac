/*
 * Checks that a BeaconInfo written to a Parcel and read back through its CREATOR keeps its version
 * and its beacons.
 */
package com.fenbevex.android.BeaMotion.db;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BeaconInfoTest {

	private static BeaconInfo read(Parcel parcel) {
		// Rewinds to the start before reading; the parcel is recycled afterwards and must not be
		// used again.
		parcel.setDataPosition(0);
		BeaconInfo info = BeaconInfo.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return info;
	}

	@Test
	public void parcelRoundTripKeepsVersionAndBeacons() {
		Parcel first = Parcel.obtain();
		// The starting BeaconInfo is made from a hand-written parcel holding an int and an empty
		// serialized DbObject array.
		first.writeInt(0);
		first.writeSerializable(new DbObject[0]);
		BeaconInfo info = read(first);
		DbObject beacon = new DbObject("uuid-a", 1, 2);
		beacon.setName("bee");
		info.setVersion(3);
		info.setBeacons(new DbObject[] { beacon });

		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		BeaconInfo back = read(parcel);
		assertEquals(Integer.valueOf(3), back.getVersion());
		assertEquals(1, back.getBeacons().length);
		// The key joins uuid, major and minor with commas.
		assertEquals("uuid-a,1,2", back.getBeacons()[0].getKey());
		assertEquals("bee", back.getBeacons()[0].getName());
	}
}
