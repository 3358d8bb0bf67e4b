package us.belberen.ukrainemaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

// activity with an embedded web map
public class Map35702 extends AndromoActivity implements LocationListener
{
    // location permissions requested at run time
    static String [] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Java wrapper for the map JavaScript engine
    public class JavaScriptInterface
    {
        /**
         * The bridge methods are called from the page's JavaScript on a thread other than the UI
         * thread. Without a fix, or with location disabled, this returns 0.0, which the page
         * cannot tell apart from a real zero coordinate, so it should check isLocationAvailable
         * first.
         */
        @JavascriptInterface
        public double getLatitude () { return (locationEnabled && currentLocation != null) ? currentLocation.getLatitude () : 0.0; }

        @JavascriptInterface
        public double getLongitude () { return (locationEnabled && currentLocation != null) ? currentLocation.getLongitude () : 0.0; }

        /**
         * Clearing awaitingFirstFix makes startLocationUpdates ask for fine accuracy, and sends
         * the next fix through the comparison branch of onLocationChanged, which reports back to
         * the page. It is posted to the UI thread because this call arrives on a bridge thread.
         */
        @JavascriptInterface
        public void refreshCurrentLocation () { runOnUiThread (new Runnable () { @Override public void run () { if (locationEnabled) { awaitingFirstFix = false; requestLocationAttempt (); } } }); }

        @JavascriptInterface
        public boolean isLocationAvailable () { return locationEnabled && currentLocation != null; }

        @JavascriptInterface
        public void stopLocationRequest () { if (locationEnabled) stopLocationUpdates (); }

        @JavascriptInterface
        public boolean isNavigationAppAvailable (double lat, double lon)
        {
            // basic availability check
            if (!locationEnabled) return false;

            // check if an application that can handle navigation is available
            Intent navIntent = new Intent (Intent.ACTION_VIEW, Uri.parse ("google.navigation:q=" + lat + "," + lon));
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which is what
            // startActivity needs to resolve this implicit intent. An empty list means no
            // navigation app, so the result is false.
            PackageManager packageManager = getPackageManager ();
            @SuppressWarnings ("deprecation") List<ResolveInfo> resInfoList = packageManager.queryIntentActivities (navIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return resInfoList.size () > 0;
        }

        @JavascriptInterface
        public void navigateToLocation (double latitude, double longitude)
        {
            // start navigation to the given location in an external navigation app
            if (locationEnabled)
            {
                // This builds the same URI that isNavigationAppAvailable checks. If no app handles
                // it, startActivity throws ActivityNotFoundException.
                Intent navIntent = new Intent (Intent.ACTION_VIEW, Uri.parse ("google.navigation:q=" + latitude + "," + longitude));
                startActivity (navIntent);
            }
        }
    }


    // member variables

    // index of this activity in the parent's children array
    int parentIndex = -1;

    // refresh menu item
    MenuItem refreshMenuItem;

    // request code, initially unset
    private int pendingRequestCode = -1;

    // map web view
    WebView mapView = null;

    // current location
    private Location currentLocation = null;

    // location manager
    private LocationManager locationManager = null;

    // location features enabled
    boolean locationEnabled = true;

    // true until the first fix after a page load
    boolean awaitingFirstFix = true;

    // page loading flag
    boolean pageLoading = false;


    // location event handlers

    @Override
    public void onProviderDisabled (String provider) {}
    @Override
    public void onProviderEnabled (String provider) {}
    @Override
    public void onStatusChanged (String provider, int status, Bundle extras) {}

