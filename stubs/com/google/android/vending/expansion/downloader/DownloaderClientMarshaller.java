/*
 * Stand-in for Google Play's APK expansion downloader library, which no registry serves.
 * Only the members this app calls; there is no Play download service here.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;

	/**
	 * Without Google Play there is nothing to download: the examples ship in the app itself.
	 */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		// The library checks for the files and may start the service, but this stub always returns
		// 0.
		return NO_DOWNLOAD_REQUIRED;
	}
}
