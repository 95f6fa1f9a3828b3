/*
 * Clips the drawn image to a rounded rectangle that fills the view. When setRingborder(true) was
 * called, it also strokes a 2dp border along the same outline.
 */
package com.calrolin.bdarenaconnector.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon with rounded corners, with an optional border.
 */
public class BDRoundedImageView extends ImageView {

	private final Path clip = new Path();
	private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean ringBorder;

	public BDRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setRingborder(boolean ringBorder) {
		this.ringBorder = ringBorder;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The corner radius is a sixth of the shorter side, so a 120×90 view gets 15px.
		float corner = Math.min(getWidth(), getHeight()) / 6f;
		RectF bounds = new RectF(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(bounds, corner, corner, Path.Direction.CW);
		canvas.save();
		// The clip is set before super.onDraw, so the image itself is cut to the rounded shape.
		canvas.clipPath(clip);
		super.onDraw(canvas);
		// Restoring drops the clip, so the border is drawn unclipped.
		canvas.restore();
		if (ringBorder) {
			canvas.drawRoundRect(bounds, corner, corner, border);
		}
	}
}
