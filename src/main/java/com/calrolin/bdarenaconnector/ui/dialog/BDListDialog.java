/*
 * Shows the strings passed to newInstance in an AlertDialog and reports the tapped entry to the
 * listener. The listener, which newInstance stores as the target fragment, also gets the tag the
 * dialog was shown under.
 */
package com.calrolin.bdarenaconnector.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * A list to pick one entry from. The fragment passed to newInstance hears which entry was picked,
 * with the tag the dialog was shown under.
 */
public class BDListDialog extends DialogFragment {

	public interface BDListDialogListener {
		void onItemSelected(String tag, String item);
	}

	public static BDListDialog newInstance(BDListDialogListener listener, ArrayList<String> items) {
		BDListDialog dialog = new BDListDialog();
		// The listener must be a support Fragment or this cast fails. As the target fragment it is
		// found again after the dialog is recreated.
		dialog.setTargetFragment((Fragment) listener, 1);
		Bundle args = new Bundle();
		args.putStringArrayList("items", items);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The items come from the arguments, so a recreated dialog still lists them.
		final ArrayList<String> items = getArguments().getStringArrayList("items");
		return new AlertDialog.Builder(getActivity())
				.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((BDListDialogListener) getTargetFragment()).onItemSelected(getTag(), items.get(which));
					}
				})
				.create();
	}
}
