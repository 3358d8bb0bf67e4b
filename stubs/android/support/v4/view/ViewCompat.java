// Stand-in for the Android support library's ViewCompat: hands on to the framework (API 23+).
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {

	private ViewCompat() {
	}

	/** Invalidates the view on the next animation frame. */
	public static void postInvalidateOnAnimation(View view) {
		view.postInvalidateOnAnimation();
	}
}
