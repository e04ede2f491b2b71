package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract class implementing aspect ratio support.  Classes inheriting from this class
 * provide a way to adjust the layout parameters for a view based on a specified ratio
 * type (e.g., 4:3, 16:9, etc).
 *
 */
public abstract class AspectRatioHandler {

	/**
	 * Each mode holds its width and height parts. With RATIO_UNKNOWN the fit handlers compute 0/0,
	 * which casts to a size of 0.
	 */
	public enum Mode {
		RATIO_UNKNOWN(0,0),
	    RATIO_16_9(16,9),
	    RATIO_4_3(4,3);
		
		private int width;
		private int height;
		
		private Mode(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		public int getWidth() {
			return this.width;
		}
		
		public int getHeight() {
			return this.height;
		}
		
	}
	
	// video container view
	protected View surfaceContainer;
	
	// video surface view
	protected View surface;
	
	// aspect ratio mode context
	protected Mode aspectRatioMode;
	
	/**
	 * aspectRatioMode is null until setMode() or selectMode() is called. The subclasses
	 * dereference it during layout.
	 */
	public AspectRatioHandler(final View surfaceContainer, final View surface) {
		this.surfaceContainer = surfaceContainer;
		this.surface = surface;
	}
	
	// abstract function for updating a view layout
	protected abstract void applyLayoutParams(ViewGroup.LayoutParams layoutParams, int cw, int ch);
	
	/**
	 * updates a view layout based on the surface container view dimensions
	 */
	public void updateSurfaceLayout() {
		final ViewGroup.LayoutParams params = surface.getLayoutParams();
		// Usable size inside padding; for example, a width of 1080 with 20 padding on each side
		// gives 1040.
		final int cw = surfaceContainer.getWidth()
				- surfaceContainer.getPaddingLeft()
				- surfaceContainer.getPaddingRight();
		final int ch = surfaceContainer.getHeight()
				- surfaceContainer.getPaddingTop()
				- surfaceContainer.getPaddingBottom();
		
		applyLayoutParams(params, cw, ch);

		// Setting the params again is what asks the view to lay out with the new size.
		surface.setLayoutParams(params);

	}
	
	/**
	 * sets the aspect ratio mode
	 * @param mode Mode value
	 */
	public void setMode(Mode mode) {
		this.aspectRatioMode = mode;
	}
	
	/**
	 * sets the aspect ratio mode based on the width and height with the following logic:
	 * if the ratio is greater than 1.4 then use RATIO_16_9 else use RATIO_4_3.
	 * @param width width of the content to use for ratio calculation
	 * @param height height of the content to use for ratio calculation
	 */
	public void selectMode(int width, int height) {
		// 16/9 is about 1.78 and 4/3 about 1.33, so 1.4 splits them. A height of 0 gives infinity
		// (16:9), or NaN for 0/0 (4:3).
		final float mediaRatio = (float)width / (float)height;
		if (mediaRatio > 1.4f) { // use 16:9
			setMode(Mode.RATIO_16_9);
		} else {
			setMode(Mode.RATIO_4_3);
		}
	}
}
