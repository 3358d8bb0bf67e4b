// Stand-in for the Android support library's MenuItemCompat: marks the refresh item busy and usable again.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

	private MenuItemCompat() {
	}

	/** Makes the item usable again. */
	public static void markIdle(MenuItem item) {
		item.setEnabled(true);
	}

	/** Marks the item busy. */
	public static void markBusy(MenuItem item) {
		item.setEnabled(false);
	}
}
