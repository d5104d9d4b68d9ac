package com.fenbevex.android.BeaMotion.util;

import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Links in a TextView whose taps go to a listener instead of the system.
 */
public class LinkUtils {

	public interface OnClickListener {
		void onLinkClicked(String url);

		void onClicked();
	}

	/**
	 * Turns the URLs in the view's text into links. A tap on one calls onLinkClicked with its URL, a
	 * tap elsewhere onClicked.
	 */
	public static void autoLink(final TextView view, final OnClickListener listener) {
		SpannableString text = new SpannableString(view.getText());
		Linkify.addLinks(text, Linkify.WEB_URLS);
		view.setText(text);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					String url = urlAt(view, event);
					if (url != null) {
						listener.onLinkClicked(url);
					} else {
						listener.onClicked();
					}
				}
				return true;
			}
		});
	}

	private static String urlAt(TextView view, MotionEvent event) {
		Layout layout = view.getLayout();
		if (layout == null) {
			return null;
		}
		int x = (int) event.getX() - view.getTotalPaddingLeft() + view.getScrollX();
		int y = (int) event.getY() - view.getTotalPaddingTop() + view.getScrollY();
		int line = layout.getLineForVertical(y);
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
			return null;
		}
		int offset = layout.getOffsetForHorizontal(line, x);
		URLSpan[] spans = ((Spanned) view.getText()).getSpans(offset, offset, URLSpan.class);
		return spans.length > 0 ? spans[0].getURL() : null;
	}
}
