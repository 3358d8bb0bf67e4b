package us.belberen.ukrainemaps;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens: lays out the content and shows the Up arrow when the parent is reachable.
 */
public abstract class AndromoActivity extends Activity {

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/**
	 * @return Class names of all possible parent activities, relative to the package
	 */
	public abstract String[] getParentClassNamesArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getActionBar();
		if (isToolbarEnabled() && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	public static class ParentHelper {

		/**
		 * @return whether the activity has a parent activity to go Up to
		 */
		public boolean isParentReachable(Activity activity, String theme) {
			return activity.getParentActivityIntent() != null;
		}
	}
}
