// Stand-in for the Android support library's nested-scrolling-child helper (obfuscated as j):
// hands a View's nested scrolls to the first ViewParent up the tree that accepts them, through the framework's ViewParent methods.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class j {
	private final View view;
	private ViewParent parent;
	private final int[] start = new int[2];

	/** Whether nested scrolling is enabled. */
	public boolean a;

	public j(View view) {
		this.view = view;
	}

	/** Enables or disables nested scrolling; turning it off stops a nested scroll in progress. */
	public void a(boolean enabled) {
		if (a && !enabled) {
			b(0);
		}
		a = enabled;
	}

	/** @return whether a parent takes part in a nested scroll */
	public boolean a(int type) {
		return parent != null;
	}

	/** Starts a nested scroll with the first parent up the tree that accepts it. */
	public boolean a(int axes, int type) {
		if (parent != null) {
			return true;
		}
		if (a) {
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
	public void b(int type) {
		if (parent != null) {
			parent.onStopNestedScroll(view);
			parent = null;
		}
	}

	/** Hands the pre-scroll to the parent; true when it consumed some of it. */
	public boolean a(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		if (!a || parent == null || (dx == 0 && dy == 0)) {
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
	public boolean a(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		if (!a || parent == null || (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0)) {
			return false;
		}
		view.getLocationInWindow(start);
		parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
		offset(offsetInWindow);
		return true;
	}

	/** Hands the fling to the parent. */
	public boolean a(float velocityX, float velocityY, boolean consumed) {
		return a && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
	}

	/** Hands the pre-fling to the parent. */
	public boolean a(float velocityX, float velocityY) {
		return a && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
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
