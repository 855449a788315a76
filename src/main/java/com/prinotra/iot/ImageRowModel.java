/*
 * Holds one image row, with its ids, location strings and an optional bitmap, and sorts rows by
 * item number.
 */
package com.prinotra.iot;

import android.graphics.Bitmap;

public class ImageRowModel implements Comparable<Object> {

	int id;
	int itemNo;
	String path;
	String fileName;
	String etc;
	String type;
	String uri;
	Bitmap bitmap;

	ImageRowModel(int id, int itemNo, String uri, String path, String fileName, String type, String etc) {
		this.id = id;
		this.itemNo = itemNo;
		this.uri = uri;
		this.path = path;
		this.fileName = fileName;
		this.type = type;
		this.etc = etc;
	}

	@Override
	public int compareTo(Object another) {
		// Zero-padding to three digits makes the text order match the numeric order for items 0 to
		// 999; for example, 7 and 12 become "007" and "012". Comparing with any other type throws
		// ClassCastException.
		String id = String.format("%03d", itemNo);
		String anotherId = String.format("%03d", ((ImageRowModel)another).itemNo);
		return id.compareToIgnoreCase(anotherId);
	}

}
