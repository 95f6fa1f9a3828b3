/*
 * Starts the camera or a gallery picker for a result on behalf of an activity and turns the answer
 * into a bitmap no bigger than a requested box. Each start method stores the box and launches an
 * intent under its own request code. The activity must pass every onActivityResult call on, and
 * the loader ignores codes it did not issue. For each result it handles, the listener gets one
 * callback: either the fitted bitmap or an error.
 */
package com.veldanex.schoolworld.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * Gets a picture from the device's camera or gallery for an activity, scaled down to fit the size
 * asked for. The activity hands its onActivityResult on to the loader.
 */
public class FKDevicePhotoLoader {

    public interface FKDevicePhotoLoaderListener {
        void onPhotoLoaded(FKDevicePhotoLoader loader, Bitmap bitmap);

        void onPhotoLoadError(FKDevicePhotoLoader loader);
    }

    public static final int REQUEST_TAKE_PHOTO = 7301;
    public static final int REQUEST_GALLERY_PHOTO = 7302;

    private final Activity activity;
    private final FKDevicePhotoLoaderListener listener;
    /**
     * The box for the next result. Both stay 0 until a start method runs, and then fit returns the
     * bitmap unscaled.
     */
    private int maxWidth;
    private int maxHeight;

    public FKDevicePhotoLoader(Activity activity, FKDevicePhotoLoaderListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void startTakePhoto(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
    }

    public void startPhotoFromGallery(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        activity.startActivityForResult(gallery, REQUEST_GALLERY_PHOTO);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results meant for the activity's other requests are left to it, with no callback.
        if (requestCode != REQUEST_TAKE_PHOTO && requestCode != REQUEST_GALLERY_PHOTO) {
            return;
        }
        Bitmap bitmap = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                if (requestCode == REQUEST_TAKE_PHOTO) {
                    // Without EXTRA_OUTPUT the camera hands the picture back in the "data" extra.
                    bitmap = (Bitmap) data.getExtras().get("data");
                } else {
                    InputStream in = activity.getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (Exception e) {
                // Any failure is reported like a cancel, through onPhotoLoadError. Examples are
                // missing extras, an extra that is not a bitmap, or an unreadable URI.
                bitmap = null;
            }
        }
        if (bitmap == null) {
            listener.onPhotoLoadError(this);
        } else {
            listener.onPhotoLoaded(this, fit(bitmap));
        }
    }

    private Bitmap fit(Bitmap bitmap) {
        // a loader made for a result after its activity was recreated has no size to fit
        if (maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        // The smaller ratio keeps the aspect ratio inside both limits. For example, 4000x3000 into
        // 800x800 gives min(0.2, 0.267) = 0.2, so the result is 800x600.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Pictures already inside the box are never enlarged.
        if (scale >= 1) {
            return bitmap;
        }
        // Each side keeps at least one pixel. A 1x5000 strip fitted into 100x100 scales by 0.02,
        // so its width would otherwise round to 0, which createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
