/*
 * Binds each row of an unbilled visits cursor to a list item showing the customer's full name and
 * the visit date, read from pr_date and formatted in medium style. The customer is built from
 * pr_entity_id and the en_ columns, while the row's own _id is what a tap passes to
 * ActivityNavigator.openVisitEdit. The click listener is the only code that runs after binding,
 * and it uses the final id captured for its row.
 */
package com.obtanor.atworkseries.doctor_v2.billing.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.billing.fragment.UnbilledVisitFragment;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Row views are inflated from billing_list_item_rpt_unbilledvisit; the cursor is handed to the
 * CursorRecyclerViewAdapter base.
 */
public class ReportUnbilledAdapter extends CursorRecyclerViewAdapter<ReportUnbilledAdapter.UnbilledViewHolder> {

    ///////////////////////////////////////////////////////////////////////////
    // Member Variables - FINAL
    ///////////////////////////////////////////////////////////////////////////
    private final Activity activity;
    /**
     * Company settings are passed to AppUtils.formatDateWithStyle for the visit date.
     */
    private final Company company;
    private final DecimalFormat cfNoSymbol;
    private final AppDatabase db;
    private final UnbilledVisitFragment fragment;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    public ReportUnbilledAdapter(Context context, Cursor cursor, Activity activity, Company company,
                                 DecimalFormat cfNoSymbol, AppDatabase db, UnbilledVisitFragment fragment) {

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
    public void onBindViewHolder(UnbilledViewHolder holder, final Cursor cursor) {

        // Get data to map
        final long id = AppDatabase.getLongColumn(cursor, "_id");
        // Each row yields two ids: _id, read above and passed to the visit edit screen, and
        // pr_entity_id, used as the customer id for the Customer object.
        final long customerId = AppDatabase.getLongColumn(cursor, "pr_entity_id");
        final String firstName = AppDatabase.getStringValue(cursor, "en_fname");
        final String lastName = AppDatabase.getStringValue(cursor, "en_lname");
        final String phone1 = AppDatabase.getStringValue(cursor, "en_phone1");
        final String phone2 = AppDatabase.getStringValue(cursor, "en_phone2");
        final String email = AppDatabase.getStringValue(cursor, "en_email");
        // A null pr_date yields an empty date string below rather than an exception.
        final Calendar visitDt = AppDatabase.readCalendar(cursor, "pr_date");

        // Build customer object
        final String visitDate = visitDt != null ? AppUtils.formatDateWithStyle(company, visitDt.getTime(), DateFormat.MEDIUM) : "";
        // The Customer is built only to produce the display name through getFullName.
        final Customer c = new Customer(customerId, firstName, lastName);
        c.setPhone1(phone1);
        c.setPhone2(phone2);
        c.setEmail(email);

        // Set data to the right controls
        holder.nameText.setText(c.getFullName());
        // The date view shows the medium-style visit date, or nothing when pr_date was null.
        holder.dateText.setText(visitDate);

        // Items
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the visit editor with the row's _id, not with the customer id.
                ActivityNavigator.openVisitEdit(activity, id);
            }
        });

    }


    @NonNull
    @Override
    public UnbilledViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create view
        final Context context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches item views itself; parent supplies
        // the layout params.
        final View v = LayoutInflater.from(context).inflate(R.layout.billing_list_item_rpt_unbilledvisit, parent, false);
        return new UnbilledViewHolder(v);
    }


    /**
     * Caches the row and the text views looked up by id, so binding does not search the layout
     * again.
     */
    public class UnbilledViewHolder extends RecyclerView.ViewHolder {
        private View row;
        private TextView nameText;
        private TextView dateText;
        private TextView amountText;

        public UnbilledViewHolder(View itemView) {
            super(itemView);
            row = itemView;
            nameText = (TextView) itemView.findViewById(R.id.text1);
            dateText = (TextView) itemView.findViewById(R.id.text2);
            amountText = (TextView) itemView.findViewById(R.id.amount1);
        }
    }
}
