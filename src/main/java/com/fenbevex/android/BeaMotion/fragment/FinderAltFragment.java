/*
 * Searches for nearby iBeacon-layout beacons with the AltBeacon library and reacts to the first
 * one the app has selected. The pause button starts monitoring a region that matches any beacon.
 * Entering that region starts ranging, and each ranging callback matches sighted beacons against
 * the app's selected ones, records the sighting in the database and posts a state check to the
 * handler. When that check finds the matched list "near", it plays a sound, may vibrate, stops the
 * scan and opens FoundActivity. A two-minute timer ends a scan that finds nothing.
 */
package com.fenbevex.android.BeaMotion.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevex.android.BeaMotion.AppDelegate;
import com.fenbevex.android.BeaMotion.activity.FoundActivity;
import com.fenbevex.android.BeaMotion.activity.YouTubeActivity;
import com.fenbevex.android.BeaMotion.db.DbAdapter;
import com.fenbevex.android.BeaMotion.db.DbObject;
import com.fenbevex.android.BeaMotion.util.DateUtils;
import com.fenbevex.android.BeaMotion.widget.RadarView;
import com.fenbevex.android.Response.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class FinderAltFragment extends BaseFragment
		implements BeaconConsumer {
	/**
	 * These static fields, with dbAdapter and prefs, are shared by every instance of the fragment;
	 * each onCreateView or initBle call overwrites them.
	 */
	private static BluetoothAdapter bluetoothAdapter;
	private static BluetoothManager bluetoothManager;
	private static BeaconManager beaconManager;
	private static Region region;
	/**
	 * Beacon layout in AltBeacon's parser syntax: a matcher on bytes 2–3, three identifier ranges
	 * later read as id1, id2 and id3, and the power byte used for distance.
	 */
	private static String IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

	private View layout;
	private Handler handler = new Handler();
	private Runnable runnable;
	/**
	 * Set while a ranging callback is being processed, so a callback that arrives meanwhile
	 * returns at once.
	 */
	private boolean interrupt = false;
	/**
	 * True from startBleScan until stopBleScan; it keeps both from running twice and gates the
	 * timeout and state checks.
	 */
	private boolean scanning = false;
	/**
	 * Set when stop() interrupts a running scan, so start() resumes only a scan the user had
	 * begun.
	 */
	private boolean pause = false;

	private SoundPool soundPool;
	private int soundIdNear = 0;

	private static DbAdapter dbAdapter;
	private static SharedPreferences prefs;
	private RadarView radarView;
	/**
	 * lastObjects is the list matched by the latest ranging callback; foundObjects is the list
	 * last handed to FoundActivity; either may be null.
	 */
	private ArrayList<DbObject> lastObjects, foundObjects;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		dbAdapter = new DbAdapter(this.getActivity());
		layout  = inflater.inflate(R.layout.fragment_finder, container, false);

		// start search button
		Button btn = (Button) layout.findViewById(R.id.buttonPause);
		// Toggles the scan; starting also clears any caption and play button left from an earlier
		// find.
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (scanning) {
					stopBleScan();
				} else {
					startBleScan();
					hideYouTube();
				}
			}
		});

		TextView caption = (TextView)layout.findViewById(R.id.textViewCaption);
		caption.setVisibility(View.GONE);
		Button btn1 = (Button) layout.findViewById(R.id.buttonPlay);
		btn1.setVisibility(View.GONE);
		// Reads foundObjects.get(0), so this button must stay hidden until foundObjects holds at
		// least one object.
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						YouTubeActivity.class);
				intent.putExtra("object", (Serializable) foundObjects.get(0));
				startActivityForResult(intent, 40);
			}
		});

		radarView = (RadarView) layout.findViewById(R.id.radarView);

		initSounds();
		initBle();

		lastObjects = null;
		foundObjects = null;
		// A restored lastObjects makes ranging skip its first beacon, so a recreated fragment does
		// not report the same beacon again.
		if (savedInstanceState != null) {
			lastObjects = (ArrayList<DbObject>)savedInstanceState.getSerializable("last_beacons");
			foundObjects = (ArrayList<DbObject>)savedInstanceState.getSerializable("found_beacons");
		}
		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("last_beacons", lastObjects);
		outState.putSerializable("found_beacons", foundObjects);
	}
	
	public void start() {
		if (pause) {
			startBleScan();
			pause = false;
		}
	}
	
	/**
	 * Does nothing if no scan is running, which leaves pause false and keeps start() from starting
	 * a scan later.
	 */
	public void stop() {
		if (scanning) {
			stopBleScan();
			hideYouTube();
			pause = true;
		}
	}
	
	public boolean isScanning() {
		return scanning;
	}
	
	public boolean isPause() {
		return pause;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The isBound check keeps the service from being bound twice, since initBle already binds
		// when Bluetooth is on.
		if (beaconManager != null && !beaconManager.isBound(this)) {
			beaconManager.bind(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unbinding in the background stops beacon callbacks; onResume binds again.
		if (beaconManager != null && beaconManager.isBound(this)) {
			beaconManager.unbind(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (beaconManager != null) {
			beaconManager.unbind(this);
		}
		// The timeout and state checks need the activity, so they go with the fragment.
		handler.removeCallbacksAndMessages(null);
		deinitSounds();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The whole matched list is passed as an extra; request code 40 is also used by the play
	 * button.
	 */
	void showYouTube(ArrayList<DbObject> objects) {
		Intent intent = new Intent(this.getActivity(),
				FoundActivity.class);
		intent.putExtra("objects", objects);
		startActivityForResult(intent, 40);
	}
	
	/**
	 * Uses layout, so it is only valid after onCreateView has inflated it.
	 */
	public void hideYouTube() {
		TextView caption = (TextView)layout.findViewById(R.id.textViewCaption);
		caption.setVisibility(View.GONE);
		caption.setText("");
		Button btn1 = (Button) layout.findViewById(R.id.buttonPlay);
		btn1.setVisibility(View.GONE);
	}
	
	private void showMessage(String msg) {
		Toast.makeText(getActivity().getApplicationContext(), msg,
				Toast.LENGTH_LONG).show();
	}

	private void showMessage(int msgId) {
		String msg = this.getString(msgId);
		Toast.makeText(getActivity().getApplicationContext(), msg,
				Toast.LENGTH_LONG).show();
	}

	// Sounds
	void initSounds() {
		// A new view releases the pool of the one before it.
		deinitSounds();
		// A pool of one stream, so at most one sound plays at a time.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// The returned id is what the ranging callback later passes to playSound.
		soundIdNear = soundPool.load(getActivity().getApplicationContext(), R.raw.coin_get, 0);
	}

	void deinitSounds() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	/**
	 * Plays nothing when no sound id was set or the app's sound setting is off; otherwise full
	 * volume, no loop, normal rate.
	 */
	private void playSound(Integer se) {
		if (se != null) {
			AppDelegate app = (AppDelegate) this.getActivity().getApplication();
			if (app.isSe()) {
				soundPool.play(se, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
	}

	// Vibrator
	private void notifyVibrator() {
		NotificationManager notifManager= (NotificationManager) getActivity().
				getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = new Notification();
		// Off and on durations in milliseconds alternate, starting with a one-second wait, giving
		// three 200 ms pulses.
		notif.vibrate = new long[] { 1000, 200, 700, 200, 400, 200 };
		// The app name string id serves as the notification id, so repeated alerts replace one
		// another.
		notifManager.notify(R.string.app_name, notif);
	}

	// Bluetooth
	private void initBle() {
		// Three outcomes follow: no adapter, a disabled adapter, or full AltBeacon setup; only the
		// last creates beaconManager and region.
		bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		// BLEが使える端末かをチェックする
		if (bluetoothAdapter == null) {
			showMessage(getString(R.string.msg_supported_bt));
		} else if (!bluetoothAdapter.isEnabled()) {
			// Bluetoothを有効にする
			showMessage(getString(R.string.msg_disabled_bt));
			Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBTIntent, 1);
		} else {
			// AltBeacon
			BeaconManager.setsManifestCheckingDisabled(true);
			beaconManager = BeaconManager.getInstanceForApplication(this.getActivity());
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_FORMAT));
			
			// shorten the wait between scans
			beaconManager.setForegroundBetweenScanPeriod(1000);
			beaconManager.setBackgroundBetweenScanPeriod(1000);
			// Binding leads to onBeaconServiceConnect, which installs the range and monitor
			// notifiers.
			beaconManager.bind(this);
			
			// monitoring region (any beacon)
			String beaconName = this.getActivity().getPackageName();
			region = new Region(beaconName, null, null, null);
		}
	}

	private void startBleScan() {
		// Does nothing without an adapter, while Bluetooth is off or if a scan is already running.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !scanning) {
			// Bluetooth was off when initBle ran, so AltBeacon was not set up then.
			if (beaconManager == null) {
				initBle();
			}
			// Only monitoring starts here; ranging begins in didEnterRegion once a beacon is seen
			// in the region.
			startMonitoringBeacons();
			scanning = true;
			radarView.onResume();

			Button btn = (Button) layout.findViewById(R.id.buttonPause);
			btn.setBackgroundResource(R.drawable.stop_search);

			// set timeout timer
			runnable = new Runnable() {
				@Override
				public void run() {
					if (scanning) {
						stopBleScan();
						showMessage(R.string.msg_nodevice);
					}
				}
			};
			// After 120000 ms, two minutes, a scan still running is stopped with a no-device
			// message; stopBleScan cancels this timer.
			handler.postDelayed(runnable, 120000);
		}
	}

	void stopBleScan() {
		// Restores the start icon and removes the timer, so it cannot fire during a later scan.
		if (bluetoothAdapter.isEnabled() && scanning) {
			stopMonitoringBeacons();
			scanning = false;
			radarView.onPause();

			Button btn = (Button) layout.findViewById(R.id.buttonPause);
			btn.setBackgroundResource(R.drawable.start_search);

			handler.removeCallbacks(runnable);
			runnable = null;
		}
	}

	private void startMonitoringBeacons() {
		try {
			beaconManager.startMonitoringBeaconsInRegion(region);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void stopMonitoringBeacons() {
		try {
			// Ranging started on entering the region ends with the scan too.
			beaconManager.stopRangingBeaconsInRegion(region);
			beaconManager.stopMonitoringBeaconsInRegion(region);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBeaconServiceConnect() {
		// se, vibe and msg are fields of this anonymous notifier, shared by the ranging callback
		// and the posted changedState check.
		beaconManager.setRangeNotifier(new RangeNotifier() {
			String msg = "";
			Integer se = null;
			boolean vibe = false;
			private final Runnable changedState = new Runnable() {
				@Override
				public void run() {
					// lastObjects != foundObjects compares references, so a list already shown is
					// not shown again, while a new list from a later match passes.
					if (scanning && lastObjects != null && lastObjects != foundObjects) {
						String state = lastObjects.get(0).getState();
						// Only a list whose first object has state "near" triggers the alert;
						// setState gives that state to objects it updates or inserts.
						if ("near".equals(state)) {
							playSound(se);
							boolean useVibe = prefs.getBoolean("use_vibrator", false);
							// Vibrates only when both the use_vibrator preference and the
							// notifier's vibe flag are true.
							if (useVibe && vibe) notifyVibrator();
							
							// 初回のみ表示する
							stopBleScan();
							// Storing the list as found before opening the activity makes the
							// reference check above fail for it from now on.
							foundObjects = lastObjects;
							showYouTube(foundObjects);
						}
					}
					
				}
			};

			@Override
			public void didRangeBeaconsInRegion(
					Collection<Beacon> beacons, Region region) {
				if (interrupt) return;

				interrupt = true;
				
				// Only the first sighted beacon that the app selects is handled per callback; the
				// loop breaks after it.
				for (Beacon beacon : beacons) {
					// The UUID becomes upper-case hex without dashes, e.g. 12ab-cd becomes 12ABCD,
					// before the lookup object is built.
					String uuid = beacon.getId1().toString().replace("-", "").toUpperCase();
					Integer major =  beacon.getId2().toInt();
					Integer minor = beacon.getId3().toInt();
					double distance = beacon.getDistance();
					int rssi = beacon.getRssi();
					int txPower = beacon.getTxPower();

					DbObject inObject = new DbObject(uuid, major, minor);

					AppDelegate app = (AppDelegate) getActivity().getApplication();
					List<DbObject> useObjects = app.selectUseBeacons(inObject);
					if (useObjects != null && useObjects.size() != 0) {
						
						// A beacon matching the one matched last time is skipped, so staying near
						// it doesn't refire the alert.
						if (lastObjects != null && 
								useObjects.get(0).equalsBeacon(lastObjects.get(0))) {
							continue;
						}
						
						// searchDbObjects returns null rather than an empty list, so the else
						// branch handles a beacon with no stored rows.
						List<DbObject> objects = searchDbObjects(inObject);
						if (objects != null && objects.size() > 0) {
							String today = DateUtils.getToday();

							for (DbObject o : objects) {
								for (DbObject u : useObjects) {
									if (u.equals(o)) {
										// update when observed for the first time today
										if (!o.getLastUpdate().startsWith(today)) {
											setState(o, rssi, distance, txPower);
											o.setEncount(o.getEncount() + 1);
											updateObject(o);
										}
									}
								}
							}

							// insert new object if no data in db
							for (DbObject u : useObjects) {
								// Selected objects with no equal stored row are inserted with an
								// encounter count of one.
								boolean found = false;
								for (DbObject o : objects) {
									if (o.equals(u)) {
										found = true;
										break;
									}
								}
								if (!found) {
									setState(u, rssi, distance, txPower);
									u.setEncount(1);
									insertObject(u);
								}
							}
						} else {
							// insert data if not exists in db
							for (DbObject u : useObjects) {
								setState(u, rssi, distance, txPower);
								u.setEncount(1);
							}
							insertObjects(useObjects);
						}

						msg += getString(R.string.msg_near);
						se = soundIdNear;
						// The 10 ms delay lets lastObjects be assigned on the next line before
						// changedState reads it on the handler's thread.
						handler.postDelayed(changedState, 10);
						// The cast requires selectUseBeacons to return an ArrayList.
						lastObjects = (ArrayList<DbObject>) useObjects;
						break;
					}
				}
				interrupt = false;
			}
		});

		// for monitoring beacon state
		beaconManager.setMonitorNotifier(new MonitorNotifier() {
			// Ranging runs only while a beacon is in the region; entering and leaving switch it on
			// and off.
			@Override
			public void didEnterRegion(Region region) {
				try {
					beaconManager.startRangingBeaconsInRegion(region);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void didExitRegion(Region region) {
				try {
					beaconManager.stopRangingBeaconsInRegion(region);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {
			}
		});
	}

	/**
	 * The fragment is not itself a Context, so the service binding goes through the host activity;
	 * these calls need the fragment attached.
	 */
	@Override
	public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
		return this.getActivity().bindService(intent, serviceConnection, flags);
	}

	@Override
	public void unbindService(ServiceConnection serviceConnection) {
		this.getActivity().unbindService(serviceConnection);
	}

	@Override
	public Context getApplicationContext() {
		return this.getActivity().getApplicationContext();
	}
	
	/**
	 * Opens and closes the adapter around one query for rows matching the sighted beacon, ordered
	 * by entry_date; no rows or no adapter yields null.
	 */
	private List<DbObject> searchDbObjects(DbObject clause) {
		List<DbObject> objects = new ArrayList<DbObject>();

		if (dbAdapter != null) {
			dbAdapter.open();
			String orderBy = "entry_date";
			objects = dbAdapter.getObjects(clause, orderBy);
			dbAdapter.close();
		}

		if (objects.size() <= 0) {
			objects = null;
		}

		return objects;
	}

	/**
	 * Copies the latest reading onto the object and marks it near; callers persist it afterwards.
	 */
	private void setState(DbObject object, int rssi, double distance, int txPower) {
		object.setRssi(rssi);
		object.setDistance(distance);
		object.setTxPower(txPower);
		object.setState("near");
	}

	private void insertObject(DbObject object) {
		// Entry and update dates get the same timestamp text; the validity bounds are cleared only
		// when an adapter exists.
		Calendar cal = Calendar.getInstance();
		String date = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", cal);
		object.setEntryDate(date);
		object.setLastUpdate(date);
		
		if (dbAdapter != null) {
			object.setValidFrom(null);
			object.setValidTo(null);

			dbAdapter.open();
			dbAdapter.insertObject(object);
			dbAdapter.close();
		}
	}

	private void insertObjects(List<DbObject> objects) {
		// One timestamp is taken for the whole batch, so every inserted row gets the same entry
		// and update date.
		Calendar cal = Calendar.getInstance();
		String date = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", cal);
		for (DbObject o : objects) {
			o.setEntryDate(date);
			o.setLastUpdate(date);
			o.setValidFrom(null);
			o.setValidTo(null);
		}
		if (dbAdapter != null) {
			dbAdapter.open();
			dbAdapter.insertObjects(objects);
			dbAdapter.close();
		}
	}

	/**
	 * Writes the object's current fields; unlike the insert methods, it sets no dates.
	 */
	private void updateObject(DbObject object) {
		if (dbAdapter != null) {
			dbAdapter.open();
			dbAdapter.updateObject(object);
			dbAdapter.close();
		}
	}
}
