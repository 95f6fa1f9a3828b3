/*
 * Shows a dialog that asks for the old password and passes the typed text to the target fragment.
 * It follows the same pattern as the login dialog: a layout and view ids found by name in the host
 * package, fonts and button colors from BDArenaUISettings, and the listener kept as target
 * fragment. Unlike that dialog, it registers its button click handlers in onActivityCreated rather
 * than in onCreateDialog.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

/**
 * This dialog creates a customizable Old Password dialog
 * 
 */

public class BDOldPasswordDialog extends DialogFragment implements android.view.View.OnClickListener {

	/**
	 * Implemented by the caller, which must be a Fragment because it is reached through
	 * getTargetFragment.
	 */
	public interface BDOldPasswordDialogListener {
		void onPasswordInsert(String oldPassword);
	}
	
	private Button okButton, cancelButton;
	private EditText oldPasswordEditText;
	

	/**
	 * Throws ClassCastException when the listener is not a Fragment.
	 */
	public static BDOldPasswordDialog newInstance(BDOldPasswordDialogListener listener){
		BDOldPasswordDialog dialog=new BDOldPasswordDialog();	
		dialog.setTargetFragment((Fragment) listener, 1);
		return dialog;
	}
	
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The layout's root must be a RelativeLayout, because the inflated view is cast to one.
		int resID=getResources().getIdentifier("bdarenaconnector_me_oldpasssword_layout", "layout", getActivity().getPackageName());
		RelativeLayout rootView=(RelativeLayout) getActivity().getLayoutInflater().inflate(resID, null, false);
        		
		resID=getResources().getIdentifier("oldPasswordEditText", "id", getActivity().getPackageName());
		oldPasswordEditText=(EditText) rootView.findViewById(resID);
		oldPasswordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		resID=getResources().getIdentifier("okButton", "id", getActivity().getPackageName());
		okButton=(Button) rootView.findViewById(resID);
		okButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		okButton.setTextColor(BDArenaUISettings.getUIButtonTextColor()!=-1 ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource()));
		
		// A configured drawable wins over a configured resource id, and -1 means no resource; with
		// neither, layer 0 of the layout's LayerDrawable background must be a GradientDrawable so
		// it can be tinted.
		if(BDArenaUISettings.getDialogConfirmButtonDrawable()!=null) {
			// setBackground exists only from API 16, hence the fallback and the NewApi
			// suppression.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
				okButton.setBackground(BDArenaUISettings.getDialogConfirmButtonDrawable());
			} else {
				okButton.setBackgroundDrawable(BDArenaUISettings.getDialogConfirmButtonDrawable());
			}
		} else {
			if(BDArenaUISettings.getDialogConfirmButtonResource()!=-1) {
				okButton.setBackgroundResource(BDArenaUISettings.getDialogConfirmButtonResource());
			} else {
				int color=BDArenaUISettings.getButtonColor()!=-1 ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
				((GradientDrawable)((LayerDrawable) okButton.getBackground()).getDrawable(0)).setColor(color);
			}
		}
		
		resID=getResources().getIdentifier("cancelButton", "id", getActivity().getPackageName());
		cancelButton=(Button) rootView.findViewById(resID);
		cancelButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		cancelButton.setTextColor(BDArenaUISettings.getUIButtonTextColor()!=-1 ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource()));
		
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
				
		// The dialog has no title bar and can be dismissed with back or an outside tap, and then
		// no callback fires.
		Dialog dialog=new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(rootView);
		return dialog;
	}
	
	/**
	 * The fragment calls onCreateDialog before this method, so both buttons are already assigned
	 * when their click handlers are set here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v==cancelButton) {
			dismiss();
		} else if(v==okButton) {
			String password=oldPasswordEditText.getText().toString();
			// A blank entry is ignored and the dialog stays open until the user types at least one
			// character or cancels.
			if(password.length()>0) {
				((BDOldPasswordDialogListener) getTargetFragment()).onPasswordInsert(password); 
				dismiss();
			}
		}
	}    
}
