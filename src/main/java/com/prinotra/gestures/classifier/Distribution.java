package com.prinotra.gestures.classifier;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of classifying a gesture: the nearest sample of the training set and its distance.
 */
public class Distribution implements Parcelable {

	private String bestIdentifier;
	private String bestLabel;
	/**
	 * Starts at MAX_VALUE so any finite distance wins. An infinite or NaN distance is never kept,
	 * and with no entries identifier and label stay null.
	 */
	private double bestDistance = Double.MAX_VALUE;

	public Distribution() {
	}

	/**
	 * Keeps the entry when it is nearer than the best one so far.
	 */
	public void addEntry(String identifier, String label, double distance) {
		// Strictly less, so on a tie the first entry stays.
		if (distance < bestDistance) {
			bestIdentifier = identifier;
			bestLabel = label;
			bestDistance = distance;
		}
	}

	public String getBestIdentifier() {
		return bestIdentifier;
	}

	public String getBestLabel() {
		return bestLabel;
	}

	public double getBestDistance() {
		return bestDistance;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bestIdentifier);
		dest.writeString(bestLabel);
		dest.writeDouble(bestDistance);
	}

	public static final Parcelable.Creator<Distribution> CREATOR = new Parcelable.Creator<Distribution>() {
		@Override
		public Distribution createFromParcel(Parcel source) {
			Distribution distribution = new Distribution();
			// Reading through addEntry keeps an empty distribution empty, as MAX_VALUE is not less
			// than itself.
			distribution.addEntry(source.readString(), source.readString(), source.readDouble());
			return distribution;
		}

		@Override
		public Distribution[] newArray(int size) {
			return new Distribution[size];
		}
	};
}
