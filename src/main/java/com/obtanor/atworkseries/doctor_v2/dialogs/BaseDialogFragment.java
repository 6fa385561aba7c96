/*
 * A base class for retained yes/no confirmation dialogs driven by the arguments Bundle. The Bundle
 * gives the message, an id that is passed back to the click callbacks, optional custom positive
 * text and flags to hide either button. Subclasses must implement doPositiveClick and may override
 * doNegativeClick, which does nothing by default.
 */
package com.obtanor.atworkseries.doctor_v2.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public abstract class BaseDialogFragment extends DialogFragment {

    public static final String ARG_HIDE_POSITIVE_BTN = "hpb";
    public static final String ARG_HIDE_NEGATIVE_BTN = "hnb";
    public static final String ARG_POSITIVE_TEXT = "ptb";

    public static final String ARG_MESSAGE = "msg";
    public static final String ARG_ID = "id";

    /**
	 * Keep retained instance
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps this fragment, and so its arguments and callbacks, across
		// configuration changes such as rotation.
		setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// subclasses handle the button clicks via doPositiveClick/doNegativeClick

		Bundle args = getArguments();
		if (args != null){
			String msg = args.getString(ARG_MESSAGE);
			final String id = args.getString(ARG_ID);
			boolean hasNeg = ! args.getBoolean(ARG_HIDE_NEGATIVE_BTN, false);
			boolean hasPos = ! args.getBoolean(ARG_HIDE_POSITIVE_BTN, false);
            // The default yes text applies only when the key is absent. A key that is present with
            // a null value gives a null label.
            String posText = args.containsKey(ARG_POSITIVE_TEXT) ? args.getString(ARG_POSITIVE_TEXT) : getString(R.string.yes);

            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(getActivity()).setMessage(msg);

			//Yes button
			if (hasPos){
				builder.setPositiveButton(posText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        doPositiveClick(id);
					}
				});
			}
			
			// no Button
			if (hasNeg){
				// The negative label is always R.string.no, because ARG_POSITIVE_TEXT has no
				// negative counterpart.
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        doNegativeClick(id);
					}
				});			
			}
			
			return builder.create();
		}
		
		// With no arguments there is no message or buttons, and the plain dialog from
		// DialogFragment is shown instead.
		return super.onCreateDialog(savedInstanceState);
	}

    abstract protected void doPositiveClick(String id);

    protected void doNegativeClick(String id) {

    }

}
