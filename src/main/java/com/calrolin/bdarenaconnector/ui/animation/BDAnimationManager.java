package com.calrolin.bdarenaconnector.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades views in and out.
 */
public class BDAnimationManager {

	/** Fading in makes the view visible first; fading out leaves it gone, so it takes no taps. */
	public static void doAlphaAnimation(final View view, int durationMs, final boolean fadeIn) {
		// Visibility changes at once, before the fade starts, so taps stop or start straight away.
		AlphaAnimation animation = new AlphaAnimation(fadeIn ? 0f : 1f, fadeIn ? 1f : 0f);
		animation.setDuration(durationMs);
		if (fadeIn) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
		view.startAnimation(animation);
	}
}
