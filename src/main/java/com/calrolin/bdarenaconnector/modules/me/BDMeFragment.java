/*
 * Builds the player's "me" screen: nickname, an age and gender line, an avatar, and two buttons
 * whose roles depend on registration (login and register, or logout and edit profile). Layout,
 * views and strings are looked up by name in the host package. Colours, typefaces and backgrounds
 * come from BDArenaUISettings, with -1 or null meaning "fall back to a resource". Login, logout
 * and password reset go out through BDArenaConnector while the host's shared progress dialog is
 * shown. Results come back to the inner Observer, registered in onActivityCreated and unregistered
 * in onDestroyView, which refreshes the views and dismisses the dialog. The login and reset
 * dialogs call back through their listener interfaces, and tmpEmail carries a typed email from a
 * login attempt to a retry.
 */
package com.calrolin.bdarenaconnector.modules.me;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.ui.BDCircleImageView;
import com.calrolin.bdarenaconnector.ui.dialog.BDLoginDialog;
import com.calrolin.bdarenaconnector.ui.dialog.BDResetPasswordDialog;
import com.calrolin.bdarenaconnector.utils.BDUtils;

/**
 * Must be hosted by BDArenaConsoleActivity: getActivity() is cast to it to reach its right button,
 * its static progressDialog and setCurrentFragment. One instance handles clicks on both buttons
 * and callbacks from both dialogs.
 */
public class BDMeFragment extends Fragment implements View.OnClickListener, BDLoginDialog.BDLoginDialogListener, BDResetPasswordDialog.BDResetPasswordDialogListener
{
	private TextView								nameTextView;
	private TextView								infoTextView;
	/**
	 * Created once by getObserver and kept in this field, so each view lifecycle registers and
	 * later unregisters the same object.
	 */
	private BDArenaConnectorAdapter					observer;
	private BDCircleImageView						photoImage;
	private Button									logInOutBTN;
	private Button									registerBTN;
	
	/**
	 * Captured when the fragment is constructed; other calls in this class fetch
	 * BDArenaConnector.getInstance() again.
	 */
	private BDArenaConnector						connector	= BDArenaConnector.getInstance ();
	/**
	 * Set when the fade-out starts and cleared once the first animation end has swapped the
	 * fragment, so the swap runs once per click.
	 */
	private boolean									animatingExit = false;
	/**
	 * Email from the last login submission; a failed login reopens the dialog with it. It is
	 * cleared on success and once the retry dialog is opened.
	 */
	private String									tmpEmail = null;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// getIdentifier resolves by name in the host app's package and returns 0 when no resource
		// has that name, so every named layout, id, string and dimen must exist there.
		int resID = getResources ().getIdentifier ("bdarenaconnector_me_layout", "layout", getActivity ().getPackageName ());
		View rootView = inflater.inflate (resID, container, false);
		
		resID = getResources ().getIdentifier ("photoImage", "id", getActivity ().getPackageName ());
		photoImage = (BDCircleImageView) rootView.findViewById (resID);
		
		// Each colour follows one rule: a value from BDArenaUISettings wins unless it is -1,
		// otherwise the colour resource it names is read. Opaque white is 0xFFFFFFFF, which equals
		// -1 as an int, so it is treated as unset.
		int color;
		if (BDArenaUISettings.getAvatarImageBorderColor () != -1)
			color = BDArenaUISettings.getAvatarImageBorderColor ();
		else
			color = getResources ().getColor (BDArenaUISettings.getAvatarImageBorderColorResource ());
		photoImage.setCircleColor (color);
		photoImage.setRingSize (3);
		
		resID = getResources ().getIdentifier ("nameTextView", "id", getActivity ().getPackageName ());
		nameTextView = (TextView) rootView.findViewById (resID);
		nameTextView.setTypeface (BDArenaUISettings.getBoldTypeface ());
		
		if (BDArenaUISettings.getUITextColor () != -1)
			color = BDArenaUISettings.getUITextColor ();
		else
			color = getResources ().getColor (BDArenaUISettings.getTextColorResource ());	
		nameTextView.setTextColor (color);
		
