/*
 * Binds each row of a customer balance cursor to a list item that shows the customer's full name
 * and the balance formatted with cfNoSymbol. Tapping a row opens a popup menu anchored on the name
 * with three actions: accept a payment through AcceptPaymentFragment, open the customer's visit
 * history, or open the customer view. When the payment dialog is dismissed, the owning
 * ReportBalanceFragment reloads its report, and that reload is how the list picks up the new
 * balance. The constructor's dependencies are kept for the adapter's lifetime and used from these
 * click handlers.
 */
package com.obtanor.atworkseries.doctor_v2.billing.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.billing.fragment.ReportBalanceFragment;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.AcceptPaymentFragment;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;

import java.text.DecimalFormat;

/**
 * Row views are inflated from billing_list_item_rpt_totaldue in onCreateViewHolder and filled in
 * onBindViewHolder; the cursor is handed to the CursorRecyclerViewAdapter base.
 */
public class ReportBalanceAdapter extends CursorRecyclerViewAdapter<ReportBalanceAdapter.BalanceViewHolder> {

    ///////////////////////////////////////////////////////////////////////////
    // Member Variables - FINAL
    ///////////////////////////////////////////////////////////////////////////
    private final Activity activity;
    private final Company company;
    /**
     * Number format applied to the balance column; it is held by reference, so any change the
     * caller makes to it affects every row bound afterwards.
     */
    private final DecimalFormat cfNoSymbol;
    private final AppDatabase db;
    /**
     * Owning screen: its fragment manager hosts the payment dialog, and its loadReport runs when
     * that dialog closes.
     */
    private final ReportBalanceFragment fragment;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    public ReportBalanceAdapter(Context context, Cursor cursor, Activity activity, Company company,
                                DecimalFormat cfNoSymbol, AppDatabase db, ReportBalanceFragment fragment) {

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
    public void onBindViewHolder(BalanceViewHolder holder, final Cursor cursor) {

        // Get data to map
        final long customerId = AppDatabase.getLongColumn(cursor, "_id");
        final String firstName = AppDatabase.getStringValue(cursor, "en_fname");
        final String lastName = AppDatabase.getStringValue(cursor, "en_lname");
        final String phone1 = AppDatabase.getStringValue(cursor, "en_phone1");
        final String phone2 = AppDatabase.getStringValue(cursor, "en_phone2");
        final String email = AppDatabase.getStringValue(cursor, "en_email");
        // Read from the upper-case column "BALANCE", which has to match the column name in the
        // report cursor for the value to be found.
        final double balance =  AppDatabase.readDouble(cursor, "BALANCE");

        // Build customer object
        final Customer c = new Customer(customerId, firstName, lastName);
        c.setPhone1(phone1);
        c.setPhone2(phone2);
        c.setEmail(email);

        // Set data to the right controls
        holder.customerName.setText(c.getFullName());
        // The balance is shown through cfNoSymbol, so digits, grouping and sign follow that
        // format's pattern.
        holder.totalDue.setText(cfNoSymbol.format(balance));

        // Click item
        holder.row.setOnClickListener(new View.OnClickListener() {
            // The handler uses the final locals captured at bind time rather than the cursor, so
            // it acts on this row's customer; rebinding the holder replaces this listener with one
            // for the new row.
            @Override
            public void onClick(View v) {

                final Customer c = new Customer(customerId, firstName, lastName);
                c.setPhone1(phone1);
                c.setPhone2(phone2);

                // Anchoring the popup to this holder's name view makes it open beside the tapped
                // row.
                PopupMenu popup = new PopupMenu(activity, holder.customerName);
                popup.inflate(R.menu.menu_billing_report_payment_item);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_accept_payment:
                                // Opens the payment dialog for this row's customer id; the dismiss
                                // callback reloads the fragment's report so the balance column
                                // reflects any recorded payment.
                                AcceptPaymentFragment.showPaymentDialog(fragment.getFragmentManager(), customerId, null,
                                        new AcceptPaymentFragment.PaymentDismissListener() {
                                            @Override
                                            public void onDismissed() {
                                                fragment.loadReport();
                                            }
                                        });

                                break;
                            case R.id.menu_show_history:
                                ActivityNavigator.openCustomerVisits(activity, customerId);
                                break;
                            case R.id.menu_goto_customer:
                                ActivityNavigator.openCustomerView(activity, customerId);
                                break;
                        }

                        // Returns false for every item, including the handled ones, so the popup
                        // reports the click as not consumed.
                        return false;
                    }
                });

                popup.show();
            }
        });

    }


    @NonNull
    @Override
    public BalanceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create view
        final Context context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches item views itself; parent is still
        // passed so the layout params are resolved against it.
        final View v = LayoutInflater.from(context).inflate(R.layout.billing_list_item_rpt_totaldue, parent, false);
        return new BalanceViewHolder(v);
    }


    /**
     * Caches the row view and its two text views, looked up once by id, so binding does not search
     * the layout again.
     */
    public class BalanceViewHolder extends RecyclerView.ViewHolder {
        private View row;
        private TextView customerName;
        private TextView totalDue;

        public BalanceViewHolder(View itemView) {
            super(itemView);
            row = itemView;
            customerName = (TextView) itemView.findViewById(R.id.customer_name);
            totalDue = (TextView) itemView.findViewById(R.id.total_due);
        }
    }
}
