/*
 * Checks that the launcher intent opens MainActivity in the app's own Application class, with four
 * tabs, the expected titles on the first and last, every listed view present, and background music
 * playing once setup is done.
 */
package com.fenbevex.android.BeaMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;

import com.fenbevex.android.BeaMotion.activity.MainActivity;
import com.fenbevex.android.Response.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherStartsMainActivityWithEveryTab() {
		// Gives every media source a length of 1000 ms, so the shadow player can be prepared and
		// started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof AppDelegate);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(context.getString(R.string.title_finder), pager.getAdapter().getPageTitle(0));
		assertEquals(context.getString(R.string.title_twitter), pager.getAdapter().getPageTitle(3));
		int[] views = { R.id.radarView, R.id.buttonPause, R.id.buttonDown, R.id.listViewObject,
				R.id.toggleButtonBgm, R.id.buttonOAuth, R.id.buttonMailApp, R.id.refresh, R.id.listViewTimeline };
		for (int id : views) {
			// The id in hex is the failure message, naming the missing view.
			assertNotNull(Integer.toHexString(id), activity.findViewById(id));
		}
		// mediaPlayer is read by reflection, so this name must match the activity's field.
		MediaPlayer bgm = ReflectionHelpers.getField(activity, "mediaPlayer");
		assertTrue("BGM plays while on", bgm.isPlaying());
	}
}
