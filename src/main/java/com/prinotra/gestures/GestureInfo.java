/*
 * Carries one gesture's three strings between processes as a Parcelable: writeToParcel writes
 * identifier, label and description in that order, and CREATOR reads them back in the same order.
 */
package com.prinotra.gestures;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One learned gesture of a training set: its number (identifier), its text (label) and its description.
 */
public class GestureInfo implements Parcelable {

	public String identifier;
	public String label;
	public String description;

	public GestureInfo(String identifier, String label, String description) {
		this.identifier = identifier;
		this.label = label;
		this.description = description;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(identifier);
		dest.writeString(label);
		dest.writeString(description);
	}

	public static final Parcelable.Creator<GestureInfo> CREATOR = new Parcelable.Creator<GestureInfo>() {
		@Override
		public GestureInfo createFromParcel(Parcel source) {
			// Java evaluates the arguments left to right, so the three reads match the order in
			// which writeToParcel wrote the strings.
			return new GestureInfo(source.readString(), source.readString(), source.readString());
		}

		@Override
		public GestureInfo[] newArray(int size) {
			return new GestureInfo[size];
		}
	};
}
