/*
 * Binds appointment rows from a database cursor into one of two row layouts: a compact calendar
 * layout or a fuller list layout. The isCalendar flag chooses the layout once for the whole
 * adapter. Each bind reads the visit, customer, location and status columns, builds a Customer
 * tinted with a themed color, and hands off to setCalendarViewHolder or setListViewHolder. The
 * constructor precomputes today, tomorrow and yesterday as date-only strings so list rows can
 * label near dates. Row taps open the visit editor; overflow, avatar and date-block taps go to the
 * AppointmentCallback; time and date formatting come from the owning fragment's practice.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ViewStubFragment;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ImageLoader;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AppointmentAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

    // View types for calendar and list modes
    private final int VIEW_CALENDAR = 0;
    /**
     * These two values are returned by getItemViewType and matched in onCreateViewHolder to pick
     * the row layout.
     */
    private final int VIEW_LIST = 1;

    /**
     * Fixed at construction, so every row uses the same view type.
     */
    private boolean isCalendar = false;
    private Context context;
    private Activity activity;
    private final ViewStubFragment fragment;

    /**
     * Formatted once in the constructor from the clock at that moment; they are compared against
     * each visit's date-only string in setListViewHolder.
     */
    private String nowStr, yesterDayStr, tomorrowStr;
    private SimpleDateFormat dateOnlyFormatter = AppUtils.getDateFormatMMddyyyy();
    /**
     * Used in setListViewHolder only to compare the visit's year with the current year.
     */
    private Calendar now;

    private AppointmentCallback callback;

    public AppointmentAdapter(Context context, Cursor cursor, Activity callerContext, Boolean isCalendar,
                              final ViewStubFragment fragment, AppointmentCallback callback){
        super(context, cursor);

        this.isCalendar = isCalendar;
        this.context  = context;
        this.activity = callerContext;
        this.fragment = fragment;
        this.callback = callback;

        now = Calendar.getInstance();
        nowStr = dateOnlyFormatter.format(now.getTime());
        // Starting from day D, adding 1 gives D+1 for tomorrow, and adding -2 then gives D-1 for
        // yesterday.
        now.add(Calendar.DATE,1);
        tomorrowStr = dateOnlyFormatter.format(now.getTime());
        now.add(Calendar.DATE, -2);
        yesterDayStr = dateOnlyFormatter.format(now.getTime());
        // Reset because the steps above left the calendar one day in the past.
        now = Calendar.getInstance();

    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, since the flag is per adapter.
        return  isCalendar ? VIEW_CALENDAR : VIEW_LIST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // The two ifs cover both values getItemViewType can return.
        if(viewType == VIEW_CALENDAR) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_appointment_simple, parent, false);
            viewHolder = new CalendarViewHolder(view);
        }
        if(viewType == VIEW_LIST) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_appointment, parent, false);
            viewHolder = new ListViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // A null cursor shows as an empty list instead of failing.
        return getCursor() != null ? getCursor().getCount() : 0;
    }

    /**
     * Some views are looked up and then null-checked in setCalendarViewHolder: overflowView,
     * imageLayout and letterView.
     */
    public class CalendarViewHolder extends RecyclerView.ViewHolder {
        private TextView timeView;
        private TextView dateView;
        private TextView customerNameView;
        private TextView locationView;
        private TextView purposeView;
        private TextView statusView;
        private ImageView photoView;
        private TextView letterView;

        private View overflowView;
        private View imageLayout;
        private View itemView;

        public CalendarViewHolder(View view) {
            super(view);

            itemView = view;
            timeView = (TextView) view.findViewById(R.id.visit_time);
            dateView = (TextView) view.findViewById(R.id.visit_date);
            customerNameView = (TextView) view.findViewById(R.id.visit_customer_name);
            locationView = (TextView) view.findViewById(R.id.visit_location);
            purposeView = (TextView) view.findViewById(R.id.visit_purpose);
            statusView = (TextView) view.findViewById(R.id.visit_status);
            overflowView = view.findViewById(R.id.menu_overflow);

            photoView = (ImageView) view.findViewById(R.id.visit_photo);
            letterView = (TextView) view.findViewById(R.id.image_letter);
            imageLayout = view.findViewById(R.id.lyt_image);

        }
    }

    public static class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;
        private TextView dateNearView;
        private TextView timeView;
        private TextView visitStatusTextView;
        private View visitStatusView;
        private TextView visitPurposeView;
        private TextView visitTitleView;
        private View dateBlockView;
        private View itemView;

        public ListViewHolder(View view) {
            super(view);

            itemView = view;
            dateView = (TextView) view.findViewById(R.id.date);
            dateNearView = (TextView) view.findViewById(R.id.date_near);
            timeView = (TextView) view.findViewById(R.id.time);
            visitStatusTextView = (TextView) view.findViewById(R.id.visit_status_text);
            visitStatusView = view.findViewById(R.id.visit_status);
            visitTitleView = (TextView) view.findViewById(R.id.visit_title);
            visitPurposeView = (TextView) view.findViewById(R.id.visit_purpose);
            dateBlockView = view.findViewById(R.id.date_block);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // The cursor must expose all of these columns, combining visit, customer, location and
        // status fields.
        final long id = AppDatabase.getLongColumn(cursor, "_id");
        long customerId = AppDatabase.getLongColumn(cursor, "pr_entity_id");

        final Calendar visitDate = AppDatabase.readCalendar(cursor, "pr_date");
        String visitName = AppDatabase.getStringValue(cursor, "pr_name");
        String visitCategory = AppDatabase.getStringValue(cursor, "pr_cat");
        String locationName = AppDatabase.getStringValue(cursor, "loc_name");
        String firstName = AppDatabase.getStringValue(cursor, "en_fname");
        String lastName = AppDatabase.getStringValue(cursor, "en_lname");
        String imagePath = AppDatabase.getStringValue(cursor, "en_pic");
        String status = AppDatabase.getStringValue(cursor, "st_name");
        String statusType = AppDatabase.getStringValue(cursor, "st_type");

        // The practice supplies the time and date formats used by both row layouts.
        Company practice = fragment.getPractice();
        // The status color is a resource id chosen from both the status type and the visit date.
        // It is later resolved through getColor or used as a background.
        int statusColorRes = ProjectData.colorForStatus(statusType, visitDate);

        Customer customer = new Customer(customerId, firstName, lastName);
        // The color comes from ThemeUtils.getRandomMaterialColor with shade "400" and is stored as
        // the customer's state; displayImage uses it to tint the placeholder circle.
        customer.setState(ThemeUtils.getRandomMaterialColor(activity, "400"));
        // A blank category gives only the name part; otherwise the result has the form "category :
        // name".
        String purposeText = (AppUtils.isNotBlank(visitCategory) ?  visitCategory + " : " : "")
                + AppUtils.trimOrEmpty(visitName);

        // The calendar layout receives the plain visit name, while the list layout receives the
        // combined purposeText.
        if (viewHolder instanceof CalendarViewHolder) {
            setCalendarViewHolder((CalendarViewHolder)viewHolder, customer, imagePath, visitName,
                    status, practice,
                    statusColorRes, visitDate, id, locationName);
        }
        if (viewHolder instanceof ListViewHolder) {
            setListViewHolder((ListViewHolder)viewHolder, practice, visitDate, status, statusColorRes,
                    purposeText, customer, id, visitDate);
        }
    }


    /**
     * Each call builds a new listener bound to this row's id and date. The listener forwards them,
     * together with the tapped view, to onOverflowClick.
     */
    private View.OnClickListener getOverFlowListener(final long id, final Calendar visitDate) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onOverflowClick(id, visitDate, v);
            }
        };
    }

    /**
     * The image path is resolved relative to the app root directory. With a photo, the tint is
     * cleared and the initial letter hidden. Without one, a circle tinted with the customer color
     * is shown with the letter. Both branches reset these views because holders are recycled.
     */
    private void displayImage(CalendarViewHolder viewHolder, Customer customer, String imagePath) {
        if (!AppUtils.isBlank(imagePath)) {
            File imageFile = new File(AppUtils.getAppRootDir(context), imagePath);
            ImageLoader.loadCircularImage(activity, context, viewHolder.photoView, imageFile);
            (viewHolder).photoView.setColorFilter(null);
            (viewHolder).letterView.setVisibility(View.GONE);
        } else {
            (viewHolder).photoView.setImageResource(R.drawable.shape_circle);
            (viewHolder).photoView.setColorFilter(customer.getState());
            (viewHolder).letterView.setVisibility(View.VISIBLE);
        }
    }

    private void setCalendarViewHolder(CalendarViewHolder viewHolder, Customer customer, String imagePath,
                                       String visitName, String statusName, Company practice,
                                       int statusColorRes, Calendar visitDate,
                                       long id, String locationName){
        viewHolder.customerNameView.setText(customer.getFullName());
        viewHolder.purposeView.setText(visitName);
        viewHolder.purposeView.setVisibility(AppUtils.isBlank(visitName) ? View.GONE : View.VISIBLE);

        viewHolder.statusView.setText(statusName);
        viewHolder.statusView.setTextColor(context.getResources().getColor(statusColorRes));
        viewHolder.timeView.setText(AppUtils.formatTime(practice, visitDate.getTime()));
        viewHolder.dateView.setText(AppUtils.formatDateShort(practice, visitDate.getTime()));

        viewHolder.locationView.setText(locationName);
        viewHolder.locationView.setVisibility(AppUtils.isBlank(locationName) ? View.GONE : View.VISIBLE);

        // Guarded so that a calendar row layout without these views still binds.
        if(viewHolder.overflowView != null){
            viewHolder.overflowView.setOnClickListener(getOverFlowListener(id, visitDate));
        }
        if(viewHolder.imageLayout != null) {
            // Tapping the avatar area opens the same overflow callback as the menu button.
            viewHolder.imageLayout.setOnClickListener(getOverFlowListener(id, visitDate));
        }

        if ( viewHolder.letterView != null) {
            // substring(0, 1) needs getFullName to be non-empty.
            viewHolder.letterView.setText(customer.getFullName().substring(0, 1));
        }
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row opens the visit editor for this id, with the flag set to true.
                ActivityNavigator.openVisitEditWithFlag(activity, id, true);
            }
        });
        displayImage(viewHolder, customer, imagePath);
    }
    private void setListViewHolder(final ListViewHolder viewHolder,
                                   Company practice, Calendar visitDate, String visitStatus, int statusColorRes,
                                   String purposeText, final Customer customer, final long id,
                                   final Calendar sheduledDate){

        // A null visitDate becomes 0, which skips the block below, leaving the date, near-date and
        // time texts empty.
        long date = visitDate  != null ? visitDate.getTimeInMillis() : 0;


                String dateStr = "";
        String dateStrIntermediate = "";
        String timeStr = "";

        if (date > 0) {

            Date d = visitDate.getTime();
            timeStr = AppUtils.formatTime(practice, d);

            int _y = visitDate.get(Calendar.YEAR);
            int _ny = now.get(Calendar.YEAR);
            // Visits in the current year may drop the year from the date; any other year uses the
            // short format with the year.
            if (_ny == _y) {
                dateStr = AppUtils.formatDateMaybeWithoutYear(practice, d, true);
            } else {
                dateStr = AppUtils.formatDateShort(practice, d);
            }
            // The text appearance is reapplied on every bind so recycled rows all share the same
            // style.
            viewHolder.dateView.setTextAppearance(fragment.getActivity(), R.style.TextAppearance_AppCompat_Small);

            // Only an exact day match gets a label. For example, a visit on day D-1 formats to
            // yesterDayStr and shows the "yesterday" title. A visit two days away gets no label,
            // and dateNearView is hidden.
            String key = dateOnlyFormatter.format(d);
            if (nowStr.equals(key)) {
                dateStrIntermediate = context.getString(R.string.title_today);
            } else if (yesterDayStr.equals(key)) {
                dateStrIntermediate = context.getString(R.string.title_yesterday);
            } else if (tomorrowStr.equals(key)) {
                dateStrIntermediate = context.getString(R.string.title_tomorrow);
            }
        }

        // visitStatus must not be null here, since toUpperCase is called on it directly.
        viewHolder.visitStatusTextView.setText(visitStatus.toUpperCase());
        viewHolder.visitStatusView.setBackgroundResource(statusColorRes);
        // The near-date label uses the status color, so "today" for an overdue visit and for an
        // upcoming one can differ in color.
        viewHolder.dateNearView.setTextColor(fragment.getResources().getColor(statusColorRes));
        viewHolder.dateView.setText(dateStr);
        viewHolder.dateNearView.setText(dateStrIntermediate);
        viewHolder.dateNearView.setVisibility(AppUtils.isNotBlank(dateStrIntermediate) ? View.VISIBLE : View.GONE);
        viewHolder.timeView.setText(timeStr);
        viewHolder.visitTitleView.setText(customer.getFullName());

        viewHolder.visitPurposeView.setText(purposeText);
        viewHolder.visitPurposeView.setVisibility(AppUtils.isNotBlank(purposeText) ? View.VISIBLE : View.GONE);

        // The visit Calendar is attached to the date block as its tag.
        viewHolder.dateBlockView.setTag(visitDate);
        viewHolder.dateBlockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sheduledDate is the same Calendar that onBindViewHolder read from pr_date.
                // dateView is passed so the callback can update the shown date.
                AppointmentAdapter.this.callback.onDateClick(id, sheduledDate, viewHolder.dateView);
            }
        });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openVisitEditWithFlag(activity, id, true);
            }
        });
    }

    /** callback interface */
    public interface AppointmentCallback {
        /** visitDate - original date from DB table   */
        public void onOverflowClick(long id, Calendar visitDate, View v);
        /**
         * Receives the row id, its scheduled date and the date text view from the list layout's
         * date block.
         */
        public void onDateClick(long id, Calendar visitDate, TextView dateView);
    }
}