		resID = getResources ().getIdentifier ("infoTextView", "id", getActivity ().getPackageName ());
		infoTextView = (TextView) rootView.findViewById (resID);
		infoTextView.setTypeface (BDArenaUISettings.getBoldTypeface ());
		
		if (BDArenaUISettings.getUITextColor () != -1)
			color = BDArenaUISettings.getUITextColor ();
		else
			color = getResources ().getColor (BDArenaUISettings.getTextColorResource ());
		infoTextView.setTextColor (color);
		
		resID = getResources ().getIdentifier ("log_in_out_button", "id", getActivity ().getPackageName ());
		logInOutBTN = (Button) rootView.findViewById (resID);
		logInOutBTN.setTypeface (BDArenaUISettings.getNormalTypeface ());
		
		if (BDArenaUISettings.getUIButtonTextColor() != -1)
			color = BDArenaUISettings.getUIButtonTextColor();
		else
			color = getResources ().getColor (BDArenaUISettings.getButtonTextColorResource ());
		logInOutBTN.setTextColor (color);
		// Both buttons route to this fragment's onClick, which tells them apart by identity.
		logInOutBTN.setOnClickListener (this);
		
		// Background priority: a drawable from settings, then a resource id from settings, then
		// tinting the layout's own background with the button colour.
		if (BDArenaUISettings.getLoginLogoutButtonDrawable () != null)
		{
			// View.setBackground only exists from API 16; older versions use the deprecated
			// setBackgroundDrawable, which is why @SuppressLint("NewApi") is on the method.
			if (Build.VERSION.SDK_INT >= 16)
				logInOutBTN.setBackground (BDArenaUISettings.getLoginLogoutButtonDrawable ());
			else
				logInOutBTN.setBackgroundDrawable (BDArenaUISettings.getLoginLogoutButtonDrawable ());
		}
		else
		{
			if (BDArenaUISettings.getLoginLogoutButtonResource () != -1)
				logInOutBTN.setBackgroundResource (BDArenaUISettings.getLoginLogoutButtonResource ());
			else
			{
				// The last fallback assumes the layout's button background is a LayerDrawable
				// whose first layer is a GradientDrawable; any other background would throw
				// ClassCastException in the cast below.
				if (BDArenaUISettings.getButtonColor () != -1)
					color = BDArenaUISettings.getButtonColor ();
				else
					color = getResources ().getColor (BDArenaUISettings.getButtonColorResource ());
				
				((GradientDrawable) ((LayerDrawable) logInOutBTN.getBackground ()).getDrawable (0)).setColor (color);
			}
		}
		
		resID = getResources ().getIdentifier ("register_button", "id", getActivity ().getPackageName ());
		registerBTN = (Button) rootView.findViewById (resID);
		registerBTN.setTypeface (BDArenaUISettings.getNormalTypeface ());
		
		if (BDArenaUISettings.getUIButtonTextColor() != -1)
			color = BDArenaUISettings.getUIButtonTextColor();
		else
			color = getResources ().getColor (BDArenaUISettings.getButtonTextColorResource ());
		
		registerBTN.setTextColor (color);
		registerBTN.setOnClickListener (this);
		
		// Same priority as the login button, using the edit/register button settings.
		if (BDArenaUISettings.getEditRegisterButtonDrawable () != null)
		{
			if (Build.VERSION.SDK_INT >= 16)
				registerBTN.setBackground (BDArenaUISettings.getEditRegisterButtonDrawable ());
			else
				registerBTN.setBackgroundDrawable (BDArenaUISettings.getEditRegisterButtonDrawable ());
		}
		else
		{
			if (BDArenaUISettings.getEditRegisterButtonResource () != -1)
				registerBTN.setBackgroundResource (BDArenaUISettings.getEditRegisterButtonResource ());
			else
			{
				if (BDArenaUISettings.getButtonColor () != -1)
					color = BDArenaUISettings.getButtonColor ();
				else
					color = getResources ().getColor (BDArenaUISettings.getButtonColorResource ());
				
				((GradientDrawable) ((LayerDrawable) registerBTN.getBackground ()).getDrawable (0)).setColor (color);
			}
		}
		
