package com.prinotra.iot.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The expansion file download service that CustomAlarmReceiver restarts. The examples ship in
 * R.raw.iot, so there is nothing to download and nothing binds to it.
 */
public class CustomDownloaderService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// A bind gets no binder; the service can only be started.
		return null;
	}
}
