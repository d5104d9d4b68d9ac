package com.fenbevex.android.BeaMotion.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.fenbevex.android.BeaMotion.AppDelegate;
import com.fenbevex.android.BeaMotion.fragment.FinderAltFragment;
import com.fenbevex.android.BeaMotion.fragment.FinderFragment;
import com.fenbevex.android.BeaMotion.fragment.SettingFragment;
import com.fenbevex.android.BeaMotion.fragment.TubeListFragment;
import com.fenbevex.android.BeaMotion.fragment.TwitterFragment;
import com.fenbevex.android.Response.R;

/**
 * The launcher: tabs Finder, Open list, Settings and Twitter, and the BGM.
 */
public class MainActivity extends FragmentActivity {

	static final int TAB_SETTING = 2;
	private static final int[] TITLES = { R.string.title_finder, R.string.title_open, R.string.title_setting,
			R.string.title_twitter };

	private MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Every tab stays alive, so the OAuth redirect always finds the settings tab.
		viewPager.setOffscreenPageLimit(TITLES.length - 1);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					// BluetoothLeScanner came with API 21; older devices scan through AltBeacon.
					return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new FinderFragment()
							: new FinderAltFragment();
				case 1:
					return new TubeListFragment("open", false);
				case TAB_SETTING:
					return new SettingFragment();
				default:
					return new TwitterFragment();
				}
			}

			@Override
			public int getCount() {
				return TITLES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(TITLES[position]);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes a scan that leaving the app interrupted; the tab's fragment may not exist yet.
		Fragment finder = findTab(0);
		if (finder instanceof FinderFragment) {
			((FinderFragment) finder).start();
		} else if (finder instanceof FinderAltFragment) {
			((FinderAltFragment) finder).start();
		}
		if (((AppDelegate) getApplication()).isBgm()) {
			startMusic();
		}
	}

	@Override
	protected void onPause() {
		// FinderFragment stops itself in its onPause; FinderAltFragment is stopped before it pauses.
		Fragment finder = findTab(0);
		if (finder instanceof FinderAltFragment) {
			((FinderAltFragment) finder).stop();
		}
		super.onPause();
		pauseMusic();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void startMusic() {
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(this, R.raw.main_bgm01);
			if (mediaPlayer == null) {
				return;
			}
			mediaPlayer.setLooping(true);
		}
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
	}

	public void pauseMusic() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	public void startActivityToSns(Intent intent) {
		startActivity(intent);
	}

	/**
	 * The OAuth redirect to R.string.twitter_callback_url arrives here (singleTask).
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		Fragment setting = findTab(TAB_SETTING);
		if (setting instanceof SettingFragment) {
			((SettingFragment) setting).onNewIntent(intent);
		}
	}

	/** The fragment that FragmentPagerAdapter made for the tab at position, or null. */
	private Fragment findTab(int position) {
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
	}
}
