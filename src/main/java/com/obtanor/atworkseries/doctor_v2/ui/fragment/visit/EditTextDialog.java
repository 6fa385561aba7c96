/*
 * Shows a modal dialog with one editable field, prefilled with a given text, and passes the
 * entered text to a callback when the positive button is pressed. Callers build it with one of two
 * factories and then call show, and Cancel closes the dialog without calling back.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment.visit;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class EditTextDialog {

    private Context context;
    private String title;
    private String text;
    private String hint;
    private String positiveLabel;

    /**
     * Leaves hint and positiveLabel null, so show keeps the layout's own hint and labels the
     * button with title_save.
     */
    public static EditTextDialog create(Context context, String title, String text) {
        EditTextDialog editTextDialog = new EditTextDialog();
        editTextDialog.context = context;
        editTextDialog.title = title;
        editTextDialog.text = text;
        return editTextDialog;
    }

    /**
     * A null positiveLabel or hintText falls back exactly as in create.
     */
    public static EditTextDialog createWithLabels(Context context, String title, String text,String positiveLabel, String hintText) {
        EditTextDialog editTextDialog = new EditTextDialog();
        editTextDialog.context = context;
        editTextDialog.title = title;
        editTextDialog.text = text;
        editTextDialog.positiveLabel = positiveLabel;
        editTextDialog.hint = hintText;
        return editTextDialog;
    }

    /**
     * Each call inflates a fresh view and builds a new dialog, so one instance can be shown more
     * than once. The listener is called on the positive button only and must not be null by then.
     */
    public void show(final TextSaveListener listener) {
        LayoutInflater li = LayoutInflater.from(this.context);
        View editTextView = li.inflate(R.layout.fragment_edit_text, null);

        final EditText editText = (EditText) editTextView.findViewById(R.id.edit_text);
        editText.setText(text);
        if (hint != null) {
            editText.setHint(hint);
        }
        String saveLabel = context.getString(R.string.title_save);
        if (positiveLabel != null) {
            saveLabel = positiveLabel;
        }
        AppUtils.createAlertDialogBuilder(context)
                .setTitle(title)
                .setView(editTextView)
                .setNegativeButton(R.string.title_cancel, null)
                .setPositiveButton(saveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at click time, so the callback gets whatever is in the field, empty
                        // text included, without trimming.
                        String text = editText.getText().toString();
                        listener.onTextSaved(text);
                    }
                })
                .create().show();
    }


    public interface TextSaveListener {
        public void onTextSaved(String text);
    }
}
