/*
 * Opens the import options dialog that setupImportOptions built, each time the options button is
 * clicked. It keeps one options view together with its spinners, radio group, checkbox and format
 * arrays, all package-private so ImportOptionsConfirmListener can read the selections. Controls
 * not used by the current import type are null.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatSpinner;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

class ImportOptionsListener implements View.OnClickListener {
    final ImportCSVActivity activity;
    final View view;
    final AppCompatSpinner dateSpinner;
    final String[] dateFormats;
    final RadioGroup duplicateGroup;
    final AppCompatSpinner timeSpinner;
    final String[] timeFormats;
    final CheckBox createCustomerBox;

    ImportOptionsListener(ImportCSVActivity activity,
                          View view,
                          AppCompatSpinner dateSpinner,
                          String[] dateFormats,
                          RadioGroup duplicateGroup,
                          AppCompatSpinner timeSpinner,
                          String[] timeFormats,
                          CheckBox createCustomerBox) {
        this.activity = activity;
        this.view = view;
        this.dateSpinner = dateSpinner;
        this.dateFormats = dateFormats;
        this.duplicateGroup = duplicateGroup;
        this.timeSpinner = timeSpinner;
        this.timeFormats = timeFormats;
        this.createCustomerBox = createCustomerBox;
    }

    @Override
    public void onClick(View v) {
        // The same view is reused on every click, and a view that still has a parent from an
        // earlier dialog cannot be added again, so it is detached first. Reusing the view also
        // keeps the previous selections.
        if (view.getParent() != null) {
            (((ViewGroup) view.getParent())).removeView(view);
        }
        AppUtils.createAlertDialogBuilder(activity)
                .setTitle(R.string.title_options)
                .setView(view)
                .setNegativeButton(R.string.title_cancel, null)
                .setPositiveButton(R.string.done, new ImportOptionsConfirmListener(this))
                .create()
                .show();
    }
}
