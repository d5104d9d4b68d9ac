/*
 * Exercises DbAdapter's insert, search, count, update and delete on the db_object table, with a
 * newly opened adapter for each test. Searches pass DbObject instances as templates whose set
 * fields become conditions. countSelected() runs makeSelection's SQL and arguments straight
 * against the database to check how values are bound.
 */
package com.fenbevex.android.BeaMotion.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbAdapterTest {
	private DbAdapter adapter;

	@Before
	public void setUp() {
		adapter = new DbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void tearDown() {
		adapter.close();
	}

	/**
	 * All rows share uuid "uuid-a" and major 1, so minor alone tells them apart; insertObject
	 * writes the new row id back into o.
	 */
	private DbObject insert(int minor, String name, String group) {
		DbObject o = new DbObject("uuid-a", 1, minor);
		o.setName(name);
		o.setGroup(group);
		o.setRssi(-70);
		o.setEntryDate("2015/01/01 10:00:00");
		adapter.insertObject(o);
		return o;
	}

	private static DbObject group(String group) {
		DbObject search = new DbObject();
		search.setGroup(group);
		return search;
	}

	private static String names(List<DbObject> objects) {
		StringBuilder sb = new StringBuilder();
		for (DbObject o : objects)
			sb.append(o.getName()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void insertThenSearchWithWhereAndOrder() {
		DbObject b = insert(2, "bee", "open");
		insert(1, "cab", "open");
		insert(3, "abc", "closed");
		// The first insert gets id 1, so insertObject sets the id on the object it was given.
		assertEquals(Integer.valueOf(1), b.getId());

		// An empty order string still returns the rows sorted by name: abc, bee, cab.
		assertEquals("abc bee cab", names(adapter.getObjects(new DbObject(), "")));
		// Only the two open rows match, ordered by minor 2 and then 1.
		assertEquals("bee cab", names(adapter.getObjects(group("open"), "minor desc")));
		DbObject byName = new DbObject();
		byName.setName("ab");
		// The name matches as a substring: "ab" finds abc and cab but not bee.
		assertEquals("abc cab", names(adapter.getObjects(byName, "")));

		DbObject found = adapter.getObject(new DbObject("uuid-a", 1, 2));
		assertEquals(b.getId(), found.getId());
		assertEquals("open", found.getGroup());
		assertNull(adapter.getObject(new DbObject("uuid-a", 1, 9)));
	}

	@Test
	public void groupSentinelsAndCount() {
		insert(1, "none", null);
		insert(2, "empty", "");
		insert(3, "open", "open");
		// Both the null group and the empty-string group count as "is null", giving 2 of 3.
		assertEquals(2, adapter.countObjects(group("is null")));
		assertEquals("open", names(adapter.getObjects(group("is not null"), "")));
		assertEquals(3, adapter.countObjects(new DbObject()));
		assertEquals(0, adapter.countObjects(group("closed")));
	}

	@Test
	public void updateWritesOnlyGivenFieldsAndInsertOrUpdate() {
		DbObject a = insert(1, "a", "open");
		DbObject change = new DbObject();
		change.setId(a.getId());
		change.setState("in");
		change.setRssi(-79);
		change.setEncount(5);
		// Only the fields set on change are written: name and group stay as inserted, and rssi -79
		// reads back as distance 11.0.
		adapter.updateObject(change);
		DbObject read = adapter.getObject(new DbObject("uuid-a", 1, 1));
		assertEquals("in", read.getState());
		assertEquals(Integer.valueOf(5), read.getEncount());
		assertEquals(11.0, read.getDistance(), 0);
		assertEquals("a", read.getName());
		assertEquals("open", read.getGroup());

		read.setName("a2");
		DbObject fresh = new DbObject("uuid-a", 1, 2);
		fresh.setName("b");
		fresh.setRssi(-70);
		fresh.setEntryDate("2015/01/02 10:00:00");
		// read carries an id and is updated; fresh has none, so it is inserted and receives id 2.
		adapter.insertOrUpdateObjects(Arrays.asList(read, fresh));
		assertEquals("a2 b", names(adapter.getObjects(new DbObject(), "")));
		assertEquals(Integer.valueOf(2), fresh.getId());
	}

	@Test
	public void deleteOneAndAll() {
		DbObject a = insert(1, "a", null);
		insert(2, "b", null);
		assertTrue(adapter.deleteObject(a));
		// deleteObject and deleteAllObjects return false once there is nothing left to remove.
		assertFalse(adapter.deleteObject(a));
		assertEquals("b", names(adapter.getObjects(new DbObject(), "")));
		assertTrue(adapter.deleteAllObjects());
		assertFalse(adapter.deleteAllObjects());
		assertEquals(0, adapter.countObjects(new DbObject()));
	}

	private int countSelected(DbObject search) {
		DbAdapter.Selection selection = adapter.makeSelection(search);
		// args can hold more values than the sql has placeholders, so counting '?' trims args to
		// the ones bound; three '?' keep the first three values.
		int used = selection.sql.length() - selection.sql.replace("?", "").length();
		Cursor cursor = adapter.db.rawQuery("select count(_id) from db_object where " + selection.sql,
				Arrays.copyOf(selection.args, used));
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	@Test
	public void selectionBindsLikePatternsAndUpdateBoundsAsPlainValues() {
		DbObject a = insert(1, "a", null);
		a.setNote("first memo");
		a.setDesc("the opening song");
		adapter.updateObject(a);
		insert(2, "b", null);
		// last_update is set from minor: row a gets 2015/01/01 10:00:00 and row b gets 2015/01/02
		// 10:00:00.
		adapter.db.execSQL("update db_object set last_update = '2015/01/0' || minor || ' 10:00:00'");
		DbObject search = new DbObject();
		search.setNote("memo");
		search.setDesc("opening");
		search.setEntryDate("2015/01/01");
		// Note and desc match parts of the stored text, and the bare date matches the start of
		// entry_date; only row a has that note, so the count is 1.
		assertEquals(1, countSelected(search));
		DbObject range = new DbObject();
		range.setLastUpdateFrom("2015/01/02 00:00:00");
		range.setLastUpdateTo("2015/01/02 23:59:59");
		// The bounds are compared as whole values, so only row b's 2015/01/02 10:00:00 falls
		// within the range.
		assertEquals(1, countSelected(range));
	}
}
