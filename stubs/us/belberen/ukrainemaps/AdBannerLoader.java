// Stand-in for the ad service: no ad network is part of this app, so the banner area stays empty and hidden.
package us.belberen.ukrainemaps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdBannerLoader {

	private AdBannerLoader() {
	}

	static void loadBanner(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}
}
