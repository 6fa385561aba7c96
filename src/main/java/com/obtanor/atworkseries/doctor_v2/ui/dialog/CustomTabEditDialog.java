/*
 * Edits a TabEntry's name and two print options in a plain AlertDialog built from a Context, not
 * in a fragment. showEditDialog loads the tab's current values into the views. Only the Apply
 * button writes them back into the same TabEntry instance and calls the listener, so Cancel leaves
 * the tab unchanged.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

/**
 * Dialog used to edit custom tab.
 */
public class CustomTabEditDialog {
    private final Context context;
    private final TabEntry tab;

    public CustomTabEditDialog(Context context, TabEntry tab) {
        this.context = context;
        this.tab = tab;
    }

    public static CustomTabEditDialog create(Context context, TabEntry tab) {
        return new CustomTabEditDialog(context, tab);
    }

    public void showEditDialog(final TabEditedListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom_tab_edit, null);
        final TextView titleView = (TextView) view.findViewById(R.id.txt_title);
        final CheckBox doNotPrintTitle = (CheckBox) view.findViewById(R.id.check_do_not_print_title);
        final CheckBox doNotPrintBlank = (CheckBox) view.findViewById(R.id.check_do_not_print_blank_content);

        // The name passes through AppUtils.trimOrEmpty before display, and Apply saves whatever
        // text the field then holds rather than the original name.
        titleView.setText(AppUtils.trimOrEmpty(tab.getName()));
        doNotPrintTitle.setChecked(tab.isPrintHideTitle());
        doNotPrintBlank.setChecked(tab.isPrintHideBlank());

        AppUtils.createAlertDialogBuilder(context)
        .setTitle(R.string.title_enter_tab_title)
        .setView(view)
        .setNegativeButton(R.string.title_cancel, null)
        .setPositiveButton(R.string.title_apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener must be non-null here; it receives the same tab object that was
                // passed to the constructor, now modified.
                tab.setName(titleView.getText().toString());
                tab.setPrintHideBlank(doNotPrintBlank.isChecked());
                tab.setPrintHideTitle(doNotPrintTitle.isChecked());
                listener.onTabEdited(tab);
            }
        })
        .create().show();
    }

    public interface TabEditedListener {
        void onTabEdited(TabEntry tab);
    }
}
