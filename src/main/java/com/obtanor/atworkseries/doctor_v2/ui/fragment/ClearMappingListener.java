/*
 * Handles the picker's "do not map" button by removing the current CSV column's entry from the
 * shared mapping and resetting its button to the not-set label and unmapped color.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.DialogInterface;

import com.obtanor.atworkseries.doctor_v2.R;

class ClearMappingListener implements DialogInterface.OnClickListener {
    final ColumnButtonClickListener outer;
    ClearMappingListener(ColumnButtonClickListener columnButtonClickListener) {
        this.outer = columnButtonClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        outer.dialog.columnMapping.remove(outer.column);
        outer.button.setText(outer.dialog.getString(R.string.title_not_set));
        outer.dialog.setButtonColor(outer.button,outer.dialog.unmappedColor);
    }
}
