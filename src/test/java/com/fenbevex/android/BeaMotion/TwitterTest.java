/*
 * Drives MainActivity's Twitter sign-in and timeline through Robolectric against a local stub API
 * server that replays statuses.json. Each test opens the activity through start(), which clears
 * the intents launched during setup, so later getNextStartedActivity calls see only what the test
 * itself triggers. Sign-in happens one of two ways: through the UI, by feeding the stub's
 * authorize redirect back as a new intent, or by startLinked(), which stores a token before the
 * activity opens. Work that finishes later is awaited with waitFor(), which keeps idling the main
 * looper until a condition holds.
 */
package com.fenbevex.android.BeaMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevex.android.BeaMotion.activity.MainActivity;
import com.fenbevex.android.BeaMotion.util.TwitterUtils;
import com.fenbevex.android.Response.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import stubserver.TwitterApiServer;
import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	/**
	 * Shared by the whole class: started once before the first test and stopped after the last, so
	 * every test talks to the same stub.
	 */
	private static TwitterApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TwitterApiServer.start(new File("stubs/stubserver/statuses.json"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void oauthButtonLinksThroughTheCallback() throws Exception {
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();
		View button = activity.findViewById(R.id.buttonOAuth);
		// A callback URI carrying denied goes through the same newIntent path as a real callback;
		// the test waits for the toast it shows before clicking.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("beamotion://twitter?denied=1")));
		waitFor(() -> "認証失敗…".equals(ShadowToast.getTextOfLatestToast()));

		button.performClick();
		// The browser intent may start after a delay, so it is polled with peek, which leaves it
		// queued for getNextStartedActivity on the next line.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The authorize URL is fetched from the stub, and its 302 Location, the callback URI with
		// the verifier, is handed back to the activity as if the browser had opened it.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect(browser.getDataString()))));
		waitFor(() -> !button.isEnabled());
		assertEquals(activity.getString(R.string.oauthenticated),
				((TextView) activity.findViewById(R.id.textViewOAuth)).getText().toString());
		assertTrue(TwitterUtils.hasAccessToken(activity));
		// This activity was created before any token existed, so its timeline stays empty even
		// after sign-in succeeds.
		assertEquals("no token at start: no timeline", 0,
				((ListView) activity.findViewById(R.id.listViewTimeline)).getCount());

		// A second activity finds the token stored above, so its OAuth button starts out disabled.
		MainActivity later = start().get();
		assertFalse(later.findViewById(R.id.buttonOAuth).isEnabled());
	}

	@Test
	public void timelineFillsOnOpenAndOnPullToRefresh() throws Exception {
		ListView list = startLinked().findViewById(R.id.listViewTimeline);
		// Row 0 is built straight from the adapter; its texts come from the stub's timeline data.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("BeaMotion sample", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("@sample_timeline", ((TextView) row.findViewById(R.id.screen_name)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.text)).getText().toString().startsWith("New video"));
		ImageView icon = row.findViewById(R.id.icon);
		// The icon arrives after the row is built, so it is polled for rather than checked at
		// once.
		waitFor(() -> icon.getDrawable() != null);

		((ArrayAdapter<?>) list.getAdapter()).clear();
		// The list's parent receives the pull gesture; the drag from y 5 down to y 900 is enough
		// to trigger its refresh, which refills the cleared adapter with two rows.
		View refresh = (View) list.getParent();
		long t = SystemClock.uptimeMillis();
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 100, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 900, 0));
		waitFor(() -> list.getCount() == 2);
	}

	@Test
	public void tapOnALinkOpensIt() throws Exception {
		MainActivity activity = startLinked();
		ListView list = activity.findViewById(R.id.listViewTimeline);
		View row = list.getAdapter().getView(0, null, list);
		// Measuring at an exact 2000 px width and laying out gives the TextView a Layout, which
		// getLayout() otherwise returns as null.
		row.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		TextView text = row.findViewById(R.id.text);
		String url = "https://www.youtube.com/watch?v=beamotion1";
		int start = text.getText().toString().indexOf(url);
		Layout layout = text.getLayout();
		assertNotNull(layout);

		// x 0 falls on the start of the status text, which is not part of the link.
		tap(text, 0);
		assertNull("plain text opens nothing", shadowOf(activity).getNextStartedActivity());
		int x = 0;
		while (layout.getOffsetForHorizontal(0, x) < start && x < layout.getWidth()) {
			x++;
		}
		tap(text, x);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}

	/** MainActivity started with an access token that the server gave, its timeline loaded. */
	private static MainActivity startLinked() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Twitter twitter = TwitterUtils.getTwitterInstance(app);
		// Runs the OAuth handshake directly against the stub: a request token for the app's
		// callback URL, the verifier taken from the authorize redirect, then the access token,
		// which is stored so the activity opens signed in.
		RequestToken request = twitter.getOAuthRequestToken(app.getString(R.string.twitter_callback_url));
		String verifier = Uri.parse(redirect(request.getAuthorizationURL())).getQueryParameter("oauth_verifier");
		TwitterUtils.storeAccessToken(app, twitter.getOAuthAccessToken(request, verifier));
		MainActivity activity = start().get();
		ListView list = activity.findViewById(R.id.listViewTimeline);
		// The stub serves two statuses, so a count of 2 means the first timeline load has
		// finished.
		waitFor(() -> list.getCount() == 2);
		return activity;
	}

	/** MainActivity started, past the finder's Bluetooth request. */
	private static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Each getNextStartedActivity call removes one queued intent, so the empty loop drains
		// every intent started during setup.
		while (shadowOf(controller.get()).getNextStartedActivity() != null) {
		}
		return controller;
	}

	/** Where the authorize page sends the browser. */
	private static String redirect(String authorizeUrl) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(authorizeUrl).openConnection();
		// Redirects are not followed, so the 302 itself and its Location header can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	private static void tap(TextView text, int x) {
		// One pixel above the first line's baseline lies within that line's glyphs; the padding is
		// added because touch coordinates are relative to the view, not to the text layout.
		float y = text.getTotalPaddingTop() + text.getLayout().getLineBaseline(0) - 1;
		long t = SystemClock.uptimeMillis();
		text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + text.getTotalPaddingLeft(), y, 0));
		// A DOWN followed by an UP 10 ms later at the same point makes a tap.
		text.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x + text.getTotalPaddingLeft(), y, 0));
	}

	/**
	 * Tries up to 500 rounds with 20 ms sleeps, about 10 seconds in all; each round first runs
	 * whatever has been posted to the paused main looper. After the last round the condition is
	 * checked once more and fails with "timed out".
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
