/*
 * Handles the buttons of the location rationale dialog for the map activity. Cancel hides the
 * page's location button through JavaScript, and OK asks the system for both location permissions.
 */
package us.belberen.ukrainemaps;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class LocationPermissionDialogListener implements DialogInterface.OnClickListener {
	final Map35706 activity;

	LocationPermissionDialogListener(Map35706 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE: {
				//user doesn't want location services, so lets hide the location button
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.mapView.loadUrl("javascript:hideMyLocation()");
					}
				});
				break;
			}
			case DialogInterface.BUTTON_POSITIVE: {
				// The answer arrives in Map35706.onRequestPermissionsResult under this request
				// code.
				ActivityCompat.requestPermissions(activity, Map35706.LOCATION_PERMISSIONS, Map35706.LOCATION_PERMISSIONS_REQUEST);
			}
		}
	}
}
