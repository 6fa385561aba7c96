/*
 * Dialog for adding or editing one payment of a patient. showPaymentEdit sets the listener,
 * patient id and payment id before showing it, and a payment id of 0 means a new payment.
 * onCreateView fills the fields from the stored payment row if there is one; otherwise it prefills
 * the patient's balance and today's date. Save requires an amount, then inserts or updates through
 * the inherited database, dismisses the dialog and calls onSaved. The delete button is shown only
 * for existing payments and leaves the action to the listener. The chosen date is held as a
 * Calendar in the date field's tag, and the field's text only displays it.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.PaymentMethodAdapter;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class PaymentEditDialog extends BaseFragment {

    /**
     * onSaved fires after the dialog has dismissed itself. onDelete fires on a tap of the delete
     * button, and the dialog neither deletes nor dismisses anything itself.
     */
    public interface PaymentListener {
        void onSaved();

        void onDelete();
    }

    private AutoCompleteTextView typeField;
    private EditText amountField;
    private EditText commentsField;
    private EditText dateField;
    private long patientId;
    /**
     * Must be non-null before save or delete is tapped; showPaymentEdit sets it.
     */
    public PaymentListener listener;
    private long paymentId;
    private TextView titleView;
    private TextInputLayout amountLayout;

    /**
     * The fields are assigned before show, so onCreateView sees the ids when it decides the title,
     * delete button and prefill.
     */
    public static void showPaymentEdit(FragmentManager fm, long patientId, long paymentId,
            PaymentListener listener) {
        PaymentEditDialog dlg = new PaymentEditDialog();
        dlg.listener = listener;
        dlg.patientId = patientId;
        dlg.paymentId = paymentId;
        dlg.show(fm, "edit_payment");
    }

    /**
     * Falls back to now when there is no Calendar in the tag, and writes the Calendar back, so the
     * tag is never null afterwards.
     */
    private void updateDateField() {
        Calendar cal = (Calendar) dateField.getTag();
        if (cal == null) {
            cal = Calendar.getInstance();
        }

        String dateStr = AppUtils.formatDateShort(settings, cal.getTime());
        dateField.setText(dateStr);
        dateField.setTag(cal);
    }

    /**
     * An empty amount puts a required-field error on the amount layout and saves nothing. Any
     * exception thrown while saving is shown as a short toast with the exception's text.
     */
    private void validateAndSave() {
        try {

            boolean hasAmount = AppUtils.isTextViewEmpty(amountField) ? false : true;

            String amountStr = hasAmount ? amountField.getText().toString().trim() : null;

            if (amountStr == null) {
                hasAmount = false;
            }

            if (!hasAmount) {
                amountLayout.setErrorEnabled(true);
                amountLayout.setError(getString(R.string.title_required_field));
            }

            if (hasAmount) {
                amountLayout.setErrorEnabled(false);
                savePayment();
            }

        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    protected void savePayment() {
        double amount = AppUtils.parseDoubleOrZero(amountField.getText()
                .toString());
        String comments = commentsField.getText().toString();
        String type = typeField.getText().toString();
        Calendar cal = (Calendar) dateField.getTag();

        // Nothing is written unless patientId is positive. paymentId 0 inserts a new payment; any
        // other value updates that one. Note that the insert and update calls take type and
        // comments in different positions.
        if (patientId > 0) {
            if (paymentId == 0) {
                database.insertPayment(settings, patientId, amount,
                        cal.getTime(), type, comments);
            } else {
                database.updatePayment(settings, paymentId, amount,
                        cal.getTime(), comments, type);
            }
        }

        // Dismisses and reports onSaved even when patientId is not positive and nothing was
        // written.
        this.dismiss();
        listener.onSaved();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window attributes are copied before width and height are overridden, so only those
        // two settings change and the dialog spans the screen width.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.billing_fragment_payment_edit);
        dialog.setCancelable(true);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(params);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.billing_fragment_payment_edit, null);

        titleView = (TextView) v.findViewById(R.id.txt_title);
        // A positive payment id means editing an existing payment.
        titleView.setText(getString(paymentId > 0 ? R.string.title_edit_payment
                : R.string.title_add_payment));

        amountField = (EditText) v.findViewById(R.id.pay_amount);
        amountField.setTag(0.0);

        commentsField = (EditText) v.findViewById(R.id.pay_comments);

        amountLayout = (TextInputLayout) v.findViewById(R.id.input_pay_amount);

        // Gives the payment method suggestion list the light alert dialog theme.
        ContextThemeWrapper styledContext = new ContextThemeWrapper(getActivity(), R.style.AlertDialog_Light);
        typeField = (AutoCompleteTextView) v.findViewById(R.id.pay_type);
        // The payment type starts from the "if_payt" setting, or the cash title if that is not
        // set. A threshold of 1 shows suggestions after the first character typed.
        typeField.setText(settings.getSettingOrDefault("if_payt",
                getString(R.string.title_cash)));
        typeField.setAdapter(PaymentMethodAdapter.create(styledContext, settings, database));
        typeField.setThreshold(1);

        dateField = (EditText) v.findViewById(R.id.pay_date);
        // Starts at the current moment, so a new payment defaults to today.
        dateField.setTag(Calendar.getInstance());
        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = (Calendar) dateField.getTag();
                // The picker opens on the tag's date. The month is zero-based on both sides, so
                // March is passed as 2 and written back as 2.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // The same Calendar object is changed in place, so its time of day is
                        // kept.
                        Calendar cal = (Calendar) dateField.getTag();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        dateField.setTag(cal);

                        updateDateField();
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show(getFragmentManager(), "date_picker");

            }
        });
        updateDateField();

        Button saveBtn = (Button) v.findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSave();
            }
        });

        ImageButton deleteBtn = (ImageButton) v.findViewById(R.id.btn_delete);
        // Delete is offered only when editing an existing payment.
        deleteBtn.setVisibility(paymentId > 0 ? View.VISIBLE : View.GONE);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDelete();
            }
        });

        Button cancelBtn = (Button) v.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        View searchButton = v.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Existing payment: load its values; otherwise prefill the patient's balance
        Cursor cursor = database.getPayment(paymentId);
        // Holds either the stored payment amount or, for a new payment, the patient's current
        // balance.
        double balance = 0;
        // With payment id 0 there is normally no row, so the else branch prefills the balance.
        if (cursor.moveToFirst()) {
            balance = AppDatabase.readDouble(cursor, "pay_amt");
            String type = AppDatabase.getStringValue(cursor, "pay_method");
            String memo = AppDatabase.getStringValue(cursor, "pay_memo");
            // The stored date replaces both the displayed text and the tag Calendar that
            // savePayment reads.
            Calendar cal = AppDatabase.readCalendar(cursor, "pay_date");

            dateField.setText(AppUtils.formatDateShort(settings,
                    cal.getTime()));
            dateField.setTag(cal);

            commentsField.setText(memo);
            typeField.setText(type);
        } else {
            balance = database.getBalance(settings, patientId);
        }
        // The amount field shows the value rounded to two decimals, whichever branch set it.
        amountField.setText(AppUtils.formatRounded2(balance));

        // The cursor is closed only after every column has been read.
        cursor.close();

        return v;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
