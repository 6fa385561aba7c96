/*
 * Inflates the dialog_progress layout, puts the given text in its text view and shows it inside an
 * AlertDialog from AppUtils. The caller gets the dialog back and is responsible for dismissing it.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtanor.atworkseries.doctor_v2.R;

public class ProgressDialogHelper {
    private final Context context;

    public ProgressDialogHelper(final Context context) {
        this.context = context;
    }

    public static ProgressDialogHelper of(final Context context) {
        return new ProgressDialogHelper(context);
    }


    /**
     * Any exception while inflating or showing is printed and turned into a null result, so
     * callers must check for null before dismissing.
     */
    public AlertDialog showProgress(final String text) {
        try {
            final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
            final TextView progressBarText = (TextView) dialogView.findViewById(R.id.text);
            progressBarText.setText(text);

            final AlertDialog progressDialog = AppUtils.createAlertDialogBuilder(context)
                    .setView(dialogView)
                    .create();
            progressDialog.show();
            return progressDialog;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
