/*
 * Builds the screen where the local player edits nickname, password, photo, age and gender, and
 * sends those values to BDArenaConnector.updateLocalPlayerProfileWithNickname. onCreateView styles
 * the views from BDArenaUISettings and fills them either from the local player data or from edits
 * already held in the fragment's fields. It also turns the host activity's left and right buttons
 * into cancel and save. Gender and age are picked through BDListDialog callbacks that arrive in
 * onItemSelected, and a new password first asks for the old one through BDOldPasswordDialog, which
 * calls onPasswordInsert. The inner Observer ends a save by going back on success or by showing an
 * alert on failure.
 */
package com.calrolin.bdarenaconnector.modules.me;

import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.ui.BDCircleImageView;
import com.calrolin.bdarenaconnector.ui.animation.BDAnimationManager;
import com.calrolin.bdarenaconnector.ui.dialog.BDListDialog;
import com.calrolin.bdarenaconnector.ui.dialog.BDOldPasswordDialog;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.ArrayList;

/**
 * Serves as the click listener for its own views and as the listener for both dialog types, so the
 * dialogs report back to this instance through onItemSelected and onPasswordInsert.
 */
public class BDMeEditProfileFragment extends Fragment 
								   implements View.OnClickListener,
								   			  BDListDialog.BDListDialogListener,
								   			  BDOldPasswordDialog.BDOldPasswordDialogListener{
	
	private RelativeLayout 			photoContainer;
	private BDCircleImageView		photoImage;
	private EditText	 			nicknameEditText;
	private EditText	 			passwordEditText;
	private EditText	 			retypePasswordEditText;
	private Button	 				changePasswordButton;
	private Button	 				ageButton;
	private Button 					genderButton;
	/**
	 * Holds the photo the user picked. Null means no new photo, so the stored avatar is shown. An
	 * empty array means the photo was reset to the default image. Any other value holds encoded
	 * image bytes, which are decoded for display and sent with the save.
	 */
	private byte[] 					lastBytesSaved = null;
	/**
	 * Null until the gender is known. Once set, it outlives a view rebuild, so a gender the user
	 * picked is not overwritten by the stored one.
	 */
	private Boolean					isMale = null;
	/**
	 * Keeps the observer from being registered a second time when onCreateView runs again on this
	 * retained instance.
	 */
	private Boolean 				canRegisterObserver = true;
	/**
	 * True from the moment a save request is sent until the Observer receives either a success or
	 * a failure callback; a rebuilt view reads it to show the progress dialog again.
	 */
	private Boolean					saveInProgress = false;
	/**
	 * Holds a year, not a full date; 0 means nothing has been loaded or picked yet, and age is
	 * shown as BDUtils.getYear() minus this value.
	 */
	private int						dateOfBirth = 0;
	private BDArenaConnector		connector = BDArenaConnector.getInstance();
	
	/**
	 * A single instance is kept so that onDestroy unregisters the same object that onCreateView
	 * registered.
	 */
	private BDArenaConnectorAdapter observer = new Observer();

	/**
	 * Every layout, id, string, dimen and drawable is resolved by name with getIdentifier against
	 * the host activity's package, so the host app must ship resources with exactly these names.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// An id that is not found resolves to 0, and inflating with 0 fails, so this layout name
		// is required.
		int resID = getResources().getIdentifier("bdarenaconnector_me_editform_layout", "layout", getActivity().getPackageName());
		View rootView = (View) inflater.inflate(resID, container, false);
		final BDArenaPlayerData info = BDArenaConnector.getInstance().getLocalPlayerData();
		
		// Any exception while styling these two labels is swallowed, so a failure here does not
		// stop the rest of the form from being built.
		try{
			resID = getResources().getIdentifier("nameTextView", "id", getActivity().getPackageName());
			TextView nameTextView = (TextView) rootView.findViewById(resID);
			nameTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
			int color;
			// The value -1 from a BDArenaUISettings getter means no custom color was set, and the
			// color resource it names is used instead; every color and background choice below
			// follows this rule.
			if(BDArenaUISettings.getUITextColor() != -1){
				color = BDArenaUISettings.getUITextColor();
			}else{
				color = getResources().getColor(BDArenaUISettings.getTextColorResource());
			}
			nameTextView.setTextColor(color);
			
			resID = getResources().getIdentifier("infoTextView", "id", getActivity().getPackageName());
			TextView infoTextView = (TextView) rootView.findViewById(resID);
			infoTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
			if(BDArenaUISettings.getUITextColor() != -1){
				color = BDArenaUISettings.getUITextColor();
			}else{
				color = getResources().getColor(BDArenaUISettings.getTextColorResource());
			}
			infoTextView.setTextColor(color);
		}catch(Exception e){
		}
		//photoImage
		resID = getResources().getIdentifier("photoContainer", "id", getActivity().getPackageName());
		// The photo container gets its click listener here, while the three buttons get theirs in
		// onActivityCreated.
		photoContainer = (RelativeLayout) rootView.findViewById(resID);
		photoContainer.setOnClickListener(this);
		
		resID = getResources().getIdentifier("photoImage", "id", getActivity().getPackageName());
		photoImage = (BDCircleImageView) rootView.findViewById(resID);

		int color;
		if(BDArenaUISettings.getAvatarImageBorderColor() != -1){
			color = BDArenaUISettings.getAvatarImageBorderColor();
		}else{
			color = getResources().getColor(BDArenaUISettings.getAvatarImageBorderColorResource());
		}
		photoImage.setCircleColor(color);
		photoImage.setRingSize(3);
		// Nothing in this file reverses this call, so the photo view stays changeable for the
		// whole screen.
		photoImage.enableChange();
		
		BDArenaPlayerData data = connector.getLocalPlayerData();
		// There are three photo cases. With no picked photo, the stored thumbnail is shown, or the
		// default image if the player is unregistered or has an empty thumbnail URL. An empty
		// array shows the default again. Any other bytes are decoded and shown.
		if(lastBytesSaved == null){
			if(connector.isLocalPlayerRegistered()){
				// The photo_width and photo_height dimens are passed through convertDpToPixel
				// before the URL is loaded at that size.
				if(data.getAvatarImageThumb().length() > 0){
					photoImage.setImageUrl(data.getAvatarImageThumb(), 
										(int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity()),
										(int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity()));
				}else{
					if(BDArenaUISettings.getDefaultAvatarImageResource() != -1){
						resID = BDArenaUISettings.getDefaultAvatarImageResource();
					}else{
						resID = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
					}
					photoImage.setDefaultImage(resID);
				}
			}else{
				if(BDArenaUISettings.getDefaultAvatarImageResource() != -1){
					resID = BDArenaUISettings.getDefaultAvatarImageResource();
				}else{
					resID = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
				}
				photoImage.setDefaultImage(resID);
			}
		}else if(lastBytesSaved.length == 0){
			// Calls the setter with the value the field already holds, only so that its
			// empty-array branch swaps in the default avatar on the new view.
			setLastBytesSaved(lastBytesSaved);
		}else{
			resID = getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName());
			int width = (int) BDUtils.convertDpToPixel(getResources().getDimension(resID), getActivity());
			resID = getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName());
			int height = (int) BDUtils.convertDpToPixel(getResources().getDimension(resID), getActivity());
			// Decodes the picked bytes again each time the view is rebuilt, since only the bytes
			// are kept and not a bitmap.
			photoImage.setImageFromPath(BitmapFactory.decodeByteArray(lastBytesSaved, 0, lastBytesSaved.length), width, height);
		}

		//nickname
		resID = getResources().getIdentifier("nicknameEditText", "id", getActivity().getPackageName());
		nicknameEditText = (EditText) rootView.findViewById(resID);
		nicknameEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
		if(BDArenaUISettings.getUITextFieldFontColor() != -1){
			color = BDArenaUISettings.getUITextFieldFontColor();
		}else{
			color = getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
		}
		nicknameEditText.setTextColor(color);
		if(BDArenaUISettings.getUITextFieldBorderColor() != -1){
			color = BDArenaUISettings.getUITextFieldBorderColor();
		}else{
			color = getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
		}
		((GradientDrawable)nicknameEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), color);
		// The nickname is refilled from the stored player data on every view build, unlike age and
		// gender, which keep their picked values.
		nicknameEditText.setText(info.getNickname());
		
		//password
		resID = getResources().getIdentifier("passwordEditText", "id", getActivity().getPackageName());
		passwordEditText = (EditText) rootView.findViewById(resID);
		passwordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
		if(BDArenaUISettings.getUITextFieldFontColor() != -1){
			color = BDArenaUISettings.getUITextFieldFontColor();
		}else{
			color = getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
		}
		passwordEditText.setTextColor(color);
		if(BDArenaUISettings.getUITextFieldBorderColor() != -1){
			color = BDArenaUISettings.getUITextFieldBorderColor();
		}else{
			color = getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
		}
		((GradientDrawable)passwordEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), color);
		
		//retype password
		resID = getResources().getIdentifier("retypePasswordEditText", "id", getActivity().getPackageName());
		retypePasswordEditText = (EditText) rootView.findViewById(resID);
		retypePasswordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
		if(BDArenaUISettings.getUITextFieldFontColor() != -1){
			color = BDArenaUISettings.getUITextFieldFontColor();
		}else{
			color = getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
		}
		retypePasswordEditText.setTextColor(color);
		if(BDArenaUISettings.getUITextFieldBorderColor() != -1){
			color = BDArenaUISettings.getUITextFieldBorderColor();
		}else{
			color = getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
		}
		((GradientDrawable)retypePasswordEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), color);
		
		//change password
		resID = getResources().getIdentifier("changePasswordButton", "id", getActivity().getPackageName());
		changePasswordButton = (Button) rootView.findViewById(resID);
		changePasswordButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		if(BDArenaUISettings.getUIButtonTextColor() != -1){
			color = BDArenaUISettings.getUIButtonTextColor();
		}else{
			color = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
		}
		changePasswordButton.setTextColor(color);
		
		// Background precedence is a whole drawable from settings first, then a drawable resource
		// id, and otherwise a tint of layer 0 of the layout's own LayerDrawable background. The
		// same order is used for the age and gender buttons below.
		if(BDArenaUISettings.getPasswordEditChangeButtonDrawable() != null){
			// View.setBackground exists only from API 16 (Jelly Bean), so older devices use the
			// deprecated setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				changePasswordButton.setBackground(BDArenaUISettings.getPasswordEditChangeButtonDrawable());
			} else {
				changePasswordButton.setBackgroundDrawable(BDArenaUISettings.getPasswordEditChangeButtonDrawable());
			}
		}else if(BDArenaUISettings.getPasswordEditChangeButtonResource() != -1){
			changePasswordButton.setBackgroundResource(BDArenaUISettings.getPasswordEditChangeButtonResource());
		}else{
			if(BDArenaUISettings.getButtonColor() != -1){
				color = BDArenaUISettings.getButtonColor();
			}else{
				color = getResources().getColor(BDArenaUISettings.getButtonColorResource());
			}
			((GradientDrawable)((LayerDrawable) changePasswordButton.getBackground()).getDrawable(0)).setColor(color);
		}
		
		//age
		resID = getResources().getIdentifier("ageButton", "id", getActivity().getPackageName());
		ageButton = (Button) rootView.findViewById(resID);
		ageButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		if(BDArenaUISettings.getUIButtonTextColor() != -1){
			color = BDArenaUISettings.getUIButtonTextColor();
		}else{
			color = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
		}
		ageButton.setTextColor(color);
		// When no year has been picked yet, the stored date of birth is loaded and the age comes
		// from info.getAge(). After a pick, the age is worked out as BDUtils.getYear() minus the
		// picked year, so a pick of BDUtils.getYear() - 20 shows an age of 20.
		if(dateOfBirth == 0){
			dateOfBirth = info.getDateOfBirth();
			resID = getResources().getIdentifier("age", "string", getActivity().getPackageName());
			ageButton.setText(getActivity().getString(resID) + ": " + info.getAge());
		}else{
			int age = BDUtils.getYear() - dateOfBirth;
			resID = getResources().getIdentifier("age", "string", getActivity().getPackageName());
			ageButton.setText(getActivity().getString(resID) + ": " + age);
		}
		
		if(BDArenaUISettings.getAgeButtonDrawable() != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ageButton.setBackground(BDArenaUISettings.getAgeButtonDrawable());
			} else {
				ageButton.setBackgroundDrawable(BDArenaUISettings.getAgeButtonDrawable());
			}
		}else if(BDArenaUISettings.getAgeButtonResource() != -1){
			ageButton.setBackgroundResource(BDArenaUISettings.getAgeButtonResource());
		}else{
			if(BDArenaUISettings.getButtonColor() != -1){
				color = BDArenaUISettings.getButtonColor();
			}else{
				color = getResources().getColor(BDArenaUISettings.getButtonColorResource());
			}
			((GradientDrawable)((LayerDrawable) ageButton.getBackground()).getDrawable(0)).setColor(color);
		}
		
		//gender check
		resID = getResources().getIdentifier("genderButton", "id", getActivity().getPackageName());
		genderButton = (Button) rootView.findViewById(resID);
		genderButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		if(BDArenaUISettings.getUIButtonTextColor() != -1){
			color = BDArenaUISettings.getUIButtonTextColor();
		}else{
			color = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
		}
		genderButton.setTextColor(color);
		// On the first build the gender comes from the player data. On later builds the kept
		// isMale wins, and setText(int) looks up the string resource directly.
		if(isMale == null){
			isMale = info.isMale();
			if(info.isMale()){
				resID = getResources().getIdentifier("gender_male", "string", getActivity().getPackageName());
				genderButton.setText(getActivity().getString(resID));
			}else{
				resID = getResources().getIdentifier("gender_female", "string", getActivity().getPackageName());
				genderButton.setText(getActivity().getString(resID));
			}
		}else{
			if(isMale){
				resID = getResources().getIdentifier("gender_male", "string", getActivity().getPackageName());
				genderButton.setText(resID);
			}else{
				resID = getResources().getIdentifier("gender_female", "string", getActivity().getPackageName());
				genderButton.setText(resID);
			}	
		}
		
		if(BDArenaUISettings.getGenderButtonDrawable() != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				genderButton.setBackground(BDArenaUISettings.getGenderButtonDrawable());
			} else {
				genderButton.setBackgroundDrawable(BDArenaUISettings.getGenderButtonDrawable());
			}
		}else if(BDArenaUISettings.getGenderButtonResource() != -1){
			genderButton.setBackgroundResource(BDArenaUISettings.getGenderButtonResource());
		}else{
			if(BDArenaUISettings.getButtonColor() != -1){
				color = BDArenaUISettings.getButtonColor();
			}else{
				color = getResources().getColor(BDArenaUISettings.getButtonColorResource());
			}
			((GradientDrawable)((LayerDrawable) genderButton.getBackground()).getDrawable(0)).setColor(color);
		}
		
		//change animation
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(0);
		fadeOut.setFillAfter(true);
		nicknameEditText.startAnimation(fadeOut);
		changePasswordButton.startAnimation(fadeOut);
		genderButton.startAnimation(fadeOut);
		ageButton.startAnimation(fadeOut);
			
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(750);
		fadeIn.setFillAfter(true);
		nicknameEditText.startAnimation(fadeIn);
		changePasswordButton.startAnimation(fadeIn);
		genderButton.startAnimation(fadeIn);
		ageButton.startAnimation(fadeIn);
		
		((BDArenaConsoleActivity)getActivity()).getLeftBTN().setVisibility(View.VISIBLE);
		resID = getResources().getIdentifier("cancel", "string", getActivity().getPackageName());
		((BDArenaConsoleActivity)getActivity()).getLeftBTN().setText(getResources().getString(resID));
		((BDArenaConsoleActivity)getActivity()).getLeftBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
		((BDArenaConsoleActivity)getActivity()).getLeftBTN().setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.VISIBLE);
		resID = getResources().getIdentifier("save", "string", getActivity().getPackageName());
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setText(getResources().getString(resID));
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
			
			// Save runs validateField first. With a new password typed, it only opens the
			// old-password dialog, and the request is sent later from onPasswordInsert. With no
			// new password, it sends the request at once, passing null for both password
			// arguments.
			public void onClick(View v) {
				if(validateField(nicknameEditText.getText().toString(), passwordEditText.getText().toString(), retypePasswordEditText.getText().toString())){
					
					if(passwordEditText.getText().toString().length() > 0){
						BDOldPasswordDialog dialog = BDOldPasswordDialog.newInstance(BDMeEditProfileFragment.this);
						dialog.show(getChildFragmentManager(), "DIALOG_PASSWORD");
					}else{
						// This flag is set before the request is sent so that a view rebuilt while
						// the request is running shows the progress dialog again.
						saveInProgress = true;
						BDArenaConsoleActivity.progressDialog.show();
						BDArenaConnector.getInstance().updateLocalPlayerProfileWithNickname(nicknameEditText.getText().toString(), 
																								null, 
																								null, 
																								dateOfBirth, 
																								isMale, 
																								lastBytesSaved);
					}
				}
			}
		});
		// onCreateView runs again for the same retained instance, so this flag allows only one
		// registration; onDestroy does not reset the flag.
		if(canRegisterObserver){
			BDArenaConnector.getInstance().registerEventsObserver(observer);
			canRegisterObserver = false;
		}
		
		// Shows the progress dialog again when the view is rebuilt while a save is still waiting
		// for an Observer callback.
		if(saveInProgress){
			BDArenaConsoleActivity.progressDialog.show();
		}
		// A retained instance keeps the picked photo, year, gender and save state across activity
		// recreation, and this is why those fields are checked for earlier values above.
		setRetainInstance(true);
		return rootView;
	}

	/**
	 * The button listeners are attached here, after the views exist, while the photo container got
	 * its listener in onCreateView.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//onClickListener
		changePasswordButton.setOnClickListener(this);
		ageButton.setOnClickListener(this);
		genderButton.setOnClickListener(this);
	}
	
	/**
	 * Empties the shared activity buttons and gives them no-op listeners, so that clicks after
	 * this screen closes do not reach this fragment. It also removes the observer so that later
	 * profile results are not delivered here.
	 */
	public void onDestroy() {
		super.onDestroy();
		((BDArenaConsoleActivity)getActivity()).getLeftBTN().setVisibility(View.INVISIBLE);
		((BDArenaConsoleActivity)getActivity()).getLeftBTN().setText("");
		((BDArenaConsoleActivity)getActivity()).getLeftBTN().setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				//DO NOTHING
			}
		});
		
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.INVISIBLE);
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setText("");
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				//DO NOTHING
			}
		});
		BDArenaConnector.getInstance().unregisterEventsObserver(observer);
	}

	public void onClick(View v) {
		// The photo click only asks the activity to choose an image, and this method does nothing
		// more with the result.
		if(v == photoContainer){
			((BDArenaConsoleActivity)getActivity()).chooseImage();
		}
 		// This is a separate if, not an else-if, so a photo click is still checked against the
 		// other branches, which it cannot match.
 		if(v == changePasswordButton){
			// Animates the change-password button with flag false and both password fields with
			// flag true over 1000, while onCreateView never animates the two password fields.
			BDAnimationManager.doAlphaAnimation(changePasswordButton, 1000, false);
			BDAnimationManager.doAlphaAnimation(passwordEditText, 1000, true);
			BDAnimationManager.doAlphaAnimation(retypePasswordEditText, 1000, true);
		}
		else if(v == genderButton){
			// The list order is male then female, and onItemSelected matches the chosen item
			// against the female string.
			ArrayList<String> genderList = new ArrayList<String>();
			genderList.add(getString(getResources().getIdentifier("gender_male", "string", getActivity().getPackageName())));
			genderList.add(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName())));
			BDListDialog dialog = BDListDialog.newInstance(this, genderList);
			dialog.show(getChildFragmentManager(), "DIALOG_GENDER");
		}else if(v == ageButton){
			// Selecting an age range opens a second list of years under the tag DIALOG_AGE_RANGE,
			// and only a pick from that second list changes the stored year.
			ArrayList<String> genderList = new ArrayList<String>();
			genderList.add(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())));
			genderList.add(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())));
			genderList.add(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())));
			genderList.add(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())));
			BDListDialog dialog = BDListDialog.newInstance(this, genderList);
			dialog.show(getChildFragmentManager(), "DIALOG_AGE_RANGE");
		}
	}

	/**
	 * The tag tells apart the three dialogs this fragment shows, because each one reports back
	 * through this single method.
	 */
	public void onItemSelected(String tag, String item) {
		if(tag.equals("DIALOG_GENDER")){
			// Only an exact match with the female string sets false, so any other item, including
			// the male string, sets true.
			if(item.equals(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName())))){
				isMale = false;
			}else{
				isMale = true;
			}
			genderButton.setText(item);
		}else if(tag.equals("DIALOG_AGE_RANGE")){
			ArrayList<String> genderList = new ArrayList<String>();
			if(item.equals(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())))){
				// With Y as BDUtils.getYear(), this lists years Y-6 down to Y-14, so the ages are
				// 6 to 14.
				for(int i = BDUtils.getYear() - 6; i > (BDUtils.getYear() - 15); i--){
					genderList.add(""+i);
				}
			}else if(item.equals(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())))){
				// Lists years Y-15 down to Y-34, since the loop stops when i is no longer greater
				// than Y-35; the ages are 15 to 34.
				for(int i = BDUtils.getYear() - 15; i > (BDUtils.getYear() - 34) - 1; i--){
					genderList.add(""+i);
				}
			}else if(item.equals(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())))){
				// Lists years Y-35 down to Y-54, so the ages are 35 to 54.
				for(int i = BDUtils.getYear() - 35; i > (BDUtils.getYear() - 54) - 1; i--){
					genderList.add(""+i);
				}
			}else if(item.equals(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())))){
				// Lists Y-55 down to Y-98, so ages 55 to 98.
				for(int i = BDUtils.getYear() - 55; i > (BDUtils.getYear() - 99); i--){
					genderList.add(""+i);
				}
			}
			// Opens the year list under DIALOG_AGE, so the pick comes back into the branch below.
			// An item that matches no range opens an empty list.
			BDListDialog dialog = BDListDialog.newInstance(this, genderList);
			dialog.show(getChildFragmentManager(), "DIALOG_AGE");
		}else if(tag.equals("DIALOG_AGE")){
			// Integer.valueOf works here because every item in the DIALOG_AGE list is a year built
			// from an int above.
			dateOfBirth = Integer.valueOf(item);
			int age = BDUtils.getYear() - dateOfBirth;
			ageButton.setText(getActivity().getString(getResources().getIdentifier("age", "string", getActivity().getPackageName())) + ": " + age);
		}
	}
	
	/**
	 * Returns true when the input can be submitted. A typed password must match the retype field,
	 * and the nickname must not be empty.
	 */
	public boolean validateField(String nickname, String password, String retypePassword){
		// Only the first failing check shows an alert: a password mismatch is reported before a
		// missing nickname. An empty password skips the match check, so the retype field is then
		// ignored.
		boolean anErrorOccured = false;
		if (password.length() > 0){
			if(!password.equals(retypePassword)){
				((BDArenaConsoleActivity)getActivity()).showAlertDialog(getActivity().getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getActivity().getString(getResources().getIdentifier("password_match", "string", getActivity().getPackageName())));
				anErrorOccured = true;
			}
		}
		// Skipping this check after a mismatch keeps a single alert on screen, even when the
		// nickname is also empty.
		if (!anErrorOccured && nickname.length() <= 0){
			((BDArenaConsoleActivity)getActivity()).showAlertDialog(getActivity().getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getActivity().getString(getResources().getIdentifier("nickname_missing", "string", getActivity().getPackageName())));
			anErrorOccured = true;
		}
		return !anErrorOccured;
	}

	/**
	 * It is an inner class, so its callbacks clear the fragment's saveInProgress and use its host
	 * activity directly.
	 */
	private class Observer extends BDArenaConnectorAdapter{

		@Override
		public void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData localPlayerData) {
			saveInProgress = false;
			BDArenaConsoleActivity.progressDialog.dismiss();
			// On success the screen closes through the activity's back handling. Because the
			// observer is registered only once, the result is handled here even if the view was
			// rebuilt after the request was sent.
			getActivity().onBackPressed();
		}

		@Override
		public void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(BDArenaError error) {
			saveInProgress = false;
			int resID;
			String message;
			// The switch maps each listed error code to a string resource by name, and any code
			// not listed falls through to error_description_internal. The alert title is the same
			// for every code.
			int code = error.getCode();
			String title = "";
			BDArenaConsoleActivity.progressDialog.dismiss();
			switch (code) {
				case -1009:
					resID = getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName());
					message = getString(resID);
					break;
				case 400:
					resID = getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName());
					message = getString(resID);
					break;
				case 405:
					resID = getResources().getIdentifier("error_description_old_password_missing", "string", getActivity().getPackageName());
					message = getString(resID);
					break;
				case 406:
					resID = getResources().getIdentifier("error_description_old_password_wrong", "string", getActivity().getPackageName());
					message = getString(resID);
					break;
				case 403:
					resID = getResources().getIdentifier("error_description_nickname_already_in_use", "string", getActivity().getPackageName());
					message = getString(resID);
					break;
				case 404:
					resID = getResources().getIdentifier("error_description_email_already_in_use", "string", getActivity().getPackageName());
					message = getString(resID);
					break;
				case 401:
					resID = getResources().getIdentifier("error_description_player_not_found", "string", getActivity().getPackageName());
					message = getString(resID);
					break;
				case 411:
					resID = getResources().getIdentifier("error_description_player_not_registered_yet", "string", getActivity().getPackageName());
					message = getString(resID);
					break;
				case 402:
					resID = getResources().getIdentifier("error_description_player_already_registered", "string", getActivity().getPackageName());
					message = getString(resID);
					break;
				default:
				resID = getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName());
				message = getString(resID);	
				break;
			}
			title = getString(getResources().getIdentifier("alert_update_error_title", "string", getActivity().getPackageName()));
			((BDArenaConsoleActivity) getActivity()).showAlertDialog(title, message);
		}
		
	}

	/**
	 * Called by BDOldPasswordDialog with the old password. It sends the new password together with
	 * the old one. As on the no-password path, saveInProgress is set.
	 */
	public void onPasswordInsert(String password) {
		// The password from the dialog is sent as the old password, next to the new one from
		// passwordEditText. The retype field was already checked against it in validateField.
		saveInProgress = true;
		BDArenaConsoleActivity.progressDialog.show();
		BDArenaConnector.getInstance().updateLocalPlayerProfileWithNickname(nicknameEditText.getText().toString(), 
																				passwordEditText.getText().toString(), 
																				password, 
																				dateOfBirth, 
																				isMale, 
																				lastBytesSaved);
	}

	/**
	 * Exposes the photo view so that code outside this fragment can set the image on it.
	 */
	public BDCircleImageView getPhotoImage() {
		return photoImage;
	}

	/**
	 * Returns the same array the fragment holds, and the save sends that array as well.
	 */
	public byte[] getLastBytesSaved() {
		return lastBytesSaved;
	}

	public void setLastBytesSaved(byte[] lastBytesSaved) {
		// Null is stored without any view change. An empty array also shows the default avatar
		// right away. The array is stored in every case, so the next save sends whatever was
		// passed here.
		if(lastBytesSaved != null && lastBytesSaved.length == 0){
			int resID;
			if(BDArenaUISettings.getDefaultAvatarImageResource() != -1){
				resID = BDArenaUISettings.getDefaultAvatarImageResource();
			}else{
				resID = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
			}
			photoImage.setDefaultImage(resID);
		}
		this.lastBytesSaved = lastBytesSaved;
	}
}
