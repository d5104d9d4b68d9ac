/*
 * At start-up reads the BGM, SE and push flags from the "settings" preferences and parses the
 * beacon asset into a master list of DbObject. selectUseBeacons and selectBeacons filter that list
 * by scanned beacon or by group. They return copies of valid entries only. The setters change only
 * the in-memory flags.
 */
package com.fenbevex.android.BeaMotion;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenbevex.android.BeaMotion.db.DbObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: the BGM, SE and push flags, and the master list of beacons read from
 * assets/beacons.json.
 */
public class AppDelegate extends Application {

	/**
	 * An asset name, opened through getAssets.
	 */
	static final String BEACONS_FILE = "beacons.json";

	private boolean bgm = true;
	private boolean se = true;
	private boolean push = true;
	/**
	 * Filled once in onCreate and only read after that.
	 */
	private final List<DbObject> beacons = new ArrayList<DbObject>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Same preferences and defaults as SettingFragment, so the flags hold before its tab opens.
		SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		bgm = pref.getBoolean("settings_bgm", true);
		se = pref.getBoolean("settings_se", true);
		push = pref.getBoolean("settings_push", true);
		// If the asset cannot be read or parsed, the list stays empty or partial, and both selects
		// return fewer entries.
		loadBeacons();
	}

	private void loadBeacons() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = getAssets().open(BEACONS_FILE);
			try {
				byte[] buffer = new byte[4096];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject e = array.getJSONObject(i);
				// uuid, major and minor are required; a missing one throws and stops the load,
				// keeping earlier entries. Absent optional keys become null, and the id and the
				// two timestamps start null.
				beacons.add(new DbObject(null, e.getString("uuid"), e.getInt("major"), e.getInt("minor"),
						e.optString("name", null), e.optString("note", null), e.optString("group", null),
						e.optString("url", null), e.optString("desc", null), e.optString("icon", null),
						e.optString("locale", null), e.optString("validFrom", null), e.optString("validTo", null),
						null, null));
			}
		} catch (IOException | JSONException e) {
			Log.e("AppDelegate", "cannot read " + BEACONS_FILE, e);
		}
	}

	/**
	 * Copies of the valid master entries for the scanned beacon, so a scan's state never reaches
	 * the master list.
	 */
	public ArrayList<DbObject> selectUseBeacons(DbObject in) {
		ArrayList<DbObject> objects = new ArrayList<DbObject>();
		for (DbObject e : beacons) {
			// Both the beacon match and isValid must pass; invalid master entries never come back.
			if (e.equalsBeacon(in) && e.isValid()) {
				objects.add(copy(e));
			}
		}
		return objects;
	}

	/**
	 * Copies of the valid master entries of a group.
	 */
	public ArrayList<DbObject> selectBeacons(String group) {
		ArrayList<DbObject> objects = new ArrayList<DbObject>();
		for (DbObject e : beacons) {
			// A null group matches no entry.
			if (group != null && group.equals(e.getGroup()) && e.isValid()) {
				objects.add(copy(e));
			}
		}
		return objects;
	}

	private static DbObject copy(DbObject e) {
		// Every field goes through the constructor, so reassigning a field on the copy leaves the
		// master entry as it was.
		return new DbObject(e.getId(), e.getUuid(), e.getMajor(), e.getMinor(), e.getName(), e.getNote(),
				e.getGroup(), e.getUrl(), e.getDesc(), e.getIcon(), e.getLocale(), e.getValidFrom(),
				e.getValidTo(), e.getEntryDate(), e.getLastUpdate());
	}

	public boolean isBgm() {
		return bgm;
	}

	/**
	 * Not written back to preferences, so onCreate restores the stored value on the next start.
	 */
	public void setBgm(boolean bgm) {
		this.bgm = bgm;
	}

	public boolean isSe() {
		return se;
	}

	public void setSe(boolean se) {
		this.se = se;
	}

	public boolean isPush() {
		return push;
	}

	public void setPush(boolean push) {
		this.push = push;
	}
}
