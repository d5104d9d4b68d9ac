package com.fenbevex.android.BeaMotion.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fenbevex.android.BeaMotion.fragment.TubeListFragment;
import com.fenbevex.android.Response.R;

/**
 * Every recorded beacon; a downward fling closes the screen.
 */
public class ListActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		if (savedInstanceState == null) {
			// No group: the list reads every row of the database.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.layoutList, new TubeListFragment(null, true)).commit();
		}
	}
}
