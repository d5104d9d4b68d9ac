/*
 * Stand-in for com.loopj.android.image.SmartImageView, a library no repository here serves: an
 * ImageView whose setImageUrl loads the image at the URL in the background and then shows it.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SmartImageView extends ImageView {

	private volatile String url;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Clears the image, loads the one at url on a thread and shows it, unless another url has been
	 * set meanwhile (a recycled list row).
	 */
	public void setImageUrl(final String url) {
		this.url = url;
		setImageDrawable(null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try (InputStream in = new URL(url).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					// no image
				}
				final Bitmap loaded = bitmap;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (loaded != null && url.equals(SmartImageView.this.url)) {
							setImageBitmap(loaded);
						}
					}
				});
			}
		}).start();
	}
}
