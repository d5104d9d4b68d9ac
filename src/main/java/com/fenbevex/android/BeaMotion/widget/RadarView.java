/*
 * A view that draws three rings and a line turning from the centre. While running, the sweep
 * runnable adds 6 degrees every 40 ms and invalidates, and each onDraw paints the line at the
 * current angle. The owner calls onResume and onPause to start and stop it.
 */
package com.fenbevex.android.BeaMotion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fenbevex.android.Response.R;

/**
 * A radar: rings and a sweep in the colour of RaderView_color. The sweep turns between onResume()
 * and onPause().
 */
public class RadarView extends View {

	/**
	 * 6 degrees every 40 ms gives a full turn in 60 frames, 2.4 s.
	 */
	private static final long FRAME_MS = 40;
	private static final float STEP_DEGREES = 6f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float angle = 0f;
	private boolean running = false;

	private final Runnable sweep = new Runnable() {
		@Override
		public void run() {
			if (running) {
				// The modulo keeps angle within [0, 360).
				angle = (angle + STEP_DEGREES) % 360f;
				invalidate();
				// Reschedules itself; the running flag and removeCallbacks both end the chain.
				postDelayed(this, FRAME_MS);
			}
		}
	};

	public RadarView(Context context) {
		this(context, null);
	}

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RaderView);
		paint.setColor(a.getColor(R.styleable.RaderView_color, Color.GREEN));
		a.recycle();
		paint.setStrokeWidth(3f);
	}

	public void onResume() {
		// Without this guard a second posted runnable would double the sweep speed.
		if (!running) {
			running = true;
			post(sweep);
		}
	}

	public void onPause() {
		running = false;
		removeCallbacks(sweep);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Subtracting the stroke width keeps the outer ring inside the view; in a 200×100 view
		// cx=100, cy=50 and r=47.
		float r = Math.min(cx, cy) - paint.getStrokeWidth();
		paint.setStyle(Paint.Style.STROKE);
		for (int i = 1; i <= 3; i++) {
			// Rings at r/3, 2r/3 and r.
			canvas.drawCircle(cx, cy, r * i / 3f, paint);
		}
		double rad = Math.toRadians(angle);
		// Angle 0 points right, and with y growing downward the line turns clockwise.
		canvas.drawLine(cx, cy, cx + (float) (r * Math.cos(rad)), cy + (float) (r * Math.sin(rad)), paint);
	}
}
