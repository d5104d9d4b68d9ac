/*
 * Holds one user row, user id, password, NFC id and two date strings, plus the table and column
 * names DbHelper uses to create db_user. It is a plain mutable bean whose only logic is toString.
 */
package com.fenbevex.android.BeaMotion.db;

public class DbUser {

	public static final String TABLE_NAME = "db_user";
	/**
	 * Pattern letters kk give the 1-24 hour, so midnight prints as 24.
	 */
	public static final String FORMAT_DATE = "yyyy/MM/dd kk:mm:ss";
	public static final String COL_ID = "_id";
	public static final String COL_USER_ID = "userId";
	public static final String COL_PASSWD = "passwd";
	public static final String COL_NFC_ID = "nfcId";
	public static final String COL_ENTRY_DATE = "entry_date";
	public static final String COL_LAST_UPDATE = "last_update";

	/**
	 * Comma-joined for SQL, in COLUMNS_ARRAY order; nfcId is left out of this list.
	 */
	public static final String COLUMNS = COL_ID + "," + COL_USER_ID + "," + COL_PASSWD
			+ "," + COL_ENTRY_DATE + "," + COL_LAST_UPDATE;
	/**
	 * Cursor indices follow these numbers when a query projects this array, not the table order,
	 * where entry_date is 4.
	 */
	public static final String[] COLUMNS_ARRAY = {
			COL_ID, // 0
			COL_USER_ID, // 1
			COL_PASSWD, // 2
			COL_ENTRY_DATE, // 3
			COL_LAST_UPDATE // 4
	};

	private Integer id = null; // 数値型を定義 (id + Integer)
	private String userId = null; // 文字型を定義 (userId + String)
	private String passwd = null;
	private String nfcId = null;
	private String entryDate = null;
	private String lastUpdate = null;

	public DbUser() {
	}

	/**
	 * Fills every field; the no-argument constructor leaves all of them null.
	 */
	public DbUser(Integer id, String userId, String passwd, String nfcId,
			String entryDate, String lastUpdate) { // コンストラクタ
		this.id = id; // id = id の定義
		this.userId = userId; // userId = userId の定義
		this.passwd = passwd;
		this.nfcId = nfcId;
		this.entryDate = entryDate;
		this.lastUpdate = lastUpdate;
	}

	public Integer getId() {
		return id;
	} // getIdの定義

	public void setId(Integer id) {
		this.id = id;
	} // setIdの定義

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getNfcId() {
		return nfcId;
	}

	public void setNfcId(String nfcId) {
		this.nfcId = nfcId;
	}

	public String getEntryDate() {
		return entryDate;
	}

	public void setEntryDate(String entryDate) {
		this.entryDate = entryDate;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	@Override
	public String toString() {
		// A null user id prints as the text "null".
		return "" + getUserId();
	}

}
