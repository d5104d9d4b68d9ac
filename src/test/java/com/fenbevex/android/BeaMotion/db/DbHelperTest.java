/*
 * Checks that DbAdapter upgrades databases left by older schema versions to version 8 without
 * losing rows. Each case writes an old-format BeaMotion.db by hand with plain SQLiteDatabase and
 * sets its user version. It then opens the file through DbAdapter so the upgrade runs, and reads
 * the rows back.
 */
package com.fenbevex.android.BeaMotion.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbHelperTest {
	// version 1's table; major and minor were text until 6
	private static final String V1 = "create table db_object (_id integer primary key autoincrement not null,"
			+ " uuid text not null, major text not null, minor text not null, name text, note text, team text,"
			+ " state text, rssi integer, entry_date text not null, last_update text)";
	/**
	 * Version 5 adds direc, url, distance, tx_power and desc after rssi, and still keeps major and
	 * minor as text.
	 */
	private static final String V5 = V1.replace("rssi integer,",
			"rssi integer, direc integer, url text, distance double, tx_power integer, desc text,");
	/**
	 * Version 7 has integer major and minor, validity dates and an encount column defaulting to 0,
	 * but no locale.
	 */
	private static final String V7 = "create table db_object (_id integer primary key autoincrement not null,"
			+ " uuid text not null, major integer not null, minor integer not null, name text, note text, team text,"
			+ " rssi integer, distance double, tx_power integer, direc integer, state text, url text, desc text,"
			+ " icon text, valid_from text, valid_to text, encount integer not null default 0,"
			+ " entry_date text not null, last_update text)";

	private DbAdapter adapter;

	@After
	public void tearDown() {
		if (adapter != null)
			adapter.close();
	}

	private List<DbObject> openOld(int version, String create, String insert) {
		Context context = RuntimeEnvironment.getApplication();
		// The file is opened outside DbAdapter, so the version set below is the one DbAdapter
		// finds and upgrades from.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("BeaMotion.db"), null);
		db.execSQL("create table db_user (_id integer primary key autoincrement not null, userId text not null,"
				+ " passwd text, nfcId text, entry_date text not null, last_update text)");
		db.execSQL(create);
		db.execSQL(insert);
		db.setVersion(version);
		db.close();
		adapter = new DbAdapter(context).open();
		// Opening must end on version 8 whatever the starting version.
		assertEquals(8, adapter.db.getVersion());
		return adapter.getObjects(new DbObject(), "");
	}

	@Test
	public void upgradesVersion1And5ThroughTheRebuild() {
		for (int version : new int[] { 1, 5 }) {
			// Major and minor are inserted as the text '1' and '2', the way the old schemas stored
			// them.
			List<DbObject> rows = openOld(version, version == 1 ? V1 : V5, "insert into db_object (uuid, major, minor, name, team,"
					+ " entry_date) values ('u', '1', '2', 'old', 'open', '2015/01/01 10:00:00')");
			assertEquals(1, rows.size());
			DbObject row = rows.get(0);
			assertEquals("old", row.getName());
			// After the upgrade the text values come back as the Integers 1 and 2.
			assertEquals(Integer.valueOf(1), row.getMajor());
			assertEquals(Integer.valueOf(2), row.getMinor());
			// Columns the old schema lacked take their defaults: encount 0, with locale and
			// valid_from null.
			assertEquals(Integer.valueOf(0), row.getEncount());
			assertNull(row.getLocale());
			assertNull(row.getValidFrom());
			// the upgraded table takes new rows with every column
			DbObject added = new DbObject("u", 3, 4);
			added.setLocale("ja");
			added.setRssi(-70);
			added.setEntryDate("2015/01/02 10:00:00");
			adapter.insertObject(added);
			DbObject search = new DbObject();
			search.setLocale("ja");
			assertEquals(1, adapter.countObjects(search));
			adapter.close();
			// Deleting the file makes the next pass build its old schema from scratch instead of
			// reopening the upgraded one.
			RuntimeEnvironment.getApplication().deleteDatabase("BeaMotion.db");
		}
	}

	@Test
	public void upgradesVersion7KeepingItsColumns() {
		List<DbObject> rows = openOld(7, V7, "insert into db_object (uuid, major, minor, name, valid_from, encount,"
				+ " entry_date) values ('u', 1, 2, 'seven', '2015/01/01', 3, '2015/01/01 10:00:00')");
		assertEquals(1, rows.size());
		assertEquals("seven", rows.get(0).getName());
		// Values in columns that version 7 already had, valid_from and encount 3, survive the
		// upgrade.
		assertEquals("2015/01/01", rows.get(0).getValidFrom());
		assertEquals(Integer.valueOf(3), rows.get(0).getEncount());
		assertNull(rows.get(0).getLocale());
	}
}
