/*
 * Stand-in for Google Play's APK expansion downloader library, which no registry serves.
 * Only the members this app calls; there is no Play download service here.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	void onClientUpdated(Messenger clientMessenger);
}