    @Override
    public void onLocationChanged (Location location)
    {
        // act only if not ignoring location updates, and a valid location has been passed
        if (locationEnabled && location != null)
        {
            // The first fix after a page load is only stored and does not refresh the marker.
            // Updates stop here, so later fixes come only after a refresh request from the page.
            if (awaitingFirstFix)
            {
                // register first fix, disable further fixes
                currentLocation = location;
                // removeUpdates runs before the flag is cleared. A fix delivered in between would
                // still land in this branch and only replace currentLocation.
                stopLocationUpdates ();
                awaitingFirstFix = false;
            }
            else if (mapView != null)
            {
                // update current location if better than previous one
                boolean betterLocation = false;
                if (currentLocation == null)
                {
                    // there was no location fix before, use the new one
                    currentLocation = location;
                    // With no earlier fix, any location counts as better.
                    betterLocation = true;
                }
                else if (location.hasAccuracy () && currentLocation.hasAccuracy ())
                {
                    // update if more accurate than current location (accuracy comes in meters)
                    betterLocation = (int) (location.getAccuracy () - currentLocation.getAccuracy ()) < 0;
                }
                else
                {
                    // without accuracy information on both, take the new location
                    currentLocation = location;
                    // If either location lacks accuracy, the new one always replaces the old one.
                    betterLocation = true;
                }

                // When both accuracies are known, the difference is truncated toward zero, so only
                // an improvement of at least 1 m counts. For example, 9.5 m against 10.2 m gives
                // (int)-0.7 = 0, which is not better, while 8.9 m gives -1, which is better.
                if (betterLocation)
                {
                    // better location found, request refreshing the current location marker
                    currentLocation = location;
                    // WebView calls must be made on the UI thread. The page gets true or false,
                    // and in both cases updates stop after this one reply.
                    runOnUiThread (new Runnable () { @Override public void run () { mapView.loadUrl ("javascript:refreshCurrentLocationMarker(true)"); } });
                }
                else
                {
                    // no better location
                    runOnUiThread (new Runnable () { @Override public void run () { mapView.loadUrl ("javascript:refreshCurrentLocationMarker(false)"); } });
                }

                // stop location updates
                stopLocationUpdates ();
            }
        }
    }

