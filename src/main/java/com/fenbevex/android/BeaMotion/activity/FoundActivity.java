/*
 * Shows the DbObject list from the "objects" extra in a plain list, each row being the object's
 * toString. A tap sends the object at that position as "object" to YouTubeActivity.
 */
package com.fenbevex.android.BeaMotion.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenbevex.android.BeaMotion.db.DbObject;
import com.fenbevex.android.Response.R;

import java.util.ArrayList;

/**
 * Lists the found objects (extra "objects") by name; a tap opens the object's video page.
 */
public class FoundActivity extends FragmentActivity {

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_found);
		// A missing extra gives null here, which is replaced by an empty list for the adapter.
		final ArrayList<DbObject> objects = (ArrayList<DbObject>) getIntent().getSerializableExtra("objects");
		ListView listView = (ListView) findViewById(R.id.listViewObject);
		listView.setAdapter(new ArrayAdapter<DbObject>(this, android.R.layout.simple_list_item_1,
				objects != null ? objects : new ArrayList<DbObject>()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(FoundActivity.this, YouTubeActivity.class);
				// objects is non-null here: with a null extra the list is empty and has no rows to
				// tap.
				intent.putExtra("object", objects.get(position));
				startActivity(intent);
			}
		});
	}
}
