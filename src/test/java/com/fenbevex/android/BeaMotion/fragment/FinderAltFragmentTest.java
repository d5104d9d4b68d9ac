/*
 * Tests FinderAltFragment, the finder built on the AltBeacon BeaconManager, hosted in a bare
 * FragmentActivity. The test calls the library's callbacks itself: onBeaconServiceConnect first,
 * then ranging results or a region entry pushed into the notifiers found on the manager. One test
 * checks which ranged beacons are recorded and open FoundActivity. The other follows a scan as
 * Bluetooth is turned on, a region is ranged, the scan stops and the fragment is removed.
 */
package com.fenbevex.android.BeaMotion.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.fenbevex.android.BeaMotion.activity.FoundActivity;
import com.fenbevex.android.BeaMotion.db.DbAdapter;
import com.fenbevex.android.BeaMotion.db.DbObject;
import com.fenbevex.android.Response.R;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FinderAltFragmentTest {

	/**
	 * All beacons share one UUID, and ids 2 and 3 carry major and minor as decimal strings, so
	 * only those vary.
	 */
	private static Beacon beacon(int major, int minor) {
		return new Beacon.Builder().setId1("b9407f30-f5f8-466e-aff9-25556b57fe6d").setId2("" + major)
				.setId3("" + minor).setRssi(-60).setTxPower(-59).build();
	}

	private FragmentActivity activity;

	private FinderAltFragment start() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FinderAltFragment finder = new FinderAltFragment();
		// executePendingTransactions carries out the commit now, so the fragment and its view
		// exist when start() returns.
		activity.getSupportFragmentManager().beginTransaction().add(finder, "finder").commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		return finder;
	}

	@Test
	public void rangedBeaconIsRecordedAndOpensFoundActivity() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		FinderAltFragment finder = start();
		// Called directly, as the beacon service would call it; the pause button then starts the
		// scan.
		finder.onBeaconServiceConnect();
		finder.getView().findViewById(R.id.buttonPause).performClick();
		// The first ranging notifier on the app's BeaconManager receives the results pushed below.
		RangeNotifier notifier = BeaconManager.getInstanceForApplication(activity).getRangingNotifiers()
				.iterator().next();
		DbAdapter db = new DbAdapter(activity).open();

		notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon(7, 7)), null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// Major 7, minor 7 is not in the master list, so nothing is stored or launched.
		assertEquals(0, db.countObjects(new DbObject()));
		assertNull(shadowOf(activity).getNextStartedActivity());

		notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon(1, 1)), null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent found = shadowOf(activity).getNextStartedActivity();
		assertEquals(FoundActivity.class.getName(), found.getComponent().getClassName());
		// Major 1, minor 1 is in the master list; its entry's toString gives the name.
		assertEquals("Opening Theme", ((ArrayList<?>) found.getSerializableExtra("objects")).get(0).toString());

		// The same beacon again (after another) is the recorded row, not a second one.
		notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon(1, 2)), null);
		notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon(1, 1)), null);
		// Stored rows hold the UUID in upper case without hyphens.
		List<DbObject> rows = db.getObjects(new DbObject("B9407F30F5F8466EAFF925556B57FE6D", 1, 1), "");
		assertEquals(1, rows.size());
		// Seeing the same beacon again on the same day leaves encount at 1 and adds no second row.
		assertEquals(Integer.valueOf(1), rows.get(0).getEncount());
	}

	@Test
	public void scanStartsOnceBluetoothIsOnAndEndsWithItsRangingAndTheFragment() {
		// beaconManager is a static field, so it is cleared here to keep the fragment from reusing
		// a manager left by another test.
		ReflectionHelpers.setStaticField(FinderAltFragment.class, "beaconManager", null);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		FinderAltFragment finder = start();
		// The fragment was created with Bluetooth off; BLE support and Bluetooth are switched on
		// only now, before the button is pressed.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // turned on from the prompt
		finder.getView().findViewById(R.id.buttonPause).performClick();
		assertTrue(finder.isScanning());

		finder.onBeaconServiceConnect();
		BeaconManager manager = BeaconManager.getInstanceForApplication(activity);
		Region region = ReflectionHelpers.getStaticField(FinderAltFragment.class, "region");
		// Entering the region, delivered through the monitoring notifier, starts ranging it.
		manager.getMonitoringNotifiers().iterator().next().didEnterRegion(region);
		assertEquals(1, manager.getRangedRegions().size());
		finder.getView().findViewById(R.id.buttonPause).performClick();
		assertFalse(finder.isScanning());
		assertTrue("ranging stops with the scan", manager.getRangedRegions().isEmpty());

		finder.getView().findViewById(R.id.buttonPause).performClick();
		activity.getSupportFragmentManager().beginTransaction().remove(finder).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// idleFor runs every main-looper task due within two minutes, so a scan timeout still
		// posted after removal would run here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // its timeout went with it
	}
}
