/*
 * Lists the payments of one transaction in a dialog, with the total paid and buttons to add, edit
 * or delete. refreshPayments is the central step. It re-resolves transactionId through
 * getTransactionDetails, shows the total, swaps in a PaymentsAdapter on a fresh cursor and closes
 * the old one, then notifies the listener. It runs on every resume, after a confirmed delete and
 * after an existing payment is saved. transactionId is kept across recreation through instance
 * state; the listener is set only by showFor.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.text.DateFormat;
import java.util.Calendar;

public class InvoicePaymentsDialog extends BaseFragment
{
    public interface PaymentsListener
    {
        void onPaymentsChanged();
    }

    private ListView listView;
    private long transactionId;
    PaymentsListener listener;

    /**
     * On OK the payment is deleted with the current settings, and the list is refreshed whatever
     * the result. The editor ped is closed only when the delete succeeded. ped is null when the
     * delete comes from a row's options button.
     */
    private void confirmDelete(final long paymentId, final PaymentEditDialog ped) {
        AppUtils.createAlertDialogBuilder(getActivity())
                .setMessage(R.string.msg_confirm_delete)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        boolean ok = database.deletePayment(settings, paymentId);
                        refreshPayments();
                        dialogInterface.dismiss();
                        if (ok && ped != null)
                            ped.dismiss();
                    }
                })
                .setNegativeButton(R.string.title_cancel, null)
                .create().show();
    }

    /**
     * Fields are set directly rather than through arguments. onSaveInstanceState and onCreate
     * carry transactionId across recreation, but not the listener.
     */
    public static void showFor(FragmentManager manager, long transactionId, PaymentsListener listener) {
        InvoicePaymentsDialog dlg = new InvoicePaymentsDialog();
        dlg.listener = listener;
        dlg.transactionId = transactionId;
        dlg.show(manager, "payment_dialog");
    }

    private void refreshPayments() {

        // When the details cursor has a row, transactionId is replaced by that row's _id. When it
        // is empty the previous id stays. The cursor is closed before the next queries run.
        Cursor c = database.getTransactionDetails(transactionId);
        if (c.moveToFirst()) {
            transactionId = AppDatabase.getLongColumn(c, "_id");
        }
        c.close();

        double totalPaid = database.getTotalPaid(transactionId);
        // Needs the fragment's view, so this runs only after onCreateView.
        TextView tv = (TextView)getView().findViewById(R.id.total_paid);
        tv.setText(decimalFormat.format(totalPaid));

        Cursor paymentsCursor = database.getPayments(transactionId);
        // The new adapter is attached before the old cursor is released with changeCursor(null),
        // so the list never binds a closed cursor. On the first run there is no PaymentsAdapter
        // yet and nothing is closed.
        Object oldAdapter = listView.getAdapter();
        PaymentsAdapter adapter = new PaymentsAdapter(getActivity(), paymentsCursor);
        listView.setAdapter(adapter);
        if (oldAdapter instanceof PaymentsAdapter)
            ((PaymentsAdapter) oldAdapter).changeCursor(null);

        if (listener != null)
            listener.onPaymentsChanged();
    }

    /**
     * paymentId 0 asks the editor for a new payment (the add button); any other value is a list
     * row's id.
     */
    protected void openPaymentEditor( final long paymentId ) {

        PaymentEditDialog.showPaymentEdit(getFragmentManager(), transactionId, paymentId,
                new PaymentEditDialog.PaymentListener() {
                    public void onDelete() {
                        // The shown editor, which showPaymentEdit added under this tag.
                        confirmDelete(paymentId, (PaymentEditDialog) getFragmentManager().findFragmentByTag("edit_payment"));
                    }

                    // Saving an existing payment (id > 0) refreshes the list. Saving a new one (id
                    // 0) dismisses this dialog, and onDismiss then notifies the listener.
                    public void onSaved() {
                        if (paymentId > 0) {
                            refreshPayments();
                        } else
                            dismiss();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id written by onSaveInstanceState; on a first creation the value from
        // showFor stays.
        if (savedInstanceState != null) {
            transactionId = savedInstanceState.getLong("transactionId");
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.billing_fragment_invoice_payments);
        dialog.setCancelable(true);

        // The window fills the screen width and wraps its height. The existing attributes are
        // copied first so other window settings are kept.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(dialog.getWindow().getAttributes());
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(wlp);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.billing_fragment_invoice_payments, null);

        listView = (ListView) v.findViewById(R.id.list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // For a CursorAdapter the row id l is the cursor's _id column, so this opens that
                // payment.
                openPaymentEditor(l);
            }
        });

        v.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPaymentEditor(0);
            }
        });

        v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Releases the list's cursor and notifies the listener once more, so the host is told even
        // when nothing changed.
        if (listView != null && listView.getAdapter() instanceof PaymentsAdapter)
            ((PaymentsAdapter) listView.getAdapter()).changeCursor(null);
        if (listener != null)
            listener.onPaymentsChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, which also picks up changes made while the editor was open.
        refreshPayments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("transactionId", transactionId);
    }

    public class PaymentsAdapter extends androidx.cursoradapter.widget.CursorAdapter {
        public PaymentsAdapter(Context context, Cursor c) {
            // The third argument true is CursorAdapter's autoRequery flag.
            super(context, c, true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final long id = AppDatabase.getLongColumn(cursor, "_id");
            double amount = AppDatabase.readDouble(cursor, "pay_amt");
            String method = AppDatabase.getStringValue(cursor, "pay_method");
            String memo = AppDatabase.getStringValue(cursor, "pay_memo");
            // Stays empty when pay_date is null.
            String date = "";
            Calendar cal = AppDatabase.readCalendar(cursor, "pay_date");
            if (cal != null) {
                date = AppUtils.formatDateWithStyle(settings, cal.getTime(), DateFormat.SHORT);
            }
            // without a method the date becomes the title
            if (AppUtils.isBlank(method)) {
                method = date;
                date = null;
            }

            ((TextView) view.findViewById(R.id.line_title)).setText(method);
            TextView tvDescription = ((TextView) view.findViewById(R.id.line_description));
            tvDescription.setText(memo);
            // Memo and date lines are hidden when blank. For example, with a blank method the
            // title shows the formatted date, date becomes null and the date line is set to GONE.
            tvDescription.setVisibility(AppUtils.isNotBlank(memo) ? View.VISIBLE : View.GONE);
            TextView tvDate = ((TextView) view.findViewById(R.id.line_date));
            tvDate.setText(date);
            tvDate.setVisibility(AppUtils.isNotBlank(date) ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.line_amount)).setText(decimalFormat.format(amount));


            // Set on every bind because row views are reused. It asks to delete this row's id,
            // with no editor to close.
            view.findViewById(R.id.line_options).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDelete(id, null);
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent; the list places the row itself.
            View v = inflater.inflate(R.layout.billing_list_item_payments, null);
            return v;
        }

    }
}
