/*
 * Binds each row of a sales register cursor to a list item showing the customer's name, the
 * transaction id with the state name, the medium-style transaction date, the amount, and the
 * balance, which is hidden when it is exactly zero. A tap opens the invoice by billid. A long
 * press offers Delete, which after confirmation deletes the transaction by billid, calls
 * notifyDataSetChanged and asks the owning SalesRegisterFragment to reload the register. Every
 * value the listeners need is read into final locals during binding.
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
import com.obtanor.atworkseries.doctor_v2.billing.fragment.SalesRegisterFragment;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Row views are inflated from billing_list_item_rpt_salesregister; the cursor is handed to the
 * CursorRecyclerViewAdapter base.
 */
public class ReportSalesAdapter extends CursorRecyclerViewAdapter<ReportSalesAdapter.SalesViewHolder> {

    ///////////////////////////////////////////////////////////////////////////
    // Member Variables - FINAL
    ///////////////////////////////////////////////////////////////////////////
    private final Activity activity;
    private final Company company;
    private final DecimalFormat cfNoSymbol;
    /**
     * Database handle used only to delete the transaction from the long-press menu.
     */
    private final AppDatabase db;
    /**
     * Owning register; its loadSalesRegister is called after a deletion so the list is fetched
     * again.
     */
    private final SalesRegisterFragment fragment;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    public ReportSalesAdapter(Context context, Cursor cursor, Activity activity, Company company,
                                DecimalFormat cfNoSymbol, AppDatabase db, SalesRegisterFragment fragment) {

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
    public void onBindViewHolder(SalesViewHolder holder, final Cursor cursor) {

        // Get data to map
        final long customerId = AppDatabase.getLongColumn(cursor, "_id");
        final String firstName = AppDatabase.getStringValue(cursor, "en_fname");
        final String lastName = AppDatabase.getStringValue(cursor, "en_lname");
        final String phone1 = AppDatabase.getStringValue(cursor, "en_phone1");
        final String phone2 = AppDatabase.getStringValue(cursor, "en_phone2");
        final String email = AppDatabase.getStringValue(cursor, "en_email");
        // Lower-case "balance" here, unlike "BALANCE" in the balance report; each name has to
        // match the column of its own query.
        final double balance =  AppDatabase.readDouble(cursor, "balance");
        final double amount =  AppDatabase.readDouble(cursor, "tran_amt");
        final String transactionId = AppDatabase.getStringValue(cursor, "tran_id");
        final String state = AppDatabase.getStringValue(cursor, "st_name");
        final Calendar tranDateCal = AppDatabase.readCalendar(cursor, "tran_date");
        // A null tran_date leaves the date view empty instead of failing on getTime.
        final String tranDateStr = tranDateCal != null ? AppUtils.formatDateWithStyle(company, tranDateCal.getTime(), DateFormat.MEDIUM) : "";

        // Build customer object
        final Customer c = new Customer(customerId, firstName, lastName);
        c.setPhone1(phone1);
        c.setPhone2(phone2);
        c.setEmail(email);

        // billid drives both the tap (open invoice) and the delete, so the one id ties the row to
        // its invoice.
        final long billId =  AppDatabase.getLongColumn(cursor, "billid");

        // Set data to the right controls
        holder.nameText.setText(c.getFullName());
        // For transaction id T and state name S, the line reads "T - S".
        holder.invoiceText.setText(transactionId + " - " + state);
        holder.dateText.setText(tranDateStr);
        holder.amountText.setText(cfNoSymbol.format(amount));
        holder.balanceText.setText(cfNoSymbol.format(balance));
        // This is an exact double comparison: 0.0 hides the balance view entirely (GONE), while
        // any non-zero value such as 0.004 or -12.5 keeps it visible.
        holder.balanceText.setVisibility(balance == 0 ? View.GONE : View.VISIBLE);

        // Items
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingNavigator.openInvoice(activity, billId);
            }
        });

        holder.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                String[] items = new String[1];
                items[0] = activity.getString(R.string.title_delete);

                DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the only item, Delete; the confirmation dialog opens only for
                        // that choice.
                        if (which == 0) {
                            String title = activity.getString(R.string.msg_confirm_delete_invoice);
                            AppUtils.createAlertDialogBuilder(activity)
                                    .setTitle(title)
                                    .setNegativeButton(R.string.title_cancel, null)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The transaction is deleted by billid, then the
                                            // current cursor is rebound, and the fragment reloads
                                            // the register.
                                            db.deleteTransaction(company, billId);
                                            notifyDataSetChanged();
                                            fragment.loadSalesRegister();
                                        }
                                    })
                                    .create().show();
                        }
                    }
                };

                // The title is the raw transaction id. Unlike the payments list, this dialog has
                // no cancel button, so it closes by picking Delete or by being dismissed.
                AppUtils.createAlertDialogBuilder(activity)
                        .setTitle(transactionId)
                        .setItems(items, menuListener)
                        .create().show();
                // Returning true consumes the long press, so the tap handler does not also open
                // the invoice.
                return true;
            }
        });
    }


    @NonNull
    @Override
    public SalesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create view
        final Context context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches item views itself.
        final View v = LayoutInflater.from(context).inflate(R.layout.billing_list_item_rpt_salesregister, parent, false);
        return new SalesViewHolder(v);
    }


    /**
     * amount1 holds the transaction amount and amount2 holds the balance.
     */
    public class SalesViewHolder extends RecyclerView.ViewHolder {
        private View row;
        private TextView nameText;
        private TextView invoiceText;
        private TextView dateText;
        private TextView balanceText;
        private TextView amountText;

        public SalesViewHolder(View itemView) {
            super(itemView);
            row = itemView;
            nameText = (TextView) itemView.findViewById(R.id.text1);
            invoiceText = (TextView) itemView.findViewById(R.id.text2);
            dateText = (TextView) itemView.findViewById(R.id.text3);
            balanceText = (TextView) itemView.findViewById(R.id.amount2);
            amountText = (TextView) itemView.findViewById(R.id.amount1);
        }
    }
}
