/*
 * Shows a map page from the app's bundled assets in a WebView and feeds it the device location
 * through a JavaScript bridge named andromomap. When the page finishes loading, permissions are
 * checked and a coarse location request starts; the first reading is stored and updates stop. The
 * page can then call refreshCurrentLocation to run a fine-accuracy request, whose result is pushed
 * back with refreshCurrentLocationMarker. The bridge, the location callbacks and the lifecycle
 * methods share lastLocation, awaitingFirstFix and locationManager. The toolbar refresh item
 * reloads the page, and its busy state follows the page load callbacks.
 */
package us.belberen.ukrainemaps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The activity registers itself as the LocationListener, so each request made in
 * startLocationUpdates delivers to onLocationChanged below, and removeUpdates(this) cancels them.
 */
public class Map35704 extends AndromoActivity implements LocationListener {
	
	/**
	 * Added to the WebView under the name andromomap. Page scripts call these methods on a WebView
	 * background thread, and the methods read or drive the enclosing activity's location state.
	 */
	public class JavaScriptInterface {
	    
		/**
		 * Retrieve last known latitude.
		 * 
		 * @return last known latitude, 0 if unknown
		 */
        @SuppressWarnings("unused")
        @JavascriptInterface
	    public double getLatitude() {
	        
	        // Returns 0.0 both with no stored reading and while location is disabled, so a real
	        // latitude of 0 can only be told apart from no data through isLocationAvailable.
	        return (locationEnabled && (lastLocation != null)) ? lastLocation.getLatitude() : 0.0;
	    }
	    
	    /**
	     * Retrieve last known longitude.
	     * 
	     * @return last known longitude, 0 if unknown
	     */
        @SuppressWarnings("unused")
        @JavascriptInterface
	    public double getLongitude() {
	        
	        // Uses the same 0.0 fallback as getLatitude.
	        return (locationEnabled && (lastLocation != null)) ? lastLocation.getLongitude() : 0.0;
	    }
	    
	    /**
	     * Retrieve whether last known location is available.
	     * 
	     * @return whether last known location is available
	     */
        @SuppressWarnings("unused")
        @JavascriptInterface
	    public boolean isLocationAvailable() {
	        
	        // Becomes true once startLocationUpdates or onLocationChanged has stored a reading.
	        return (locationEnabled && (lastLocation != null));
	    }
	    
	    /**
	     * Retrieve whether there is an app available to navigate to the specified location.
	     * 
	     * @param latitude latitude of the target location
	     * @param longitude longitude of the target location
	     * @return whether there is an app available to navigate to the specified location
	     */
        @SuppressWarnings("unused")
        @JavascriptInterface
	    public boolean isNavigationAppAvailable(double latitude, double longitude) {
	        
	        if (locationEnabled) {
	            // The URI embeds the raw doubles: for example, 50.45 and 30.52 give
	            // google.navigation:q=50.45,30.52.
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
	            // MATCH_DEFAULT_ONLY limits the query to activities that accept implicit intents,
	            // which is what startActivity in navigateToLocation resolves against. An empty
	            // list means no handler exists.
	            return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	        }
	        
	        return false;
	    }
	    
	    /**
	     * Bring up navigation app with the specified location as destination.
	     * 
	     * @param latitude latitude of the target location
	     * @param longitude longitude of the target location
	     */
        @SuppressWarnings("unused")
        @JavascriptInterface
	    public void navigateToLocation(double latitude, double longitude) {
	        
	        if (locationEnabled) {
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
	            // Runs without an availability check, so the page is expected to call
	            // isNavigationAppAvailable first. startActivity throws ActivityNotFoundException
	            // when no app handles the URI.
	            startActivity(intent);
	        }
	    }
	    
