/*
 * Displays the picture from the picture_url extra with pinch-zoom handled by PhotoViewAttacher.
 * Picasso loads the image asynchronously, and the attacher is refreshed once the drawable is set.
 */
package com.veldanex.schoolworld.activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.veldanex.schoolworld.R;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Mostra un'immagine ingrandibile a partire dall'url ricevuto nell'intent.
 */
public class PhotoViewActivity extends BaseActivity {

	PhotoViewAttacher mAttacher;
	ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view);

		this.mImageView = (ImageView)findViewById(R.id.photo);
		// The attacher wraps the view before loading starts, so it already exists when the success
		// callback calls update().
		this.mAttacher = new PhotoViewAttacher(mImageView);

		// Carico l'immagine a partire dall'url ricevuto nell'intent.
		String imageUrl = getIntent().getStringExtra("picture_url");
		Picasso.with(this)
				.load(imageUrl)
				.fit()
				.centerCrop()
				.into(mImageView, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						// update() makes the attacher recompute its zoom and pan bounds for the
						// drawable that was just set.
						mAttacher.update();
					}

					@Override
					public void onError() {}
				});
	}
}
