/*
 * Shows a full-width dialog where the user edits an invoice number and returns the trimmed text
 * through a NumberListener. showEditor creates the dialog and stores the starting number and the
 * listener in fields. onCreateView fills the input and wires both buttons. Save runs
 * validateAndSave, which either flags the field as required or calls submit. submit dismisses the
 * dialog and then passes the value to the listener. Cancel only dismisses, so the listener is
 * never called.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class EditInvoiceNumberDialog extends BaseFragment {
    private EditText numberInput;
    private String invoiceNumber;
    private TextInputLayout numberLayout;
    /**
     * Public so the invoice screen can set it again on a restored dialog. submit calls it without
     * a null check, so it must be set before Save is pressed.
     */
    public NumberListener listener;

    /**
     * The listener and the starting number are kept in fields, not in fragment arguments. After a
     * rotation the invoice screen hands the restored dialog its listener again when it resumes.
     */
    public static void showEditor(FragmentManager fragmentManager, String number, NumberListener listener) {
        EditInvoiceNumberDialog dialog = new EditInvoiceNumberDialog();
        dialog.listener = listener;
        dialog.invoiceNumber = number;
        dialog.show(fragmentManager, "edit_invoice_number");
    }

    private void validateAndSave() {
        try {
            // Validate that a number is entered
            String text = null;
            // text stays null when the helper reports the field empty, and a null text is what
            // marks the input invalid.
            if (!AppUtils.isTextViewEmpty(numberInput))
                text = numberInput.getText().toString().trim();
            boolean valid = text != null;

            // An empty field keeps the dialog open and shows the required-field message on the
            // surrounding layout.
            if (!valid) {
                numberLayout.setErrorEnabled(true);
                numberLayout.setError(getString(R.string.title_required_field));
            }

            if (valid) {
                // Turning the error off before submitting clears a message left by an earlier
                // failed attempt.
                numberLayout.setErrorEnabled(false);
                submit();
            }
        } catch (Exception e) {
            // Any exception thrown during validation or submission is shown as a short toast of
            // its text instead of being rethrown.
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the trimmed text, the same value checked above. For example, " 42 " passes the check
     * and is sent as "42".
     */
    protected void submit() {
        // The value is read from the live field before dismiss, and the listener runs only after
        // the dialog is closing.
        String value = numberInput.getText().toString().trim();
        dismiss();
        listener.onNumberChosen(value);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.billing_invoice_name_edit);
        dialog.setCancelable(true);

        // ...set the width for the dialog
        LayoutParams params = new LayoutParams();
        // Copies the window's current attributes so that only width and height change.
        // MATCH_PARENT width stretches the dialog across the screen.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.billing_invoice_name_edit, null);
        ((TextView) view.findViewById(R.id.txt_title)).setText(getString(R.string.edit_invoice_no));

        numberInput = (EditText) view.findViewById(R.id.invoice_number);
        numberLayout = (TextInputLayout) view.findViewById(R.id.input_invoice_number);
        numberInput.setText(String.valueOf(invoiceNumber));

        ((Button) view.findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSave();
            }
        });
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called with the trimmed number once Save passes validation.
     */
    public interface NumberListener {
        void onNumberChosen(String num);
    }
}
