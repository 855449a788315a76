/*
 * Passes each received broadcast to the expansion downloader library, which starts
 * CustomDownloaderService if a download is still required; a NameNotFoundException from that check
 * is only printed.
 */
package com.prinotra.iot.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class CustomAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller
					.startDownloadServiceIfRequired(context,
							intent, CustomDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
