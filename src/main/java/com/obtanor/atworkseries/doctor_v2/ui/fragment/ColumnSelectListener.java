/*
 * Stores the picked database column as the mapping for the tapped CSV column, then shows that name
 * on the button in the mapped color.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.DialogInterface;

class ColumnSelectListener implements DialogInterface.OnClickListener {
    final ColumnButtonClickListener outer;
    final String[] items;

    ColumnSelectListener(ColumnButtonClickListener columnButtonClickListener, String[] items) {
        this.outer = columnButtonClickListener;
        this.items=items;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // i is the row tapped in the list built from items, so it indexes that same array.
        String selectedItem = items[i];
        outer.dialog.columnMapping.put(outer.column,selectedItem);
        outer.button.setText(selectedItem);
        outer.dialog.setButtonColor(outer.button,outer.dialog.mappedColor);
    }
}
