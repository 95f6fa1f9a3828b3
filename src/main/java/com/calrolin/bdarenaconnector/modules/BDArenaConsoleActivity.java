/*
 * Hosts the SDK screens in one FragmentActivity. onCreate finds its views by name in the host
 * app's resources, builds one tab per section that BDArenaUISettings enables, and shows the
 * default tab. Each section change replaces the fragment in content_fragment and records it as the
 * current one. The profile forms reach back into this activity for the header controls, the shared
 * progress dialog and the picture picker, whose result is scaled, JPEG-encoded and handed to
 * whichever form is current.
 */
package com.calrolin.bdarenaconnector.modules;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.modules.achievements.BDAchievementsFragment;
import com.calrolin.bdarenaconnector.modules.me.BDMeEditProfileFragment;
import com.calrolin.bdarenaconnector.modules.me.BDMeFragment;
import com.calrolin.bdarenaconnector.modules.me.BDProfileRegistrationFragment;
import com.calrolin.bdarenaconnector.ui.images.ImageFetcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The console that hosts the SDK's screens: a header with a left button, a title and a right
 * button, a tab for each section BDArenaUISettings shows (Me, Achievements), and the screen of
 * the current section. Its resources are looked up by name in the host app.
 */
public class BDArenaConsoleActivity extends FragmentActivity {

	/**
	 * Request code of the gallery pick; onActivityResult uses it to ignore every other result.
	 */
	private static final int REQUEST_IMAGE = 4101;

	/** Shown by the screens while a call is running. */
	public static ProgressDialog progressDialog;
	public ImageFetcher mImageFetcher;

	private Button leftBTN;
	private Button rightBTN;
	private TextView centerTV;
	private Fragment currentFragment;

	/**
	 * Resolves a resource by name in the host package. getIdentifier returns 0 when nothing has
	 * that name.
	 */
	private int res(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(res("bdarenaconnector_console_layout", "layout"));
		leftBTN = (Button) findViewById(res("leftButton", "id"));
		rightBTN = (Button) findViewById(res("rightButton", "id"));
		centerTV = (TextView) findViewById(res("centerTitle", "id"));
		// The static dialog is rebuilt in each onCreate, so it belongs to the most recently
		// created console.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		mImageFetcher = new ImageFetcher(this);

		// The order of these additions fixes the tab order, and with it the meaning of the default
		// index: Me first, then Achievements.
		final List<String> sections = new ArrayList<String>();
		if (BDArenaUISettings.showsMeSection()) {
			sections.add("me");
		}
		if (BDArenaUISettings.showsAchievementsSection()) {
			sections.add("achievements");
		}
		ViewGroup tabBar = (ViewGroup) findViewById(res("tabBar", "id"));
		for (final String section : sections) {
			Button tab = new Button(this);
			tab.setText(res("console_tabbar_item_caption_" + section, "string"));
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSection(section);
				}
			});
			tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		// Skipped on restore and when no section is enabled. Otherwise the index is clamped to the
		// tabs: with two tabs, 5 gives 1.
		if (savedInstanceState == null && !sections.isEmpty()) {
			// the default tab, the first when none is set (-1)
			showSection(sections.get(Math.max(0, Math.min(BDArenaUISettings.getTabBarDefaultSelectedIndex(), sections.size() - 1))));
		}
	}

	/**
	 * Header controls are hidden and cleared before the new screen sets up its own. Any section
	 * other than "me" opens Achievements.
	 */
	private void showSection(String section) {
		leftBTN.setVisibility(View.INVISIBLE);
		rightBTN.setVisibility(View.INVISIBLE);
		centerTV.setText("");
		Fragment fragment = section.equals("me") ? new BDMeFragment() : new BDAchievementsFragment();
		getSupportFragmentManager().beginTransaction().replace(res("content_fragment", "id"), fragment).commit();
		// The recorded fragment is what onBackPressed and setPhoto test to know which screen is
		// shown.
		setCurrentFragment(fragment);
	}

	public Button getLeftBTN() {
		return leftBTN;
	}

	public Button getRightBTN() {
		return rightBTN;
	}

	public TextView getCenterTV() {
		return centerTV;
	}

	public void setCurrentFragment(Fragment fragment) {
		currentFragment = fragment;
	}

	/** From a form, back leads to the Me screen. */
	@Override
	public void onBackPressed() {
		// Forms are left by swapping back to Me, since the fragment transactions here are never
		// added to the back stack.
		if (currentFragment instanceof BDMeEditProfileFragment || currentFragment instanceof BDProfileRegistrationFragment) {
			showSection("me");
		} else {
			super.onBackPressed();
		}
	}

	/** A new picture for the form on screen: one from the gallery, or none to go back to the default. */
	public void chooseImage() {
		String[] items = {getString(res("choose_image_gallery", "string")), getString(res("choose_image_remove", "string"))};
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 opens the gallery. Item 1 gives the form an empty byte array as its saved
				// picture and leaves its image view as it is.
				if (which == 0) {
					startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE);
				} else {
					setPhoto(new byte[0], null);
				}
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null) {
			return;
		}
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			Bitmap picked = BitmapFactory.decodeStream(in);
			in.close();
			// The pick is squashed to a square photo_width pixels wide. With a 200 px dimen, an
			// 800x600 image becomes 200x200 and is stored as JPEG at quality 85.
			int size = (int) getResources().getDimension(res("photo_width", "dimen"));
			Bitmap photo = Bitmap.createScaledBitmap(picked, size, size, true);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
			setPhoto(jpeg.toByteArray(), photo);
		} catch (Exception e) {
			showAlertDialog(getString(res("invalid_information", "string")), getString(res("image_not_loaded", "string")));
		}
	}

	/**
	 * Only the two profile forms take a picture; on any other screen the choice is dropped. The
	 * bitmap is scaled again to the same size for display.
	 */
	private void setPhoto(byte[] bytes, Bitmap photo) {
		int size = (int) getResources().getDimension(res("photo_width", "dimen"));
		if (currentFragment instanceof BDMeEditProfileFragment) {
			BDMeEditProfileFragment form = (BDMeEditProfileFragment) currentFragment;
			form.setLastBytesSaved(bytes);
			if (photo != null) {
				form.getPhotoImage().setImageFromPath(photo, size, size);
			}
		} else if (currentFragment instanceof BDProfileRegistrationFragment) {
			BDProfileRegistrationFragment form = (BDProfileRegistrationFragment) currentFragment;
			form.setLastBytesSaved(bytes);
			if (photo != null) {
				form.getPhotoImage().setImageFromPath(photo, size, size);
			}
		}
	}

	/**
	 * The single OK button only dismisses the dialog.
	 */
	public void showAlertDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
