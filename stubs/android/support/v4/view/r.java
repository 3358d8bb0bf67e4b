// Stand-in for the Android support library's ViewCompat (obfuscated as r): hands on to the framework (API 23+).
package android.support.v4.view;

import android.view.View;

public final class r {

	private r() {
	}

	/** Invalidates the view on the next animation frame. */
	public static void c(View view) {
		view.postInvalidateOnAnimation();
	}
}
