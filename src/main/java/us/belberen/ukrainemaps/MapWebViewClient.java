package us.belberen.ukrainemaps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Starts the location permission flow after every page load and toggles the refresh indicator.
 */
final class MapWebViewClient extends WebViewClient {
	final Map35706 activity;

	MapWebViewClient(Map35706 activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Each load, including a reload from the menu, re-arms the silent first fix.
		activity.needsInitialFix = true;
		activity.pageLoading = false;
		if (activity.locationEnabled) {
			// Both permissions are required. If the system says a rationale is due, the dialog
			// explains first; otherwise the request goes out directly.
			if (ContextCompat.checkSelfPermission(activity,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(activity,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				//We have permissions, so we  can actually turn our location stuff on
				activity.startLocationUpdates();
			} else {
				//We dont have permissions, so we need to ask for them.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
						Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(activity,
						Manifest.permission.ACCESS_COARSE_LOCATION)) {
					//Right, it was shown before, so lets have a nice message explaining why
					String message = activity.getString(R.string.location_permission_request);
					LocationPermissionDialogListener listener = new LocationPermissionDialogListener(activity);
					LocationPermissionCancelListener cancelListener = new LocationPermissionCancelListener(activity);
					AlertDialog dialog = new AlertDialog.Builder(activity)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create();
					dialog.show();
				} else {
					//Don't have it and haven't asked yet, so just ask for it.
					ActivityCompat.requestPermissions(activity, Map35706.LOCATION_PERMISSIONS, Map35706.LOCATION_PERMISSIONS_REQUEST);
				}
			}
		}
		// refreshItem stays null until the options menu exists.
		if (activity.refreshItem != null) {
			MenuItemCompat.markIdle(activity.refreshItem);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Lets onCreateOptionsMenu show progress when the menu is built in the middle of a load.
		activity.pageLoading = true;
		activity.showRefreshProgress();
	}
}
