/*
 * Models one beacon record, identified by uuid, major and minor, with display fields, signal
 * readings and a validity window, and holds the table and column names DbHelper uses to build and
 * migrate db_object. Instances are plain mutable Serializable beans; beacon identity is checked
 * through equalsBeacon, equals(DbObject) and getKey rather than Object.equals. getDistance falls
 * back to an estimate from rssi when no distance is set, and isValid compares the validity window
 * with DateUtils.getToday().
 */
package com.fenbevex.android.BeaMotion.db;

import com.fenbevex.android.BeaMotion.util.DateUtils;

import java.io.Serializable;

public class DbObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "db_object";
	/**
	 * Pattern letters kk give the 1-24 hour, so midnight prints as 24, not 00.
	 */
	public static final String FORMAT_DATE = "yyyy/MM/dd kk:mm:ss";

	public static final String COL_ID = "_id";
	public static final String COL_UUID = "uuid";
	public static final String COL_MAJOR = "major";
	public static final String COL_MINOR = "minor";
	public static final String COL_NAME = "name";
	public static final String COL_NOTE = "note";
	public static final String COL_GROUP = "team";
	public static final String COL_STATE = "state";
	public static final String COL_RSSI = "rssi";
	public static final String COL_DISTANCE = "distance";
	public static final String COL_TX_POWER = "tx_power";
	public static final String COL_DIREC = "direc";
	public static final String COL_URL = "url";
	public static final String COL_DESC = "desc";
	public static final String COL_ICON = "icon";
	public static final String COL_LOCALE = "locale";
	public static final String COL_VALID_FROM = "valid_from";
	public static final String COL_VALID_TO = "valid_to";
	public static final String COL_ENCOUNT = "encount";
	public static final String COL_ENTRY_DATE = "entry_date";
	public static final String COL_LAST_UPDATE = "last_update";

	/**
	 * Comma-joined for use in SQL, in the same order as COLUMNS_ARRAY.
	 */
	public static final String COLUMNS = COL_ID + "," + COL_UUID + "," + COL_MAJOR + "," + COL_MINOR + ","
			+ COL_NAME + "," + COL_NOTE + "," + COL_GROUP + "," + COL_STATE + "," + COL_RSSI + "," + COL_DISTANCE
			+ "," + COL_DIREC + "," + COL_URL + "," + COL_DESC + "," + COL_ICON + "," + COL_LOCALE + ","
			+ COL_VALID_FROM + "," + COL_VALID_TO + "," + COL_ENCOUNT + "," + COL_ENTRY_DATE + "," + COL_LAST_UPDATE;
	/**
	 * When a query projects this array, cursor indices follow these comments, not the table order
	 * in DbHelper; state is 7 here but 11 in the table.
	 */
	public static final String[] COLUMNS_ARRAY = {
			COL_ID, // [0] _id
			COL_UUID, // [1] uuid
			COL_MAJOR, // [2] major
			COL_MINOR, // [3] minor
			COL_NAME, // [4] name
			COL_NOTE, // [5] note
			COL_GROUP, // [6] team
			COL_STATE, // [7] state
			COL_RSSI, // [8] rssi
			COL_DISTANCE, // [9] distance
			COL_DIREC, // [10] direc
			COL_URL, // [11] url
			COL_DESC, // [12] desc
			COL_ICON, // [13] icon
			COL_LOCALE, // [14] locale
			COL_VALID_FROM, // [15] from
			COL_VALID_TO, // [16] to
			COL_ENCOUNT, // [17] encount
			COL_ENTRY_DATE, // [18] entry_date
			COL_LAST_UPDATE // [19] last_update
	};

	private Integer id = null;
	private String uuid = null;
	private Integer major = null;
	private Integer minor = null;
	private String name = null;
	private String note = null;
	private String group = null;
	private String state = null;
	private Integer rssi = null;
	private Double distance = null;
	private Integer txPower = null;
	private Integer direc = null;
	private String url = null;
	private String desc = null;
	private String icon = null;
	private String locale = null;
	private String validFrom = null;
	private String validTo = null;
	/**
	 * Starts at 0, not null, which incEncount needs for unboxing and which the not-null encount
	 * column accepts.
	 */
	private Integer encount = 0;
	private String entryDate = null;
	private String lastUpdate = null;
	/**
	 * No column carries these two; in this class only their getter and setter touch them.
	 */
	private String lastUpdateFrom = null;
	private String lastUpdateTo = null;

	public String getDesc() {
		return this.desc;
	}

	public Integer getDirec() {
		return this.direc;
	}

	public Integer getEncount() {
		return this.encount;
	}

	public String getEntryDate() {
		return this.entryDate;
	}

	public String getGroup() {
		return this.group;
	}

	public String getIcon() {
		return this.icon;
	}

	public Integer getId() {
		return this.id;
	}

	public String getLastUpdate() {
		return this.lastUpdate;
	}

	public String getLastUpdateFrom() {
		return this.lastUpdateFrom;
	}

	public String getLastUpdateTo() {
		return this.lastUpdateTo;
	}

	public String getLocale() {
		return this.locale;
	}

	public Integer getMajor() {
		return this.major;
	}

	public Integer getMinor() {
		return this.minor;
	}

	public String getName() {
		return this.name;
	}

	public String getNote() {
		return this.note;
	}

	public Integer getRssi() {
		return this.rssi;
	}

	public String getState() {
		return this.state;
	}

	public Integer getTxPower() {
		return this.txPower;
	}

	public String getUrl() {
		return this.url;
	}

	public String getUuid() {
		return this.uuid;
	}

	public String getValidFrom() {
		return this.validFrom;
	}

	public String getValidTo() {
		return this.validTo;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDirec(Integer direc) {
		this.direc = direc;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public void setEncount(Integer encount) {
		this.encount = encount;
	}

	public void setEntryDate(String entryDate) {
		this.entryDate = entryDate;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setLastUpdateFrom(String lastUpdateFrom) {
		this.lastUpdateFrom = lastUpdateFrom;
	}

	public void setLastUpdateTo(String lastUpdateTo) {
		this.lastUpdateTo = lastUpdateTo;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setMajor(Integer major) {
		this.major = major;
	}

	public void setMinor(Integer minor) {
		this.minor = minor;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setRssi(Integer rssi) {
		this.rssi = rssi;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setTxPower(Integer txPower) {
		this.txPower = txPower;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setValidFrom(String validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidTo(String validTo) {
		this.validTo = validTo;
	}

	public DbObject() {
	}

	/**
	 * コンストラクタ
	 * @param id
	 * @param uuid
	 * @param major
	 * @param minor
	 * @param name
	 * @param note
	 * @param group
	 * @param url
	 * @param desc
	 * @param icon
	 * @param locale
	 * @param validFrom
	 * @param validTo
	 * @param entryDate
	 * @param lastUpdate
	 */
	public DbObject(Integer id, String uuid, Integer major, Integer minor, String name, String note, String group,
			String url, String desc, String icon, String locale, String validFrom, String validTo, String entryDate,
			String lastUpdate) {
		// rssi, distance, txPower, direc and state stay null and encount stays 0.
		this.id = id;
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.name = name;
		this.note = note;
		this.group = group;
		this.url = url;
		this.desc = desc;
		this.icon = icon;
		this.locale = locale;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.entryDate = entryDate;
		this.lastUpdate = lastUpdate;
	}

	/**
	 * コンストラクタ
	 * @param uuid
	 * @param major
	 * @param minor
	 */
	public DbObject(String uuid, Integer major, Integer minor) {
		// Sets only the beacon identity used by getKey and equalsBeacon; every other field keeps
		// its default.
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
	}

	/**
	 * 距離 取得 (未設定時はRSSIから算出)
	 * @return
	 */
	public Double getDistance() {
		// A stored distance wins; otherwise it is 1 - (rssi + 59) * 10 / 20 in integer arithmetic,
		// e.g. rssi -69 gives (-10 * 10) / 20 = -5 and a distance of 6.0, and rssi -59 gives 1.0.
		return (distance != null) ? distance : (double) (1 - ((rssi != null) ? (rssi + 59) * 10 / 20 : null));
	}

	public void incEncount() {
		// Unboxes, adds one and reboxes, so a count of 3 becomes 4.
		encount = encount + 1;
	}

	public String getKey() {
		StringBuilder sb = new StringBuilder();
		// Joins the identity as "uuid,major,minor", e.g. uuid U, major 1, minor 2 gives "U,1,2"; a
		// null part prints as "null", and uuid case is kept, unlike equalsBeacon's
		// case-insensitive match.
		sb.append(uuid).append(",").append(major).append(",").append(minor);
		return sb.toString();
	}

	/**
	 * Beacon 同一
	 * @param object
	 * @return
	 */
	public boolean equalsBeacon(DbObject object) {
		// Uuid matches ignoring case, major and minor by Integer.equals; name is ignored. If this
		// object's uuid is null, equalsIgnoreCase(null) returns false, so there is no match.
		if (object == null || object.getUuid() == null || !object.getUuid().equalsIgnoreCase(this.uuid)
				|| object.getMajor() == null || !object.getMajor().equals(this.major) || object.getMinor() == null
				|| !object.getMinor().equals(this.minor)) {
			return false;
		}
		return true;
	}

	/**
	 * 同一
	 * @param object
	 * @return
	 */
	public boolean equals(DbObject object) {
		// This overloads rather than overrides Object.equals, so collections and hashing never
		// call it. It adds a case-sensitive name match to the beacon check, so a null name on the
		// argument never matches.
		if (object == null || object.getUuid() == null || !object.getUuid().equalsIgnoreCase(this.uuid)
				|| object.getMajor() == null || !object.getMajor().equals(this.major) || object.getMinor() == null
				|| !object.getMinor().equals(this.minor) || object.getName() == null
				|| !object.getName().equals(this.name)) {
			return false;
		}
		return true;
	}

	/**
	 * 有効期間チェック
	 */
	public boolean isValid() {
		// Plain string comparison, so the window behaves as dates only when today and both bounds
		// share one fixed-width format; a null bound is open and a day equal to a bound counts as
		// valid.
		String today = DateUtils.getToday();
		if (validFrom != null && today.compareTo(validFrom) < 0)
			return false;
		if (validTo != null && today.compareTo(validTo) > 0)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Concatenating with "" turns a null name into the text "null" rather than throwing.
		return "" + getName();
	}

}
