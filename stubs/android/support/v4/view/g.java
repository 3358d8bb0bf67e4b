// Stand-in for the Android support library's menu item helper (obfuscated as g): marks the refresh item busy and usable again.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

	private g() {
	}

	/** Makes the item usable again. */
	public static void a(MenuItem item) {
		item.setEnabled(true);
	}

	/** Marks the item busy. */
	public static void b(MenuItem item) {
		item.setEnabled(false);
	}
}
