/*
 * Handles the Done button of the import options dialog. It reads the dialog's controls through the
 * ImportOptionsListener that created it and copies their selections into the ImportCSVActivity
 * fields that startImport later serialises. It branches on the activity's importType. After
 * saving, it writes a multi-line summary into the options button's text and tag, which marks step
 * 3 as done. It then refreshes the wizard through updateStepStates and closes the dialog.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.DialogInterface;

import com.obtanor.atworkseries.doctor_v2.R;

class ImportOptionsConfirmListener implements DialogInterface.OnClickListener {
    final ImportOptionsListener listener;

    ImportOptionsConfirmListener(ImportOptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the controls for the current import type are non-null, so each branch touches just
        // its own controls.
        final ImportOptionsListener l = this.listener;
        if (l.activity.importType.equals("customer")) {
            int dateFormatIndex = l.dateSpinner.getSelectedItemPosition();
            // The spinner's adapter was built from this same dateFormats array, so the selected
            // position maps directly to the format string.
            l.activity.dateFormat = l.dateFormats[dateFormatIndex];

            // gather duplicate value
            switch (l.duplicateGroup.getCheckedRadioButtonId()) {
                case R.id.radio_duplicate_allow:
                    l.activity.allowDuplicate = true;
                    break;
                case R.id.radio_duplicate_disallow:
                    l.activity.allowDuplicate = false;
                    break;
            }

            // Example: with duplicates allowed, the summary has two lines, the allow label and
            // then the date format title followed by ": " and the chosen format.
            String importLabel = (l.activity.allowDuplicate ? l.activity.getString(R.string.title_import_option_duplicate_allow) : l.activity.getString(R.string.title_import_option_duplicate_disallow)) + "\n";
            importLabel += l.activity.getString(R.string.title_date_format) + ": " + l.dateFormats[dateFormatIndex];
            l.activity.importOptionsButton.setText(importLabel);
            // The non-null tag is what updateStepStates reads as step 3 complete.
            l.activity.importOptionsButton.setTag(importLabel);
            l.activity.updateStepStates();
            dialog.dismiss();
        }

        if (l.activity.importType.equals("project")) {
            int dateFormatIndex = l.dateSpinner.getSelectedItemPosition();
            l.activity.dateFormat = l.dateFormats[dateFormatIndex];

            int timeFormatIndex = l.timeSpinner.getSelectedItemPosition();
            l.activity.timeFormat = l.timeFormats[timeFormatIndex];

            // Read directly from the checkbox, so unticking it turns off the default of true.
            l.activity.autoCreateCustomer = l.createCustomerBox.isChecked();

            // For visits the summary has three lines: auto-create yes or no, then the date format,
            // then the time format.
            String importLabel = (l.activity.autoCreateCustomer ?
                l.activity.getString(R.string.title_auto_create_customer) + ": " + l.activity.getString(R.string.yes) :
                l.activity.getString(R.string.title_auto_create_customer) + ": " + l.activity.getString(R.string.no)) + "\n";
            importLabel += l.activity.getString(R.string.title_date_format) + ": " + l.dateFormats[dateFormatIndex];
            importLabel += "\n" + l.activity.getString(R.string.title_time_format) + ": " + l.timeFormats[timeFormatIndex];

            l.activity.importOptionsButton.setText(importLabel);
            l.activity.importOptionsButton.setTag(importLabel);

            l.activity.updateStepStates();
            dialog.dismiss();
        }
    }
}
