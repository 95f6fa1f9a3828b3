package com.calrolin.bdarenaconnector.ui.images;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads pictures from their URLs into views at a given size, with a picture shown while loading.
 * Picasso does the fetching and caching.
 */
public class ImageFetcher {

	private final Context context;
	private int loadingImage;
	private int imageSize;

	public ImageFetcher(Context context) {
		this.context = context;
	}

	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void setImageSize(int sizePx) {
		imageSize = sizePx;
	}

	public void loadImage(Object url, ImageView imageView) {
		// Any object is loaded by its text form, so a null url becomes the text "null".
		com.squareup.picasso.RequestCreator request = Picasso.with(context).load(String.valueOf(url));
		if (loadingImage != 0) {
			// A resource id of 0 means no loading picture.
			request.placeholder(loadingImage);
		}
		if (imageSize > 0) {
			// A size of 0 or less keeps the picture's own size. Otherwise it is cropped to a
			// square of that many pixels.
			request.resize(imageSize, imageSize).centerCrop();
		}
		request.into(imageView);
	}
}