	    /**
	     * Start providing location updates.
	     */
        @SuppressWarnings("unused")
        @JavascriptInterface
	    public void refreshCurrentLocation() {
	        
	        // Posted to the UI thread because bridge calls arrive on a background thread, while
	        // the permission dialog and requestLocationUpdates need the main Looper thread.
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                if (locationEnabled) {
	                    // Clearing the flag before the permission check makes startLocationUpdates
	                    // ask for a fine-accuracy provider. It also sends the next reading through
	                    // the marker-refresh branch of onLocationChanged.
	                    awaitingFirstFix = false;
	                    checkLocationPermissions();
	                }
	            }
	        });
	    }
	    
	    /**
	     * Stop providing location updates.
	     */
        @SuppressWarnings("unused")
        @JavascriptInterface
	    public void stopLocationRequest() {
	        
	        if (locationEnabled) {
	            // Only removes the listener. lastLocation is kept, so the getters still return the
	            // last stored reading.
	            stopLocationUpdates();
	        }
	    }
	}
	
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	static String[] locationPermissions = 
			new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
	/**
	 * -1 means not yet looked up; onCreate fills it in.
	 */
	int parentIndex = -1;
	
	@SuppressWarnings("unused")
    private int unusedRequestCode = -1;
	/**
	 * Null until onCreateOptionsMenu runs, which can happen after the page has started loading, so
	 * each use checks for null.
	 */
	MenuItem refreshMenuItem;
	
	WebView mapWebView = null;
	
	/**
	 * Holds the most recent reading for the bridge getters and serves as the baseline for the
	 * accuracy comparison in onLocationChanged.
	 */
	private Location lastLocation = null;
	/**
	 * Assigned in startLocationUpdates. It is null before the first call, which is why
	 * stopLocationUpdates checks it.
	 */
	private LocationManager locationManager = null;
	/**
	 * Checked by every bridge method and location path. While false, the getters report no
	 * location and no updates are requested.
	 */
	boolean locationEnabled = true;
	
	/**
	 * True selects a coarse provider and the store-and-stop branch of onLocationChanged. It is
	 * reset to true on each page load and cleared after the first reading or by
	 * refreshCurrentLocation.
	 */
	boolean awaitingFirstFix = true;
	/**
	 * True between onPageStarted and onPageFinished, so a menu created mid-load can still show the
	 * busy state.
	 */
	boolean pageLoading = false;
	
	/**
	 * Invoke the specified method on WebView.
	 * 
	 * @param method name of the method to invoke
	 */
	private void invokeWebViewMethod(String method) {
	    
	    if (mapWebView != null) {
	        // Calls a public no-argument WebView method by name through reflection. Lookup, access
	        // and invocation failures are swallowed, leaving the WebView untouched.
	        try {
	            final Method m = WebView.class.getMethod(method);
	            // getMethod throws NoSuchMethodException rather than returning null, so an unknown
	            // name ends in the first catch.
	            if (m != null) {
	                m.invoke(mapWebView);
	            }
	        }
	        catch (NoSuchMethodException e) {
	        }
	        catch (IllegalAccessException e) {
	        }
	        catch (InvocationTargetException e) {
	        }
	    }
	}
	
	/**
	 * Check the necessary permissions for location services, if permitted, enable location updates.
	 */
	private void checkLocationPermissions() {
	    
	    if (locationEnabled) {
	        // Updates start only when both permissions are granted; if only one is granted, the
	        // request path below runs.
	        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
	                PackageManager.PERMISSION_GRANTED) && 
	                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
	                PackageManager.PERMISSION_GRANTED)) {
	            startLocationUpdates();
	        }
	        else {
	            // If the system says a rationale is due for either permission, a dialog explains
	            // first; otherwise the permissions are requested directly.
	            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	                
	                String alertMessage = getString(R.string.location_permission_request);
	                
	                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            // Both buttons share this listener and are told apart by which. OK
                            // requests the permissions, and Cancel calls the page's hideMyLocation
                            // function.
                            switch (which) {
                            
                                // Disable location updates
                                case DialogInterface.BUTTON_NEGATIVE : {
                                    
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mapWebView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                    
                                    break;
                                }
                                
                                // Request location permissions
                                case DialogInterface.BUTTON_POSITIVE : {
                                    
                                    ActivityCompat.requestPermissions(Map35704.this, locationPermissions, 1);
                                    
                                    break;
                                }
                            }
                        }
                    };
                    
                    // Dismissing the dialog without pressing a button counts as a refusal and runs
                    // the same hideMyLocation call as Cancel.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mapWebView.loadUrl("javascript:hideMyLocation()");
                                }
                            });
                        }
                    };
	                
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(alertMessage).
                            setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener);
                    
                    AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();
	            }
	            else {
	                
			        // Request code 1 routes the result to case 1 of onRequestPermissionsResult.
			        ActivityCompat.requestPermissions(this, locationPermissions, 1);
	            }
	        }
	    }
	}
	
	/**
	 * Stop listening for location updates.
	 */
	private void stopLocationUpdates() {
	    
	    if ((locationEnabled)  && (locationManager != null)) {
	        
	        // Removing this listener cancels every request startLocationUpdates made, whichever
	        // provider served it.
	        locationManager.removeUpdates(this);
	    }
    }
	
	
    /**
     * Start listening for location updates, including initial fix in quick succession.
     * Subsequent sessions of waiting for location updates only look for another fine fix.
     */
    final void startLocationUpdates() {
        
        if (locationEnabled) {
            // Fetched again on each call and kept in the field so that stopLocationUpdates can
            // later remove this listener.
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
    
                Criteria criteria = new Criteria();
                // Coarse accuracy gives a quick first reading after a page load. Once
                // refreshCurrentLocation or a first reading has cleared the flag, fine accuracy is
                // asked for.
                if (awaitingFirstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                }
                else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                
                // enabledOnly is true, so null means no enabled provider meets the criteria, and
                // nothing is requested.
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    // Zero minimum time and distance ask for updates as often as the provider
                    // gives them; onLocationChanged stops them after the reading it needs.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    
                    // Seeds lastLocation from the provider's cache so the bridge can report
                    // something before a live reading arrives.
                    Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                    // A cached reading replaces the stored one only when it is newer: a stored
                    // time of 1000 with a cached time of 1500 replaces it, while a cached time of
                    // 900 keeps it. With nothing stored, the cache value is taken even if it is
                    // null.
                    if ((lastLocation == null) || ((lastKnownLocation != null) && (lastKnownLocation.getTime() > lastLocation.getTime()))) {
                        lastLocation = lastKnownLocation;
                    }
                }
            }
        }
    }
    
    /**
     * Show refresh indicator.
     */
    protected final void showRefreshIndicator() {
        
        // Start progress indicator
        if (refreshMenuItem != null) {
            // Guarded because onPageStarted can run before the options menu exists;
            // onCreateOptionsMenu reapplies the busy state from pageLoading.
            MenuItemCompat.markBusy(refreshMenuItem);
        }
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		
		// The base activity reports this title and the type below to analytics.
		return getString(R.string.Map35704_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		
		return "Map";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		
		return false;
	}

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
		
		// Delegates to the shared static helper with the style key material.
		return parentHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		
		return true;
	}
	
	@Override
	public void onBackPressed() {

		// No detail functionality, directly go back
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);

	    if (mapWebView != null) {
	        
	        // Asks the page to close its open info window after the configuration change, posted
	        // to the UI thread where WebView calls belong.
	        runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    
                    mapWebView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
	    }		
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Find the index of this activity in the parent's children array
		if (parentIndex == -1) {
			// The -1 guard means the lookup runs only while the field is unset.
			parentIndex = ActivityIndexHelper.findActivityIndex(this);
		}
		
		setToolbarTitle(R.string.Map35704_activity_title);
		
        // Create or reconnect to the map
        mapWebView = findViewById(R.id.webViewMap);
        if (mapWebView != null) {
            // JavaScript and the bridge are set up before loadUrl so that the page's scripts can
            // reach andromomap from the first load.
            mapWebView.getSettings().setJavaScriptEnabled(true);
            mapWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mapWebView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            
            mapWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    
                    // Every completed load, including a refresh reload, restarts the coarse
                    // first-reading cycle and re-checks permissions.
                    awaitingFirstFix = true;
                    pageLoading = false;

                    // Check whether location permissions are granted
                    // Request updates if they are
                    checkLocationPermissions();
                    
                    if (refreshMenuItem != null) {
                        // Ends the busy state that onPageStarted began.
                        MenuItemCompat.markIdle(refreshMenuItem);
                    }
                }
                
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    
                    pageLoading = true;
                    
                    // Start refresh indicator
                    showRefreshIndicator();
                }
            });

            // The page's scripts call the andromomap bridge, and the activity calls back into them
            // through javascript: URLs.
            mapWebView.loadUrl("file:///android_asset/Map35704/map.html");
        }
		
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.map_options_menu, menu);
		
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Catches up with an onPageStarted that ran before the menu existed.
		if (pageLoading) {
		    showRefreshIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		
		// The layout must contain R.id.webViewMap for onCreate to wire up the map.
		setContentView(R.layout.map_main);
	}
	
	@Override
    public void onLocationChanged(Location location) {
        
        // Null readings are ignored, and so is every reading while location is disabled.
        if (locationEnabled && (location != null)) {
            
            // First location?
            if (awaitingFirstFix) {
                
                // Save last known location
                lastLocation = location;
                
                // The coarse request stops after one reading, and the page is not notified here.
                // It reads the value through the bridge or asks for a fine one with
                // refreshCurrentLocation.
                stopLocationUpdates();
                
                // Look for fine location from now on
                awaitingFirstFix = false;
            }
            else {
                if (mapWebView != null) {
        
                    String script;
                    if (lastLocation == null) {
                        // With no baseline to compare against, the reading is taken and the page
                        // gets true.
                        script = "javascript:refreshCurrentLocationMarker(true)";
                        lastLocation = location;
                        
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                
                                mapWebView.loadUrl(script);
                            }
                        });
                    }
                    else {
                        // Accuracy is compared only when both readings report one; otherwise the
                        // new reading replaces the old one unconditionally.
                        if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                            // Compare new location accuracy with the last one
                            boolean isMoreAccurate = (int) (location.getAccuracy() - lastLocation.getAccuracy()) < 0;
                            
                            // Refresh last location marker, request marks reset if accuracy is greater
                            script = "javascript:refreshCurrentLocationMarker(" + (isMoreAccurate ? "true" : "false") + ")";
                            
                            // Overwrite cached location only if new one is more accurate
                            if (isMoreAccurate) {
                                lastLocation = location;
                                
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        
                                        mapWebView.loadUrl(script);
                                    }
                                });
                            }
                            else {
                                
                                // The less accurate reading is dropped, but the page still gets
                                // refreshCurrentLocationMarker(false).
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        
                                        mapWebView.loadUrl(script);
                                    }
                                });
                            }
                        }
                        else {
                            // Without accuracy on both sides there is no comparison, so the newer
                            // reading wins.
                            script = "javascript:refreshCurrentLocationMarker(true)";
                            lastLocation = location;
                            
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    
                                    mapWebView.loadUrl(script);
                                }
                            });
                        }
                    }
                    
                    // Stop requesting location updates
                    stopLocationUpdates();
                }
            }
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.refresh : {
				
				// Reloading runs onPageStarted and onPageFinished again, so the busy state shows
				// and a new coarse first-reading cycle starts.
				mapWebView.reload();
				return true;
			}
			default : {
				
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Pauses the WebView by name through reflection and stops location updates. onResume only
		// resumes the WebView; a new request starts after the next page load or a
		// refreshCurrentLocation call.
		invokeWebViewMethod("onPause");
		
        stopLocationUpdates();
	}

	@Override
    public void onProviderDisabled(String provider) {
        
    }

    @Override
    public void onProviderEnabled(String provider) {
        
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
	    
        switch (requestCode) {
            
            // Code 1 is the one both requestPermissions calls above use.
            case 1 : {
                
                boolean permission_granted = false;
                
                // If request is cancelled, the result arrays will be empty
                if (grantResults.length > 0) {
                    // The result counts as granted only if every entry is granted: for example,
                    // {GRANTED, DENIED} gives false. An empty array from a cancelled request
                    // leaves it false.
                    permission_granted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            permission_granted = false;
                            break;
                        }
                    }
                }
                
                // On denial, the page is told to hide its location display, the same as cancelling
                // the rationale dialog.
                if (permission_granted) {
                    
                    // Start location updates
                    startLocationUpdates();
                }
                else {
                
                    // Permission denied
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mapWebView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                
                break;
            }
            default : {
                
                // Other request codes go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
	}
    
    @Override
	protected void onResume() {
		
		super.onResume();
	
		// Pairs with the reflective onPause call in onPause.
		invokeWebViewMethod("onResume");
	}

	@Override
	protected void onStart() {
		
		super.onStart();
	}
	
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
}
