package com.fenbevex.android.BeaMotion;

/**
 * Values shared by the finders.
 */
public class Constants {
	/**
	 * A beacon whose distance from rssi is below this counts as "near".
	 */
	public static final int DEFAULT_AWAY_DISTANCE = 5;
	/**
	 * Seconds without an update after which a recorded beacon is lost; also the period of the
	 * lost-beacon check.
	 */
	public static final int LOST_INTERVAL = 30;
	/**
	 * rssi stored for a beacon that is "out".
	 */
	public static final int RSSI_OUT = -999;
}
