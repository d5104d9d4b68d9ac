/*
 * Shows the name and desc of the DbObject in the "object" extra. The play button sends its url as
 * an ACTION_VIEW intent, so whichever app handles that URI opens it.
 */
package com.fenbevex.android.BeaMotion.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.fenbevex.android.BeaMotion.db.DbObject;
import com.fenbevex.android.Response.R;

/**
 * The video page of one object (extra "object"): its name and desc; play hands its url to the
 * system.
 */
public class YouTubeActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youtube);
		// The extra is required: the next two lines dereference it.
		final DbObject object = (DbObject) getIntent().getSerializableExtra("object");
		((TextView) findViewById(R.id.textViewTitle)).setText(object.getName());
		((TextView) findViewById(R.id.textViewDescription)).setText(object.getDesc());
		findViewById(R.id.buttonPlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The url is parsed only when play is tapped.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(object.getUrl())));
			}
		});
	}
}
