/*
 * Builds and runs a player registration form inside BDArenaConsoleActivity: onCreateView inflates
 * a layout looked up by name, styles each label, field and button from BDArenaUISettings with
 * resource fallbacks, and restores any photo, birth year and gender already chosen. Gender and
 * birth year come from BDListDialog pickers, whose results return through onItemSelected and are
 * told apart by dialog tag. The activity's right button validates the fields and calls
 * registerLocalPlayerProfileWithEmail. The result arrives later in the inner Observer, which
 * dismisses the shared progress dialog and then either leaves the screen or shows an error. The
 * fragment retains its instance, so its fields outlive view rebuilds; the observer is registered
 * once and removed in onDestroy.
 */
package com.calrolin.bdarenaconnector.modules.me;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.ui.BDCircleImageView;
import com.calrolin.bdarenaconnector.ui.dialog.BDListDialog;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.ArrayList;

/**
 * Player profile registration fragment.
 */

public class BDProfileRegistrationFragment extends Fragment implements View.OnClickListener, BDListDialog.BDListDialogListener {


    //Variables
    private EditText emailEditText;
    private EditText nicknameEditText;
    private EditText passwordEditText;
    private EditText retypePasswordEditText;
    private BDCircleImageView photoImage;
    private RelativeLayout photoContainer;
    private Button ageButton;
    private Button genderButton;
    private TextView registerPolicyText;

    /**
     * Photo state picked by the user. Null means nothing has been chosen yet, so onCreateView
     * shows the server thumbnail or the default avatar. An empty array means the photo was reset
     * to the default avatar. Any other array holds encoded image bytes that are decoded for
     * display and sent as they are with the registration.
     */
    private byte[] lastBytesSaved = null;
    /**
     * Chosen birth year, 0 while unset; validateField rejects values of 0 or below, and the
     * displayed age is the current year minus this value.
     */
    private int dateOfBirth = 0;
    /**
     * Gender with three states: null until a choice is made, which validateField rejects. The
     * Boolean wrapper is what lets it hold that unset state.
     */
    private Boolean isMale = null;
    /**
     * Prevents registering the observer twice, since a retained instance gets onCreateView again
     * each time its view is rebuilt.
     */
    private Boolean canRegisterObserver = true;
    /**
     * True from the save click until Observer receives success or failure, so a rebuilt view can
     * show the progress dialog again.
     */
    private Boolean saveInProgress = false;

    //Connector reference
    private BDArenaConnector connector = BDArenaConnector.getInstance();
    /**
     * Kept as a single instance so the same object that is registered can later be passed to
     * unregisterEventsObserver.
     */
    private BDArenaConnectorAdapter observer = new Observer();


    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layouts, ids, strings and dimensions are all looked up by name against the host
        // activity's package with getIdentifier, so they must exist under these exact names there;
        // a name that is not found yields 0.
        int resId = getResources().getIdentifier("bdarenaconnector_me_registrationform_layout", "layout", getActivity().getPackageName());
        final View rootView = inflater.inflate(resId,
                container, false);

        //Label
        try {

            // Label styling sits inside a catch-all, so any exception here is dropped and the rest
            // of the form is still built; the fields and buttons below have no such guard.
            resId = getResources().getIdentifier("nameTextView", "id", getActivity().getPackageName());
            TextView nameTextView = (TextView) rootView.findViewById(resId);
            nameTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
            // A UI setting of -1 means not configured, and the color resource from
            // BDArenaUISettings is resolved instead; the same pattern repeats for every color
            // below.
            if (BDArenaUISettings.getUITextColor() != -1) {
                nameTextView.setTextColor(BDArenaUISettings.getUITextColor());
            } else {
                nameTextView.setTextColor(getResources().getColor(BDArenaUISettings.getTextColorResource()));
            }

            resId = getResources().getIdentifier("infoTextView", "id", getActivity().getPackageName());
            TextView infoTextView = (TextView) rootView.findViewById(resId);
            infoTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
            if (BDArenaUISettings.getUITextColor() != -1) {
                infoTextView.setTextColor(BDArenaUISettings.getUITextColor());
            } else {
                infoTextView.setTextColor(getResources().getColor(BDArenaUISettings.getTextColorResource()));
            }

        } catch (Exception ex) {

        }


