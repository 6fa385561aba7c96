/*
 * Edit-text preference whose click handler does nothing, so the row only displays its label and
 * stored value and never opens the editing dialog.
 */
package com.obtanor.atworkseries.doctor_v2.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.yarolegovich.mp.MaterialEditTextPreference;

public class LabelValuePreference extends MaterialEditTextPreference {
    public LabelValuePreference(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(
            View v) {
        // Dont show the dialog
    }
}
