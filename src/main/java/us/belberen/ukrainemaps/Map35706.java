/*
 * Shows a bundled HTML map in a WebView and feeds it the device location. The page calls into Java
 * through JavaScriptInterface to read coordinates, ask for a new fix or start navigation. Java
 * calls back into the page with javascript: URLs such as refreshCurrentLocationMarker and
 * hideMyLocation. Location starts in startLocationUpdates, which registers this activity as
 * listener, and flows into onLocationChanged, which keeps the better fix in currentLocation and
 * removes the listener. needsInitialFix, pageLoading and refreshItem are shared with
 * MapWebViewClient, which resets the fix flag and runs the permission flow each time a page
 * finishes loading.
 */
package us.belberen.ukrainemaps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map35706 extends AndromoActivity implements LocationListener {
	// Constants and Defaults
	static String[] LOCATION_PERMISSIONS = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * onRequestPermissionsResult matches this code and passes any other code to the superclass.
	 */
	static final int LOCATION_PERMISSIONS_REQUEST = 1;
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	// Android App Related
	MenuItem refreshItem;
    /**
     * -1 means not yet looked up, and onCreate then fills it from ActivityIndexHelper.
     */
    int parentIndex = -1;
	private int stateId = -1;

	// Class Specific
	WebView mapView = null;
	private Location currentLocation = null;
	private LocationManager locationManager = null;
	boolean locationEnabled = true;
	/**
	 * While true, the next fix is stored silently as a coarse first reading. The page's
	 * refreshCurrentLocation clears it, so later fixes use fine accuracy and update the marker.
	 */
	boolean needsInitialFix = true;
	/**
	 * Set by the web view client between page start and page finish, so a menu built during a load
	 * can show the busy state at once.
	 */
	boolean pageLoading = false;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Map35706_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Map";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * @return Class names of all possible parent activities
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or a
	 * failing call is ignored, and nothing happens while mapView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if(mapView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				if(method != null) {
					method.invoke(mapView);
				}
			} catch (NoSuchMethodException e) {
				// Ignore
			} catch (IllegalAccessException e) {
				// Ignore
			} catch (InvocationTargetException e) {
				// Ignore
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(mapView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Closes any open info window after a configuration change, posted to the UI
					// thread where WebView calls belong.
					mapView.loadUrl("javascript:closeActiveInfoWindow()");
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (parentIndex == -1) {
			parentIndex = ActivityIndexHelper.findActivityIndex(this);
		}

        setToolbarTitle(R.string.Map35706_activity_title);

		// Null when the layout has no such view, which is why most uses below check mapView first.
		mapView = findViewById(R.id.webViewMap);
		if(mapView != null) {
			mapView.getSettings().setJavaScriptEnabled(true);
			mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// Page scripts reach JavaScriptInterface under the name andromomap.
			mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

			// The client's onPageFinished starts the permission and location flow, so location
			// work begins only after the map page has loaded.
			mapView.setWebViewClient(new MapWebViewClient(this));
			mapView.loadUrl("file:///android_asset/Map35706/map.html");
		}
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.map_options_menu, menu);
		// Kept so showRefreshProgress and the web view client can mark it busy or idle.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showRefreshProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// A worked case for the last branch: new accuracy 12.7 and old 20.3 give (int)(-7.6) = -7,
		// which is below 0, so the fix is taken and the marker is refreshed with true. New 19.5
		// and old 20.3 give (int)(-0.8) = 0, so the old fix stays and false is passed.
		if(locationEnabled && location != null) {
			// The first fix after a page load is stored without touching the page.
			if(needsInitialFix) {
				currentLocation = location;
				stopLocationUpdates();
				needsInitialFix = false;
			} else if(mapView != null) {

				if(currentLocation == null) {
					currentLocation = location;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
						}
					});
				} else if(!location.hasAccuracy() || !currentLocation.hasAccuracy()) {
					currentLocation = location;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
						}
					});
				} else {
					final boolean refresh = ((int) (location.getAccuracy() - currentLocation.getAccuracy()) < 0);
					if(refresh) {
						currentLocation = location;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mapView.loadUrl("javascript:refreshCurrentLocationMarker(" + refresh + ")");
						}
					});
				}

				// Each request yields one reading, so the page must call refreshCurrentLocation
				// again for another.
				stopLocationUpdates();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {

		case R.id.refresh:
			// Reloading fires onPageStarted and onPageFinished again, which shows progress and
			// restarts the location flow with needsInitialFix set.
			mapView.reload();
			result = true;
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		// Removes the listener so no fixes arrive while the activity is paused.
		stopLocationUpdates();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case LOCATION_PERMISSIONS_REQUEST: {
				boolean granted = false;
				// An empty result array, as from an interrupted request, counts as denied.
				if (grantResults.length > 0) {
					granted = true;
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				}

				if (granted) {
					startLocationUpdates();
				} else {
					// On denial the page hides its location button.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mapView.loadUrl("javascript:hideMyLocation()");
						}
					});
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.markBusy(refreshItem);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.map_main);
	}

	/**
	 * Uses coarse criteria for the first fix and fine ones after it. getBestProvider with true
	 * considers only enabled providers and returns null when none fits, in which case nothing is
	 * registered. A minimum time and distance of 0 deliver the next available fix.
	 */
	final void startLocationUpdates() {
		if(locationEnabled) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if(locationManager != null) {
				Criteria coarseCriteria = new Criteria();
				if(needsInitialFix) {
					coarseCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
				} else {
					coarseCriteria.setAccuracy(Criteria.ACCURACY_FINE);
				}
				String bestProvider = locationManager.getBestProvider(coarseCriteria, true);
				if(bestProvider != null) {
					locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
					Location lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
					// The cached fix seeds currentLocation when there is none yet or when the
					// cached one is newer, so the page can read a position before any update
					// arrives.
					if(currentLocation == null || (lastKnownLocation != null && lastKnownLocation.getTime() > currentLocation.getTime())) {
						currentLocation = lastKnownLocation;
					}
				}
			}
		}
	}

	private void stopLocationUpdates() {
		// Does nothing until startLocationUpdates has fetched the manager.
		if(locationEnabled && locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Methods the page calls through the andromomap bridge. The coordinate getters return 0 when
	 * there is no fix, so isLocationAvailable tells a real position from that default.
	 */
	public class JavaScriptInterface {
		@JavascriptInterface
		public double getLatitude() {
			if(locationEnabled && currentLocation != null) {
				return currentLocation.getLatitude();
			}
			return 0;
		}
		@JavascriptInterface
		public double getLongitude() {
			if(locationEnabled && currentLocation != null) {
				return currentLocation.getLongitude();
			}
			return 0;
		}
		@JavascriptInterface
		public void navigateToLocation(double latitude, double longitude) {
			if(locationEnabled) {
				// Builds a google.navigation query of latitude and longitude, the same URI that
				// isNavigationAppAvailable checks.
				Uri uri = Uri.parse("google.navigation:q="+latitude+","+longitude);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
		@JavascriptInterface
		public void refreshCurrentLocation() {
			// Runs on the UI thread because it may show a dialog or request permissions. It
			// mirrors the flow in MapWebViewClient.onPageFinished, but first clears
			// needsInitialFix so the next fix uses fine accuracy and updates the marker.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(locationEnabled) {
						needsInitialFix = false;
						if (locationEnabled) {
							if (ContextCompat.checkSelfPermission(Map35706.this,
									Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
									&& ContextCompat.checkSelfPermission(Map35706.this,
									Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								//We have permissions, so we  can actually turn our location stuff on
								startLocationUpdates();
							} else {
								//We dont have permissions, so we need to ask for them.
								if (ActivityCompat.shouldShowRequestPermissionRationale(Map35706.this,
										Manifest.permission.ACCESS_FINE_LOCATION)
										|| ActivityCompat.shouldShowRequestPermissionRationale(Map35706.this,
										Manifest.permission.ACCESS_COARSE_LOCATION)) {
									//Right, it was shown before, so lets have a nice message explaining why
									String message = getString(R.string.location_permission_request);
									LocationPermissionDialogListener listener = new LocationPermissionDialogListener(Map35706.this);
									LocationPermissionCancelListener cancelListener = new LocationPermissionCancelListener(Map35706.this);
									AlertDialog dialog = new AlertDialog.Builder(Map35706.this)
											.setMessage(message)
											.setPositiveButton(android.R.string.ok, listener)
											.setNegativeButton(android.R.string.cancel, listener)
											.setOnCancelListener(cancelListener)
											.create();
									dialog.show();
								} else {
									//Don't have it and haven't asked yet, so just ask for it.
									ActivityCompat.requestPermissions(Map35706.this, LOCATION_PERMISSIONS, LOCATION_PERMISSIONS_REQUEST);
								}
							}
						}
					}
				}
			});
		}
		@JavascriptInterface
		public boolean isNavigationAppAvailable(double latitude, double longitude) {
			if(locationEnabled) {
				Uri uri = Uri.parse("google.navigation:q="+latitude+","+longitude);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				List<ResolveInfo> list =
						getPackageManager().queryIntentActivities(intent,
								PackageManager.MATCH_DEFAULT_ONLY);
				// True when at least one activity resolves the URI with the default category.
				if (list.size() > 0) {
					return true;
				}
			}
			return false;
		}
		@JavascriptInterface
		public boolean isLocationAvailable() {
			return locationEnabled && currentLocation != null;
		}
		@JavascriptInterface
		public void stopLocationRequest() {
			if(locationEnabled) {
				stopLocationUpdates();
			}
		}
	}

}