        //Photo Image
        resId = getResources().getIdentifier("photoContainer", "id", getActivity().getPackageName());
        photoContainer = (RelativeLayout) rootView.findViewById(resId);
        photoContainer.setOnClickListener(this);

        resId = getResources().getIdentifier("photoImage", "id", getActivity().getPackageName());
        photoImage = (BDCircleImageView) rootView.findViewById(resId);
        if (BDArenaUISettings.getAvatarImageBorderColor() != -1) {
            photoImage.setCircleColor(BDArenaUISettings.getAvatarImageBorderColor());
        } else {
            photoImage.setCircleColor(getResources().getColor(BDArenaUISettings.getAvatarImageBorderColorResource()));
        }
        photoImage.setRingSize(3);
        photoImage.enableChange();

        //Player Data
        final BDArenaPlayerData data = connector.getLocalPlayerData();
        // Picks the avatar source from lastBytesSaved. This runs on every view rebuild, so a photo
        // chosen earlier is shown again.
        if (lastBytesSaved == null) {

            if (connector.isLocalPlayerRegistered()) {
                // A registered player with a non-empty thumbnail URL gets it loaded at the
                // photo_width by photo_height size. Otherwise the configured default avatar
                // resource, or the bundled default drawable, is shown.
                if (data.getAvatarImageThumb().length() > 0) {
                    photoImage.setImageUrl(data.getAvatarImageThumb(), (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity()), (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity()));
                } else {
                    if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
                        resId = BDArenaUISettings.getDefaultAvatarImageResource();
                    } else {
                        resId = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
                    }
                    photoImage.setDefaultImage(resId);

                }
            } else {
                if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
                    resId = BDArenaUISettings.getDefaultAvatarImageResource();
                } else {
                    resId = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
                }
                photoImage.setDefaultImage(resId);

            }
        } else if (lastBytesSaved.length == 0) {
            // An empty array marks a reset photo; setLastBytesSaved shows the default avatar for
            // it and stores the same array back.
            setLastBytesSaved(lastBytesSaved);
        }else {

            // Non-empty bytes are decoded with BitmapFactory and shown at the size taken from the
            // photo_width and photo_height dimensions and passed through convertDpToPixel.
            int width = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity());
            int height = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity());
            photoImage.setImageFromPath(BitmapFactory.decodeByteArray(lastBytesSaved, 0, lastBytesSaved.length), width, height);

        }

        //email edit text
        resId = getResources().getIdentifier("emailEditText", "id", getActivity().getPackageName());
        emailEditText = (EditText) rootView.findViewById(resId);
        emailEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        if (BDArenaUISettings.getUITextFieldFontColor() != -1) {
            emailEditText.setTextColor(BDArenaUISettings.getUITextFieldFontColor());
        } else {
            emailEditText.setTextColor(getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource()));
        }
        // The stroke width is 1 passed through convertPixelsToDp and truncated to int. The cast
        // assumes the field's background is a GradientDrawable, so the layout must supply one; the
        // same holds for the three fields below.
        if (BDArenaUISettings.getUITextFieldBorderColor() != -1) {
            ((GradientDrawable) emailEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), BDArenaUISettings.getUITextFieldBorderColor());
        } else {
            ((GradientDrawable) emailEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource()));
        }

        //nickname edit text
        resId = getResources().getIdentifier("nicknameEditText", "id", getActivity().getPackageName());
        nicknameEditText = (EditText) rootView.findViewById(resId);
        nicknameEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        if (BDArenaUISettings.getUITextFieldFontColor() != -1) {
            nicknameEditText.setTextColor(BDArenaUISettings.getUITextFieldFontColor());
        } else {
            nicknameEditText.setTextColor(getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource()));
        }
        if (BDArenaUISettings.getUITextFieldBorderColor() != -1) {
            ((GradientDrawable) nicknameEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), BDArenaUISettings.getUITextFieldBorderColor());
        } else {
            ((GradientDrawable) nicknameEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource()));
        }

        //password edit text
        resId = getResources().getIdentifier("passwordEditText", "id", getActivity().getPackageName());
        passwordEditText = (EditText) rootView.findViewById(resId);
        passwordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        if (BDArenaUISettings.getUITextFieldFontColor() != -1) {
            passwordEditText.setTextColor(BDArenaUISettings.getUITextFieldFontColor());
        } else {
            passwordEditText.setTextColor(getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource()));
        }
        if (BDArenaUISettings.getUITextFieldBorderColor() != -1) {
            ((GradientDrawable) passwordEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), BDArenaUISettings.getUITextFieldBorderColor());
        } else {
            ((GradientDrawable) passwordEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource()));
        }

        //retype password edit text
        resId = getResources().getIdentifier("retypePasswordEditText", "id", getActivity().getPackageName());
        retypePasswordEditText = (EditText) rootView.findViewById(resId);
        retypePasswordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        if (BDArenaUISettings.getUITextFieldFontColor() != -1) {
            retypePasswordEditText.setTextColor(BDArenaUISettings.getUITextFieldFontColor());
        } else {
            retypePasswordEditText.setTextColor(getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource()));
        }
        if (BDArenaUISettings.getUITextFieldBorderColor() != -1) {
            ((GradientDrawable) retypePasswordEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), BDArenaUISettings.getUITextFieldBorderColor());
        } else {
            ((GradientDrawable) retypePasswordEditText.getBackground()).setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource()));
        }

        //age button
        resId = getResources().getIdentifier("ageButton", "id", getActivity().getPackageName());
        ageButton = (Button) rootView.findViewById(resId);
        ageButton.setTypeface(BDArenaUISettings.getBoldTypeface());

        if (BDArenaUISettings.getUIButtonTextColor() != -1) {
            ageButton.setTextColor(BDArenaUISettings.getUIButtonTextColor());
        } else {
            ageButton.setTextColor(getResources().getColor(BDArenaUISettings.getButtonTextColorResource()));
        }

        ageButton.setOnClickListener(this);

        // dateOfBirth survives view rebuilds, so the label is rebuilt from it. With current year Y
        // and a stored year of Y-20, the label reads the age string followed by ": 20".
        if (dateOfBirth == 0) {
            ageButton.setText(getString(getResources().getIdentifier("age", "string", getActivity().getPackageName())));
        } else {

            int age = BDUtils.getYear() - dateOfBirth;
            ageButton.setText(getString(getResources().getIdentifier("age", "string", getActivity().getPackageName())) + ": " + age);

        }

        // Background precedence: a configured Drawable first, then a drawable resource id,
        // otherwise the layout's own background is tinted. setBackground exists only from API 16,
        // so older devices use setBackgroundDrawable.
        if (BDArenaUISettings.getAgeButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                ageButton.setBackground(BDArenaUISettings.getAgeButtonDrawable());
            } else {
                ageButton.setBackgroundDrawable(BDArenaUISettings.getAgeButtonDrawable());
            }
        } else if (BDArenaUISettings.getAgeButtonResource() != -1) {
            ageButton.setBackgroundResource(BDArenaUISettings.getAgeButtonResource());
        } else {
            // The tint path assumes the default background is a LayerDrawable whose first layer is
            // a GradientDrawable.
            if (BDArenaUISettings.getButtonColor() != -1) {
                ((GradientDrawable) ((LayerDrawable) ageButton.getBackground()).getDrawable(0)).setColor(BDArenaUISettings.getButtonColor());

            } else {
                ((GradientDrawable) ((LayerDrawable) ageButton.getBackground()).getDrawable(0)).setColor(getResources().getColor(BDArenaUISettings.getButtonColorResource()));

            }
        }

        //gender button
        resId = getResources().getIdentifier("genderButton", "id", getActivity().getPackageName());
        genderButton = (Button) rootView.findViewById(resId);
        genderButton.setTypeface(BDArenaUISettings.getBoldTypeface());

        if (BDArenaUISettings.getUIButtonTextColor() != -1) {
            genderButton.setTextColor(BDArenaUISettings.getUIButtonTextColor());
        } else {
            genderButton.setTextColor(getResources().getColor(BDArenaUISettings.getButtonTextColorResource()));
        }

        genderButton.setOnClickListener(this);
        // Restores the gender label. The male and female branches pass a resource id to setText,
        // which TextView resolves itself.
        if (isMale == null) {
            genderButton.setText(getString(getResources().getIdentifier("gender_undefined", "string", getActivity().getPackageName())));
        } else if (isMale) {
            genderButton.setText(getResources().getIdentifier("gender_male", "string", getActivity().getPackageName()));
        } else {
            genderButton.setText(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName()));
        }

        resId = getResources().getIdentifier("register_policy_text", "id", getActivity().getPackageName());
        registerPolicyText = (TextView) rootView.findViewById(resId);
        registerPolicyText.setTypeface(BDArenaUISettings.getNormalTypeface());
        int privacyColor;
        // privacyColor keeps the base color so a darker shade can be computed for the highlighted
        // parts of the policy text.
        if (BDArenaUISettings.getUIPrivacyPolicyTextColor() != -1) {
            registerPolicyText.setTextColor(BDArenaUISettings.getUIPrivacyPolicyTextColor());
            privacyColor = BDArenaUISettings.getUIPrivacyPolicyTextColor();
        } else {
            registerPolicyText.setTextColor(getResources().getColor(BDArenaUISettings.getPrivacyPolicyTextColorResource()));
            privacyColor = getResources().getColor(BDArenaUISettings.getPrivacyPolicyTextColorResource());

        }

        // get values from colors
        int r = Color.red(privacyColor);
        int g = Color.green(privacyColor);
        int b = Color.blue(privacyColor);
        float factor = 0.7f;
        // Scales each channel by 0.7 and truncates, so a channel of 200 becomes 140 and one of 255
        // becomes 178. Color.rgb makes the result fully opaque, so any alpha in the base color is
        // dropped.
        int darkerColor = Color.rgb((int) (r * factor), (int) (g * factor), (int) (b * factor));

        SpannableString ss = new SpannableString(getString(getResources().getIdentifier("privacy_text", "string", getActivity().getPackageName())));

        // Span offsets are fixed character positions inside the localized privacy_text string. One
        // pair is for the language string "en" and the other pair serves every other language.
        // Editing that text means updating these numbers, and an offset beyond the string's length
        // makes setSpan throw.
        if (getString(getResources().getIdentifier("language", "string", getActivity().getPackageName())).equalsIgnoreCase("en")) {
            ss.setSpan(new ForegroundColorSpan(darkerColor), 46, 64, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(darkerColor), 68, 83, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            ss.setSpan(new ForegroundColorSpan(darkerColor), 26, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(darkerColor), 48, 62, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        }
        registerPolicyText.setText(ss);
        // A tap anywhere on the policy text opens the privacy URL for the current language string
        // through an ACTION_VIEW intent.
        registerPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BDArenaSettings.getPrivacyURL(getString(getResources().getIdentifier("language", "string", getActivity().getPackageName())))));
                startActivity(browserIntent);
            }
        });


        // Same background precedence and API 16 split as the age button.
        if (BDArenaUISettings.getGenderButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                genderButton.setBackground(BDArenaUISettings.getGenderButtonDrawable());
            } else {
                genderButton.setBackgroundDrawable(BDArenaUISettings.getGenderButtonDrawable());
            }
        } else if (BDArenaUISettings.getGenderButtonResource() != -1) {
            genderButton.setBackgroundResource(BDArenaUISettings.getGenderButtonResource());
        } else {

            if (BDArenaUISettings.getButtonColor() != -1) {
                ((GradientDrawable) ((LayerDrawable) genderButton.getBackground()).getDrawable(0)).setColor(BDArenaUISettings.getButtonColor());

            } else {
                ((GradientDrawable) ((LayerDrawable) genderButton.getBackground()).getDrawable(0)).setColor(getResources().getColor(BDArenaUISettings.getButtonColorResource()));

            }
        }

        //Animations
        Animation fadeOut = new AlphaAnimation(1, 0);
        // A zero-length fade-out with fill-after starts first. Each view's animation is then
        // replaced by the 750 ms fade-in, because a view runs one animation at a time. Fill-after
        // keeps the final alpha once the animation ends.
        fadeOut.setDuration(0);
        fadeOut.setFillAfter(true);
        emailEditText.startAnimation(fadeOut);
        nicknameEditText.startAnimation(fadeOut);
        passwordEditText.startAnimation(fadeOut);
        retypePasswordEditText.startAnimation(fadeOut);
        genderButton.startAnimation(fadeOut);
        ageButton.startAnimation(fadeOut);
        registerPolicyText.startAnimation(fadeOut);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(750);
        fadeIn.setFillAfter(true);
        emailEditText.startAnimation(fadeIn);
        nicknameEditText.startAnimation(fadeIn);
        passwordEditText.startAnimation(fadeIn);
        retypePasswordEditText.startAnimation(fadeIn);
        genderButton.startAnimation(fadeIn);
        ageButton.startAnimation(fadeIn);
        registerPolicyText.startAnimation(fadeIn);

        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setVisibility(View.VISIBLE);
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setText(getResources().getIdentifier("cancel", "string", getActivity().getPackageName()));
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel hands off to the activity's back handling, which is also how a successful
                // registration leaves this screen.
                getActivity().onBackPressed();

            }
        });

        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setVisibility(View.VISIBLE);
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setText(getResources().getIdentifier("save", "string", getActivity().getPackageName()));
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // Fields are read at click time. Only when validateField passes is the flag set,
                // the shared progress dialog shown and the request sent with the current photo
                // bytes, birth year and gender.
                if (validateField(emailEditText.getText().toString(), nicknameEditText.getText().toString(), passwordEditText.getText().toString(), retypePasswordEditText.getText().toString(), isMale, dateOfBirth)) {
                    // Set before the call so that a view rebuilt while the request is pending
                    // shows the dialog again; Observer clears it.
                    saveInProgress = true;
                    BDArenaConsoleActivity.progressDialog.show();
                    BDArenaConnector.getInstance().registerLocalPlayerProfileWithEmail(emailEditText.getText().toString(), nicknameEditText.getText().toString(), passwordEditText.getText().toString(), dateOfBirth, isMale, lastBytesSaved);
                }

            }
        });

        // Registered once per fragment instance rather than once per view; onDestroy holds the
        // matching unregister.
        if (canRegisterObserver) {
            BDArenaConnector.getInstance().registerEventsObserver(observer);
            canRegisterObserver = false;
        }

        // Shows the progress dialog again when the view is rebuilt while a save is still pending.
        if (saveInProgress) {
            BDArenaConsoleActivity.progressDialog.show();
        }

        // Retaining the instance keeps lastBytesSaved, dateOfBirth, isMale, saveInProgress and the
        // observer across activity recreation, and the restore branches above rely on that.
        setRetainInstance(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Hides the activity's shared buttons and swaps in listeners that do nothing, so later
        // taps no longer reach this fragment. It then removes the observer so no further
        // registration events arrive here.
        super.onDestroy();

        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setVisibility(View.INVISIBLE);
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setText("");
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setVisibility(View.INVISIBLE);
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setText("");
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });
        BDArenaConnector.getInstance().unregisterEventsObserver(observer);
    }

    @Override
    public void onClick(View v) {

        // Tells the three click sources apart by identity; the photo picker itself is run by the
        // activity.
        if (v == photoContainer) {
            ((BDArenaConsoleActivity) getActivity()).chooseImage();
        } else if (v == genderButton) {

            // Gender picker with two items; its tag must match the one checked in onItemSelected.
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(getResources().getIdentifier("gender_male", "string", getActivity().getPackageName())));
            list.add(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName())));
            BDListDialog.newInstance(this, list).show(getChildFragmentManager(), "DIALOG_GENDER");

        } else if (v == ageButton) {

            // First step of the birth-year picker: four age-range labels, shown under the tag
            // DIALOG_AGE_RANGE.
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())));
            list.add(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())));
            list.add(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())));
            list.add(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())));
            BDListDialog.newInstance(this, list).show(getChildFragmentManager(), "DIALOG_AGE_RANGE");

        }

    }


    @Override
    public void onItemSelected(String fragmentTag, String item) {
        // Results from all three pickers arrive here and are told apart only by dialog tag.
        if (fragmentTag.equals("DIALOG_GENDER")) {
            // Only the female label sets false; any other item, including text that matches
            // neither label, counts as male.
            if (item.equals(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName())))) {
                isMale = false;
            } else {
                isMale = true;
            }
            genderButton.setText(item);
        } else if (fragmentTag.equals("DIALOG_AGE_RANGE")) {

            // Second step: expands the chosen range into descending birth years and opens the year
            // list under DIALOG_AGE. An item that matches no range leaves the list empty.
            ArrayList<String> list = new ArrayList<String>();

            if (item.equals(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())))) {
                // With current year Y this lists Y-6 down to Y-14, so the first range covers ages
                // 6 to 14.
                for (int i = BDUtils.getYear() - 6; i > BDUtils.getYear() - 15; i--) {
                    list.add("" + i);
                }

            } else if (item.equals(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())))) {
                // Y-15 down to Y-34, ages 15 to 34; the minus 1 makes the last year inclusive.
                for (int i = BDUtils.getYear() - 15; i > BDUtils.getYear() - 34 - 1; i--) {
                    list.add("" + i);
                }
            } else if (item.equals(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())))) {
                // Y-35 down to Y-54, ages 35 to 54.
                for (int i = BDUtils.getYear() - 35; i > BDUtils.getYear() - 54 - 1; i--) {
                    list.add("" + i);
                }
            } else if (item.equals(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())))) {
                // Y-55 down to Y-98, ages 55 to 98.
                for (int i = BDUtils.getYear() - 55; i > BDUtils.getYear() - 99; i--) {
                    list.add("" + i);
                }
            }

            BDListDialog.newInstance(this, list).show(getChildFragmentManager(), "DIALOG_AGE");

        } else if (fragmentTag.equals("DIALOG_AGE")) {

            // Items here are the year strings built above, so the parse succeeds. For example,
            // picking Y-40 stores that year and shows age 40.
            dateOfBirth = Integer.valueOf(item);
            int age = BDUtils.getYear() - dateOfBirth;
            ageButton.setText(getString(getResources().getIdentifier("age", "string", getActivity().getPackageName())) + ": " + age);

        }
    }


    /**
     * Method to validate the user field.
     */
    public boolean validateField(String email, String nickname, String password, String retypepassword, Boolean isMale, int dateOfBirth) {

        //Email check
        if (email.length() == 0 || !BDUtils.isEmailValid(email)) {

            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("email_invalid", "string", getActivity().getPackageName())));

            // Email fails when it is empty or rejected by BDUtils.isEmailValid. Each branch shows
            // one alert and returns false, so a later check runs only after every earlier one has
            // passed.
            return false;


        } else if (nickname.length() == 0) {

            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("nickname_missing", "string", getActivity().getPackageName())));

            return false;


        } else if (password.length() == 0) {

            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("password_missing", "string", getActivity().getPackageName())));

            return false;

        } else if (password.length() < 6) {

            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getString(getResources().getIdentifier("password_too_short_title", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("password_too_short_message", "string", getActivity().getPackageName())));

            // A password of "abc" has length 3 and stops here, before the retype comparison; six
            // or more characters pass.
            return false;


        } else if (!password.equals(retypepassword)) {

            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getString(getResources().getIdentifier("password_match", "string", getActivity().getPackageName())), "");

            // The mismatch alert has a title only, with an empty message.
            return false;


        }

        // Gender and birth year are checked from the parameters rather than the fragment's fields;
        // the save handler passes those fields in.
        if (isMale == null) {
            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("select_gender", "string", getActivity().getPackageName())));

            return false;

        }
        // 0 is the unset value of dateOfBirth, so a year not yet picked stops here.
        if (dateOfBirth <= 0) {

            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("select_age", "string", getActivity().getPackageName())));

            return false;

        }

        return true;
    }


    public BDCircleImageView getPhotoImage() {
        return photoImage;
    }


    public byte[] getLastBytesSaved() {
        return lastBytesSaved;
    }

    /**
     * The empty-array case shows the default avatar before storing the array; a null or non-empty
     * array is stored without touching the view. Because the empty case uses photoImage, it needs
     * the view to exist already.
     */
    public void setLastBytesSaved(byte[] lastBytesSaved) {

        if (lastBytesSaved != null && lastBytesSaved.length == 0) {

            int resId;
            if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
                resId = BDArenaUISettings.getDefaultAvatarImageResource();
            } else {
                resId = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
            }
            photoImage.setDefaultImage(resId);

        }

        this.lastBytesSaved = lastBytesSaved;
    }

    /**
     * As an inner class, its callbacks read and write the fragment's saveInProgress and go through
     * its activity. Both callbacks call getActivity, so they need the fragment attached.
     */
    private class Observer extends BDArenaConnectorAdapter {

        @Override
        public void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(BDArenaPlayerData localPlayerData) {
            // Success clears the pending flag, closes the dialog and leaves the form through the
            // activity's back handling.
            saveInProgress = false;
            BDArenaConsoleActivity.progressDialog.dismiss();
            getActivity().onBackPressed();
        }

        @Override
        public void arenaConnectorRegisterProfileFailedForLocalPlayerWithError(BDArenaError error) {
            // Failure also clears the flag and closes the dialog before the error code is mapped
            // to a message.
            int errorCode = error.getCode();
            String errorDescription;
            saveInProgress = false;
            BDArenaConsoleActivity.progressDialog.dismiss();

            // Codes 400 to 404 and -1009 each map to their own string resource. Any other code
            // gets the internal-error message, so errorDescription is always assigned before use.
            switch (errorCode) {


                case 400:
                    errorDescription = getString(getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName()));

                    break;
                case 401:
                    errorDescription = getString(getResources().getIdentifier("error_description_player_not_found", "string", getActivity().getPackageName()));

                    break;
                case 402:
                    errorDescription = getString(getResources().getIdentifier("error_description_player_already_registered", "string", getActivity().getPackageName()));

                    break;
                case 403:
                    errorDescription = getString(getResources().getIdentifier("error_description_nickname_already_in_use", "string", getActivity().getPackageName()));

                    break;
                case 404:
                    errorDescription = getString(getResources().getIdentifier("error_description_email_already_in_use", "string", getActivity().getPackageName()));

                    break;

                case -1009:
                    errorDescription = getString(getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName()));
                    break;

                default:
                    errorDescription = getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()));
                    break;

            }

            // Every failure is shown under the same title, with the mapped description as the
            // message.
            String errorTitle = getString(getResources().getIdentifier("alert_register_error_title", "string", getActivity().getPackageName()));
            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(errorTitle, errorDescription);

        }
    }
}
