/*
 * Shows a map page bundled in the app's assets inside a WebView, supplies the device location to
 * that page's script, and asks for location permission when it is missing. onCreate sets up the
 * WebView and a client; each time a page finishes loading, the client starts location updates or
 * asks for permission, and the answer returns through onRequestPermissionsResult. Location fixes
 * arrive in onLocationChanged, which updates lastLocation, calls page functions to redraw the
 * marker, and stops updates again. The page's script reads lastLocation and drives new requests
 * through the JavaScriptInterface bridge. locationAllowed, firstFixPending and lastLocation are
 * shared between the listener, the menu and the bridge.
 */
package us.belberen.ukrainemaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map35699 extends AndromoActivity implements LocationListener
{
	/**
	 * Both permissions go out together under request code 1, and onRequestPermissionsResult starts
	 * updates only if every entry in the reply is granted.
	 */
	static String permissions[] = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * -1 means the index has not been looked up yet; onCreate fills it in once.
	 */
	int parentIndex = -1;

	private int pendingIndex = -1;

	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	WebView webView = null;
	MenuItem refreshItem;
	/**
	 * Best fix kept so far; it stays null until a fix or a last-known location arrives, and the
	 * bridge getters report "no location" while it is null.
	 */
	private Location lastLocation = null;
	private LocationManager locationManager = null;
	/**
	 * Gates every location call and every bridge method; while it is false the getters return 0 or
	 * false and no updates are requested.
	 */
	boolean locationAllowed = true;
	/**
	 * While true, startLocationUpdates asks for coarse accuracy and onLocationChanged stores the
	 * fix without telling the page; each page load sets it back to true.
	 */
	boolean firstFixPending = true;
	/**
	 * True between onPageStarted and onPageFinished, so a menu that is created in the middle of a
	 * load still shows refresh as busy.
	 */
	boolean pageLoading = false;

	// Invokes a no-argument WebView method by name via reflection.
	private void callWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(name);
				if (method != null)
				{
					method.invoke(webView);
				}
			}
			catch (NoSuchMethodException e)
			{
				// No such method or not available, do nothing.
			}
			catch (IllegalAccessException e)
			{
				// Illegal access, do nothing.
			}
			catch (InvocationTargetException e)
			{
				// Invocation target exception, do nothing.
			}
		}
	}

	/**
	 * locationManager stays null until startLocationUpdates runs, so calling this first is a
	 * no-op.
	 */
	private void stopLocationUpdates()
	{
		if ((locationAllowed) && (null != locationManager))
		{
			// Remove location updates.
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Picks the best enabled provider for coarse accuracy on the first fix and fine accuracy
	 * otherwise, then requests updates with zero minimum time and distance so the next fix is
	 * delivered at once. With no enabled provider nothing is requested.
	 */
	final void startLocationUpdates()
	{
		if (locationAllowed)
		{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null)
			{
				Criteria criteria = new Criteria();
				if (firstFixPending)
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				else
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
				String provider = locationManager.getBestProvider(criteria, true);
				if (provider != null)
				{
					locationManager.requestLocationUpdates(provider, 0, 0, this);

					Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
					// Seeds lastLocation from the provider's cached fix if nothing is stored yet
					// or the cached fix is newer; for example, a stored time of 1000 is replaced
					// by a cached time of 2000. A null cache with nothing stored leaves
					// lastLocation null.
					if (null == lastLocation || (null != lastKnownLocation && lastKnownLocation.getTime() > lastLocation.getTime()))
						lastLocation = lastKnownLocation;
				}
			}
		}
	}

	/**
	 * refreshItem is null until the options menu exists; onCreateOptionsMenu then applies the busy
	 * state using pageLoading.
	 */
	protected final void disableRefresh()
	{
		if (refreshItem != null)
			MenuItemCompat.markBusy(refreshItem);
	}

	// OPTION MENU

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			disableRefresh();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// Reloading fires onPageStarted and onPageFinished again, which resets
				// firstFixPending and reruns the permission check.
				webView.reload();
				break;

			default:
				retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Map";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Map35699_activity_title);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// A configuration change such as a rotation closes any info window that is open on the
		// page through its closeActiveInfoWindow function.
		if (webView != null)
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					webView.loadUrl("javascript:closeActiveInfoWindow()");
				}
			});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (parentIndex == -1)
			parentIndex = ActivityIndexHelper.findActivityIndex(this);

		setToolbarTitle(R.string.Map35699_activity_title);

		// Add WebView code...

		webView = findViewById(R.id.webViewMap);
		if (webView != null)
		{
			// Enable the JavaScript (this is by `default` disabled)
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			// Add a JavaScript interface for the current context.
			webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

			// Set a WebViewClient that toggles the refresh item and requests location after the page has been loaded.
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageStarted(WebView v, String url, Bitmap favicon)
				{
					pageLoading = true;
					disableRefresh();
				}

				@Override
				public void onPageFinished(WebView v, String url)
				{
					// Every load starts the two-step flow over: a coarse first fix that is stored
					// silently, then fine fixes that the page hears about.
					firstFixPending = true;
					pageLoading = false;

					if (locationAllowed)
					{
						// Both permissions must already be granted to start updates; otherwise a
						// rationale dialog is shown if the system suggests one, or permission is
						// requested directly.
						if (ContextCompat.checkSelfPermission(Map35699.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
								ContextCompat.checkSelfPermission(Map35699.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						{
							// Request location updates.
							startLocationUpdates();
						}
						else if (ActivityCompat.shouldShowRequestPermissionRationale(Map35699.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
								ActivityCompat.shouldShowRequestPermissionRationale(Map35699.this, Manifest.permission.ACCESS_COARSE_LOCATION))
						{
							// Provide an additional rationale to the user.
							// This would happen if the user denied the request previously, but it's reasonable for the app to ask again.

							String message = getString(R.string.location_permission_request);
							OnClickListener buttonListener = new OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int button)
								{
									switch (button)
									{
										// Declining the dialog or cancelling it tells the page to
										// hide its location display.
										case DialogInterface.BUTTON_NEGATIVE:
											runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													webView.loadUrl("javascript:hideMyLocation()");
												}
											});
											break;

										case DialogInterface.BUTTON_POSITIVE:
											// The request can be trigerred directly.
											ActivityCompat.requestPermissions(Map35699.this, permissions, 1);
											break;
									}
								}
							};
							OnCancelListener cancelListener = new OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											webView.loadUrl("javascript:hideMyLocation()");
										}
									});
								}
							};
							AlertDialog.Builder builder = new AlertDialog.Builder(Map35699.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
							builder.create().show();
						}
						else
						{
							// Request the permission. The result will be received in onRequestPermissionsResult().
							// The request can be trigerred directly.
							ActivityCompat.requestPermissions(Map35699.this, permissions, 1);
						}
					}

					// Clears the busy mark that onPageStarted set.
					if (refreshItem != null)
						MenuItemCompat.markIdle(refreshItem);
				}
			});

			// Load the map page from assets.
			webView.loadUrl("file:///android_asset/Map35699/map.html");
		}

		// Load the ad banner.
		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pausing the WebView and stopping updates keeps location off while the screen is hidden.
		// onResume does not restart updates; they come back only on the next page load or when the
		// page calls refreshCurrentLocation.
		callWebViewMethod("onPause");
		stopLocationUpdates();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onLocationChanged(Location location)
	{
		if ((locationAllowed) && (null != location))
		{
			// On the first fix the location is only stored and updates stop; the page is not
			// notified.
			if (firstFixPending)
			{
				lastLocation = location;

				firstFixPending = false;
				stopLocationUpdates();
			}
			else
			{
				if (null != webView)
				{
					// The page's argument says whether the stored location changed: true when it
					// was replaced, false when the old fix was kept.
					if (null == lastLocation)
					{
						lastLocation = location;

						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
							}
						});
					}
					else
					{
						if (location.hasAccuracy() && lastLocation.hasAccuracy())
						{
							// Accuracy is a radius in metres, where smaller is better. Casting the
							// difference to int truncates toward zero, so a gain under one metre
							// does not count: 4.5 against 5.0 gives -0.5, then 0, so not improved,
							// while 3.0 against 5.0 gives -2, so improved.
							boolean accuracyImproved = (int) (location.getAccuracy() - lastLocation.getAccuracy()) < 0;
							if (accuracyImproved)
							{
								lastLocation = location;

								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
									}
								});
							}
							else
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
									}
								});
							}
						}
						else
						{
							// When either fix lacks an accuracy value, the newest fix always
							// replaces the stored one.
							lastLocation = location;

							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
								}
							});
						}
					}

					// Only one fix is handled per request; the page must call
					// refreshCurrentLocation to get another.
					stopLocationUpdates();
				}
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		callWebViewMethod("onResume");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.map_main);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only code 1 is handled here. An empty grantResults array, which is what a cancelled
		// request returns, counts as denied; for example, [GRANTED, DENIED] also leads to
		// hideMyLocation.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				boolean allGranted = grantResults.length > 0;
				if (allGranted)
					for (int grant : grantResults)
						if (grant != PackageManager.PERMISSION_GRANTED)
						{
							allGranted = false;
							break;
						}
				// If the request is granted, then enable My Location.
				if (allGranted)
					startLocationUpdates();
				// Otherwise, disable My Location.
				else
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							webView.loadUrl("javascript:hideMyLocation()");
						}
					});

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Bridge exposed to the map page. Its methods are called from a WebView thread rather than the
	 * UI thread, and they read the activity's fields.
	 */
	public class JavaScriptInterface
	{
		@SuppressWarnings("unused")
		@JavascriptInterface
		public double getLatitude()
		{
			// 0 is also a real coordinate, so isLocationAvailable is what tells a missing fix
			// apart.
			return (locationAllowed) && (null != lastLocation) ? lastLocation.getLatitude() : 0;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public double getLongitude()
		{
			return (locationAllowed) && (null != lastLocation) ? lastLocation.getLongitude() : 0;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public boolean isLocationAvailable()
		{
			return (locationAllowed) && (null != lastLocation);
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public boolean isNavigationAppAvailable(double markerLatitude, double markerLongitude)
		{
			boolean retVal = false;

			if (locationAllowed)
			{
				// Builds a navigation URI from the marker, for example 50.45 and 30.52 give
				// "google.navigation:q=50.45,30.52", and reports whether any installed activity
				// can handle it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + markerLatitude + "," + markerLongitude));
				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				boolean isIntentSafe = activities.size() > 0;
				retVal = isIntentSafe;
			}

			return retVal;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void navigateToLocation(double markerLatitude, double markerLongitude)
		{
			if (locationAllowed)
			{
				// Uses the same URI format as isNavigationAppAvailable and starts whatever
				// activity handles it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + markerLatitude + "," + markerLongitude));
				startActivity(intent);
			}
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void refreshCurrentLocation()
		{
			// Posted to the UI thread because bridge calls arrive on another thread. Clearing
			// firstFixPending makes the next fix use fine accuracy and reach the page; the
			// permission branches then follow onPageFinished.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (locationAllowed)
					{
						firstFixPending = false;

						if (ContextCompat.checkSelfPermission(Map35699.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
								ContextCompat.checkSelfPermission(Map35699.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						{
							// Request location updates.
							startLocationUpdates();
						}
						else if (ActivityCompat.shouldShowRequestPermissionRationale(Map35699.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
								ActivityCompat.shouldShowRequestPermissionRationale(Map35699.this, Manifest.permission.ACCESS_COARSE_LOCATION))
						{
							// Provide an additional rationale to the user.
							// This would happen if the user denied the request previously, but it's reasonable for the app to ask again.

							String message = getString(R.string.location_permission_request);
							OnClickListener buttonListener = new OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int button)
								{
									switch (button)
									{
										case DialogInterface.BUTTON_NEGATIVE:
											runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													webView.loadUrl("javascript:hideMyLocation()");
												}
											});
											break;

										case DialogInterface.BUTTON_POSITIVE:
											// The request can be trigerred directly.
											ActivityCompat.requestPermissions(Map35699.this, permissions, 1);
											break;
									}
								}
							};
							OnCancelListener cancelListener = new OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											webView.loadUrl("javascript:hideMyLocation()");
										}
									});
								}
							};
							AlertDialog.Builder builder = new AlertDialog.Builder(Map35699.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
							builder.create().show();
						}
						else
						{
							// Request the permission. The result will be received in onRequestPermissionsResult().
							// The request can be trigerred directly.
							ActivityCompat.requestPermissions(Map35699.this, permissions, 1);
						}
					}
				}
			});
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void stopLocationRequest()
		{
			// Lets the page cancel a location request that is still waiting for a fix.
			if (locationAllowed)
				stopLocationUpdates();
		}
	}

}
