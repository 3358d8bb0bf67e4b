package us.belberen.ukrainemaps;

import android.content.DialogInterface;

/**
 * Handles the rationale dialog being dismissed without a button, such as by back, the same way as
 * Cancel.
 */
final class LocationPermissionCancelListener implements DialogInterface.OnCancelListener {
	final Map35706 activity;

	LocationPermissionCancelListener(Map35706 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		//user doesn't want location services, so lets hide the location button
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.mapView.loadUrl("javascript:hideMyLocation()");
			}
		});
	}
}
