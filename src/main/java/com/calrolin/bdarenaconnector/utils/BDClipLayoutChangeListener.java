package com.calrolin.bdarenaconnector.utils;

import android.view.View;

import com.peltevel.android.controller.OISinstreamController;

/**
 * Follows the size of an OIS clip's ad holder: when the holder's size changes, the controller is
 * asked to resize the clip. BDArenaAdvClipManager loads it by reflection.
 */
public class BDClipLayoutChangeListener implements View.OnLayoutChangeListener {

	private OISinstreamController controller;

	/**
	 * Keeps the controller so the layout callback and removal can reach it.
	 */
	public void addListenerOnController(OISinstreamController controller) {
		this.controller = controller;
		controller.getAdHolder().addOnLayoutChangeListener(this);
	}

	/**
	 * Call only after addListenerOnController; until then controller is null.
	 */
	public void removeListenerOnController() {
		controller.getAdHolder().removeOnLayoutChangeListener(this);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only a change of width or height resizes the clip; a move at the same size does not.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			controller.resize();
		}
	}
}
