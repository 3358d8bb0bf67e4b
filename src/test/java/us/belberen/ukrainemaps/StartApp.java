/*
 * Starts the activity the package manager names as the app's launch entry, prints its title and
 * each list entry, then taps every entry in turn, builds the screen each tap starts from its
 * intent, and prints that screen's title with the URL its map WebView loaded. Classes are resolved
 * by name from the intents, so the run is tied to no particular screen.
 */
package us.belberen.ukrainemaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its launcher would, and prints what each screen shows. Run: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("us.belberen.ukrainemaps");
		Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		ListView list = home.findViewById(android.R.id.list);
		System.out.println(home.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		for (int i = 0; i < list.getCount(); i++) {
			list.performItemClick(null, i, i);
			Intent map = shadowOf(home).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Class.forName(map.getComponent().getClassName()).asSubclass(Activity.class), map)
					.setup().get();
			System.out.println(screen.getTitle() + ": " + shadowOf((android.webkit.WebView) screen.findViewById(R.id.webViewMap)).getLastLoadedUrl());
		}
	}
}
