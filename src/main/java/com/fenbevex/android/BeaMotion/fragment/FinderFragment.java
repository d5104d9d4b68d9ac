/*
 * Scans for Bluetooth LE advertisements, matches them against the beacons the application selects,
 * and records each encounter in a local database. Each advertisement goes from a platform scan
 * callback into scanResult. scanResult parses the identifiers, derives a near or far state, writes
 * database records and posts changedState. For a near beacon, changedState plays a sound, may
 * vibrate, stops the scan and opens FoundActivity. While a scan runs, a Timer task marks records
 * not updated recently as "out" and restarts the scan, and a handler timeout ends any scan still
 * running after two minutes. The flags scanning and pause and the lists lastObjects and
 * foundObjects carry state between these paths and survive instance-state restore.
 */
package com.fenbevex.android.BeaMotion.fragment;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevex.android.BeaMotion.AppDelegate;
import com.fenbevex.android.BeaMotion.Constants;
import com.fenbevex.android.BeaMotion.activity.FoundActivity;
import com.fenbevex.android.BeaMotion.activity.ListActivity;
import com.fenbevex.android.BeaMotion.activity.YouTubeActivity;
import com.fenbevex.android.BeaMotion.db.DbAdapter;
import com.fenbevex.android.BeaMotion.db.DbObject;
import com.fenbevex.android.BeaMotion.util.DateUtils;
import com.fenbevex.android.BeaMotion.widget.RadarView;
import com.fenbevex.android.Response.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FinderFragment extends BaseFragment {

	/**
	 * bluetoothAdapter, bluetoothManager, prefs and dbAdapter are static, so all instances share
	 * them and each onCreateView overwrites them with values from its own activity.
	 */
	private static BluetoothAdapter bluetoothAdapter;
	private BluetoothLeScanner bluetoothLeScanner;
	private static BluetoothManager bluetoothManager;
	private ScanCallback scanCallback;
	private BluetoothAdapter.LeScanCallback leScanCallback;
	/**
	 * Runs changedState, the scan timeout and the work posted by ScheduleTask;
	 * removeCallbacksAndMessages(null) in onDestroy drops all of them at once.
	 */
	private Handler handler = new Handler();
	private static SharedPreferences prefs;
	private View layout;
	private static DbAdapter dbAdapter;
	
	/**
	 * Set while scanResult handles one advertisement and cleared on each of its return paths, so
	 * an advertisement arriving meanwhile is dropped rather than processed alongside it; records
	 * of 30 bytes or fewer never set it.
	 */
	private boolean interrupt = false;
	private boolean scanning = false;
	/**
	 * True only after stop() found a scan running, so start() restarts scanning only when this
	 * fragment paused it.
	 */
	private boolean pause = false;
	private int soundIdNear = 0;
	private String msg = "";
	/**
	 * Sound ID that changedState plays; it stays null until the first match gets past scanResult's
	 * filters, so no sound plays before that.
	 */
	private Integer se = null;
    private SoundPool soundPool;
    private Timer timer;
    private Runnable runnable;
    private RadarView radarView;
    private boolean vibe = false;
    
    /**
     * lastObjects holds the matches from the latest advertisement that passed scanResult's
     * filters, and foundObjects holds the list last sent to FoundActivity. changedState compares
     * the two by reference, so a list already shown is never shown again.
     */
    private ArrayList<DbObject> lastObjects;
    private ArrayList<DbObject> foundObjects;
    
    private Runnable changedState = new Runnable() {
        public void run() {
            // Runs 10 ms after scanResult posts it; only the first matched object's state decides
            // whether anything happens.
            if (scanning && lastObjects != null && (lastObjects != foundObjects)) {
            	String state = lastObjects.get(0).getState();
            	if ("near".equals(state)) {
            		playSound(se);
            		boolean useVibe = prefs.getBoolean("use_vibrator", false);
					if (useVibe && vibe) {
						notifyVibrator();
					}
            		// Stops before FoundActivity opens, but in resident mode stopBleScan does
            		// nothing, so scanning goes on while FoundActivity is open.
            		stopBleScan();
            		foundObjects = lastObjects;
            		showYouTube(foundObjects);
            	}
            }
        }
    };
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		dbAdapter = new DbAdapter(getActivity());
		layout = inflater.inflate(R.layout.fragment_finder, container, false);
		
		// One button toggles the scan; starting a new scan also hides the caption and play button
		// left from an earlier find.
		Button btn = (Button)layout.findViewById(R.id.buttonPause);
		btn.setOnClickListener(new View.OnClickListener() {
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
		
		// Starts hidden; it sends only the first found object to YouTubeActivity, under the same
		// request code 40 that showYouTube uses.
		final Button btn1 = (Button)layout.findViewById(R.id.buttonPlay);
		btn1.setVisibility(View.GONE);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), YouTubeActivity.class);
				intent.putExtra("object", (Serializable) foundObjects.get(0));
				startActivityForResult(intent, 40);
			}
		});
		
		Button btn2 = (Button)layout.findViewById(R.id.buttonDown);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ListActivity.class);
				startActivityForResult(intent, 30);
			}
		});
		
		radarView = (RadarView)layout.findViewById(R.id.radarView);

		initSounds();
		initBle();
        
		// Cleared first so a fresh view starts with no matches; a saved state then restores both
		// lists and the three flags written by onSaveInstanceState.
		lastObjects = null;
		foundObjects = null;
        
        if (savedInstanceState != null) {
        	interrupt = savedInstanceState.getBoolean("interrupt");
        	scanning = savedInstanceState.getBoolean("scanning");
        	pause = savedInstanceState.getBoolean("pause");
        	lastObjects = (ArrayList<DbObject>) savedInstanceState.getSerializable("last_beacons");
        	foundObjects = (ArrayList<DbObject>) savedInstanceState.getSerializable("found_beacons");
        }
		
		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("interrupt", interrupt);
		outState.putBoolean("scanning", scanning);
		outState.putBoolean("pause", pause);
		outState.putSerializable("last_beacons", lastObjects);
		outState.putSerializable("found_beacons", foundObjects);
	}
	
	/**
	 * pause is cleared even when startBleScan did nothing because Bluetooth was off, so a second
	 * call does not retry.
	 */
	public void start() {
		if (pause) {
			startBleScan();
			pause = false;
		}
	}

	/**
	 * Sets pause whenever a scan was running on entry, even when the resident preference made
	 * stopBleScan leave that scan running.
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
	}

	@Override
	public void onPause() {
		super.onPause();
		// An ordinary scan is paused when the fragment leaves the foreground; a resident scan
		// keeps running.
		stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A resident scan goes on past onPause, but it ends with the fragment: its callbacks, timers
		// and sounds need the activity.
		if (scanning && bluetoothAdapter.isEnabled()) {
			stopMonitoringBeacons();
		}
		scanning = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		handler.removeCallbacksAndMessages(null);
		deinitSounds();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Opens FoundActivity with the whole matched list as the "objects" extra, under request code
	 * 40, which the play button also uses.
	 */
	void showYouTube(ArrayList<DbObject> objects) {
		Intent intent = new Intent(getActivity(), FoundActivity.class);
		intent.putExtra("objects", objects);
		startActivityForResult(intent, 40);
	}
	
	/**
	 * Hides and clears the caption and hides the play button; the scan is not touched.
	 */
	public void hideYouTube() {
		TextView caption = (TextView)layout.findViewById(R.id.textViewCaption);
		caption.setVisibility(View.GONE);
		caption.setText("");
		Button btn1 = (Button)layout.findViewById(R.id.buttonPlay);
		btn1.setVisibility(View.GONE);
	}
	
	private void showMessage(String msg) {
		Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	private void showMessage(int msgId) {
		String msg = this.getString(msgId);
		Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Appends each string resource to msg in order; showMessage("A", r1, r2) shows "A" followed by
	 * the texts of r1 and r2.
	 */
	private void showMessage(String msg, int... msgIds) {
		for (int msgId : msgIds) {
			msg += getString(msgId);
		}
		Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	void initSounds() {
        // A new view releases the pool of the one before it.
        deinitSounds();
        // At most one stream plays at a time; the load result is the sound ID that scanResult
        // later copies into se.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundIdNear = soundPool.load(getActivity().getApplicationContext(), R.raw.coin_get, 0);
    }

	void deinitSounds() {
	    if (soundPool != null) {
	        soundPool.release();
	        soundPool = null;
	    }
	}
	
	/**
	 * Plays only when a sound was chosen, the application's isSe() is true and the pool has not
	 * been released; it plays at full volume on both channels, once, at normal rate.
	 */
	private void playSound(Integer se) {
		if (se != null) {
			AppDelegate app = (AppDelegate)getActivity().getApplication();
			if (app.isSe() && soundPool != null) {
				soundPool.play(se, 1f, 1f, 0, 0, 1f);
			}
		}
	}
	
    private void notifyVibrator() {
		NotificationManager notifManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = new Notification();
		// Pattern in milliseconds alternating wait and vibrate: wait 1000, vibrate 200, wait 700,
		// vibrate 200, wait 400, vibrate 200.
		notif.vibrate = new long[]{ 1000, 200, 700, 200, 400, 200 };
		// The app-name resource serves as the notification ID, so each call replaces the previous
		// notification rather than adding another.
		notifManager.notify(R.string.app_name, notif);
    }

	@SuppressLint("NewApi")
	private void initBle() {
		bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);  
		bluetoothAdapter = bluetoothManager.getAdapter();  
		// With no adapter only a message is shown and no callback is built, so startBleScan later
		// does nothing; a disabled adapter gets an enable request with request code 1, and its
		// callbacks are still built so a scan can start once Bluetooth is on.
		if (bluetoothAdapter == null) {
			showMessage(getString(R.string.msg_supported_bt));
		} else if (!bluetoothAdapter.isEnabled()) {
			showMessage(getString(R.string.msg_disabled_bt));
			Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBTIntent, 1);
		}
		if (bluetoothAdapter != null) {
			// The SDK level picks one of two scan APIs; startMonitoringBeacons and
			// stopMonitoringBeacons branch on the same test, so only the callback built here is
			// ever passed to them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
				initScanCallback();
			} else {
				initLeScanCallback();
			}
		}
	}

	// startBleScan
	private void startBleScan() {
		// Does nothing without an adapter, if Bluetooth is off or if a scan is already running, so
		// repeated taps cannot start a second scan or timeout.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			if (!scanning) {
				startMonitoringBeacons();
				scanning = true;
				radarView.onResume();
				Button btn = (Button)layout.findViewById(R.id.buttonPause);
				btn.setBackgroundResource(R.drawable.stop_search);
				// Lost beacons are looked for every Constants.LOST_INTERVAL seconds while scanning.
				timer = new Timer();
				timer.schedule(new ScheduleTask(), Constants.LOST_INTERVAL * 1000L, Constants.LOST_INTERVAL * 1000L);
			    // If the scan is still running 120000 ms later, it is stopped and the no-device
			    // message shown; stopBleScan removes this runnable when a scan ends sooner.
			    runnable = new Runnable() {
					public void run() {
						if (scanning) {
							stopBleScan();
							showMessage(R.string.msg_nodevice);
						}
					}
			    };
				handler.postDelayed(runnable, 120000);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void startMonitoringBeacons() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Fetched again here: while Bluetooth was off, initBle got no scanner.
			bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
			bluetoothLeScanner.startScan(scanCallback);
		} else {
			bluetoothAdapter.startLeScan(leScanCallback);
		}
		
	}
	
	// stopBleScan
	private void stopBleScan() {
		// Does nothing when the resident preference is set, Bluetooth is off or no scan runs; the
		// timer and the timeout runnable are cleared only on the path that actually stops the
		// scan.
		boolean isResident = prefs.getBoolean("resident", false);
		if (bluetoothAdapter.isEnabled() && !isResident) {
			if (scanning) {
				stopMonitoringBeacons();
				scanning = false;
				radarView.onPause();
				Button btn = (Button)layout.findViewById(R.id.buttonPause);
				btn.setBackgroundResource(R.drawable.start_search);
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
				handler.removeCallbacks(runnable);
				runnable = null;
			}
		}
	}

	@SuppressLint("NewApi")
	private void stopMonitoringBeacons() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Uses the scanner last stored by startMonitoringBeacons, the same instance that
			// started the scan with scanCallback.
			bluetoothLeScanner.stopScan(scanCallback);
		} else {
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}

	@SuppressLint("NewApi")
	private void initScanCallback() {
		scanCallback = new ScanCallback() {
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				super.onBatchScanResults(results);
				// Batch and single results both pass the device, RSSI and raw advertisement bytes
				// into scanResult, so both scan APIs share one parser.
				for (ScanResult result : results) {
	                BluetoothDevice device = result.getDevice();
	                int rssi = result.getRssi();
	                byte[] scanRecordBytes = result.getScanRecord().getBytes();
	                scanResult(device, rssi, scanRecordBytes);
				}
			}
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                byte[] scanRecordBytes = result.getScanRecord().getBytes();
		        scanResult(device, rssi, scanRecordBytes);
			}
			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
			}
	    };
	}
	
	@SuppressWarnings("deprecation")
	private void initLeScanCallback() {
		leScanCallback = new BluetoothAdapter.LeScanCallback() {
	        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
	        	scanResult(device, rssi, scanRecord);
	        }
	    };
	}

    @SuppressLint("DefaultLocale")
    private void scanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
    	// Records of 30 bytes or fewer are skipped before any index is read; the highest index
    	// read below is 28.
    	if (interrupt == false && scanRecord.length > 30) {
			interrupt = true;
	    	// Only records whose bytes at offsets 5 to 8 equal these four values are parsed:
	    	// identifier from bytes 9 to 24, major from 25 to 26 and minor from 27 to 28, all
	    	// inclusive.
	    	if (scanRecord[5] == 0x4c && scanRecord[6] == 0 && scanRecord[7] == 2 && scanRecord[8] == 0x15) {
	    		String uuid   = bytesToHexString(scanRecord, 9, 24);
	    		Integer major = bytesToInt(scanRecord, 25, 26);
	    		Integer minor = bytesToInt(scanRecord, 27, 28);
	    		// Integer division truncates toward zero: RSSI -79 gives 1 - (-200 / 20) = 11, -59
	    		// gives 1, and -40 gives 1 - 190 / 20 = -8, so a stronger signal gives a smaller
	    		// value.
	    		Integer distance = 1 - ((rssi + 59) * 10 / 20);
	            DbObject inObject = new DbObject(uuid, major, minor);
	            AppDelegate app = (AppDelegate)getActivity().getApplication();
				List<DbObject> useObjects = app.selectUseBeacons(inObject);
				// With no selected beacon matching, nothing is stored and lastObjects keeps its
				// earlier value.
				if (useObjects == null || useObjects.size() == 0) {	// Not use
					interrupt = false;
					return;
				}
				// If the strongest match is the same beacon as the last one handled, in the same
				// state, stop here. This keeps one beacon in range from re-triggering the alert and
				// the database updates on every advertisement, while a far beacon that comes near
				// still does.
				setState(useObjects.get(0), rssi, distance);
				if (lastObjects != null && useObjects.get(0).equalsBeacon(lastObjects.get(0))
						&& useObjects.get(0).getState().equals(lastObjects.get(0).getState())) {	// Used latest object
					interrupt = false;
					return;
				}
	            // Every match gets the same state, because setState reads only this
	            // advertisement's rssi and distance.
	            for (DbObject useObject : useObjects) {	// State update
	            	setState(useObject, rssi, distance);
	            }
	            // Stored records matching the advertised identifiers, ordered by entry_date; null
	            // when none exist, which leads to the insert-all branch below.
	            List<DbObject> objects = searchDbObjects(inObject);	// Get match beacons
	            if (objects != null && objects.size() > 0) {
	            	String today = DateUtils.getToday();
		            for (DbObject object : objects) {	// Update last_update and state
		            	for (DbObject useObject : useObjects) {	// Has entry today?
			            	if (useObject.equals(object)) {	// Same record
			            		String ymd = object.getLastUpdate();
			            		// A stored record whose last update starts with today's string
			            		// keeps its count, while an older one gets a new state, encount
			            		// plus one and a database update.
			            		if (ymd.startsWith(today)) {	// has entry today
			            			;
			            		} else {	// has entry before today
			            			setState(object, rssi, distance);	// State update
						            object.setEncount(object.getEncount() + 1);	// encount + 1
			            			updateObject(object);	// Update last_update
			            		}
			            	}
		            	}
		            }
		            // Matches with no equal stored record are inserted with encount 1; equals
		            // decides the pairing in this loop and in the one above.
		            for (DbObject useObject : useObjects) {	// New metup?
		            	boolean meetup = false;
			            for (DbObject object : objects) {
			            	if (object.equals(useObject)) {
			            		meetup = true;	// meetup!
			            		break;
			            	}
			            }
			            if (meetup == false) {
				            useObject.setEncount(1);	// encount is 1
			            	insertObject(useObject);
			            }
		            }
	            } else {	// New record
	            	for (DbObject useObject : useObjects) {	// Insert
						useObject.setEncount(1);	// encount is 1
	            	}
	            	insertObjects(useObjects);
	            }
	            msg += getString(R.string.msg_near);
				se = soundIdNear;	// near sound

	    		// Posted before lastObjects is set below, but changedState reads lastObjects only
	    		// when it runs 10 ms later.
	    		handler.postDelayed(changedState, 10l);
	    		
	    		// This list and its first object's state are what the repeat check above compares
	    		// the next advertisement against.
	    		lastObjects = (ArrayList<DbObject>) useObjects;
	    	}
	    	interrupt = false;
	    }
    }
    
    @SuppressLint("DefaultLocale")
	private String bytesToHexString(byte[] bytes, int start, int end) {
		int b, i;
		StringBuffer strbuf;
		strbuf = new StringBuffer((end - start+1)*2);
		for (i = start; i <= end; i++) {
			b = bytes[i] & 0xFF;
			if (b < 0x10) strbuf.append('0');
			strbuf.append(Integer.toHexString(b));
		}
		return strbuf.toString().toUpperCase();
	}

	/**
	 * Reads bytes start to end inclusive as an unsigned big-endian number: 0x01 then 0x02 give 1 *
	 * 256 + 2 = 258, and two bytes range from 0 to 65535.
	 */
	private Integer bytesToInt(byte[] bytes, int start, int end) {
		Integer value = 0;
		for (int i = start; i <= end; i++) {
			 value = value * 256 + (bytes[i] & 0xFF);
		}
		return value;
	}
	
	/**
	 * Opens and closes the adapter around one query; an empty result, or no adapter, yields null
	 * instead of an empty list, so callers test for null.
	 */
	private List<DbObject> searchDbObjects(DbObject clause) {
		List<DbObject> objects = new ArrayList<DbObject>();
		if (dbAdapter != null) {
			dbAdapter.open();
			String orderBy = "entry_date";
			objects = dbAdapter.getObjects(clause, orderBy);	// Get match beacons
			dbAdapter.close();
		}
		if (objects.size() <= 0) {
			objects = null;
		}
		return objects;
	}

    /**
     * State is "near" only when distance is below DEFAULT_AWAY_DISTANCE and "far" otherwise,
     * including when they are equal.
     */
    private void setState(DbObject object, int rssi, Integer distance) {
    	object.setRssi(rssi);
    	int awayDistance = Constants.DEFAULT_AWAY_DISTANCE;
		if (distance < awayDistance) {
			object.setState("near");
		} else {
			object.setState("far");
		}
    }
	
	/**
	 * Entry and last-update dates get the same timestamp; the fields are set on the object even
	 * without an adapter, but nothing is written to the database then.
	 */
	private void insertObject(DbObject object) {
		Calendar cal = Calendar.getInstance();
		String date = (String)DateFormat.format("yyyy/MM/dd kk:mm:ss", cal);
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
	
	/**
	 * One timestamp is shared by every object in the batch, which is written in a single
	 * insertObjects call.
	 */
	private void insertObjects(List<DbObject> objects) {
		Calendar cal = Calendar.getInstance();
		String date = (String)DateFormat.format("yyyy/MM/dd kk:mm:ss", cal);
		for (DbObject object : objects) {
			object.setEntryDate(date);
			object.setLastUpdate(date);
			object.setValidFrom(null);
			object.setValidTo(null);
		}
		if (dbAdapter != null) {
			dbAdapter.open();
			dbAdapter.insertObjects(objects);
			dbAdapter.close();
		}
	}
	
	private void updateObject(DbObject object) {
		if (dbAdapter != null) {
			dbAdapter.open();
			dbAdapter.updateObject(object);
			dbAdapter.close();
		}
	}
	
	/**
	 * Runs on the Timer's thread and only posts, so the scan control and database work below run
	 * on handler's thread; the scan is stopped around that work and restarted afterwards, each
	 * only while Bluetooth is on.
	 */
	class ScheduleTask extends TimerTask {
        @Override
        public void run() {
        	handler.post(new Runnable() {
				public void run() {
					if (bluetoothAdapter.isEnabled()) {
						stopMonitoringBeacons();
					}
					// Vibration and the wakelock follow only when at least one record became lost
					// this round; here the vibe field plays no part, unlike in changedState.
					List<DbObject> objects = getLostObjects();	// Get lost beacons
					if (objects.size() > 0) {
						updateOutOfRangeObjects(objects);	// Set "out"
						boolean useVibe = prefs.getBoolean("use_vibrator", false);
						if (useVibe) {
							notifyVibrator();
						}
						wakelock();
					}
					if (bluetoothAdapter.isEnabled()) {
						startMonitoringBeacons();
					}
				}
	            private List<DbObject> getLostObjects() {
	        		int lostInterval = Constants.LOST_INTERVAL;
	        		String str = prefs.getString("scan_interval", "");
	        		if (!TextUtils.isEmpty(str)) {
	        			try {
							// scan_interval seconds times 1.5, truncated: "20" gives 30 seconds;
							// empty or non-numeric text keeps Constants.LOST_INTERVAL.
							lostInterval = (int)(Integer.parseInt(str) * 1.5);
	        			} catch (NumberFormatException e) {
	        				;
	        			}
	        		}
	    			Calendar cal = Calendar.getInstance();	// Not updated within the lost interval
	    			// Timestamps are fixed-width fields running from year down to seconds, so the
	    			// string compareTo below orders them as times; a record last updated at or
	    			// before this cutoff counts as lost.
	    			cal.add(Calendar.SECOND, -lostInterval);
	    			String date = (String)DateFormat.format("yyyy/MM/dd kk:mm:ss", cal);
					List<DbObject> objects = searchDbObjects(new DbObject());
					List<DbObject> results = new ArrayList<DbObject>();
					if (objects != null && objects.size() > 0) {
	    				for (DbObject e : objects) {
	    					// Records already "out" are skipped, so a marked record is not
	    					// reported again on later rounds.
	    					if ("out".equals(e.getState()))	// OUT
	    						continue;
	    					if (e.getLastUpdate().compareTo(date) <= 0) {	// LOST
	    						results.add(e);
	    					}
	    				}
					}
					return results;
	            }
	            // Each lost record is written separately with state "out", Constants.RSSI_OUT and
	            // the current time as its last update.
	            private void updateOutOfRangeObjects(List<DbObject> objects) {
					for (DbObject e : objects) {
						e.setState("out");
						e.setRssi(Constants.RSSI_OUT);
						String now = (String)DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());
						e.setLastUpdate(now);
						updateObject(e);
					}
	            }
        	});
        }
	}
    
    /**
     * Acts only in resident mode with the screen off: the lock is acquired and released at once,
     * so ACQUIRE_CAUSES_WAKEUP turns the screen on and ON_AFTER_RELEASE keeps it lit a little
     * longer after release.
     */
    private void wakelock() {
		boolean isResident = prefs.getBoolean("resident", false);
		if (isResident) {
			PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();
			if (!isScreenOn) {
				PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK 
						| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "App Tag"); 
				wakelock.acquire(); 
				wakelock.release(); 
			}
		}
    }

}
