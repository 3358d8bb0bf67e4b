/*
 * A RelativeLayout that paints a drawable over the system window insets at its edges. The drawable
 * comes from insetForeground in the ScrimInsetsFrameLayout styleable. fitSystemWindows keeps a
 * copy of the insets and turns drawing on only when that drawable exists. draw then paints
 * children first and the scrim last in four strips. Window attachment sets and clears the
 * drawable's callback.
 */
package us.belberen.ukrainemaps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A custom RelativeLayout that sets a scrim over insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

	/**
	 * Null until the first fitSystemWindows call, so no scrim appears before then.
	 */
	private Rect insets;
	private Drawable scrimDrawable;
	private Rect drawBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout,
				defStyle,
				0);

		if (array != null) {
			scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
			array.recycle();
			// Drawing stays off until insets arrive.
			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null) {
			if (scrimDrawable != null) {
				int count = canvas.save();
				// The scroll offset is undone so the strips stay on screen edges.
				canvas.translate(getScrollX(), getScrollY());
				// Top
				drawBounds.set(0, 0, width, insets.top);
				scrimDrawable.setBounds(drawBounds);
				scrimDrawable.draw(canvas);

				// Bottom
				drawBounds.set(0, height - insets.bottom, width, height);
				scrimDrawable.setBounds(drawBounds);
				scrimDrawable.draw(canvas);

				// Left
				drawBounds.set(0, insets.top, insets.left, height - insets.bottom);
				scrimDrawable.setBounds(drawBounds);
				scrimDrawable.draw(canvas);

				// Right
				drawBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
				scrimDrawable.setBounds(drawBounds);
				scrimDrawable.draw(canvas);

				canvas.restoreToCount(count);
			}
		}

	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Super is not called, so no padding is applied, and returning true consumes the insets.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Allows drawable animation to invalidate this view. The callback is removed on
			// detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {
	}
}
