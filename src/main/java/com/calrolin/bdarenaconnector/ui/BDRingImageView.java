/*
 * Draws the host image, then a stroked arc over it that starts at the top and runs clockwise. The
 * arc's length follows the percentage given to setPerc, which redraws the view.
 */
package com.calrolin.bdarenaconnector.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

/**
 * A ring around an achievement's icon, drawn for the share of it that is complete.
 */
public class BDRingImageView extends ImageView {

	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float percent;

	public BDRingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ring.setStyle(Paint.Style.STROKE);
		// The stroke is 4dp, so at density 2 it is 8px wide.
		ring.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	/** From 0 to 100. */
	public void setPerc(float percent) {
		this.percent = percent;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int color = BDArenaUISettings.getAchievementsPercentageRingColor();
		// A configured colour of -1 means none is set, so the colour resource is used instead.
		ring.setColor(color != -1 ? color : getResources().getColor(BDArenaUISettings.getAchievementsPercentageRingColorResource()));
		float inset = ring.getStrokeWidth() / 2;
		// The sweep is percent × 3.6 degrees, so 25 gives 90 and 100 a full circle. The rect is
		// inset by half the stroke so the stroke stays inside the view.
		canvas.drawArc(new RectF(inset, inset, getWidth() - inset, getHeight() - inset), -90, percent * 3.6f, false, ring);
	}
}
