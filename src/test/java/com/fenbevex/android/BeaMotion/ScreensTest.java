/*
 * Checks the list screens and the video page: the open list in MainActivity, the encounter list
 * built from database rows, the found screen fed through an intent extra, and YouTubeActivity. Row
 * text and icons are read from fresh views asked from each adapter. Taps go through tap, which
 * expects every tap to start YouTubeActivity with the chosen DbObject in the "object" extra. The
 * encounter list is also closed by a downward fling built from synthetic touch events.
 */
package com.fenbevex.android.BeaMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevex.android.BeaMotion.activity.FoundActivity;
import com.fenbevex.android.BeaMotion.activity.ListActivity;
import com.fenbevex.android.BeaMotion.activity.MainActivity;
import com.fenbevex.android.BeaMotion.activity.YouTubeActivity;
import com.fenbevex.android.BeaMotion.db.DbAdapter;
import com.fenbevex.android.BeaMotion.db.DbObject;
import com.fenbevex.android.Response.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static final String UUID = "B9407F30F5F8466EAFF925556B57FE6D";

	/**
	 * Builds a fresh row view; a text1 child is used when present, otherwise the row itself must
	 * be a TextView or the cast fails.
	 */
	private static String text(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		TextView text = row.findViewById(R.id.text1);
		return (text != null ? text : (TextView) row).getText().toString();
	}

	/** Taps a row and returns the YouTubeActivity intent that the tap started. */
	private static DbObject tap(Activity activity, ListView list, int position) {
		// Clicks a freshly built row at its position, with the position also as the id;
		// getNextStartedActivity takes the next started intent off the shadow's queue, so each
		// call checks what this tap started.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(YouTubeActivity.class.getName(), next.getComponent().getClassName());
		return (DbObject) next.getSerializableExtra("object");
	}

	/**
	 * Sends down at (100, 100), a move halfway, and up at (toX, toY) over 40 ms straight to the
	 * list's touch listener. For example, (400, 300) moves 300 right and 200 down, more sideways
	 * than down, while (100, 400) moves 300 straight down.
	 */
	private static void fling(ListView list, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		View.OnTouchListener touch = shadowOf(list).getOnTouchListener();
		touch.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		touch.onTouch(list, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (100 + toX) / 2, (100 + toY) / 2, 0));
		touch.onTouch(list, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void openListShowsGroupOpenWithIconsAndTapOpensVideo() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listViewObject);
		// The open list has two entries; only the first row shows the beacon drawable.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Opening Theme", text(list, 0));
		assertEquals("Live Stage", text(list, 1));
		ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.image1);
		assertEquals(R.drawable.beacon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.image1)).getDrawable());
		assertEquals("Live Stage", tap(main, list, 1).getName());
	}

	@Test
	public void encounterListSortsByRssiTapOpensVideoAndDownFlingCloses() {
		// Rows are inserted through DbAdapter and the adapter is closed before ListActivity is
		// built, so the activity sees them during setup.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		String[] names = { "Far", "Near" };
		for (int i = 0; i < 2; i++) {
			DbObject row = new DbObject(UUID, 1, i);
			row.setName(names[i]);
			// RSSI works out to -80 for Far and -50 for Near, and the stronger signal must be
			// listed first; only Near gets an icon file name, shown as the beacon drawable.
			row.setRssi(-80 + 30 * i);
			row.setIcon(i == 1 ? "beacon.png" : null);
			row.setEncount(1);
			row.setEntryDate("2024/05/01 10:00:00");
			db.insertObject(row);
		}
		db.close();
		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listViewObject);
		assertEquals("Near", text(list, 0));
		assertEquals("Far", text(list, 1));
		ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.image1);
		assertEquals(R.drawable.beacon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("Near", tap(activity, list, 0).getName());

		fling(list, 400, 300);
		assertFalse("a sideways fling keeps the list", activity.isFinishing());
		fling(list, 100, 400);
		assertTrue("a downward fling closes the list", activity.isFinishing());
	}

	@Test
	public void foundScreenListsGivenObjectsAndTapOpensVideo() {
		// selectBeacons("open") gives the same two objects as the open list, passed as a
		// serializable ArrayList under the "objects" extra.
		ArrayList<DbObject> found = ((AppDelegate) RuntimeEnvironment.getApplication()).selectBeacons("open");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoundActivity.class).putExtra("objects", found);
		FoundActivity activity = Robolectric.buildActivity(FoundActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.listViewObject);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Live Stage", text(list, 1));
		assertEquals("Live Stage", tap(activity, list, 1).getName());
	}

	@Test
	public void videoPageShowsNameAndDescAndPlayOpensUrl() {
		// The first open object is Opening Theme; pressing play must start a VIEW intent for its
		// video URL.
		DbObject object = ((AppDelegate) RuntimeEnvironment.getApplication()).selectBeacons("open").get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class).putExtra("object", object);
		YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
		assertEquals("Opening Theme", ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("The opening theme, open to everyone.",
				((TextView) activity.findViewById(R.id.textViewDescription)).getText().toString());
		activity.findViewById(R.id.buttonPlay).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://www.youtube.com/watch?v=beamotion01"), view.getData());
	}
}
