/*
 * Draws an ImageView's content clipped to the largest centred circle. On top come an optional ring
 * at its edge and, after enableChange, a small white dot near the lower right. The picture can
 * come from a URL through Picasso, from a resource or from a bitmap. The ring paint and the clip
 * path are fields, so every draw reuses them.
 */
package com.calrolin.bdarenaconnector.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * A player's picture in a circle with a coloured ring; on the forms it also shows a mark that the
 * picture can be changed.
 */
public class BDCircleImageView extends ImageView {

	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();
	private int ringSize;
	private boolean changeEnabled;

	public BDCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ring.setStyle(Paint.Style.STROKE);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setCircleColor(int color) {
		ring.setColor(color);
		invalidate();
	}

	/** The ring's width in dp. */
	public void setRingSize(int ringSize) {
		this.ringSize = ringSize;
		// The width is converted from dp to pixels: 3 dp at density 2 gives a 6 px stroke.
		ring.setStrokeWidth(ringSize * getResources().getDisplayMetrics().density);
		invalidate();
	}

	public void enableChange() {
		changeEnabled = true;
		invalidate();
	}

	public void setImageUrl(String url, int width, int height) {
		Picasso.with(getContext()).load(url).resize(width, height).centerCrop().into(this);
	}

	public void setDefaultImage(int resId) {
		setImageResource(resId);
	}

	public void setImageFromPath(Bitmap bitmap, int width, int height) {
		setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius fits the shorter side, so a 120x100 view gives 50.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		// The ring is drawn after restore, so the clip does not cut it. It is inset by half the
		// stroke to stay inside the circle: radius 50 with a 6 px stroke is drawn at 47.
		if (ringSize > 0) {
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - ring.getStrokeWidth() / 2, ring);
		}
		if (changeEnabled) {
			Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
			mark.setColor(Color.WHITE);
			// The dot's radius is a sixth of the circle's.
			canvas.drawCircle(getWidth() * 0.85f, getHeight() * 0.85f, radius / 6, mark);
		}
	}
}
