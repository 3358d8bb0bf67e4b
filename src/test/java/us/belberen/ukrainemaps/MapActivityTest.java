/*
 * Runs every test once per map screen, with that screen's class and expected title as parameters,
 * against a freshly set-up activity. Helpers drive the screen as the platform and its page would:
 * finishing the page load through the WebView client, granting permissions, simulating location
 * fixes and calling the JavaScript bridge by method name, either directly or from a separate
 * thread. Scripts the screen sends to the page are read back as the last loaded javascript: URL,
 * so some tests load about:blank between steps to tell a new script from an earlier identical one.
 */
package us.belberen.ukrainemaps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/** The jobs that each of the four map screens offers, run over all four. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapActivityTest {

	/**
	 * The name pattern uses the class, so each of the four runs shows which screen it covers.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> maps() {
		return Arrays.asList(new Object[][] {
				{Map35699.class, "Kyiv"}, {Map35702.class, "Lviv"}, {Map35704.class, "Odesa"}, {Map35706.class, "Kharkiv"}});
	}

	private final Class<? extends AndromoActivity> type;
	private final String title;
	/**
	 * Kept so lifecycle tests can pause, resume and change configuration on the same activity.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity activity;
	private WebView webView;
	private ShadowWebView web;
	private ShadowLocationManager locations;

	public MapActivityTest(Class<? extends AndromoActivity> type, String title) {
		this.type = type;
		this.title = title;
	}

	@Before
	public void open() {
		// Builds and fully sets up a new activity before each test, and keeps shadows of its
		// WebView and of the location manager for the helpers.
		controller = Robolectric.buildActivity(type).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webViewMap);
		web = shadowOf(webView);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		locations = shadowOf(manager);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/**
	 * Feeds the WebView client the page-finished callback a real load would give, then runs what
	 * that posted to the main thread.
	 */
	private void pageFinished() {
		web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void grant() {
		shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
	}

	/**
	 * True while any location listener is registered; tests use it to see whether updates were
	 * started or stopped.
	 */
	private boolean listening() {
		return !locations.getLocationUpdateListeners().isEmpty();
	}

	/**
	 * Expects fine and then coarse location, in that order, in the last permission request.
	 */
	private void assertPermissionsRequested() {
		assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	/**
	 * Scripts reach the page through loadUrl, so the last loaded URL carries the script behind a
	 * javascript: prefix.
	 */
	private void assertScript(String script) {
		assertEquals("javascript:" + script, web.getLastLoadedUrl());
	}

	// Calls the bridge as the page would.
	private Object js(String name, Object... args) throws Exception {
		// Matches by name only, taking the first public method found with that name, and passes
		// the arguments as given.
		Object bridge = web.getJavascriptInterface("andromomap");
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				return method.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	// Calls the bridge from another thread, as the WebView does, then runs what that posted to the main thread.
	private void jsOnBridgeThread(String name) throws Exception {
		// The bridge thread is joined before the main looper is idled, so anything it posted is
		// already queued by then.
		Thread bridge = new Thread(() -> {
			try {
				js(name);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		bridge.start();
		bridge.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fix(double latitude, float accuracy) {
		// Longitude is always latitude plus one, so a read-back longitude can be checked from the
		// latitude; an accuracy of zero leaves the location with no accuracy set at all.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(latitude + 1);
		if (accuracy > 0) {
			location.setAccuracy(accuracy);
		}
		// Idling after the simulated fix lets listeners finish their main-thread work before the
		// test checks.
		locations.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithItsTitlePageAndBridge() {
		assertEquals(title, activity.getTitle());
		assertEquals("file:///android_asset/" + type.getSimpleName() + "/map.html", web.getLastLoadedUrl());
		assertNotNull(web.getJavascriptInterface("andromomap"));
		assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
		assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
	}

	@Test
	public void refreshIsBusyWhileThePageLoadsAndReloadsIt() {
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// The page-started callback must mark the refresh item busy, and page-finished must make
		// it usable again.
		web.getWebViewClient().onPageStarted(webView, web.getLastLoadedUrl(), null);
		assertFalse(refresh.isEnabled());
		pageFinished();
		assertTrue(refresh.isEnabled());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertEquals(1, web.getReloadInvocations());
	}

	@Test
	public void finishedPageStartsLocationUpdatesWhenGranted() {
		grant();
		pageFinished();
		assertTrue(listening());
	}

	@Test
	public void finishedPageRequestsMissingPermissions() {
		// Without granted permissions, the finished page must ask for them.
		pageFinished();
		assertPermissionsRequested();
	}

	@Test
	public void rationaleDialogRequestsOrHidesMyLocation() {
		// With a rationale due, the finished page must show an explanation dialog instead of
		// asking at once; its positive button then leads to the request.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
		pageFinished();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.location_permission_request), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertPermissionsRequested();

		pageFinished();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertScript("hideMyLocation()");

		// Loading about:blank replaces the last loaded URL, so the next check passes only if
		// cancelling sends the script again.
		webView.loadUrl("about:blank");
		pageFinished();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertScript("hideMyLocation()");
	}

	@Test
	public void grantedResultStartsLocationUpdates() {
		grant();
		// Request code 1 with both permissions granted, as the platform would report them.
		activity.onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
				new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
		assertTrue(listening());
	}

	@Test
	public void deniedOrEmptyResultHidesMyLocation() {
		// One denied permission out of two is enough for the page to be told to hide its location.
		activity.onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
				new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
		assertScript("hideMyLocation()");

		webView.loadUrl("about:blank");
		// An empty result must hide the location as well.
		activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertScript("hideMyLocation()");
	}

	@Test
	public void firstFixIsKeptWithoutTouchingThePage() throws Exception {
		// Before any fix the bridge reports latitude zero and no location.
		assertEquals(0.0, js("getLatitude"));
		assertEquals(false, js("isLocationAvailable"));
		grant();
		pageFinished();
		// The first fix, at 50 with accuracy 30, must be stored without any script reaching the
		// page, and updates must stop afterwards.
		fix(50, 30);
		assertEquals("file:///android_asset/" + type.getSimpleName() + "/map.html", web.getLastLoadedUrl());
		assertFalse(listening());
		assertEquals(50.0, js("getLatitude"));
		assertEquals(51.0, js("getLongitude"));
		assertEquals(true, js("isLocationAvailable"));
	}

	@Test
	public void laterFixesRefreshTheMarkerByAccuracy() throws Exception {
		grant();
		pageFinished();
		fix(50, 30);

		// Each refresh from the page listens for one more fix. A fix at 51 with accuracy 10 beats
		// the kept 30, so it replaces the stored location and the marker refresh gets true.
		js("refreshCurrentLocation");
		fix(51, 10);
		assertScript("refreshCurrentLocationMarker(true)");
		assertEquals(51.0, js("getLatitude"));
		assertFalse(listening());

		js("refreshCurrentLocation");
		// At accuracy 40 the fix is worse than the kept 10: the marker refresh gets false and the
		// latitude stays 51.
		fix(52, 40);
		assertScript("refreshCurrentLocationMarker(false)");
		assertEquals(51.0, js("getLatitude"));

		js("refreshCurrentLocation");
		// A fix with no accuracy set is taken and reported as true, replacing the latitude with
		// 53.
		fix(53, 0);
		assertScript("refreshCurrentLocationMarker(true)");
		assertEquals(53.0, js("getLatitude"));
	}

	@Test
	public void refreshFromTheBridgeThreadAsksAndListensOnTheMainThread() throws Exception {
		// Called off the main thread, the refresh must still end in a showing rationale dialog;
		// once permissions are granted, it must end in a registered listener.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
		jsOnBridgeThread("refreshCurrentLocation");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		grant();
		jsOnBridgeThread("refreshCurrentLocation");
		assertTrue(listening());
	}

	@Test
	public void navigationNeedsAnAppThatHandlesIt() throws Exception {
		// No activity handles the navigation intent yet, so the bridge must report none.
		assertEquals(false, js("isNavigationAppAvailable", 50.45, 30.52));
		// The intent the bridge is expected to build: a view intent with the two coordinates in
		// its query.
		Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=50.45,30.52"));
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "navigation.app";
		app.activityInfo.name = "Navigate";
		// Registering an activity for that exact intent makes it resolvable.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(navigation, app);
		assertEquals(true, js("isNavigationAppAvailable", 50.45, 30.52));

		js("navigateToLocation", 50.45, 30.52);
		assertEquals(navigation.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void lifecycleClosesInfoWindowAndPausesTheMap() {
		// A change to landscape must close the open info window on the page.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertScript("closeActiveInfoWindow()");

		grant();
		pageFinished();
		// Pausing must pause the WebView and remove the location listener that the granted,
		// finished page registered.
		controller.pause();
		assertTrue(web.wasOnPauseCalled());
		assertFalse(listening());
		controller.resume();
		assertTrue(web.wasOnResumeCalled());
	}
}
