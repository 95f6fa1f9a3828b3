/*
 * Shows a password-reset dialog that collects an email address and hands it to the target
 * fragment. The static factory stores the listener as target fragment. onCreateDialog inflates a
 * layout found by name in the host app, applies the fonts and button colors from
 * BDArenaUISettings, and registers this class for both buttons. onClick either dismisses on cancel
 * or, when the email is not empty, reports it to the listener and then dismisses.
 */
package com.calrolin.bdarenaconnector.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

public class BDResetPasswordDialog extends DialogFragment implements android.view.View.OnClickListener {

	/**
	 * Reached through getTargetFragment, so the implementing class must also be a Fragment.
	 */
	public interface BDResetPasswordDialogListener {
		void onResetClick(String email);
	}
	
	/**
	 * Filled in onCreateDialog; onClick compares the clicked view with these references.
	 */
	private Button submitButton, cancelButton;
	private EditText emailEditText;
	private TextView dialogTitleTextView, emailTextView;
	

	/**
	 * The cast throws ClassCastException for a listener that is not a Fragment, and the request
	 * code 1 is not read in this class.
	 */
	public static BDResetPasswordDialog newInstance(BDResetPasswordDialogListener listener){
		BDResetPasswordDialog dialog=new BDResetPasswordDialog();	
		dialog.setTargetFragment((Fragment) listener, 1);
		return dialog;
	}
	
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		// getIdentifier returns 0 when the host app has no layout or id with the given name, and
		// then inflation or the calls on the found views fail.
		int resID=getResources().getIdentifier("bdarenaconnector_reset_password_dialog_layout", "layout", getActivity().getPackageName());
		View rootView=inflater.inflate(resID, null, false);
		
		resID=getResources().getIdentifier("dialogTitleTextView", "id", getActivity().getPackageName());
		dialogTitleTextView=(TextView) rootView.findViewById(resID);
		dialogTitleTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		resID=getResources().getIdentifier("emailTextView", "id", getActivity().getPackageName());
		emailTextView=(TextView) rootView.findViewById(resID);
		emailTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
		
        resID=getResources().getIdentifier("emailEditText", "id", getActivity().getPackageName());
		emailEditText=(EditText) rootView.findViewById(resID);
		emailEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
			
		resID=getResources().getIdentifier("submitButton", "id", getActivity().getPackageName());
		submitButton=(Button) rootView.findViewById(resID);
		submitButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		// A text color of -1 counts as not configured and falls back to the color resource from
		// the settings.
		submitButton.setTextColor(BDArenaUISettings.getUIButtonTextColor()!=-1 ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource()));
		submitButton.setOnClickListener(this);
		
		// Order of choice: configured drawable, then configured resource (not -1), then tinting
		// the existing background.
		if(BDArenaUISettings.getDialogConfirmButtonDrawable()!=null) {
			// API 16 and later use setBackground; earlier versions use the older
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
				submitButton.setBackground(BDArenaUISettings.getDialogConfirmButtonDrawable());
			} else {
				submitButton.setBackgroundDrawable(BDArenaUISettings.getDialogConfirmButtonDrawable());
			}
		} else {
			if(BDArenaUISettings.getDialogConfirmButtonResource()!=-1) {
				submitButton.setBackgroundResource(BDArenaUISettings.getDialogConfirmButtonResource());
			} else {
				// This tint works only if the layout's button background is a LayerDrawable with a
				// GradientDrawable as its first layer.
				int color=BDArenaUISettings.getButtonColor()!=-1 ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
				((GradientDrawable)((LayerDrawable) submitButton.getBackground()).getDrawable(0)).setColor(color);
			}
		}
		
		resID=getResources().getIdentifier("cancelButton", "id", getActivity().getPackageName());
		cancelButton=(Button) rootView.findViewById(resID);
		cancelButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		cancelButton.setTextColor(BDArenaUISettings.getUIButtonTextColor()!=-1 ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource()));
		cancelButton.setOnClickListener(this);
		
		if(BDArenaUISettings.getDialogCancelButtonDrawable()!=null) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
				cancelButton.setBackground(BDArenaUISettings.getDialogCancelButtonDrawable());
			} else {
				cancelButton.setBackgroundDrawable(BDArenaUISettings.getDialogCancelButtonDrawable());
			}
		} else {
			if(BDArenaUISettings.getDialogCancelButtonResource()!=-1) {
				cancelButton.setBackgroundResource(BDArenaUISettings.getDialogCancelButtonResource());
			} else {
				int color=BDArenaUISettings.getButtonColor()!=-1 ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
				((GradientDrawable)((LayerDrawable) cancelButton.getBackground()).getDrawable(0)).setColor(color);
			}
		}
				
		// The dialog is created without a title; back or an outside touch closes it without
		// notifying the listener.
		Dialog dialog=new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(rootView);
		return dialog;
	}
	
	@Override
	public void onClick(View v) {
		if(v==cancelButton) {
			dismiss();
		} else if(v==submitButton) {
			String email=emailEditText.getText().toString();
			// Only a non-empty string is passed on, and the text is not checked for email form, so
			// "x" is accepted while an empty field leaves the dialog open.
			if(email.length()>0) {
				((BDResetPasswordDialogListener) getTargetFragment()).onResetClick(email); 
				dismiss();
			}
		}
	}    
}
