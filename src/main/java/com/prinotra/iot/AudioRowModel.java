/*
 * Holds one audio entry's path, title, file name and MIME type with a playing flag, and sorts
 * entries by file name without regard to case.
 */
package com.prinotra.iot;

public class AudioRowModel implements Comparable<Object>{
	String path;
	String title;
	String fileName;
	String mimeType;

	boolean isPlaying;

	AudioRowModel( String path, String title, String fileName, String mimeType ) {
		this.path = path;
		this.title = title;
		this.fileName = fileName;
		this.mimeType = mimeType;

		isPlaying = false;
	}

	@Override
	public int compareTo(Object another) {
		// Null file names compare as empty strings, so they sort before any named row.
		String str1 = "", str2 = "";
		if( fileName != null )
			str1 = fileName;
		if( ((AudioRowModel)another).fileName != null )
			str2 = ((AudioRowModel)another).fileName;
		
		return( str1.compareToIgnoreCase( str2 ) );
	}
}
