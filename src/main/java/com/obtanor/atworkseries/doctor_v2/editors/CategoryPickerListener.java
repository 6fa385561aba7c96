/*
 * Shows a single-choice dialog of category strings when the attached view is clicked, and reports
 * the outcome through CategoryPickerCallback. The current choice lives in selected. setSelected
 * seeds it and the dialog handlers update it, so each later click preselects the last pick.
 * Picking an item calls onSelect and closes the dialog. The optional Clear button calls onClear
 * and forgets the choice.
 */
package com.obtanor.atworkseries.doctor_v2.editors;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;

public class CategoryPickerListener implements View.OnClickListener {

    public interface CategoryPickerCallback {
        public void onSelect(String category);

        public void onClear();
    }

    private ArrayList<String> items;
    private CategoryPickerCallback callback;
    private Context context;
    private int selectedIndex = -1;
    private boolean showClear = true;
    private String selected;

    public CategoryPickerListener(Context context, ArrayList<String> items, CategoryPickerCallback callback) {
        this.context = context;
        this.callback = callback;
        // The given list is kept by reference, so later changes by the caller show up on the next
        // click, because the array is rebuilt each time. A null list becomes an empty one, which
        // gives an empty dialog.
        this.items = items == null ? new ArrayList<String>() : items;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public void setShowClear(boolean showClear) {
        this.showClear = showClear;
    }

    @Override
    public void onClick(View view) {
        String[] arr = items.toArray(new String[0]);
        // Items must not be null because of equals. With duplicates, the last match wins. If
        // selected is null or absent, selectedIndex is -1 for no preselection.
        selectedIndex = -1;
        for (int i=0; i < arr.length; i++) {
            if (arr[i].equals(selected)) {
                selectedIndex = i;
            }
        }

        AlertDialog.Builder dialogBuilder = AppUtils.createAlertDialogBuilder(context)
                .setTitle(R.string.title_show_category)
                .setSingleChoiceItems(arr, selectedIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int newIndex) {
                                // newIndex is the tapped row. selected is updated before onSelect
                                // runs, and the dialog closes at once, so the Done button only
                                // serves to close the dialog without a change.
                                selected = items.get(newIndex);
                                callback.onSelect(selected);
                                selectedIndex = newIndex;

                                dialogInterface.dismiss();
                            }
                        })
                .setPositiveButton(R.string.done, null);


        if (showClear) {
            dialogBuilder.setNeutralButton(R.string.title_clear,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int newIndex) {
                            // Clear resets both fields so the next click opens with no
                            // preselection; like any AlertDialog button, it also closes the
                            // dialog.
                            selectedIndex = -1;
                            callback.onClear();
                            selected = null;
                        }
                    });

        }

        dialogBuilder.create().show();
    }

}
