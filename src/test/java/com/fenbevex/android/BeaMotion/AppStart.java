package com.fenbevex.android.BeaMotion;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fenbevex.android.BeaMotion.activity.MainActivity;
import com.fenbevex.android.Response.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.TwitterApiServer;

/**
 * The app's start, not a test (surefire's default names leave it out): launches the app from its
 * launcher intent under Robolectric against the replacement Twitter API in stubs/, links Twitter
 * as a user would, starts the app again and writes a PNG of each tab to target/screenshots.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		TwitterApiServer twitter = TwitterApiServer.start(new File("stubs/stubserver/statuses.json"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		// Link Twitter: the OAuth button opens the authorize page, whose redirect comes back.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launch).setup();
		first.get().findViewById(R.id.buttonOAuth).performClick();
		Intent browser = waitForStartedActivity(first.get());
		HttpURLConnection authorize = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		authorize.setInstanceFollowRedirects(false);
		String redirect = authorize.getHeaderField("Location");
		first.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
		for (int i = 0; i < 50 && first.get().findViewById(R.id.buttonOAuth).isEnabled(); i++) {
			settle();
		}
		first.pause().stop().destroy();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		File dir = new File("target/screenshots");
		dir.mkdirs();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
			for (int j = 0; j < 10; j++) {
				settle();
			}
			View root = activity.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(dir, "tab" + i + "-" + pager.getAdapter().getPageTitle(i).toString().replace(' ', '_') + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("wrote " + png);
		}
		twitter.stop();
	}

	private static Intent waitForStartedActivity(MainActivity activity) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			settle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
		}
		throw new AssertionError("nothing was started");
	}

	/** Lets background tasks finish and their results reach the main thread. */
	private static void settle() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
