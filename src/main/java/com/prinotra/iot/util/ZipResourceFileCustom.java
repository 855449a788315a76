package com.prinotra.iot.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read-only access to the entries of a zip file, such as the examples' archive R.raw.iot.
 */
public class ZipResourceFileCustom {

	public static class ZipEntryRO implements Comparable<ZipEntryRO> {
		public String mFileName;
		/**
		 * -1 when the archive does not give it.
		 */
		public long mCompressedLength;

		ZipEntryRO(ZipEntry entry) {
			mFileName = entry.getName();
			mCompressedLength = entry.getCompressedSize();
		}

		/**
		 * By name, so that a folder comes before the files in it.
		 */
		@Override
		public int compareTo(ZipEntryRO another) {
			// "a/" sorts before "a/b" because a prefix comes first.
			return mFileName.compareTo(another.mFileName);
		}
	}

	private final ZipFile mZipFile;

	public ZipResourceFileCustom(String zipFileName) throws IOException {
		mZipFile = new ZipFile(zipFileName);
	}

	public ZipEntryRO[] getAllEntries() {
		ArrayList<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
		Enumeration<? extends ZipEntry> e = mZipFile.entries();
		while (e.hasMoreElements()) {
			entries.add(new ZipEntryRO(e.nextElement()));
		}
		// In the archive's order; sort them to get folders first.
		return entries.toArray(new ZipEntryRO[entries.size()]);
	}

	/**
	 * The entry's content; a folder's entry gives an empty stream.
	 */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry entry = mZipFile.getEntry(assetPath);
		if (entry == null) {
			// A missing name throws rather than giving null.
			throw new IOException("No entry " + assetPath);
		}
		return mZipFile.getInputStream(entry);
	}
}
