/*
 * Carries a version number and an array of DbObject records across Android parcels: writeToParcel
 * writes the int and then the array as one Serializable, and the private constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.fenbevex.android.BeaMotion.db;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class BeaconInfo implements Parcelable {
	private Integer version = 0;
	private DbObject[] beacons = new DbObject[0];
	
	/**
	 * The reads must stay in the same order as the writes in writeToParcel, since a Parcel is read
	 * back sequentially.
	 */
	private BeaconInfo(Parcel in) {
		version = in.readInt();
		beacons = (DbObject[]) in.readSerializable();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(version);
		dest.writeSerializable(beacons);
	}
	
	public static final Parcelable.Creator<BeaconInfo> CREATOR = new Parcelable.Creator<BeaconInfo>() {
		@Override
		public BeaconInfo createFromParcel(Parcel in) {
			return new BeaconInfo(in);
		}

		@Override
		public BeaconInfo[] newArray(int size) {
			return new BeaconInfo[size];
		}
	};
}
