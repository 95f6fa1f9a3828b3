/*
 * Computes one scale factor that fits both sides and resizes with filtering. It hands back the
 * original bitmap untouched when it already fits.
 */
package com.veldanex.schoolworld.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that scales a picture down, keeping its proportions, to fit within
 * maxWidth x maxHeight.
 */
public class BitmapTransform implements Transformation {

    private final int maxWidth;
    private final int maxHeight;

    public BitmapTransform(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The smaller ratio bounds both sides. For example, 2000x1000 into 800x800 gives min(0.4,
        // 0.8) = 0.4, so the result is 800x400.
        float scale = Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight());
        // A picture already within bounds is returned as is and is never enlarged.
        if (scale >= 1) {
            return source;
        }
        // Math.max keeps each side at least 1 pixel for very thin pictures.
        Bitmap result = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        // The source is recycled because a new bitmap is returned in its place, as Picasso
        // requires.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The key encodes the bounds, so Picasso's cache keeps results of different sizes apart.
        return maxWidth + "x" + maxHeight;
    }
}
