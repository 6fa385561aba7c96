/*
 * Opens a picker when a CSV column's button is tapped, listing the database column names for the
 * dialog's import type. Choosing a row goes to ColumnSelectListener and the "do not map" button
 * goes to ClearMappingListener. Both reach back through this object's dialog, column and button
 * fields to update the mapping and the button.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.view.View;
import android.widget.Button;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.db.MappingDbToEntityColumns;
import com.obtanor.atworkseries.doctor_v2.db.MappingDbToProjectColumns;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.ArrayUtils;

class ColumnButtonClickListener implements View.OnClickListener {
    final ImportMappingDialog dialog;
    final String column;
    final Button button;

    ColumnButtonClickListener(ImportMappingDialog importMappingDialog, String column, Button btnColumnSelected) {
        this.dialog = importMappingDialog;
        this.column=column;
        this.button=btnColumnSelected;
    }

    @Override
    public void onClick(View view) {

        String[] items = null;

        // Only "customer" and "project" fill items; for any other import type it stays null.
        if(dialog.importType.equals("customer")){
            LinkedHashMap<String, String> columnsCustomer = new MappingDbToEntityColumns(dialog.getContext(), TabEntry.getCustomerTabs(dialog.settings));
            String[] columns = columnsCustomer.keySet().toArray(new String[0]);
            // Inserting an empty array at index size adds nothing, so items holds the map's keys
            // in the map's own order. ColumnSelectListener indexes into this same array.
            items= ArrayUtils.insert(columnsCustomer.size(),columns, new String[0]);
        }

        if(dialog.importType.equals("project")){
            LinkedHashMap<String, String> columnsProject = new MappingDbToProjectColumns(dialog.getContext(), TabEntry.getVisitTabs(dialog.settings));
            String[] columns = columnsProject.keySet().toArray(new String[0]);
            items= ArrayUtils.insert(columnsProject.size(),columns, new String[0]);
        }

        // The column name, upper-cased, is the title. Because the picker is not cancelable, it
        // closes only through a row or one of its two buttons, and Cancel leaves the mapping as it
        // was.
        AppUtils.createAlertDialogBuilder(dialog.getContext())
                .setTitle(""+column.toUpperCase()).setItems(items,new ColumnSelectListener(this, items)).setCancelable(false)
                .setNegativeButton(R.string.title_cancel, null)
                .setPositiveButton(R.string.title_do_not_map, new ClearMappingListener(this)).create().show();


    }
}
