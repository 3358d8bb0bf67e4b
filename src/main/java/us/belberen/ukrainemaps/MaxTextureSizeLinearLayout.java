/*
 * Records the canvas's maximum bitmap width and height into TextureSizeLimits when it draws on a
 * hardware-accelerated canvas, then turns its own drawing off.
 */
package us.belberen.ukrainemaps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear Layout that checks the maximum texture size on draw.
 */ 
public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so drawing must be enabled for the check to run.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				canvas.isHardwareAccelerated()) {
			TextureSizeLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureSizeLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}

		// Drawing is switched off after the first pass, even when nothing was recorded.
		setWillNotDraw(true);
	}

}
