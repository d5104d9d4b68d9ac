/*
 * Creates and migrates the app's SQLite database through Android's SQLiteOpenHelper, which calls
 * onCreate for a fresh database and onUpgrade when the stored version is below DB_VERSION. The
 * create statements are built from the column-name constants in DbUser and DbObject, so those
 * classes and this helper must agree on every name. onUpgrade walks a chain of version steps,
 * mostly single alter-table additions, and one step rebuilds the object table by calling
 * getCreateObjectSql again. A fresh database gets the current create SQL directly, while an
 * existing one is brought forward step by step.
 */
package com.fenbevex.android.BeaMotion.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "BeaMotion.db";
	/**
	 * Version stored in the database file; raising it makes SQLiteOpenHelper call onUpgrade with
	 * the stored value, so each raise needs a matching step there.
	 */
	private static final int DB_VERSION = 8;

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * DBの作成
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both tables are created in one transaction: if either statement throws,
		// setTransactionSuccessful is skipped and endTransaction rolls back, so no half-built
		// schema is left.
		db.beginTransaction();
		try {
			db.execSQL(getCreateUserSql());
			db.execSQL(getCreateObjectSql());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * DbUserのDB作成
	 * @return
	 */
	String getCreateUserSql() {
		StringBuilder sql = new StringBuilder();
		// The bracketed numbers are table positions, which differ from DbUser.COLUMNS_ARRAY
		// indices; for example entry_date is 4 here but 3 there.
		sql.append("create table ").append(DbUser.TABLE_NAME).append(" (");
		sql.append(DbUser.COL_ID).append(" integer primary key autoincrement not null,");			// [0] _id
		sql.append(DbUser.COL_USER_ID).append(" text not null,");									// [1] userId
		sql.append(DbUser.COL_PASSWD).append(" text,");												// [2] passwd
		sql.append(DbUser.COL_NFC_ID).append(" text,");												// [3] nfcId
		sql.append(DbUser.COL_ENTRY_DATE).append(" text not null,");								// [4] entry_date
		sql.append(DbUser.COL_LAST_UPDATE).append(" text");											// [5] last_update
		sql.append(");");
		return sql.toString();
	}

	/**
	 * DbObjectのDB作成
	 * @return
	 */
	String getCreateObjectSql() {
		StringBuilder sql = new StringBuilder();
		// Because the 5->6 upgrade also calls this method and then jumps straight to DB_VERSION, a
		// new column needs both an entry here and its own upgrade step for databases at the older
		// version.
		sql.append("create table ").append(DbObject.TABLE_NAME).append(" (");
		sql.append(DbObject.COL_ID).append(" integer primary key autoincrement not null,");		// [0] _id
		sql.append(DbObject.COL_UUID).append(" text not null,");								// [1] uuid
		sql.append(DbObject.COL_MAJOR).append(" integer not null,");							// [2] major
		sql.append(DbObject.COL_MINOR).append(" integer not null,");							// [3] minor
		sql.append(DbObject.COL_NAME).append(" text,");											// [4] name
		sql.append(DbObject.COL_NOTE).append(" text,");											// [5] note
		sql.append(DbObject.COL_GROUP).append(" text,");										// [6] team
		sql.append(DbObject.COL_RSSI).append(" integer,");										// [7] rssi
		sql.append(DbObject.COL_DISTANCE).append(" double,");									// [8] distance
		sql.append(DbObject.COL_TX_POWER).append(" integer,");									// [9] tx_power
		sql.append(DbObject.COL_DIREC).append(" integer,");										// [10] direc
		sql.append(DbObject.COL_STATE).append(" text,");										// [11] state
		sql.append(DbObject.COL_URL).append(" text,");											// [12] url
		sql.append(DbObject.COL_DESC).append(" text,");											// [13] desc
		sql.append(DbObject.COL_ICON).append(" text,");											// [14] icon
		sql.append(DbObject.COL_LOCALE).append(" text,");										// [15] locale
		sql.append(DbObject.COL_VALID_FROM).append(" text,");									// [16] valid_from
		sql.append(DbObject.COL_VALID_TO).append(" text,");										// [17] valid_to
		// Not null with no default here, so each insert must give a value; the 6->7 alter uses
		// default 0 instead.
		sql.append(DbObject.COL_ENCOUNT).append(" integer not null,");							// [18] encount
		sql.append(DbObject.COL_ENTRY_DATE).append(" text not null,");							// [19] entry_date
		// The last column takes no trailing comma before the closing parenthesis.
		sql.append(DbObject.COL_LAST_UPDATE).append(" text");
		sql.append(");");
		return sql.toString();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A step is chosen by an exact match on oldVersion; each step sets oldVersion to the version
		// it reached, so the next step follows. SQLiteOpenHelper already holds a transaction around
		// onUpgrade; each step nests its own.
		if (oldVersion == 1 && newVersion >= 2) { // 1->2
			db.beginTransaction();
			try {
				StringBuilder sql = new StringBuilder();
				sql.append("alter table ").append(DbObject.TABLE_NAME);
				// SQLite's add column appends at the table's end, so positions in an upgraded
				// table can differ from a freshly created one; reading by column name is
				// unaffected.
				sql.append(" add ").append(DbObject.COL_DIREC).append(" integer");
				db.execSQL(sql.toString());
				db.setTransactionSuccessful();
				oldVersion = 2;
			} finally {
				db.endTransaction();
			}
		}

		// Matches a database that was stored at 2 or just came out of the 1->2 step; for example
		// stored 1 with new 8 runs 1->2, 2->3, 3->4, 4->5, then 5->6, which jumps to 8.
		if (oldVersion == 2 && newVersion >= 3) { // 2->3
			db.beginTransaction();
			try {
				StringBuilder sql = new StringBuilder();
				sql.append("alter table ").append(DbObject.TABLE_NAME);
				sql.append(" add ").append(DbObject.COL_URL).append(" text");
				db.execSQL(sql.toString());
				db.setTransactionSuccessful();
				oldVersion = 3;
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion == 3 && newVersion >= 4) { // 3->4
			db.beginTransaction();
			try {
				StringBuilder sql1 = new StringBuilder();
				sql1.append("alter table ").append(DbObject.TABLE_NAME);
				// Both added columns share one transaction, so either both are added or neither.
				sql1.append(" add ").append(DbObject.COL_DISTANCE).append(" double");
				db.execSQL(sql1.toString());
				StringBuilder sql2 = new StringBuilder();
				sql2.append("alter table ").append(DbObject.TABLE_NAME);
				sql2.append(" add ").append(DbObject.COL_TX_POWER).append(" integer");
				db.execSQL(sql2.toString());
				db.setTransactionSuccessful();
				oldVersion = 4;
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion == 4 && newVersion >= 5) { // 4->5
			db.beginTransaction();
			try {
				StringBuilder sql = new StringBuilder();
				sql.append("alter table ").append(DbObject.TABLE_NAME);
				sql.append(" add ").append(DbObject.COL_DESC).append(" text");
				db.execSQL(sql.toString());
				db.setTransactionSuccessful();
				oldVersion = 5;
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion == 5 && newVersion >= 6) { // 5->6
			db.beginTransaction();
			try {
				// SQLite's alter table cannot change a column's type, so the table is rebuilt:
				// renamed aside, created anew with the current schema, filled by copying rows,
				// then the old copy dropped.
				String tmp_table = "tmp_" + DbObject.TABLE_NAME;
				db.execSQL("alter table " + DbObject.TABLE_NAME + " rename to " + tmp_table);
				db.execSQL(getCreateObjectSql());

				// One list serves twice: as the insert's target columns and, after the edits
				// below, as the select list, so position n of the select fills column n.
				StringBuilder q = new StringBuilder();
				q.append(DbObject.COL_ID).append(",").append(DbObject.COL_UUID).append(",");
				q.append(DbObject.COL_MAJOR).append(",").append(DbObject.COL_MINOR).append(",");
				q.append(DbObject.COL_NAME).append(",").append(DbObject.COL_NOTE).append(",");
				q.append(DbObject.COL_GROUP).append(",").append(DbObject.COL_STATE).append(",");
				q.append(DbObject.COL_RSSI).append(",");
				q.append(DbObject.COL_DISTANCE).append(",");
				q.append(DbObject.COL_DIREC).append(",");
				q.append(DbObject.COL_URL).append(",");
				q.append(DbObject.COL_DESC).append(",");
				q.append(DbObject.COL_ICON).append(",");
				q.append(DbObject.COL_LOCALE).append(",");
				q.append(DbObject.COL_VALID_FROM).append(",").append(DbObject.COL_VALID_TO).append(",");
				q.append(DbObject.COL_ENCOUNT).append(",");
				q.append(DbObject.COL_ENTRY_DATE).append(",").append(DbObject.COL_LAST_UPDATE);

				String columns = q.toString();
				// v5(text) -> v6(int)
				columns = columns.replaceAll(DbObject.COL_MAJOR, "cast(" + DbObject.COL_MAJOR + " as integer)");
				// replaceAll treats the name as a regex and swaps every occurrence, so these edits
				// hold only while no column name contains another; "major" becomes "cast(major as
				// integer)".
				columns = columns.replaceAll(DbObject.COL_MINOR, "cast(" + DbObject.COL_MINOR + " as integer)");
				// Columns version 5 lacked: icon, locale, valid_from and valid_to get null, encount 0.
				columns = columns.replaceAll(DbObject.COL_ICON, "null");
				columns = columns.replaceAll(DbObject.COL_LOCALE, "null");
				columns = columns.replaceAll(DbObject.COL_VALID_FROM, "null").replaceAll(DbObject.COL_VALID_TO, "null");
				// The literal 0 satisfies encount's not-null constraint in the new table.
				columns = columns.replaceAll(DbObject.COL_ENCOUNT, "0");
				StringBuilder sql = new StringBuilder();
				// Appends the unedited builder q, so the target list keeps plain column names
				// while the select list carries the casts and literals.
				sql.append("insert into ").append(DbObject.TABLE_NAME).append(" (").append(q).append(")");
				sql.append(" select ").append(columns);
				sql.append(" from ").append(tmp_table);
				db.execSQL(sql.toString());

				// Dropped only after the copy, so a failed insert rolls back with the original
				// data still in the renamed table.
				db.execSQL("drop table " + tmp_table);

				db.setTransactionSuccessful();
				// Today's create SQL already holds every later column, so the upgrade ends here.
				oldVersion = DB_VERSION;
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion == 6 && newVersion >= 7) { // 6->7
			db.beginTransaction();
			try {
				StringBuilder sql1 = new StringBuilder();
				sql1.append("alter table ").append(DbObject.TABLE_NAME);
				sql1.append(" add ").append(DbObject.COL_VALID_FROM).append(" text");
				db.execSQL(sql1.toString());
				StringBuilder sql2 = new StringBuilder();
				sql2.append("alter table ").append(DbObject.TABLE_NAME);
				sql2.append(" add ").append(DbObject.COL_VALID_TO).append(" text");
				db.execSQL(sql2.toString());
				StringBuilder sql3 = new StringBuilder();
				sql3.append("alter table ").append(DbObject.TABLE_NAME);
				// SQLite needs a non-null default to add a not-null column to a table that may
				// hold rows, so existing rows get 0.
				sql3.append(" add ").append(DbObject.COL_ENCOUNT).append(" integer not null default 0");
				db.execSQL(sql3.toString());
				db.setTransactionSuccessful();
				oldVersion = 7;
			} finally {
				db.endTransaction();
			}
		}

		// Last step; it leaves oldVersion unchanged, so a later step matching on 8 would need
		// oldVersion = 8 set here.
		if (oldVersion == 7 && newVersion >= 8) { // 7->8
			db.beginTransaction();
			try {
				StringBuilder sql = new StringBuilder();
				sql.append("alter table ").append(DbObject.TABLE_NAME);
				sql.append(" add ").append(DbObject.COL_LOCALE).append(" text");
				db.execSQL(sql.toString());
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

}
