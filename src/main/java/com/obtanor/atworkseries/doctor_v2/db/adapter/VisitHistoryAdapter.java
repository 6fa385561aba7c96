/*
 * Binds each visit row of a cursor into a card showing the date, the time and location, a status
 * label and colour, the category and purpose, custom note tabs and an optional invoice button.
 * onCreateViewHolder gives each holder its TabEntry list and inflates title and value views for
 * each tab. onBindViewHolder copies the row into a ProjectData, fills those tab views and attaches
 * them to the card. The same row's transaction columns update the transactions map, which decides
 * whether the invoice button shows. A tap expands a card that has note text; otherwise it offers a
 * popup leading to the visit, except on the openedVisitId row.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ViewAnimations;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class VisitHistoryAdapter extends CursorRecyclerViewAdapter<VisitHistoryAdapter.VisitViewHolder> {

    /**
     * Implemented by the host to react to a tap on a row's invoice button; it receives the
     * transaction's TRAN_ID row id, not the visit id.
     */
    public interface OnTransactionSelectedListener {
        public void onTransactionSelected(long transactionRowId);
    }

    /**
     * Package-visible so GotoVisitMenuItemListener can hand it to ActivityNavigator.openVisitEdit.
     */
    Activity activity;
    private SharedPreferences preferences;
    private AppDatabase db;
    private Company company;
    private Context context;
    private final Customer customer;
    /**
     * Id of the visit already open on screen; its row gets no visit-button listener, hides that
     * button and shows no popup on tap.
     */
    private final Long openedVisitId;
    /**
     * May be null; the invoice click handler checks it before calling.
     */
    private OnTransactionSelectedListener callback;


    public VisitHistoryAdapter(Context context, Cursor c, Customer customer, Long openedVisitId, Company company, SharedPreferences preferences,
                               Activity activity, AppDatabase db, OnTransactionSelectedListener callback) {
        super(context, c);
        this.company = company;
        this.preferences = preferences;
        this.activity = activity;
        this.context = context;
        this.customer = customer;
        this.openedVisitId = openedVisitId;
        this.callback = callback;
        this.db = db;
    }

    /**
     * Views are looked up once when the holder is created; expanded tracks whether expandLayout is
     * open and is reset to collapsed on every bind.
     */
    protected class VisitViewHolder extends RecyclerView.ViewHolder {

        public boolean expanded;

        private final TextView dateText;
        private final TextView timeLocationText;
        private final TextView purposeText;
        private final TextView statusText;
        private final View statusIndicator;
        private final Button invoiceButton;
        private final Button visitButton;
        public View expandLayout;
        public LinearLayout contentLayout;

        // All the custom data list
        public ArrayList<TabEntry> noteTabs;

        private View rootView;

        private VisitViewHolder(View convertView) {
            super(convertView);
            rootView = convertView;
            dateText = (TextView) convertView.findViewById(R.id.visit_date);
            timeLocationText = (TextView) convertView.findViewById(R.id.txt_time_location);
            purposeText = (TextView) convertView.findViewById(R.id.visit_purpose);
            statusText = (TextView) convertView.findViewById(R.id.visit_status_text);
            statusIndicator = convertView.findViewById(R.id.visit_status);
            invoiceButton = (Button) convertView.findViewById(R.id.btn_invoice);
            visitButton = (Button) convertView.findViewById(R.id.btn_visit);
            expandLayout = convertView.findViewById(R.id.lyt_expand);
            contentLayout = (LinearLayout) convertView.findViewById(R.id.lyt_content);
        }
    }

    /**
     * Invoice data copied from one visit row: transactionRowId is what the callback receives, and
     * transactionCode, amount and status become the invoice button's three text lines.
     */
    private class Transaction {
        public long transactionRowId;
        public String status;
        public double amount;
        public String transactionCode;
    }

    /**
     * Animates v open when passed true and closed when passed false, then returns the same flag so
     * the caller can store it as the new state; e.g. a collapsed card tapped passes true, expands,
     * and expanded becomes true.
     */
    private boolean toggleLayoutExpand(boolean wasExpanded, View v) {
        if (wasExpanded) {
            ViewAnimations.expand(v);
        } else {
            ViewAnimations.collapse(v);
        }
        return wasExpanded;
    }

    /**
     * Keyed by visit id and filled while binding. Entries are added, replaced or removed here, so
     * a visit's entry follows its latest bind.
     */
    private HashMap<Long, Transaction> transactions = new HashMap<Long, Transaction>();

    @Override
    public void onBindViewHolder(final VisitViewHolder viewHolder, Cursor cursor) {
        // Visit columns are read by name from the current row and copied into a ProjectData, which
        // the display code below reads back.
        long id = AppDatabase.getLongColumn(cursor, "_id");
        Calendar appointment = AppDatabase.readCalendar(cursor, "pr_date");
        String title = AppDatabase.getStringValue(cursor, "pr_name");
        String status2 = AppDatabase.getStringValue(cursor, "st_name");
        String status1 = AppDatabase.getStringValue(cursor, "st_type");
        int visitStatus = AppDatabase.getIntColumn(cursor, "pr_status");
        String category = AppDatabase.getStringValue(cursor, "pr_cat");
        long locationId = AppDatabase.getLongColumn(cursor, "pr_loc");
        // The location is looked up in the database on every bind; when it yields null, the
        // time-only text is shown below.
        final LocationData location = db.getLocation(locationId);
        ProjectData visit = new ProjectData();
        visit.setId(id);
        visit.setPurpose(title);
        visit.setAppointmentDate(appointment);
        // The numeric status is stored as text; st_name goes into fileDate and st_type into
        // fileNo, and the status label and colour read them back below.
        visit.setStatus(visitStatus + "");
        visit.setFileDate(status2);
        visit.setFileNo(status1);
        visit.setCategory(category);
        visit.setLocation(location);
        visit.setText1(AppDatabase.getStringValue(cursor, "pr_text1"));
        visit.setText2(AppDatabase.getStringValue(cursor, "pr_text2"));
        visit.setText3(AppDatabase.getStringValue(cursor, "pr_text3"));
        visit.setText4(AppDatabase.getStringValue(cursor, "pr_text4"));
        visit.setText5(AppDatabase.getStringValue(cursor, "pr_text5"));
        visit.setText6(AppDatabase.getStringValue(cursor, "pr_text6"));
        visit.setText7(AppDatabase.getStringValue(cursor, "pr_text7"));
        visit.setText8(AppDatabase.getStringValue(cursor, "pr_text8"));
        visit.setText9(AppDatabase.getStringValue(cursor, "pr_text9"));
        visit.setText10(AppDatabase.getStringValue(cursor, "pr_text10"));
        visit.setText11(AppDatabase.getStringValue(cursor, "pr_text11"));
        visit.setText12(AppDatabase.getStringValue(cursor, "pr_text12"));
        visit.setText13(AppDatabase.getStringValue(cursor, "pr_text13"));
        visit.setText14(AppDatabase.getStringValue(cursor, "pr_text14"));
        visit.setText15(AppDatabase.getStringValue(cursor, "pr_text15"));
        visit.setText16(AppDatabase.getStringValue(cursor, "pr_text16"));
        visit.setText17(AppDatabase.getStringValue(cursor, "pr_text17"));
        visit.setText18(AppDatabase.getStringValue(cursor, "pr_text18"));
        visit.setText19(AppDatabase.getStringValue(cursor, "pr_text19"));
        visit.setText20(AppDatabase.getStringValue(cursor, "pr_text20"));

        // Transaction columns come from the same row as the visit.
        String tran_id = AppDatabase.getStringValue(cursor, "tran_id");
        AppDatabase.readCalendar(cursor, "tran_date");
        double tran_amt = AppDatabase.readDouble(cursor, "tran_amt");
        String tran_status = AppDatabase.getStringValue(cursor, "TRAN_STATUS");
        long transactionRowId = AppDatabase.getLongColumn(cursor, "TRAN_ID");
        // A non-zero TRAN_ID stores or replaces this visit's entry, e.g. TRAN_ID 42 on visit 7
        // maps 7 to a Transaction with row id 42; zero removes any entry left from an earlier
        // bind.
        if(transactionRowId != 0) {
            Transaction tran = new Transaction();
            tran.transactionRowId = transactionRowId;
            tran.status = tran_status;
            tran.amount = tran_amt;
            tran.transactionCode = tran_id;
            transactions.put(id, tran);
        } else {
            transactions.remove(id);
        }
        // and finaly display the data
        Date date = visit.getAppointmentDate().getTime();
        // With no location only the formatted time fills the string resource; otherwise the
        // location name is passed as a second format argument.
        LocationData loc = visit.getLocation();
        String formattedDate = AppUtils.formatDateShort(company, date);
        String formattedTime = AppUtils.formatTime(company, date);
        viewHolder.dateText.setText(formattedDate);
        if (loc == null) {
            viewHolder.timeLocationText.setText(
                    context.getString(R.string.title_time_visit, formattedTime));
        }else {
            String locationName = visit.getLocation().getName();
            viewHolder.timeLocationText.setText(
                    context.getString(R.string.title_time_location_visit, formattedTime, locationName));
        }

        String status = visit.getFileDate();
        // The colour comes from the status type and the appointment date, while the label shows
        // the status name in upper case.
        int resId = ProjectData.colorForStatus(visit.getFileNo(), visit.getAppointmentDate());
        viewHolder.statusText.setText(status.toUpperCase());
        viewHolder.statusIndicator.setBackgroundResource(resId);

        // The category is added before the purpose with ' : ' only when it is not blank; e.g.
        // 'Checkup' and 'Fever' give 'Checkup : Fever', and a blank result hides the purpose view.
        String categoryTitle = AppUtils.isNotBlank(visit.getCategory()) ? visit.getCategory() + " : " : "";
        String purpose = categoryTitle + AppUtils.trimOrEmpty(visit.getPurpose());
        viewHolder.purposeText.setText(purpose);
        viewHolder.purposeText.setVisibility(AppUtils.isNotBlank(purpose) ? View.VISIBLE : View.GONE);

        // Becomes true when any tab has text, and decides whether a tap expands the card or opens
        // the popup.
        boolean hasNoteData = false;

        // set all the tabs here...
        for (TabEntry customTab : viewHolder.noteTabs) {
            // Each tab's id names the visit text field it shows; blank text hides both the title
            // and the value, and non-blank text is rendered from HTML.
            String customNote = visit.getTextByName(customTab.getId());
            boolean isTextBlank = AppUtils.isBlank(customNote);
            if (!isTextBlank) {
                hasNoteData = true;
            }
            customTab.nameText.setText(customTab.getName());
            customTab.valueText.setText(isTextBlank ? "" : AppUtils.fromHtmlText(customNote));
            customTab.nameText.setVisibility(isTextBlank ? View.GONE : View.VISIBLE);
            customTab.valueText.setVisibility(isTextBlank ? View.GONE : View.VISIBLE);
            // A view can have only one parent, and addView throws if it already has one, so the
            // container is detached first, even from this same content layout when the holder is
            // bound again; this also keeps a rebind from adding a tab twice.
            if (customTab.container.getParent() != null) {
                ((ViewGroup) customTab.container.getParent()).removeView(customTab.container);
            }
            viewHolder.contentLayout.setVisibility(View.VISIBLE);
            viewHolder.contentLayout.addView(customTab.container);
        }

        // Only rows other than the opened visit get a listener; that button is hidden for the
        // opened visit further down.
        if (id != openedVisitId) {
            viewHolder.visitButton.setOnClickListener(view -> ActivityNavigator.openVisitEdit(activity, id));
        }

        // optional invoice stuff
        Transaction tran = transactions.get(visit.getId());
        // Unset, this preference counts as true; the button also needs company billing on and a
        // transaction for this visit.
        boolean showInvoiceButton = preferences.getBoolean("FB322E84DF6E4CEB78EC78F956101480", true) && company.isBillOn();

        // start collapsed
        viewHolder.expanded = toggleLayoutExpand(false, viewHolder.expandLayout);

        // Copied into an effectively final local so the click lambda can capture it.
        boolean hasNoteDataFinal = hasNoteData;
        // A tap on the ripple area toggles the card when it has note text; otherwise, for any
        // visit but the opened one, it shows a popup whose listener opens this visit's edit
        // screen.
        viewHolder.rootView.findViewById(R.id.ripple).setOnClickListener(view -> {
            if (hasNoteDataFinal) {
                viewHolder.expanded = toggleLayoutExpand(!viewHolder.expanded, viewHolder.expandLayout);
            } else {
                if (id != openedVisitId) {
                    PopupMenu popupMenu = new PopupMenu(context, view);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_visit_history_options, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new GotoVisitMenuItemListener(VisitHistoryAdapter.this, id));
                    popupMenu.show();
                }
            }
        });

        viewHolder.visitButton.setVisibility(id != openedVisitId ? View.VISIBLE : View.GONE);

        // Visible only when the preference, billing and a transaction all hold; the text and
        // listener below are set under the same condition.
        viewHolder.invoiceButton.setVisibility(showInvoiceButton == true && (tran != null) ? View.VISIBLE : View.GONE);
        if(showInvoiceButton && tran != null) {
            // The three lines are the transaction code, the amount formatted with the company's
            // currency settings, and the status.
            viewHolder.invoiceButton.setText(tran.transactionCode + "\n" +
                    AppUtils.formatCurrency(company, tran.amount) + "\n" +
                    tran.status);
            viewHolder.invoiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null callback makes the tap do nothing.
                    if(callback != null) {
                        callback.onTransactionSelected(tran.transactionRowId);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public VisitHistoryAdapter.VisitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The card is inflated with no parent; the RecyclerView attaches it later.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group_visit_history, null, false);
        VisitHistoryAdapter.VisitViewHolder visitViewHolder = new VisitViewHolder(v);

        // Tabs are fetched once per holder, and each gets its own freshly inflated title and value
        // views here; onBindViewHolder later fills them and attaches their containers to this
        // holder's content layout.
        visitViewHolder.noteTabs = TabEntry.getVisitTabs(company);

        for (TabEntry customTab : visitViewHolder.noteTabs) {
            // The tab view is inflated with no parent and stays detached until a bind adds it to
            // the card.
            View tabView = LayoutInflater.from(context).inflate(R.layout.list_item_custom_tab_note, null);
            TextView keyTextView = (TextView) tabView.findViewById(R.id.custom_tab_note_title);
            TextView valueTextView = (TextView) tabView.findViewById(R.id.custom_tab_note_text);
            customTab.nameText = keyTextView;
            customTab.valueText = valueTextView;
            customTab.container = tabView;
        }
        return visitViewHolder;
    }

}
