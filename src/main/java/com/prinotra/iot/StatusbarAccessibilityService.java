package com.prinotra.iot;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * Hands the text of each status-bar notification to StatusbarListActivity (and SmartActivity) as
 * the broadcast "com.prinotra.iot.ACTION_ACCESSIBILITY" with extra "msg". res/xml/accessibility_service
 * lets only notification events through; the user turns the service on in the accessibility settings.
 */
public class StatusbarAccessibilityService extends AccessibilityService {
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		Intent intent = new Intent("com.prinotra.iot.ACTION_ACCESSIBILITY");
		// setPackage limits the broadcast to this app's receivers.
		intent.setPackage(getPackageName());
		// The event's text parts are joined by spaces; an event without text gives an empty
		// string.
		intent.putExtra("msg", TextUtils.join(" ", event.getText()));
		sendBroadcast(intent);
	}

	@Override
	public void onInterrupt() {
	}
}