    /**
     * The else branches bind to the inner permission check, so the whole chain, including the
     * rationale dialog, runs only while locationEnabled is true. Both fine and coarse permission
     * must already be granted to skip the request.
     */
    private void requestLocationAttempt ()
    {
        // request location only if enabled
        if (locationEnabled)
            // check for location permissions
            if (ContextCompat.checkSelfPermission (Map35702.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission (Map35702.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            // permissions granted already
            startLocationUpdates ();
        else if (ActivityCompat.shouldShowRequestPermissionRationale (Map35702.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale (Map35702.this, Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            // explain permission request and request it
            String permissionRequest = getString (R.string.location_permission_request);
            // One handler serves both buttons and tells them apart by which.
            DialogInterface.OnClickListener requestHandler = new DialogInterface.OnClickListener ()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    // handle button pressed
                    switch (which)
                    {
                        // Request code 1 must match the case in onRequestPermissionsResult.
                        case DialogInterface.BUTTON_POSITIVE:
                            // request permissions
                            ActivityCompat.requestPermissions (Map35702.this, locationPermissions, 1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Declining in the rationale dialog hides the location on the map
                            // instead of asking again.
                            runOnUiThread (new Runnable () { @Override public void run () { mapView.loadUrl ("javascript:hideMyLocation()"); } });
                            break;
                    }
                }
            };
            // Dismissing the dialog without a button, for example with back, is treated like
            // Cancel.
            DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener ()
            {
                @Override
                public void onCancel (DialogInterface dialog)
                {
                    // dialog cancelled, hide the location
                    runOnUiThread (new Runnable () { @Override public void run () { mapView.loadUrl ("javascript:hideMyLocation()"); } });
                }
            };
            new AlertDialog.Builder (Map35702.this).setMessage (permissionRequest).setPositiveButton (android.R.string.ok, requestHandler).setNegativeButton (android.R.string.cancel, requestHandler).setOnCancelListener (cancelHandler).create ().show ();
        }
        else
        {
            // request permissions
            ActivityCompat.requestPermissions (Map35702.this, locationPermissions, 1);
        }
    }

    /**
     * This removes every update request registered with this listener, whatever provider it used.
     */
    private void stopLocationUpdates ()
    {
        // stop location updates if enabled
        if (locationEnabled && locationManager != null) locationManager.removeUpdates (this);
    }

    /**
     * The location manager is fetched again on each call. If no enabled provider matches the
     * criteria, nothing is requested and the page is not told.
     */
    final void startLocationUpdates ()
    {
        if (locationEnabled)
        {
            // get the location manager
            locationManager = (LocationManager) getSystemService (Context.LOCATION_SERVICE);
            if (locationManager != null)
            {
                // create the location query criteria
                Criteria locationQueryCriteria = new Criteria ();

                // coarse accuracy for the first fix, fine accuracy afterwards
                if (awaitingFirstFix)
                    locationQueryCriteria.setAccuracy (Criteria.ACCURACY_COARSE);
                else
                    locationQueryCriteria.setAccuracy (Criteria.ACCURACY_FINE);

                // get the best provider
                String bestProvider = locationManager.getBestProvider (locationQueryCriteria, true);
                if (bestProvider != null)
                {
                    // enable location updates for the provider, and store the last location reported
                    locationManager.requestLocationUpdates (bestProvider, 0, 0, this);

                    //  store the most up-to-date location
                    Location lastKnownLocation = locationManager.getLastKnownLocation (bestProvider);
                    // The last known location replaces the stored one only when nothing is stored
                    // or it is newer. This does not refresh the marker.
                    if (currentLocation == null || (lastKnownLocation != null && lastKnownLocation.getTime () > currentLocation.getTime ()))
                        currentLocation = lastKnownLocation;
                }
            }
        }
    }


    // menu handlers

    protected final void updateRefreshItem ()
    {
        // nothing to update without a refresh item
        if (refreshMenuItem == null) return;

        // update refresh item
        MenuItemCompat.markBusy (refreshMenuItem);
    }

    /**
     * The menu can be created after a page load has already started, so the busy state is applied
     * again here.
     */
    @SuppressWarnings ("deprecation")
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // inflate menu from resources
        MenuInflater menuInflater = getMenuInflater ();
        menuInflater.inflate (R.menu.map_options_menu, menu);
        // This is null if the menu has no refresh item. updateRefreshItem and onPageFinished both
        // check for that.
        refreshMenuItem = menu.findItem (R.id.refresh);

        // set loading state for refresh item if necessary
        if (pageLoading) updateRefreshItem ();

        // return inflated menu
        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // handle item selection
        switch (item.getItemId ())
        {
            // Reloading fires onPageStarted and onPageFinished again, which restarts the first-fix
            // cycle.
            case R.id.refresh:
                // reload map web application
                mapView.reload ();
                return true;

            default:
                return super.onOptionsItemSelected (item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics () { return getString (R.string.Map35702_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics () { return "Map"; }

    @Override
    protected boolean getHandleCustomWindowColor () { return false; }

    @Override
    public String [] getParentClassNamesArray () { return getResources ().getStringArray (R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity () { return false; }

    /**
     * One static helper is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper ();
    @Override
    protected boolean isParentReachable () { return parentChecker.isParentReachable (this, "material"); }

    @Override
    protected boolean isToolbarEnabled () { return true; }


    // activity overrides

    @Override
    public void onBackPressed () { super.onBackPressed (); }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        // pass configuration to parent handler
        super.onConfigurationChanged (newConfig);

        // close active info window
        if (mapView != null)
            runOnUiThread (new Runnable () { @Override public void run () { mapView.loadUrl ("javascript:closeActiveInfoWindow()"); } });
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // create the parent view
        super.onCreate (savedInstanceState);

        // find the index of this activity in the parent's children array
        if (parentIndex == -1) parentIndex = ActivityIndexHelper.findActivityIndex (this);

        // set toolbar title
        setToolbarTitle (R.string.Map35702_activity_title);

        // get a reference to the map view and register callback listener for events
        mapView = findViewById (R.id.webViewMap);
        // Without the map view, the page, bridge and location requests are never set up.
        if (mapView != null)
        {
            // enable interface
            mapView.getSettings ().setJavaScriptEnabled (true);
            // The bridge object is exposed to the page's JavaScript under the name "andromomap".
            mapView.getSettings ().setJavaScriptCanOpenWindowsAutomatically (true);

            // add bridge
            mapView.addJavascriptInterface (new JavaScriptInterface (), "andromomap");

            // set event listener class
            mapView.setWebViewClient (new WebViewClient ()
            {
                @Override
                public void onPageStarted (WebView view, String url, Bitmap favicon)
                {
                    // set loading flag and request menu refresh
                    pageLoading = true;
                    updateRefreshItem ();
                }

                // awaitingFirstFix must be set before requestLocationAttempt, because
                // startLocationUpdates reads it to pick coarse accuracy. Each page load or reload
                // therefore starts with a single coarse fix.
                @Override
                public void onPageFinished (WebView view, String url)
                {
                    // request location if allowed
                    awaitingFirstFix = true;
                    pageLoading = false;
                    requestLocationAttempt ();

                    // clear loading indicator of the refresh option in options menu
                    if (refreshMenuItem != null)
                        MenuItemCompat.markIdle (refreshMenuItem);
                }
            });

            // load HTML content
            mapView.loadUrl ("file:///android_asset/Map35702/map.html");
        }

        // initialize banner ads
        LinearLayout adLayout = findViewById (R.id.contentAdLayout);
        AdBannerLoader.loadBanner (this, adLayout);
    }

    @Override
    protected void onDestroy ()
    {
        // call parent
        super.onDestroy ();
    }

    @Override
    protected void setContentView () { setContentView (R.layout.map_main); }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int [] grantResults)
    {
        // dispatch to proper handler
        switch (requestCode)
        {
            // This case handles both requests made with code 1, from the rationale dialog and from
            // the direct request.
            case 1:
                // Location permission request response
                // check grant results and trigger the location update process if appropriate
                boolean permissionGranted = false;
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0)
                {
                    // assume permission granted
                    permissionGranted = true;
                    // Every requested permission must be granted. A single denial hides the
                    // location.
                    for (int result : grantResults) permissionGranted = permissionGranted && result == PackageManager.PERMISSION_GRANTED;
                }
                if (permissionGranted)
                    // start location updates
                    startLocationUpdates ();
                else
                    // hide the current location on the map
                    runOnUiThread (new Runnable () { @Override public void run () { mapView.loadUrl ("javascript:hideMyLocation()"); } });
                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }
    }

    // calls a no-argument WebView method by name on the map view, if available
    private void invokeWebViewMethod (String methodName)
    {
        if (mapView != null)
        {
            try
            {
                // getMethod finds only public methods, inherited ones included. A missing method
                // or a failed call is ignored, and InvocationTargetException wraps an exception
                // thrown by the method itself.
                Method webViewMethod = WebView.class.getMethod (methodName);
                if (webViewMethod != null)
                    // call method on map view
                    webViewMethod.invoke (mapView);
            }
            catch (NoSuchMethodException ignore)
            {
                // ignore
            }
            catch (IllegalAccessException ignore)
            {
                // ignore
            }
            catch (InvocationTargetException ignore)
            {
                // ignore
            }
        }
    }

    /**
     * Updates are not restarted in onResume. They resume on the next page load or refresh request
     * from the page.
     */
    @Override
    protected void onPause ()
    {
        // call parent
        super.onPause ();

        // inform map view
        invokeWebViewMethod ("onPause");

        // stop location updates
        stopLocationUpdates ();
    }

    @Override
    protected void onResume ()
    {
        // call parent
        super.onResume ();

        // inform map view
        invokeWebViewMethod ("onResume");
    }

    @Override
    protected void onStart () { super.onStart (); }

    @Override
    protected void onStop () { super.onStop (); }
}
