// Stand-in for the Android support library's NestedScrollingChildHelper:
// hands a View's nested scrolls to the first ViewParent up the tree that accepts them, through the framework's ViewParent methods.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
	private final View view;
	/**
	 * Type arguments are ignored: one parent serves both scroll types, where the library keeps one
	 * per type.
	 */
	private ViewParent parent;
	private final int[] start = new int[2];

	private boolean nestedScrollingEnabled;

	public NestedScrollingChildHelper(View view) {
		this.view = view;
	}

	/** Enables or disables nested scrolling; turning it off stops a nested scroll in progress. */
	public void setNestedScrollingEnabled(boolean enabled) {
		if (nestedScrollingEnabled && !enabled) {
			stopNestedScroll(0);
		}
		nestedScrollingEnabled = enabled;
	}

	/** @return whether nested scrolling is enabled */
	public boolean isNestedScrollingEnabled() {
		return nestedScrollingEnabled;
	}

	/** @return whether a parent takes part in a nested scroll */
	public boolean hasNestedScrollingParent(int type) {
		return parent != null;
	}

	/** Starts a nested scroll with the first parent up the tree that accepts it. */
	public boolean startNestedScroll(int axes, int type) {
		if (parent != null) {
			return true;
		}
		if (nestedScrollingEnabled) {
			View child = view;
			for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
				if (p.onStartNestedScroll(child, view, axes)) {
					parent = p;
					p.onNestedScrollAccepted(child, view, axes);
					return true;
				}
				if (p instanceof View) {
					child = (View) p;
				}
			}
		}
		return false;
	}

	/** Stops the nested scroll. */
	public void stopNestedScroll(int type) {
		if (parent != null) {
			parent.onStopNestedScroll(view);
			parent = null;
		}
	}

	/** Hands the pre-scroll to the parent; true when it consumed some of it. */
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		// A zero move with a parent leaves offsetInWindow untouched, where the library zeroes it.
		if (!nestedScrollingEnabled || parent == null || (dx == 0 && dy == 0)) {
			return false;
		}
		if (consumed == null) {
			consumed = new int[2];
		}
		consumed[0] = 0;
		consumed[1] = 0;
		view.getLocationInWindow(start);
		parent.onNestedPreScroll(view, dx, dy, consumed);
		offset(offsetInWindow);
		return consumed[0] != 0 || consumed[1] != 0;
	}

	/** Hands the scroll to the parent; true when it was handed on. */
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		if (!nestedScrollingEnabled || parent == null || (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0)) {
			return false;
		}
		view.getLocationInWindow(start);
		parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
		offset(offsetInWindow);
		return true;
	}

	/** Hands the fling to the parent. */
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
	}

	/** Hands the pre-fling to the parent. */
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
	}

	// How far the view moved in its window since start was taken.
	private void offset(int[] offsetInWindow) {
		if (offsetInWindow != null) {
			view.getLocationInWindow(offsetInWindow);
			offsetInWindow[0] -= start[0];
			offsetInWindow[1] -= start[1];
		}
	}
}
