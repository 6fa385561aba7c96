/*
 * Binds each row of a payments report cursor to a list item showing the payer's name, the payment
 * date with the upper-cased method, the transaction date and id, an optional memo, and the amount.
 * A tap opens the invoice referenced by the row's billid through BillingNavigator. A long press
 * shows a one-item menu whose Delete entry asks for confirmation. It then deletes the payment by
 * payid through AppDatabase, calls notifyDataSetChanged and asks the owning PaymentsReportFragment
 * to reload. Dates use medium style with the company's settings, and the amount uses cfNoSymbol.
 */
package com.obtanor.atworkseries.doctor_v2.billing.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.navigation.BillingNavigator;
import com.obtanor.atworkseries.doctor_v2.billing.fragment.PaymentsReportFragment;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Row views are inflated from billing_list_item_rpt_payment; the cursor is handed to the
 * CursorRecyclerViewAdapter base.
 */
public class ReportPaymentAdapter extends CursorRecyclerViewAdapter<ReportPaymentAdapter.PaymentViewHolder> {

    ///////////////////////////////////////////////////////////////////////////
    // Member Variables - FINAL
    ///////////////////////////////////////////////////////////////////////////
    private final Activity activity;
    /**
     * Company is passed both to date formatting and to deletePayment.
     */
    private final Company company;
    private final DecimalFormat cfNoSymbol;
    /**
     * Database handle used only by the delete confirmation in the long-press menu.
     */
    private final AppDatabase db;
    /**
     * Owning report; its loadPayments is called after a deletion so the list is fetched again.
     */
    private final PaymentsReportFragment fragment;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    public ReportPaymentAdapter(Context context, Cursor cursor, Activity activity, Company company,
                                DecimalFormat cfNoSymbol, AppDatabase db, PaymentsReportFragment fragment) {

        super(context, cursor);

        // Cache damn everything
        this.activity = activity;
        this.company = company;
        this.cfNoSymbol = cfNoSymbol;
        this.db = db;
        this.fragment = fragment;
    }


    /**
     * Most basic database adapter binds data from cursor to the view
     * @param holder View holder containing inflated layout
     * @param cursor  database cursor with data
     */
    @Override
    public void onBindViewHolder(PaymentViewHolder holder, final Cursor cursor) {

        // Get data to map
        final long customerId = AppDatabase.getLongColumn(cursor, "_id");
        final String firstName = AppDatabase.getStringValue(cursor, "en_fname");
        final String lastName = AppDatabase.getStringValue(cursor, "en_lname");
        final String phone1 = AppDatabase.getStringValue(cursor, "en_phone1");
        final String phone2 = AppDatabase.getStringValue(cursor, "en_phone2");
        final String email = AppDatabase.getStringValue(cursor, "en_email");
        // payid identifies the payment to delete and billid the invoice opened on tap. Both are
        // copied into final locals so the listeners use this row's values later instead of reading
        // the cursor again.
        final long paymentId =  AppDatabase.getLongColumn(cursor, "payid");
        final long billId =  AppDatabase.getLongColumn(cursor, "billid");

        // Build customer object
        final Customer c = new Customer(customerId, firstName, lastName);
        c.setPhone1(phone1);
        c.setPhone2(phone2);
        c.setEmail(email);

        // Data
        final String method = AppUtils.trimOrEmpty(AppDatabase.getStringValue(cursor, "pay_method"));
        final String memo = AppDatabase.getStringValue(cursor, "pay_memo");
        final String transactionId = AppDatabase.getStringValue(cursor, "tran_id");
        final double amount = AppDatabase.readDouble(cursor, "pay_amt");
        final Calendar paymentDateCal = AppDatabase.readCalendar(cursor, "pay_date");
        // A null pay_date gives an empty string, so the payment line then starts with " - "
        // followed by the method.
        final String paymentDateStr = paymentDateCal != null ? AppUtils.formatDateWithStyle(company, paymentDateCal.getTime(), DateFormat.MEDIUM) : "";
        final Calendar transactionDateCal = AppDatabase.readCalendar(cursor, "tran_date");
        // Same rule for tran_date: when it is missing, the transaction line reads " - " plus the
        // transaction id.
        final String transactionDateStr = transactionDateCal != null ? AppUtils.formatDateWithStyle(company, transactionDateCal.getTime(), DateFormat.MEDIUM) : "";

        // Set data to the right controls
        holder.nameText.setText(c.getFullName());
        holder.paymentText.setText(paymentDateStr + " - " + method.toUpperCase());
        holder.transactionText.setText(transactionDateStr + " - " + transactionId);
        holder.memoText.setText(memo);
        // The memo text is set either way, but the view is GONE and takes no space unless
        // AppUtils.isNotBlank accepts the memo.
        holder.memoText.setVisibility(AppUtils.isNotBlank(memo) ? View.VISIBLE : View.GONE);
        // The amount is formatted with cfNoSymbol, the same format the balance and sales reports
        // use.
        holder.amountText.setText(cfNoSymbol.format(amount));

        // Items
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap opens the invoice for this payment's billid, not the payment itself.
                BillingNavigator.openInvoice(activity, billId);
            }
        });

        holder.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The menu has a single item, so index 0 (Delete) is the only choice the menu
                // listener acts on.
                String[] items = new String[1];
                items[0] = activity.getString(R.string.title_delete);

                DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            AppUtils.createAlertDialogBuilder(activity)
                                    .setTitle(R.string.msg_confirm_delete)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // notifyDataSetChanged rebinds rows from the cursor
                                            // the adapter already holds, and loadPayments has the
                                            // fragment fetch the data again after the delete.
                                            db.deletePayment(company, paymentId);
                                            notifyDataSetChanged();
                                            fragment.loadPayments();
                                        }
                                    })
                                    .setNegativeButton(R.string.title_cancel, null)
                                    .create().show();
                        }
                    }
                };

                // The title joins the raw method and the amount's default double text; for
                // example, method "cash" and 25.0 give "cash - 25.0", not the cfNoSymbol form
                // shown in the row.
                AppUtils.createAlertDialogBuilder(activity)
                        .setTitle(method + " - " + amount)
                        .setItems(items, menuListener)
                        .setNegativeButton(R.string.title_cancel, null)
                        .create().show();
                // Returning true consumes the long press, so a plain click is not also delivered
                // for the same touch.
                return true;
            }
        });
    }


    @NonNull
    @Override
    public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create view
        final Context context = parent.getContext();
        final View v = LayoutInflater.from(context).inflate(R.layout.billing_list_item_rpt_payment, parent, false);
        return new PaymentViewHolder(v);
    }


    /**
     * Maps the ids text1 to text4 and amount1 to the name, payment line, transaction line, memo
     * and amount views.
     */
    public class PaymentViewHolder extends RecyclerView.ViewHolder {
        private View row;
        private TextView nameText;
        private TextView paymentText;
        private TextView transactionText;
        private TextView memoText;
        private TextView amountText;

        public PaymentViewHolder(View itemView) {
            super(itemView);
            row = itemView;
            nameText = (TextView) itemView.findViewById(R.id.text1);
            paymentText = (TextView) itemView.findViewById(R.id.text2);
            transactionText = (TextView) itemView.findViewById(R.id.text3);
            memoText = (TextView) itemView.findViewById(R.id.text4);
            amountText = (TextView) itemView.findViewById(R.id.amount1);
        }
    }
}
