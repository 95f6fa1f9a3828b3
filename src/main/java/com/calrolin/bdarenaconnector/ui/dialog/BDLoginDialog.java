/*
 * Builds a login dialog from a layout found by name in the host app, styles its labels, fields and
 * buttons from BDArenaUISettings, and returns what the user enters to the fragment that asked for
 * it. A factory method stores the caller as the target fragment and can also store an email in the
 * arguments. onCreateDialog inflates the views, keeps them in fields and registers this class as
 * their click handler. onClick matches the clicked view against those fields and then calls the
 * listener or just dismisses.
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

/**
 * This dialog creates a customizable Login dialog
 * 
 */

public class BDLoginDialog extends DialogFragment implements android.view.View.OnClickListener {

	/**
	 * Callback for the dialog's result, reached only through getTargetFragment, so whatever
	 * implements it must also be a Fragment.
	 */
	public interface BDLoginDialogListener {
		void onSubmitClick(String email, String password);
	
		void onForgotPasswordClick();
	}
	
	/**
	 * Set in onCreateDialog and null before it runs; onClick tells views apart by reference
	 * against these fields.
	 */
	private Button submitButton, cancelButton;
	private EditText emailEditText, passwordEditText;
	private TextView dialogTitleTextView, emailTextView, passwordTextView, dialogForgotPassLabel;
	

	/**
	 * The cast to Fragment throws ClassCastException if the listener is not a Fragment; nothing in
	 * this class reads the request code 1.
	 */
	public static BDLoginDialog newInstance(BDLoginDialogListener listener){
		BDLoginDialog dialog=new BDLoginDialog();	
		dialog.setTargetFragment((Fragment) listener, 1);
		return dialog;
	}
	
	/**
	 * The email is kept in the arguments Bundle rather than a field so it survives the fragment
	 * being recreated; a null email leaves the field empty, because onCreateDialog checks for
	 * null.
	 */
	public static BDLoginDialog newInstance(BDLoginDialogListener listener, String email){
		BDLoginDialog dialog=new BDLoginDialog();	
		dialog.setTargetFragment((Fragment) listener, 1);
		Bundle args=new Bundle();
		args.putString("email", email);
		dialog.setArguments(args);
		return dialog;
	}
	
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		// Resources are looked up by name in the host package, so the app must define this layout
		// and every id below, or the later calls on the found views fail.
		int resID=getResources().getIdentifier("bdarenaconnector_login_dialog_layout", "layout", getActivity().getPackageName());
		// No parent is given because Dialog.setContentView attaches the view later.
		View rootView=inflater.inflate(resID, null, false);
		
		resID=getResources().getIdentifier("dialogTitleTextView", "id", getActivity().getPackageName());
		dialogTitleTextView=(TextView) rootView.findViewById(resID);
		dialogTitleTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		resID=getResources().getIdentifier("emailTextView", "id", getActivity().getPackageName());
		emailTextView=(TextView) rootView.findViewById(resID);
		emailTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		resID=getResources().getIdentifier("passwordTextView", "id", getActivity().getPackageName());
		passwordTextView=(TextView) rootView.findViewById(resID);
		passwordTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
        
		resID=getResources().getIdentifier("emailEditText", "id", getActivity().getPackageName());
		emailEditText=(EditText) rootView.findViewById(resID);
		emailEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
		if(getArguments()!=null && getArguments().getString("email")!=null) {
        	emailEditText.setText(getArguments().getString("email"));
        }
        
		resID=getResources().getIdentifier("passwordEditText", "id", getActivity().getPackageName());
		passwordEditText=(EditText) rootView.findViewById(resID);
		passwordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		resID=getResources().getIdentifier("dialogForgotPassLabel", "id", getActivity().getPackageName());
		dialogForgotPassLabel=(TextView) rootView.findViewById(resID);
		dialogForgotPassLabel.setTypeface(BDArenaUISettings.getNormalTypeface());
		dialogForgotPassLabel.setOnClickListener(this);
			
		resID=getResources().getIdentifier("submitButton", "id", getActivity().getPackageName());
		submitButton=(Button) rootView.findViewById(resID);
		submitButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		// -1 means "not set": with no configured text color, the color resource from the settings
		// is used instead.
		submitButton.setTextColor(BDArenaUISettings.getUIButtonTextColor()!=-1 ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource()));
		submitButton.setOnClickListener(this);
		
		// Background precedence is a configured drawable, then a configured resource id (not -1),
		// then a tint of the layout's own background.
		if(BDArenaUISettings.getDialogConfirmButtonDrawable()!=null) {
			// setBackground needs API 16 (Jelly Bean), so older devices use setBackgroundDrawable;
			// the NewApi lint warning is suppressed for this branch.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
				submitButton.setBackground(BDArenaUISettings.getDialogConfirmButtonDrawable());
			} else {
				submitButton.setBackgroundDrawable(BDArenaUISettings.getDialogConfirmButtonDrawable());
			}
		} else {
			if(BDArenaUISettings.getDialogConfirmButtonResource()!=-1) {
				submitButton.setBackgroundResource(BDArenaUISettings.getDialogConfirmButtonResource());
			} else {
				// The layout's default button background must be a LayerDrawable whose layer 0 is
				// a GradientDrawable, or these casts throw ClassCastException; only that first
				// layer is recolored.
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
				
		// Back and outside touches cancel the dialog without calling the listener.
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
			String password=passwordEditText.getText().toString();
			if(email.length()>0 && password.length()>0) {
				((BDLoginDialogListener) getTargetFragment()).onSubmitClick(email, password); 
				dismiss();
			}
		} else if(v==dialogForgotPassLabel) {
			((BDLoginDialogListener) getTargetFragment()).onForgotPasswordClick();
			// Dismissed only after the listener has run, so the listener sees the dialog still
			// attached.
			dismiss();
		}
	}    
}
