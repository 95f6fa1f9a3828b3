/*
 * Shows app-wide modal dialogs through one lazily created shared instance that holds at most one
 * progress loader and one alert at a time. Each show call replaces the held reference, so later
 * dismiss calls reach only the newest dialog. The plain generic error is skipped while an alert is
 * visible, whereas the titled message methods dismiss the visible alert and show theirs instead.
 * Exceptions thrown while showing an alert are swallowed.
 */
package com.veldanex.schoolworld.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

	public static DialogUtils instance;
	
	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static DialogUtils getInstance(){
		if(instance==null){
			instance = new DialogUtils();
		}
		return instance;
	}
	
	private ProgressDialog loader;
	
	private AlertDialog genericErrorDialog;
	
	private DialogUtils(){}
	
	//-------------------------------------FUNZIONI LOADER---------------------------------------------------
	
	public void showLoader(Context cx){		
		// An earlier loader still showing is closed first: hideLoader reaches only the newest.
		if(loader != null && loader.isShowing()){
			loader.dismiss();
		}
		loader = ProgressDialog.show(cx, null, "Caricamento in corso", true);
	}
	
	public void hideLoader(){
		loader.dismiss();
	}
	
	
	//---------------------------------------FUNZIONI ERRORI-------------------------------------------------
	
	public void showGenericErrorDialog(Context cx){
		
		// An alert already on screen is kept rather than stacked; a dismissed or never-built one
		// is rebuilt with the context given now.
		if(genericErrorDialog==null || !genericErrorDialog.isShowing()){
			genericErrorDialog = new AlertDialog.Builder(cx)
										.setTitle("Errore")
			  							.setMessage("Si è verificato un errore, riprovare più tardi.")
			  							.setPositiveButton("Ok", null)
			  							.create();
			// Any exception from show() is swallowed, so the caller gets no signal when nothing
			// appears, and the field still holds the built dialog.
			try{
				genericErrorDialog.show();
			}catch(Exception e){}
		}
		
	}
	
	/**
	 * Passes no listener, so Ok only closes the dialog.
	 */
	public void showGenericErrorDialogWithMessage(Context cx, String message){
		showGenericErrorDialogWithMessage(cx, message, null);
	}
	
	public void showGenericErrorDialogWithMessage(Context cx, String message, DialogInterface.OnClickListener onClickPositive){
		
		// Uses a fixed "Attenzione" title and shares the alert slot with showGenericErrorDialog.
		showGenericMessageWithTitle(cx, "Attenzione", message, onClickPositive);
		
	}
	
	public void showGenericMessageWithTitle(Context cx, String title, String message, DialogInterface.OnClickListener onClickPositive){
		
		// Unlike showGenericErrorDialog, a visible alert is dismissed and replaced here, so the
		// newest message wins.
		if(genericErrorDialog!=null && genericErrorDialog.isShowing()){
			genericErrorDialog.dismiss();
		}
			genericErrorDialog = new AlertDialog.Builder(cx)
										.setTitle(title)
			  							.setMessage(message)
			  							.setPositiveButton("Ok",onClickPositive)
			  							.create();
			try{
				genericErrorDialog.show();
			}catch(Exception e){}
		
	}

}
