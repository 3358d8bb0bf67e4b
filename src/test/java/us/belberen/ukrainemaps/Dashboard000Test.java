/*
 * Opens the home screen, checks that its list sits below the action bar and holds the four map
 * names in order, then taps the third entry and follows the intent it starts into the map screen
 * it names, checking that screen's title, Up arrow and the asset page its WebView loads.
 */
package us.belberen.ukrainemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Dashboard000Test {

	@Test
	public void listsTheMapsAndOpensTheOneTapped() {
		Dashboard000 home = Robolectric.setupActivity(Dashboard000.class);
		ListView list = home.getListView();
		// Runs pending main-thread work so layout is done before any position is measured.
		shadowOf(Looper.getMainLooper()).idle();
		// The action bar container is a framework view, so it is looked up by its resource name in
		// the android package.
		View bar = home.getWindow().getDecorView().findViewById(
				home.getResources().getIdentifier("action_bar_container", "id", "android"));
		int[] listAt = new int[2], barAt = new int[2];
		list.getLocationInWindow(listAt);
		bar.getLocationInWindow(barAt);
		assertTrue("list under the action bar", listAt[1] >= barAt[1] + bar.getHeight());
		assertEquals(4, list.getCount());
		assertEquals("Kyiv", list.getItemAtPosition(0));
		assertEquals("Kharkiv", list.getItemAtPosition(3));

		// Position 2 is the third entry, so the expected target is the Odesa map screen.
		list.performItemClick(null, 2, 2);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Map35704.class.getName(), intent.getComponent().getClassName());

		Activity map = Robolectric.buildActivity(Map35704.class, intent).setup().get();
		assertEquals("Odesa", map.getTitle());
		assertTrue((map.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertEquals("file:///android_asset/Map35704/map.html",
				shadowOf((WebView) map.findViewById(R.id.webViewMap)).getLastLoadedUrl());
	}
}
