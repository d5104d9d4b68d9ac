/*
 * Checks the settings toggles and what they drive. The BGM and SE toggles are saved and read back
 * on the next start, and BGM starts and pauses the music. With SE off, a nearby beacon opens the
 * found screen without the coin sound. The mail buttons are enabled only when the
 * com.google.android.gm package is installed, and then start compose intents aimed at it.
 */
package com.fenbevex.android.BeaMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.widget.ToggleButton;

import com.fenbevex.android.BeaMotion.activity.FoundActivity;
import com.fenbevex.android.BeaMotion.activity.MainActivity;
import com.fenbevex.android.Response.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void bgmPlays() {
		// Before each test, every media source gets a length of 1000 ms, so the BGM player can
		// start under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Reads the private mediaPlayer field by reflection; a null player counts as not playing.
	 */
	private static boolean playing(MainActivity main) {
		MediaPlayer bgm = ReflectionHelpers.getField(main, "mediaPlayer");
		return bgm != null && bgm.isPlaying();
	}

	@Test
	public void togglesAreSavedComeBackOnNextStartAndDriveTheBgm() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(playing(first.get()));
		// Turning BGM off must pause at once; SE is flipped too, so both saved values can be
		// checked after the restart.
		first.get().findViewById(R.id.toggleButtonBgm).performClick();
		assertFalse("BGM off pauses the music", playing(first.get()));
		first.get().findViewById(R.id.toggleButtonSe).performClick();
		first.pause().stop().destroy();

		// The next start: the application reads the saved settings again.
		((AppDelegate) context).onCreate();
		// The new activity must show both toggles off, taken from what onCreate reloaded, and
		// checking BGM again must start the music.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ToggleButton bgm = main.findViewById(R.id.toggleButtonBgm);
		assertFalse(bgm.isChecked());
		assertFalse(((ToggleButton) main.findViewById(R.id.toggleButtonSe)).isChecked());
		assertFalse(playing(main));
		bgm.performClick();
		assertTrue("BGM on starts the music", playing(main));
	}

	@Test
	public void withSeOffANearBeaconOpensTheFoundScreenWithoutSound() {
		// Bluetooth is enabled before the activity starts, so setup registers an LE scan callback
		// for the test to take below.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both clicks happen before any scan result arrives, so the result is handled with SE
		// already off.
		main.findViewById(R.id.toggleButtonSe).performClick();
		main.findViewById(R.id.buttonPause).performClick();

		// iBeacon advertisement of "Opening Theme" (major 1, minor 1), one padding byte after it.
		byte[] record = new byte[31];
		byte[] head = { 2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15 };
		System.arraycopy(head, 0, record, 0, head.length);
		for (int i = 0; i < 16; i++) {
			// Fills the 16 bytes after the header from the UUID string, two hex characters per
			// byte, for example "B9" becomes (byte) 0xB9.
			record[9 + i] = (byte) Integer.parseInt("B9407F30F5F8466EAFF925556B57FE6D".substring(2 * i, 2 * i + 2), 16);
		}
		record[26] = 1;
		record[28] = 1;
		record[29] = (byte) -59;
		// parseFromBytes is reached by reflection, as the test cannot call it directly.
		ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
				ReflectionHelpers.ClassParameter.from(byte[].class, record));
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Takes the first scan callback the activity registered and hands it a result from a fixed
		// device address with RSSI -50.
		ScanCallback scan = shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		scan.onScanResult(0, new ScanResult(manager.getAdapter().getRemoteDevice("00:11:22:33:44:55"), scanRecord, -50, 0));
		// Advancing the main looper by 20 ms runs the work the result posted, after which
		// FoundActivity must have been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

		Intent found = shadowOf(main).getNextStartedActivity();
		assertEquals(FoundActivity.class.getName(), found.getComponent().getClassName());
		// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so this
		// finds the first tab's fragment; its soundPool must not have played the coin sound.
		Object finder = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
		SoundPool sounds = ReflectionHelpers.getField(finder, "soundPool");
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.coin_get));
	}

	@Test
	public void mailButtonsStartGmailComposeAndAreDisabledWithoutGmail() {
		// With that package absent, both mail buttons start disabled.
		MainActivity without = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(without.findViewById(R.id.buttonMailArtist).isEnabled());
		assertFalse(without.findViewById(R.id.buttonMailApp).isEnabled());

		PackageInfo gmail = new PackageInfo();
		gmail.packageName = "com.google.android.gm";
		// Installing a package of that name lets a newly built activity enable both buttons; each
		// click must start SENDTO aimed at that package, with the mailto data matching its button.
		shadowOf(context.getPackageManager()).installPackage(gmail);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] buttons = { R.id.buttonMailArtist, R.id.buttonMailApp };
		String[] to = { "mailto:", "mailto:contact@mail.example" };
		for (int i = 0; i < 2; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent mail = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("com.google.android.gm", mail.getPackage());
			assertEquals(Uri.parse(to[i]), mail.getData());
		}
	}
}
