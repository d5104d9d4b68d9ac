/*
 * Wraps the db_object SQLite table that DbHelper opens, and maps its rows to and from DbObject.
 * open() must run before any query or write, because all of them go through the db field it sets;
 * close() releases the helper. Searches take a DbObject whose non-empty fields become filters:
 * makeWhereClause turns them into inline WHERE text for getCursor and countObjects, and getObject
 * and getObjects walk that cursor through cursorToObject. Writes stamp last_update with the
 * current time, and insertOrUpdateObjects chooses insert or update by whether the id is null.
 */
package com.fenbevex.android.BeaMotion.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DbAdapter {
	static final String EXT_FILE = ".authentication.lic";
	static final String SECTION = "authentication";
	protected final Context context;
	protected DbHelper dbHelper;
	protected SQLiteDatabase db;
	/**
	 * Default sort, used by getCursor() and whenever getCursor(search, orderBy) gets an empty
	 * order; the text goes straight after "order by".
	 */
	String orderBy = "name asc";
	
	public DbAdapter(Context context) {
		this.context = context;
		this.dbHelper = new DbHelper(this.context);
	}
	
	/**
	 * Returns this so calls can be chained, as in new DbAdapter(ctx).open().getObjects(...); until
	 * it runs, db is null.
	 */
	public DbAdapter open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		dbHelper.close();
	}
	
	// deleteAll
	public boolean deleteAllObjects() {
		// True when at least one row was removed, false when the table was already empty.
		return db.delete("db_object", null, null) > 0;
	}
	
	// deleteObject
	public boolean deleteObject(DbObject object) {
		// Only the id of the object is used to pick the row; its other fields play no part.
		String where = "_id=" + object.getId();
		return db.delete("db_object", where, null) > 0;
	}
	
	// getCursor
	public Cursor getCursor() {
		String sql = "select * from db_object order by " + orderBy;
		return db.rawQuery(sql, null);
	}
	
	/**
	 * For example, a search with only major 3 and an empty orderBy gives "select * from db_object
	 * where major = 3 order by name asc".
	 */
	public Cursor getCursor(DbObject search, String orderBy) {
		String sql = "select * from db_object";
		// where
		String where = makeWhereClause(search);
		if (!TextUtils.isEmpty(where))
			sql += " where " + where;
		// order by
		if (TextUtils.isEmpty(orderBy))
			orderBy = this.orderBy;
		sql += " order by " + orderBy;
		return db.rawQuery(sql, null);
	}
	
	// getObject
	public DbObject getObject(DbObject search) {
		// Stays null when no row matches; otherwise only the first row in the default order is
		// turned into an object.
		DbObject object = null;
		Cursor cursor = getCursor(search, "");
		if (cursor.moveToFirst())
			object = cursorToObject(cursor);
		cursor.close();
		return object;
	}
	
	// getObjects
	public List<DbObject> getObjects(DbObject search, String orderBy) {
		List<DbObject> objects = new ArrayList<DbObject>();
		Cursor cursor = getCursor(search, orderBy);
		// On an empty result moveToFirst is false, so the loop is skipped and an empty list is
		// returned rather than null.
		if (cursor.moveToFirst()) {
			do {
				DbObject object = cursorToObject(cursor);
				objects.add(object);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return objects;
	}
	
	// cursorToObject
	private DbObject cursorToObject(Cursor cursor) {
		// Each column is looked up by name, so the mapping does not depend on column order; note
		// that the "team" column feeds the group field.
		DbObject object = new DbObject();
		object.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		object.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
		object.setMajor(cursor.getInt(cursor.getColumnIndex("major")));
		object.setMinor(cursor.getInt(cursor.getColumnIndex("minor")));
		object.setName(cursor.getString(cursor.getColumnIndex("name")));
		object.setNote(cursor.getString(cursor.getColumnIndex("note")));
		object.setGroup(cursor.getString(cursor.getColumnIndex("team")));
		object.setState(cursor.getString(cursor.getColumnIndex("state")));
		object.setRssi(cursor.getInt(cursor.getColumnIndex("rssi")));
		object.setDistance(cursor.getDouble(cursor.getColumnIndex("distance")));
		object.setTxPower(cursor.getInt(cursor.getColumnIndex("tx_power")));
		object.setDirec(cursor.getInt(cursor.getColumnIndex("direc")));
		object.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		object.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
		object.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
		object.setLocale(cursor.getString(cursor.getColumnIndex("locale")));
		object.setValidFrom(cursor.getString(cursor.getColumnIndex("valid_from")));
		object.setValidTo(cursor.getString(cursor.getColumnIndex("valid_to")));
		object.setEncount(cursor.getInt(cursor.getColumnIndex("encount")));
		object.setEntryDate(cursor.getString(cursor.getColumnIndex("entry_date")));
		object.setLastUpdate(cursor.getString(cursor.getColumnIndex("last_update")));
		return object;
	}
	
	// countObject
	public int countObjects(DbObject search) {
		// Counts the rows that match the same filters getCursor would use, with no ordering.
		String sql = "select count(_id) from db_object";
		// where
		String where = makeWhereClause(search);
		if (!TextUtils.isEmpty(where))
			sql += " where " + where;
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		// count(_id) always yields one row, so moveToFirst succeeds even when nothing matches and
		// the result parses to 0.
		String result = cursor.getString(0);
		cursor.close();
		return Integer.parseInt(result);
	}
	
	/**
	 * Parameterized form of a search: sql holds "?" placeholders and args holds their values in
	 * the same order, with unused slots left null.
	 */
	class Selection {
		String sql = "";
		String[] args = new String[DbObject.COLUMNS_ARRAY.length];
	}
	// makeSelection
	public Selection makeSelection(DbObject search) {
		Selection selection = new Selection();
		// count points at the next free slot in args, so each "?" appended lines up with the value
		// stored beside it.
		int count = 0;
		if (!TextUtils.isEmpty(search.getUuid())) {
			selection.sql += "uuid = ? and ";
			selection.args[count++] = search.getUuid();
		}
		if (search.getMajor() != null) {
			selection.sql += "major = ? and ";
			selection.args[count++] = search.getMajor().toString();
		}
		if (search.getMinor() != null) {
			selection.sql += "minor = ? and ";
			selection.args[count++] = search.getMinor().toString();
		}
		if (!TextUtils.isEmpty(search.getName())) {
			selection.sql += "name = ? and ";
			selection.args[count++] = search.getName();
		}
		if (!TextUtils.isEmpty(search.getNote())) {
			// note and desc are wrapped in % for a substring match, while name here must match
			// exactly (makeWhereClause uses like for name instead).
			selection.sql += "note like ? and ";
			selection.args[count++] = "%" + search.getNote() + "%";
		}
		if (!TextUtils.isEmpty(search.getGroup())) {
			// The strings "is null" and "is not null" act as sentinels that test for an empty or a
			// filled team and add no argument; an empty group adds no condition at all.
			if ("is null".equals(search.getGroup())) {
				selection.sql += "(team is null or team = '') and ";
			} else if ("is not null".equals(search.getGroup())) {
				selection.sql += "(team is not null and team != '') and ";
			} else {
				selection.sql += "team = ? and ";
				selection.args[count++] = search.getGroup();
			}
		}
		if (!TextUtils.isEmpty(search.getState())) {
			selection.sql += "state = ? and ";
			selection.args[count++] = search.getState();
		}
		if (search.getRssi() != null) {
			selection.sql += "rssi = ? and ";
			selection.args[count++] = search.getRssi().toString();
		}
		if (search.getDirec() != null) {
			selection.sql += "direc = ? and ";
			selection.args[count++] = search.getDirec().toString();
		}
		if (!TextUtils.isEmpty(search.getUrl())) {
			selection.sql += "url = ? and ";
			selection.args[count++] = search.getUrl();
		}
		if (!TextUtils.isEmpty(search.getDesc())) {
			selection.sql += "desc like ? and ";
			selection.args[count++] = "%" + search.getDesc() + "%";
		}
		if (!TextUtils.isEmpty(search.getLocale())) {
			selection.sql += "locale = ? and ";
			selection.args[count++] = search.getLocale();
		}
		if (!TextUtils.isEmpty(search.getEntryDate())) {
			if ("is null".equals(search.getEntryDate())) {
				selection.sql += "(entry_date is null or entry_date = '') and ";
			} else if ("is not null".equals(search.getEntryDate())) {
				selection.sql += "(entry_date is not null and entry_date != '') and ";
			} else {
				selection.sql += "entry_date like ? and ";
				selection.args[count++] = "%" + search.getEntryDate() + "%";
			}
		}
		if (!TextUtils.isEmpty(search.getLastUpdateFrom())) {
			selection.sql += "last_update >= ? and ";
			selection.args[count++] = search.getLastUpdateFrom();
		}
		if (!TextUtils.isEmpty(search.getLastUpdateTo())) {
			selection.sql += "last_update <= ? and ";
			selection.args[count++] = search.getLastUpdateTo();
		}
		// Every condition ends in " and ", which is five characters, so cutting the last five
		// leaves for example "uuid = ? and major = ?".
		if (!"".equals(selection.sql))
			selection.sql = selection.sql.substring(0, selection.sql.length() - 5);
		return selection;
	}
	
	// doubles single quotes so a value stays inside its SQL string literal
	private static String escape(String value) {
		// For example O'Neil becomes O''Neil.
		return value.replace("'", "''");
	}
	
	// makeWhereClause
	public String makeWhereClause(DbObject search) {
		// Applies the same filters as makeSelection, but writes the values into the SQL text:
		// strings are quoted and passed through escape, and numbers are written with toString.
		String w = "";
		if (!TextUtils.isEmpty(search.getUuid())) {
			w += "uuid = '" + escape(search.getUuid()) + "' and ";
		}
		if (search.getMajor() != null) {
			w += "major = " + search.getMajor().toString() + " and ";
		}
		if (search.getMinor() != null) {
			w += "minor = " + search.getMinor().toString() + " and ";
		}
		if (!TextUtils.isEmpty(search.getName())) {
			// Unlike makeSelection, name is matched here as a substring.
			w += "name like '%" + escape(search.getName()) + "%' and ";
		}
		if (!TextUtils.isEmpty(search.getNote())) {
			w += "note like '%" + escape(search.getNote()) + "%' and ";
		}
		if (!TextUtils.isEmpty(search.getGroup())) {
			if ("is null".equals(search.getGroup())) {
				w += "(team is null or team = '') and ";
			} else if ("is not null".equals(search.getGroup())) {
				w += "(team is not null and team != '') and ";
			} else {
				w += "team = '" + escape(search.getGroup()) + "' and ";
			}
		}
		if (!TextUtils.isEmpty(search.getState())) {
			w += "state = '" + escape(search.getState()) + "' and ";
		}
		if (search.getRssi() != null) {
			w += "rssi = " + search.getRssi().toString() + " and ";
		}
		if (search.getDirec() != null) {
			w += "direc = " + search.getDirec().toString() + " and ";
		}
		if (!TextUtils.isEmpty(search.getUrl())) {
			w += "url = '" + escape(search.getUrl()) + "' and ";
		}
		if (!TextUtils.isEmpty(search.getDesc())) {
			w += "desc like '%" + escape(search.getDesc()) + "%' and ";
		}
		if (!TextUtils.isEmpty(search.getLocale())) {
			w += "locale = '" + escape(search.getLocale()) + "' and ";
		}
		if (!TextUtils.isEmpty(search.getEntryDate())) {
			if ("is null".equals(search.getEntryDate())) {
				w += "(entry_date is null or entry_date = '') and ";
			} else if ("is not null".equals(search.getEntryDate())) {
				w += "(entry_date is not null and entry_date != '') and ";
			} else {
				w += "entry_date like '%" + escape(search.getEntryDate()) + "%' and ";
			}
		}
		if (!TextUtils.isEmpty(search.getLastUpdateFrom())) {
			// last_update is compared as text against the "yyyy/MM/dd kk:mm:ss" strings that
			// insertObject and updateObject store.
			w += "last_update >= '" + escape(search.getLastUpdateFrom()) + "' and ";
		}
		if (!TextUtils.isEmpty(search.getLastUpdateTo())) {
			w += "last_update <= '" + escape(search.getLastUpdateTo()) + "' and ";
		}
		// For example uuid "ab" with major 3 gives "uuid = 'ab' and major = 3"; with no filters
		// set, the result is empty and callers then add no where clause.
		return ("".equals(w)) ? "" : w.substring(0, w.length() - 5);
	}
	
	// insertObject
	public long insertObject(DbObject object) {
		ContentValues values = new ContentValues();
    // Every field is written, including nulls, so unset fields are stored as null.
    values.put("uuid", object.getUuid());
    values.put("major", object.getMajor());
    values.put("minor", object.getMinor());
    values.put("name", object.getName());
    values.put("note", object.getNote());
    values.put("team", object.getGroup());
    values.put("state", object.getState());
    values.put("rssi", object.getRssi());
    values.put("distance", object.getDistance());
    values.put("tx_power", object.getTxPower());
    values.put("direc", object.getDirec());
    values.put("url", object.getUrl());
    values.put("desc", object.getDesc());
    values.put("icon", object.getIcon());
    values.put("locale", object.getLocale());
    values.put("valid_from", object.getValidFrom());
    values.put("valid_to", object.getValidTo());
    values.put("encount", object.getEncount());
    values.put("entry_date", object.getEntryDate());
    // Uses the same format as updateObject; any last_update already on the object is ignored.
    String now = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());
    values.put("last_update", now);
    // insertOrThrow raises an SQLException on failure instead of returning -1; the new row id is
    // cast to int and copied back onto the object.
    long id = db.insertOrThrow("db_object", null, values);
    object.setId((int) id);
    return id;
	}
	
	// insertObjects
	public void insertObjects(List<DbObject> objects) {
		// Each row is inserted separately with no transaction, so an exception stops the loop and
		// leaves the earlier rows stored.
		for (DbObject object : objects) {
			insertObject(object);
		}
	}
	
	// updateObject
	public void updateObject(DbObject object) {
		ContentValues values = new ContentValues();
		// Only non-null fields are written, so a null field keeps its stored value, while an empty
		// string still overwrites it.
		if (object.getUuid() != null) {
			values.put("uuid", object.getUuid());
		}
		if (object.getMajor() != null) {
			values.put("major", object.getMajor());
		}
		if (object.getMinor() != null) {
			values.put("minor", object.getMinor());
		}
		if (object.getName() != null) {
		  values.put("name", object.getName());
		}
		if (object.getNote() != null) {
	    values.put("note", object.getNote());
		}
		if (object.getGroup() != null) {
			values.put("team", object.getGroup());
		}
		if (object.getState() != null) {
	    values.put("state", object.getState());
		}
		if (object.getRssi() != null) {
			values.put("rssi", object.getRssi());
		}
		if (object.getDistance() != null) {
	    values.put("distance", object.getDistance());
		}
		if (object.getTxPower() != null) {
	    values.put("tx_power", object.getTxPower());
		}
		if (object.getDirec() != null) {
	    values.put("direc", object.getDirec());
		}
		if (object.getUrl() != null) {
	    values.put("url", object.getUrl());
		}
		if (object.getDesc() != null) {
	    values.put("desc", object.getDesc());
		}
		if (object.getIcon() != null) {
	    values.put("icon", object.getIcon());
		}
		if (object.getLocale() != null) {
	    values.put("locale", object.getLocale());
		}
		if (object.getValidFrom() != null) {
	    values.put("valid_from", object.getValidFrom());
		}
		if (object.getValidTo() != null) {
	    values.put("valid_to", object.getValidTo());
		}
		if (object.getEncount() != null) {
	    values.put("encount", object.getEncount());
		}
		if (object.getEntryDate() != null) {
	    values.put("entry_date", object.getEntryDate());
		}
    // last_update is refreshed even when no other field is set.
    String now = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());
    values.put("last_update", now);
		String where = "_id=" + object.getId();
		// If the id matches no row, nothing changes and the method gives no sign of it.
		db.update("db_object", values, where, null);
	}
	
	public void insertOrUpdateObjects(List<DbObject> objects) {
		for (DbObject object : objects) {
			// A null id marks an object that is not stored yet; insertObject then sets its id, so
			// a later call with the same object updates it.
			if (object.getId() == null) {
				insertObject(object);
			} else {
				updateObject(object);
			}
		}
	}
}
