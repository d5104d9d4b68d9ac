/*
 * Tests FinderFragment, the first page of MainActivity's ViewPager, by feeding BLE scan results to
 * the callback it registers with Robolectric's shadow scanner. record() builds advertisements,
 * scan() delivers them and lets main-looper work run, and rows() reads back what the fragment
 * stored. The tests cover which advertisements are recorded and open FoundActivity, encount and
 * the near, far and out states, and the two-minute timeout. They also follow how the scan responds
 * to pause, resume, destruction and whether Bluetooth is available.
 */
package com.fenbevex.android.BeaMotion.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenbevex.android.BeaMotion.activity.FoundActivity;
import com.fenbevex.android.BeaMotion.activity.MainActivity;
import com.fenbevex.android.BeaMotion.db.DbAdapter;
import com.fenbevex.android.BeaMotion.db.DbHelper;
import com.fenbevex.android.BeaMotion.db.DbObject;
import com.fenbevex.android.Response.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FinderFragmentTest {
	/**
	 * The beacon UUID as 32 hex digits; it is both written into records and used to look rows up.
	 */
	static final String UUID = "B9407F30F5F8466EAFF925556B57FE6D";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private FinderFragment finder;
	private DbAdapter db;
	private ScanCallback callback;

	@Before
	public void setUp() {
		// Bluetooth is on before the activity is built, unlike in scanButtonWaitsForBluetooth,
		// which builds its activity while it is off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		finder = finderOf(activity);
		db = new DbAdapter(activity).open();
	}

	private static FinderFragment finderOf(MainActivity activity) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
		// position 0 finds the finder.
		return (FinderFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
	}

	@After
	public void tearDown() {
		finder.stop(); // cancels the lost-beacon timer, a real thread
	}

	/** An advertisement as a scan record: flags, then the iBeacon record, padded to 62 bytes. */
	static byte[] record(boolean ibeacon, int major, int minor) {
		// Bytes 0 to 8 are the fixed head, 9 to 24 the UUID, 25 to 28 major and minor in
		// big-endian order, and the rest stay zero; ibeacon false changes only byte 7.
		byte[] r = new byte[62];
		byte[] head = { 2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, (byte) (ibeacon ? 2 : 3), 0x15 };
		System.arraycopy(head, 0, r, 0, head.length);
		for (int i = 0; i < 16; i++) {
			// Each pair of hex digits becomes one byte, so "B9" puts 0xB9 at index 9.
			r[9 + i] = (byte) Integer.parseInt(UUID.substring(i * 2, i * 2 + 2), 16);
		}
		// The casts keep only the low 8 bits: major 300 gives 0x01 and then 0x2C.
		r[25] = (byte) (major >> 8);
		r[26] = (byte) major;
		r[27] = (byte) (minor >> 8);
		r[28] = (byte) minor;
		return r;
	}

	private void scan(byte[] record, int rssi) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (callback == null) { // kept: a found beacon stops the scan, later advertisements still arrive
			callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		}
		// Every result uses the same device address, so beacons are told apart only by their
		// records.
		callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
				ScanRecord.parseFromBytes(record), rssi, 0));
		// Idling for 20 ms lets the main-looper work triggered by the result run before the test
		// reads the database.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private List<DbObject> rows(int major, int minor) {
		return db.getObjects(new DbObject(UUID, major, minor), "");
	}

	@Test
	public void nearBeaconIsRecordedAndOpensFoundActivity() {
		activity.findViewById(R.id.buttonPause).performClick();
		assertTrue(finder.isScanning());
		scan(record(false, 1, 1), -59); // no iBeacon prefix
		scan(record(true, 7, 7), -59); // not in the master list
		assertEquals(0, db.countObjects(new DbObject()));
		assertNull(shadowOf(activity).getNextStartedActivity());

		scan(record(true, 1, 1), -59);
		List<DbObject> rows = rows(1, 1);
		assertEquals(1, rows.size());
		// A first sighting stores the row with encount 1, and rssi -59 gives the state near.
		assertEquals(Integer.valueOf(1), rows.get(0).getEncount());
		assertEquals("near", rows.get(0).getState());
		Intent found = shadowOf(activity).getNextStartedActivity();
		assertEquals(FoundActivity.class.getName(), found.getComponent().getClassName());
		ArrayList<?> objects = (ArrayList<?>) found.getSerializableExtra("objects");
		assertEquals("Opening Theme", ((DbObject) objects.get(0)).getName());
		assertFalse("the scan stops once found", finder.isScanning());
		// Play starts an activity that carries the found beacon as the "object" extra.
		activity.findViewById(R.id.buttonPlay).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals("Opening Theme", ((DbObject) play.getSerializableExtra("object")).getName());
	}

	@Test
	public void encountRisesAtMostOncePerDay() {
		activity.findViewById(R.id.buttonPause).performClick();
		scan(record(true, 1, 1), -59);
		scan(record(true, 1, 2), -59);
		// A separate DbHelper edits the same database to move beacon 1,2's last update back to
		// 2000, so its last sighting falls on an earlier day.
		new DbHelper(activity).getWritableDatabase()
				.execSQL("update db_object set last_update = '2000/01/01 10:00:00' where minor = 2");
		scan(record(true, 1, 1), -70);
		scan(record(true, 1, 2), -59);
		// Beacon 1,1 was seen again on the same day and stays at 1; beacon 1,2, last seen in 2000,
		// rises to 2.
		assertEquals(Integer.valueOf(1), rows(1, 1).get(0).getEncount());
		assertEquals(Integer.valueOf(2), rows(1, 2).get(0).getEncount());
	}

	@Test
	public void noBeaconInTwoMinutesStopsTheScan() {
		activity.findViewById(R.id.buttonPause).performClick();
		// Two minutes without an advertisement trigger the timeout, which stops the scan and shows
		// msg_nodevice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertFalse(finder.isScanning());
		assertEquals(activity.getString(R.string.msg_nodevice), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lostBeaconTurnsOut() {
		activity.findViewById(R.id.buttonPause).performClick();
		assertNotNull("the lost-beacon check is scheduled", ReflectionHelpers.getField(finder, "timer"));
		scan(record(true, 1, 2), -75);
		// rssi -75 gives the state far.
		assertEquals("far", rows(1, 2).get(0).getState());
		new DbHelper(activity).getWritableDatabase()
				.execSQL("update db_object set last_update = '2000/01/01 10:00:00'");
		// Runs the timer's task directly rather than waiting for the timer thread; idling then
		// runs the main-looper work it leads to.
		finder.new ScheduleTask().run();
		shadowOf(Looper.getMainLooper()).idle();
		DbObject lost = rows(1, 2).get(0);
		assertEquals("out", lost.getState());
		assertNotNull(lost.getLastUpdate());
		// last_update is written again when the beacon goes out; the value starts with the year,
		// so comparing it with "2000" shows it is later.
		assertTrue(lost.getLastUpdate().compareTo("2000") > 0);
	}

	@Test
	public void interruptedScanGoesOnWhenTheAppComesBack() {
		activity.findViewById(R.id.buttonPause).performClick();
		controller.pause();
		// Pausing stops a scan the user started, and resuming starts it again.
		assertFalse(finder.isScanning());
		controller.resume();
		assertTrue(finder.isScanning());
		activity.findViewById(R.id.buttonPause).performClick(); // stopped by the user
		controller.pause().resume();
		// Once the user has stopped the scan, a pause and resume leave it stopped.
		assertFalse(finder.isScanning());
	}

	@Test
	public void farBeaconThatComesNearIsFound() {
		activity.findViewById(R.id.buttonPause).performClick();
		scan(record(true, 1, 1), -75);
		// The same beacon that opened nothing when far opens FoundActivity once it reads as near.
		assertNull("far: nothing opens yet", shadowOf(activity).getNextStartedActivity());
		scan(record(true, 1, 1), -59);
		Intent found = shadowOf(activity).getNextStartedActivity();
		assertEquals(FoundActivity.class.getName(), found.getComponent().getClassName());
	}

	@Test
	public void residentScanEndsWithTheScreen() {
		// commit writes the preference synchronously, before the button is pressed.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("resident", true).commit();
		activity.findViewById(R.id.buttonPause).performClick();
		controller.pause();
		assertTrue("a resident scan goes on in the background", finder.isScanning());
		controller.stop().destroy();
		// Stopping and destroying the activity removes the finder's callback from the scanner.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // its timeout went with it
	}

	@Test
	public void scanButtonWaitsForBluetooth() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false); // so no scanner while off
		FinderFragment off = finderOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // turned on from the prompt
		// This finder was created with Bluetooth off, but Bluetooth is on by the time of the
		// click, so the scan starts.
		off.getView().findViewById(R.id.buttonPause).performClick();
		assertTrue(off.isScanning());
		// tearDown only stops the finder from setUp, so this one is stopped here to cancel its
		// timer.
		off.stop();

		// With no Bluetooth support, pressing the button leaves the scan off.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		FinderFragment none = finderOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		none.getView().findViewById(R.id.buttonPause).performClick();
		assertFalse(none.isScanning());
	}
}
