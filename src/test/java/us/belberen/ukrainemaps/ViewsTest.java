/*
 * Checks the app's custom views against small recording helpers: a canvas that keeps the
 * rectangles drawn and reports a fixed texture limit, a WebView shadow that keeps the y of each
 * touch, and a parent that takes vertical nested scrolls and consumes half of each pre-scroll.
 * Touches are fed straight to onTouchEvent, and the scrim test runs each layout type with and
 * without a scrim colour.
 */
package us.belberen.ukrainemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The app's own views: nested scrolling, scrims over insets and the texture size check. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * A new activity per test instance, used as the context and window for the views.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/** A canvas that records the rectangles drawn on it. */
	static class TestCanvas extends Canvas {
		final List<Rect> rects = new ArrayList<>();
		/**
		 * Lets a test choose whether the draw looks hardware accelerated.
		 */
		final boolean hardware;

		TestCanvas(boolean hardware) {
			this.hardware = hardware;
		}

		@Override
		public void drawRect(Rect rect, Paint paint) {
			rects.add(new Rect(rect));
		}

		@Override
		public boolean isHardwareAccelerated() {
			return hardware;
		}

		@Override
		public int getMaximumBitmapWidth() {
			// These limits, 4096 by 2048, are what the texture size test expects to find recorded.
			return 4096;
		}

		@Override
		public int getMaximumBitmapHeight() {
			return 2048;
		}
	}

	/** Records where each touch reaches the WebView. */
	@Implements(WebView.class)
	public static class TouchRecordingWebView extends ShadowWebView {
		/**
		 * Static, so it is shared by every WebView for the rest of the run; only one test reads
		 * it.
		 */
		static final List<Float> touches = new ArrayList<>();

		@Implementation(methodName = "onTouchEvent")
		protected boolean recordTouch(MotionEvent event) {
			touches.add(event.getY());
			return true;
		}
	}

	/** A parent that takes vertical nested scrolls, consumes half of each pre-scroll, moving the child by that, and records what it gets. */
	static class ScrollingParent extends FrameLayout {
		final List<String> calls = new ArrayList<>();

		ScrollingParent(Context context) {
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			return (axes & SCROLL_AXIS_VERTICAL) != 0;
		}

		@Override
		public void onNestedScrollAccepted(View child, View target, int axes) {
			calls.add("start");
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			calls.add("pre " + dy);
			// Half of dy, rounded toward zero, is consumed and the target is moved up by that
			// amount, so the child sees its window position change.
			consumed[1] = dy / 2;
			target.offsetTopAndBottom(-consumed[1]);
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
		}

		@Override
		public void onStopNestedScroll(View target) {
			calls.add("stop");
		}
	}

	private static void touch(View view, int action, float y) {
		// Down time 0, x fixed at 10, no meta state; the event goes straight to onTouchEvent
		// without dispatch and is recycled afterwards.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	private List<String> drag(boolean nestedScrolling) {
		// A new parent per call, so each returned call list holds only this drag.
		ScrollingParent parent = new ScrollingParent(activity);
		NestedScrollWebView webView = new NestedScrollWebView(activity);
		parent.addView(webView);
		webView.setNestedScrollingEnabled(nestedScrolling);
		touch(webView, MotionEvent.ACTION_DOWN, 100);
		touch(webView, MotionEvent.ACTION_MOVE, 60);
		touch(webView, MotionEvent.ACTION_UP, 60);
		return parent.calls;
	}

	@Test
	public void dragHandsScrollsToTheParent() {
		// Moving from 100 to 60 is a scroll of 40: the parent takes 20 in pre-scroll and the
		// remaining 20 is reported as consumed by the child with none left over; with nested
		// scrolling off the parent hears nothing.
		assertEquals(Arrays.asList("start", "pre 40", "scroll 20 0", "stop"), drag(true));
		assertEquals(Arrays.asList(), drag(false));
	}

	@Test
	@Config(shadows = TouchRecordingWebView.class)
	public void movesAfterTheParentMovedTheViewReachTheWebViewOffsetLikeTheLift() {
		ScrollingParent parent = new ScrollingParent(activity);
		NestedScrollWebView webView = new NestedScrollWebView(activity);
		parent.addView(webView);
		// Set as content so the views have window positions that the parent's offsets change.
		activity.setContentView(parent);
		touch(webView, MotionEvent.ACTION_DOWN, 100);
		touch(webView, MotionEvent.ACTION_MOVE, 60);
		touch(webView, MotionEvent.ACTION_MOVE, 80);
		touch(webView, MotionEvent.ACTION_UP, 80);
		// The later values 40, 60 and 60 are the raw 60, 80 and 80 less 20, the lift the parent
		// applied on the first move.
		assertEquals(Arrays.asList(100f, 40f, 60f, 60f), TouchRecordingWebView.touches);
	}

	@Test
	public void scrimsPaintTheInsetBandsOnly() throws Exception {
		AttributeSet scrim = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
		AttributeSet none = null;
		// Insets of 5, 10, 5 and 20 on a 100 by 200 view give a top band 10 high, a bottom band
		// from 180, and side bands 5 wide between them.
		WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 10, 5, 20)).build();
		for (Class<?> type : Arrays.asList(ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class)) {
			for (AttributeSet attrs : Arrays.asList(scrim, none)) {
				ViewGroup view = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class).newInstance(activity, attrs);
				view.layout(0, 0, 100, 200);
				view.dispatchApplyWindowInsets(insets);
				// Without the scrim attribute the view must skip drawing and paint nothing.
				assertEquals(type.getSimpleName(), attrs == none, view.willNotDraw());

				TestCanvas canvas = new TestCanvas(false);
				view.draw(canvas);
				List<Rect> bands = attrs == none ? Arrays.asList() : Arrays.asList(new Rect(0, 0, 100, 10),
						new Rect(0, 180, 100, 200), new Rect(0, 10, 5, 180), new Rect(95, 10, 100, 180));
				assertEquals(type.getSimpleName(), bands, canvas.rects);
			}
		}
	}

	@Test
	public void firstHardwareDrawRecordsTheMaximumTextureSize() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
		// The layout must draw until it sees a hardware canvas, then record that canvas's limits
		// into the shared static fields and stop drawing.
		assertFalse(layout.willNotDraw());
		layout.draw(new TestCanvas(true));
		assertEquals(4096, TextureSizeLimits.maxWidth);
		assertEquals(2048, TextureSizeLimits.maxHeight);
		assertTrue(layout.willNotDraw());
	}
}