		((BDArenaConsoleActivity) getActivity ()).getRightBTN ().setVisibility (View.VISIBLE);
		((BDArenaConsoleActivity) getActivity ()).getRightBTN ().setText (getResources ().getString (getResources ().getIdentifier ("close", "string", getActivity ().getPackageName ())));
		((BDArenaConsoleActivity) getActivity ()).getRightBTN ().setTypeface (BDArenaUISettings.getNormalTypeface ());
		((BDArenaConsoleActivity) getActivity ()).getRightBTN ().setOnClickListener
		(
			new View.OnClickListener ()
			{
				@Override
				public void onClick (View v)
				{
					// The host's right button becomes a close button that finishes the whole
					// console activity, not only this fragment.
					getActivity ().finish ();
				}
			}
		);

		// Fills the views from the connector's stored player data before any observer is
		// registered, so the screen is filled in without waiting for an event.
		updateUserInfo ();
		
		// The fragment instance, and with it observer and tmpEmail, survives configuration
		// changes; onCreateView still runs again and rebuilds every view reference.
		setRetainInstance (true);
		return rootView;
	}
	
	@Override
	public void onDestroyView ()
	{
		// Pairs with the registration in onActivityCreated, so events stop reaching views that no
		// longer exist.
		super.onDestroyView ();
		// Unregister for events notifications
		BDArenaConnector.getInstance ().unregisterEventsObserver (observer);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Registration happens after onCreateView, so the callbacks can assume every view field
		// has been set.
		observer = getObserver ();
		BDArenaConnector.getInstance ().registerEventsObserver (observer);
		
		// Button labels are set here, not in onCreateView; the pair is chosen by the connector's
		// registration state.
		if (connector.isLocalPlayerRegistered ())
		{
			logInOutBTN.setText (getString (getResources ().getIdentifier ("logout", "string", getActivity ().getPackageName ())));
			registerBTN.setText (getString (getResources ().getIdentifier ("edit_profile", "string", getActivity ().getPackageName ())));
		}
		else
		{
			logInOutBTN.setText (getString (getResources ().getIdentifier ("login", "string", getActivity ().getPackageName ())));
			registerBTN.setText (getString (getResources ().getIdentifier ("register", "string", getActivity ().getPackageName ())));
		}
	}
	
	@Override
	public void onClick (View v)
	{
		// The register/edit button fades the content out over 750 ms and then replaces this
		// fragment in the host container.
		if (v == registerBTN)
		{
			Animation fadeOut = new AlphaAnimation (1.0f, 0.0f);
			fadeOut.setDuration (750);
			// Keeps the faded views transparent after the animation until the fragment is
			// replaced.
			fadeOut.setFillAfter (true);
			
			fadeOut.setAnimationListener
			(
				new Animation.AnimationListener ()
				{
					@Override
					public void onAnimationStart (Animation animation)
					{
						
					}
					
					@Override
					public void onAnimationRepeat (Animation animation)
					{
						
					}
					
					@Override
					public void onAnimationEnd (Animation animation)
					{
						// One Animation object is started on four views, so the end callback can
						// be reported more than once; the flag lets only the first report do the
						// swap.
						if (animatingExit)
						{
							Fragment newContent;
							// The target is chosen when the fade ends, not at click time: edit
							// profile for a registered player, registration otherwise.
							if (connector.isLocalPlayerRegistered ())
							{
								newContent = new BDMeEditProfileFragment ();
							}
							else
								newContent = new BDProfileRegistrationFragment ();
							
							// Replaces whatever sits in the host's content_fragment container,
							// then tells the activity which fragment is now current.
							final int resID = getResources ().getIdentifier ("content_fragment", "id", getActivity ().getPackageName ());
							FragmentManager fragmentManager = getActivity ().getSupportFragmentManager ();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction ();
							fragmentTransaction.replace (resID, newContent).commit ();
							
							((BDArenaConsoleActivity) BDMeFragment.this.getActivity ()).setCurrentFragment (newContent);
							
							animatingExit = false;
						}
					}
				}
			);
			
			animatingExit = true;
			
			nameTextView.startAnimation (fadeOut);
			infoTextView.startAnimation (fadeOut);
			// Disabling both buttons stops a second fade or a logout from starting during the
			// transition.
			registerBTN.setEnabled (false);
			registerBTN.startAnimation (fadeOut);
			logInOutBTN.setEnabled (false);
			logInOutBTN.startAnimation (fadeOut);
		}
		
		if (v == logInOutBTN)
		{
			// Logout shows the progress dialog, which the logout success or failure callback
			// dismisses. An unregistered player gets the login dialog instead, whose submit
			// returns through onSubmitClick.
			if (connector.isLocalPlayerRegistered ())
			{
				BDArenaConsoleActivity.progressDialog.show ();
				BDArenaConnector.getInstance ().logout ();
			}
			else
			{
				BDLoginDialog.newInstance (BDMeFragment.this).show (getChildFragmentManager (), "DIALOG_LOGIN");
			}
		}		
	}
	
	private void updateUserInfo ()
	{
		// With no stored player data nothing is changed, leaving the texts and image as the layout
		// defines them.
		BDArenaPlayerData data = connector.getLocalPlayerData ();
		if (data != null)
		{
			nameTextView.setText (data.getNickname ());
			
			// Age -1 blanks the info line; gender is shown only for a known age.
			if (data.getAge () == -1)
			{
				infoTextView.setText ("");
			}
			else
			{
				data.getGender ();
				String genderText;
				if (data.isMale ())
					genderText = getString (getResources ().getIdentifier ("gender_male", "string", getActivity ().getPackageName ()));
				else
					genderText = getString (getResources ().getIdentifier ("gender_female", "string", getActivity ().getPackageName ()));
					
				String infoString;
				
				// Example: a registered player aged 25, with both settings on, gets the age, a
				// space, the years_old string, a comma and the gender text. An unregistered player
				// always gets an empty line.
				if (data.isRegistered () && BDArenaUISettings.showLocalPlayerAgeInMeSection () && BDArenaUISettings.showLocalPlayerGenderInMeSection ())
					infoString = data.getAge () + " " + getString (getResources ().getIdentifier ("years_old", "string", getActivity ().getPackageName ())) + ", " + genderText;
				else
					if (data.isRegistered () && BDArenaUISettings.showLocalPlayerAgeInMeSection ())
						infoString = data.getAge () + " " + getString (getResources ().getIdentifier ("years_old", "string", getActivity ().getPackageName ()));
					else
						if (data.isRegistered () && BDArenaUISettings.showLocalPlayerGenderInMeSection ())
							infoString = genderText;
						else
							infoString = "";
					
				infoTextView.setText (infoString);
			}
			
			// A remote avatar is loaded only for a registered player with a non-empty thumbnail
			// URL. Every other case shows the default image from settings, or else the bundled
			// bdarenaconnector_profile_image_default drawable.
			if (connector.isLocalPlayerRegistered ())
			{
				// The thumbnail string is assumed non-null. The photo_width and photo_height
				// dimens are passed through BDUtils.convertDpToPixel and truncated to int as the
				// requested size.
				if (data.getAvatarImageThumb ().length () > 0)
					photoImage.setImageUrl
							(
								data.getAvatarImageThumb (),
								(int) BDUtils.convertDpToPixel (getResources ().getDimension (getResources ().getIdentifier ("photo_width", "dimen", getActivity ().getPackageName ())), getActivity ()),
								(int) BDUtils.convertDpToPixel (getResources ().getDimension (getResources ().getIdentifier ("photo_height", "dimen", getActivity ().getPackageName ())), getActivity ())
							);
				else
				{
					int resID;
					if (BDArenaUISettings.getDefaultAvatarImageResource () != -1)
						resID = BDArenaUISettings.getDefaultAvatarImageResource ();
					else
						resID = getResources ().getIdentifier ("bdarenaconnector_profile_image_default", "drawable", getActivity ().getPackageName ());
					
					photoImage.setDefaultImage (resID);
				}
			}
			else
			{
				int resID;
				if (BDArenaUISettings.getDefaultAvatarImageResource () != -1)
					resID = BDArenaUISettings.getDefaultAvatarImageResource ();
				else
					resID = getResources ().getIdentifier ("bdarenaconnector_profile_image_default", "drawable", getActivity ().getPackageName ());
				
				photoImage.setDefaultImage (resID);
			}
		}
	}
	
	/**
	 * A modal with one close button that only dismisses it; used for logout and password-reset
	 * results.
	 */
	public void showAlertDialog (String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
		
		// Set the Alert Title
		builder.setTitle (title);
		// Set the Alert Message
		builder.setMessage (message);
		// Add the set of Buttons
		builder.setPositiveButton (getActivity ().getString (getResources ().getIdentifier ("close", "string", getActivity ().getPackageName ())),
			new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					dialog.dismiss ();
				}
			});
		
		// Create the Alert dialog
		builder.create ().show ();
	}
	
	/**
	 * Lazily creates the single Observer, so repeated calls return the instance already held in
	 * the field.
	 */
	private BDArenaConnectorAdapter getObserver ()
	{
		if (observer == null)
			observer = new Observer ();
		
		return observer;
	}
	
	/**
	 * Overrides only the connector callbacks this screen reacts to; the others keep
	 * BDArenaConnectorAdapter's behaviour.
	 */
	private class Observer extends BDArenaConnectorAdapter 
	{
		@Override
		public void arenaConnectorAuthReceivedForLocalPlayerWithData (final BDArenaPlayerData localPlayerData, final boolean alreadyMet, final boolean isOffline)
		{
			// new Handler() binds to the looper of the thread delivering the callback, so run
			// happens later on that same thread. It updates only the nickname and avatar, not the
			// buttons or info line.
			new Handler().post
			(
				new Runnable ()
				{
					@Override
					public void run()
					{
						nameTextView.setText (localPlayerData.getNickname ());
						
						if (localPlayerData.getAvatarImageThumb ().length () > 0)
							photoImage.setImageUrl
									(
										localPlayerData.getAvatarImageThumb (),
										(int) BDUtils.convertDpToPixel (getResources ().getDimension (getResources ().getIdentifier ("photo_width", "dimen", getActivity ().getPackageName ())), getActivity ()),
										(int) BDUtils.convertDpToPixel (getResources ().getDimension (getResources ().getIdentifier ("photo_height", "dimen", getActivity ().getPackageName ())), getActivity ())
									);
						else
						{
							int resID;
							if (BDArenaUISettings.getDefaultAvatarImageResource () != -1)
								resID = BDArenaUISettings.getDefaultAvatarImageResource ();
							else
								resID = getResources ().getIdentifier ("bdarenaconnector_profile_image_default", "drawable", getActivity ().getPackageName ());
							
							photoImage.setDefaultImage (resID);
						}
					}
				}
			);
		}
		
		@Override
		public void arenaConnectorLoginSuccessForLocalPlayerWithData (BDArenaPlayerData localPlayerData)
		{
			// On success the remembered email is no longer needed; the view switches to the
			// logged-in state and the progress dialog started in onSubmitClick is dismissed.
			tmpEmail = null;
			updateForLoggedStatus (localPlayerData);
			BDArenaConsoleActivity.progressDialog.dismiss ();
		}
		
		@Override
		public void arenaConnectorLoginFailedForLocalPlayerWithError (BDArenaError error)
		{
			// Dismissed first so the error alert is not shown under the progress dialog.
			BDArenaConsoleActivity.progressDialog.dismiss ();
			
			String description = "";
			// Maps the error code to a string resource by name: 400, 409, 411, 410 and -1009 each
			// get their own message. 407 and any unlisted code share error_description_internal.
			switch (error.getCode ())
			{
				case 400:
					description = getString (getResources ().getIdentifier ("error_description_missing_parameters_in_request", "string", getActivity ().getPackageName ()));
				break;
				case 409:
					description = getString (getResources ().getIdentifier ("error_description_no_player_found_with_given_credentials", "string", getActivity ().getPackageName ()));
				break;
				case 411:
					description = getString (getResources ().getIdentifier ("error_description_player_not_registered_yet", "string", getActivity ().getPackageName ()));
				break;
				case 410:
					description = getString (getResources ().getIdentifier ("error_description_unable_to_bind_device_with_given_auid", "string", getActivity ().getPackageName ()));
				break;
				case 407:
					description = getString (getResources ().getIdentifier ("error_description_internal", "string", getActivity ().getPackageName ()));
				break;
				case -1009:
					description = getString (getResources ().getIdentifier ("error_description_connection_error", "string", getActivity ().getPackageName ()));
				break;
				default:
					description = getString (getResources ().getIdentifier ("error_description_internal", "string", getActivity ().getPackageName ()));
				break;
			}

			String alertTitle = getString (getResources ().getIdentifier ("alert_login_error_title", "string", getActivity ().getPackageName ()));
			
			AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
			
			// Set the Alert Title
			builder.setTitle (alertTitle);
			// Set the Alert Message
			builder.setMessage (description);
			// Add the set of Buttons
			builder.setPositiveButton (getResources ().getIdentifier ("close", "string", getActivity ().getPackageName ()),
				new DialogInterface.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						// Closing the alert reopens the login dialog prefilled with the email from
						// the failed attempt, then forgets it, so a later retry dialog would open
						// without it.
						BDLoginDialog.newInstance (BDMeFragment.this, tmpEmail).show (getChildFragmentManager (), "DIALOG_LOGIN");
						tmpEmail = null;
						dialog.dismiss ();
					}
				});
			
			// Create the Alert dialog
			builder.create ().show ();
		}
		
		@Override
		public void arenaConnectorLogoutSuccess ()
		{
			// Resets labels, texts and avatar, then dismisses the progress dialog shown when
			// logout was clicked.
			updateForUnloggedStatus ();
			
			BDArenaConsoleActivity.progressDialog.dismiss ();
		}
		
		@Override
		public void arenaConnectorLogoutFailedForLocalPlayerWithError (BDArenaError error)
		{
			BDArenaConsoleActivity.progressDialog.dismiss ();
			
			String description = "";
			// Logout failures map fewer codes than login: 409, 410 and 407 fall through to the
			// internal-error message.
			switch (error.getCode ())
			{
				case 400:
					description = getString (getResources ().getIdentifier ("error_description_missing_parameters_in_request", "string", getActivity ().getPackageName ()));
				break;
				case 411:
					description = getString (getResources ().getIdentifier ("error_description_player_not_registered_yet", "string", getActivity ().getPackageName ()));
				break;
				case -1009:
					description = getString (getResources ().getIdentifier ("error_description_connection_error", "string", getActivity ().getPackageName ()));
				break;
				default:
					description = getString (getResources ().getIdentifier ("error_description_internal", "string", getActivity ().getPackageName ()));
				break;
			}
			
			String alertTitle = getString (getResources ().getIdentifier ("alert_logout_error_title", "string", getActivity ().getPackageName ()));
			showAlertDialog (alertTitle, description);
		}
		
		@Override
		public void arenaConnectorResetPasswordSuccessForPlayerWithEmail (String email)
		{
			BDArenaConsoleActivity.progressDialog.dismiss ();
			
			// Dismisses the progress dialog shown by onResetClick; the success alert uses fixed
			// strings and ignores the email argument.
			showAlertDialog (getString (getResources ().getIdentifier ("alert_forgot_pass_success_title", "string", getActivity ().getPackageName ())), getString (getResources ().getIdentifier ("alert_forgot_pass_success", "string", getActivity ().getPackageName ())));
		}
		
		@Override
		public void arenaConnectorResetPasswordFailedForPlayerWithError (BDArenaError error)
		{
			BDArenaConsoleActivity.progressDialog.dismiss ();
			
			String alertTitle = getString (getResources ().getIdentifier ("alert_forgot_pass_error", "string", getActivity ().getPackageName ()));

			// Unlike the login and logout failures, this shows the error's own description instead
			// of mapping its code to a resource.
			showAlertDialog (alertTitle, error.getDescription ());
		}
	}

	@Override
	public void onSubmitClick (String email, String password)
	{
		BDArenaConsoleActivity.progressDialog.show ();
		// Stored before the login call so the failure callback, and the retry dialog it opens, can
		// read it.
		tmpEmail = email;
		BDArenaConnector.getInstance ().loginWithEmail (email, password);
	}

	@Override
	public void onForgotPasswordClick ()
	{
		// Opened through the child fragment manager like the login dialog; its submit comes back
		// through onResetClick.
		BDResetPasswordDialog.newInstance (BDMeFragment.this).show (getChildFragmentManager (), "DIALOG_RESET_PASS");
	}

	@Override
	public void onResetClick (String email)
	{
		BDArenaConsoleActivity.progressDialog.show ();
		// The progress dialog shown here is dismissed by either reset callback in Observer.
		BDArenaConnector.getInstance ().resetPassword (email);
	}
	
	/**
	 * Refreshes the whole view for a logged-in player. Like updateUserInfo it leaves the info line
	 * empty for age -1; unlike it, it doesn't check for registration before building the line.
	 */
	protected void updateForLoggedStatus (BDArenaPlayerData localPlayerData)
	{
		logInOutBTN.setText (getString (getResources ().getIdentifier ("logout", "string", getActivity ().getPackageName ())));
		registerBTN.setText (getString (getResources ().getIdentifier ("edit_profile", "string", getActivity ().getPackageName ())));
		nameTextView.setText (localPlayerData.getNickname ());

		String genderText;
		localPlayerData.getGender ();
		if (localPlayerData.isMale ())
			genderText = getActivity ().getString (getResources ().getIdentifier ("gender_male", "string", getActivity ().getPackageName ()));
		else
			genderText = getActivity ().getString (getResources ().getIdentifier ("gender_female", "string", getActivity ().getPackageName ()));
		
		String infoString;
		// Example: with only the age setting on, age 30 gives "30 " plus the years_old string.
		// With neither setting on the line is empty.
		if (BDArenaUISettings.showLocalPlayerAgeInMeSection () && BDArenaUISettings.showLocalPlayerGenderInMeSection ())
			infoString = localPlayerData.getAge () + " " + getString (getResources ().getIdentifier ("years_old", "string", getActivity ().getPackageName ())) + ", " + genderText;
		else
			if (BDArenaUISettings.showLocalPlayerAgeInMeSection ())
				infoString = localPlayerData.getAge () + " " + getString (getResources ().getIdentifier ("years_old", "string", getActivity ().getPackageName ()));
			else
				if (BDArenaUISettings.showLocalPlayerGenderInMeSection ())
					infoString = genderText;
				else
					infoString = "";
					
		// The line is built first and discarded for age -1, so an unknown age never shows a "-1
		// years old" text.
		infoTextView.setText (localPlayerData.getAge () == -1 ? "" : infoString);
		
		// Same avatar rule as updateUserInfo, minus the registration check: a non-empty thumbnail
		// URL is loaded, otherwise the configured or bundled default image is shown.
		if (localPlayerData.getAvatarImageThumb ().length () > 0)
			photoImage.setImageUrl
					(
						localPlayerData.getAvatarImageThumb (),
						(int) BDUtils.convertDpToPixel (getResources ().getDimension (getResources ().getIdentifier ("photo_width", "dimen", getActivity ().getPackageName ())), getActivity ()),
						(int) BDUtils.convertDpToPixel (getResources ().getDimension (getResources ().getIdentifier ("photo_height", "dimen", getActivity ().getPackageName ())), getActivity ())
					);
		else
		{
			int resID;
			if (BDArenaUISettings.getDefaultAvatarImageResource () != -1)
				resID = BDArenaUISettings.getDefaultAvatarImageResource ();
			else
				resID = getResources ().getIdentifier ("bdarenaconnector_profile_image_default", "drawable", getActivity ().getPackageName ());
					
			photoImage.setDefaultImage (resID);
		}
	}
	
	/**
	 * Returns the screen to its logged-out state: login and register labels, empty name and info
	 * lines, and the default avatar chosen by the same settings-then-bundled rule.
	 */
	protected void updateForUnloggedStatus ()
	{
		logInOutBTN.setText (getString (getResources ().getIdentifier ("login", "string", getActivity ().getPackageName ())));
		registerBTN.setText (getString (getResources ().getIdentifier ("register", "string", getActivity ().getPackageName ())));
		
		nameTextView.setText ("");
		infoTextView.setText ("");
		
		int resID;
		if (BDArenaUISettings.getDefaultAvatarImageResource () != -1)
			resID = BDArenaUISettings.getDefaultAvatarImageResource ();
		else
			resID = getResources ().getIdentifier ("bdarenaconnector_profile_image_default", "drawable", getActivity ().getPackageName ());
		
		photoImage.setDefaultImage (resID);
	}
}
