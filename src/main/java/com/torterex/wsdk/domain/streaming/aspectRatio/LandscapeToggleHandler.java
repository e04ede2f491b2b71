package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.wsdk.R;

/**
 * extends AspectRatioHandler to provide a fit-height handler for landscape layouts and fit-width for portrait
 *
 */
public class LandscapeToggleHandler extends AspectRatioHandler {
	/**
	 * The delegates share this container and surface, but each keeps its own mode.
	 */
	private FitHeightHandler fitHeightHandler;
	private FitWidthHandler fitWidthHandler;
	private Context context;
	
	/**
	 * constructor
	 * @param container view acting as the container for the surface view
	 * @param surface View for which layout will be applied and updated to meet aspect ratio requirements
	 */
	public LandscapeToggleHandler(final View container, final View surface) {
		super(container, surface);
		fitHeightHandler = new FitHeightHandler(container, surface);
		fitWidthHandler = new FitWidthHandler(container, surface);
		context = surface.getContext();
	}

	@Override
	protected void applyLayoutParams(ViewGroup.LayoutParams layoutParams, int cw, int ch) {
		// Read on every layout, so the resource value follows the current configuration.
		final boolean isLandscape = context.getResources().getBoolean(R.bool.is_landscape);
		if (isLandscape) {
			fitHeightHandler.applyLayoutParams(layoutParams, cw, ch);
		} else {
			fitWidthHandler.applyLayoutParams(layoutParams, cw, ch);
		}
	}
	
	@Override
	public void setMode(Mode mode) {
		// The delegates read their own mode field, so every setMode() must reach all three.
		super.setMode(mode);
		fitHeightHandler.setMode(mode);
		fitWidthHandler.setMode(mode);
	}

}
