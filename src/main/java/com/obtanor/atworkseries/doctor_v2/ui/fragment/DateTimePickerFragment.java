/*
 * Lets the user pick a single date, a date with time, or a from/to range, with the layout chosen
 * by an integer "type" argument, and reports the result to the host activity. onCreate seeds
 * fromCalendar and toCalendar from the arguments and then from saved state. onCreateView wires
 * each date and time block to a picker dialog whose callback writes into the matching calendar and
 * refreshes the labels through updateLabels. The two calendars are the shared state: saveSelection
 * reads them, type 4 snaps them to whole days, and the host's OnDateTimeSelectedListener receives
 * the two resulting Dates, either of which may be null.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerFragment extends BaseFragment {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; the two methods must
     * use the same four keys.
     */
    private static final String KEY_SELECTED_DATE_BTN = "selectedDateBtn";
    private static final String KEY_SELECTED_TIME_BTN = "selectedTimeBtn";
    private static final String KEY_FROM_TIME = "fromTime";
    private static final String KEY_TO_TIME = "toTime";
    /**
     * Set in onAttach by casting the host activity; saveSelection calls it without a null check.
     */
    private OnDateTimeSelectedListener listener;
    /**
     * Id of the block that opened the last date dialog; the dialog callback compares it with the
     * fromDateBlock and toDateBlock ids to decide which calendar to change. It is saved and
     * restored with the instance state.
     */
    private int selectedDateButtonId;
    /**
     * Same role as selectedDateButtonId, but for the time dialog, matched against fromTimeBlock
     * and toTimeBlock.
     */
    private int selectedTimeButtonId;
    private TextView fromDateText, toDateText, fromTimeText, toTimeText;
    private String title;
    /**
     * Read from the "and" argument; it only controls whether the clear button is visible.
     */
    private boolean clearable;
    /**
     * Layout mode from the "type" argument: 1 is a single date with time, 2 a date range without
     * times, 3 a date range with only the end time, and 4 a single date without time, snapped to
     * whole-day bounds on save. Any other value leaves the layout's default visibility and both
     * calendars at the current time.
     */
    private int type;
    private TextView fromDateButton;
    private View fromDateTimeBlock, fromDateBlock, toDateTimeBlock, toDateBlock, fromTimeBlock, toTimeBlock;
    private String positiveLabel;
    /**
     * Both calendars start at the current time. Only onCreate (from the arguments or saved state) and clearDates
     * set them to null, and null means "not set".
     */
    Calendar fromCalendar = Calendar.getInstance();
    Calendar toCalendar = Calendar.getInstance();


    /**
     * Rebuilds all four labels from the calendars; a null calendar shows title_not_set for both
     * its date and its time. Each calendar's millis are copied into a fresh Calendar before
     * formatting, so the field objects are only read. The text views are dereferenced without
     * checks, so this must run after onCreateView has bound them.
     */
    private void updateLabels() {
        String fromDateLabel = getString(R.string.title_not_set);
        String toDateLabel = getString(R.string.title_not_set);
        String fromTimeLabel = getString(R.string.title_not_set);
        String toTimeLabel = getString(R.string.title_not_set);
        if (fromCalendar!= null) {
            long timeInMillis = fromCalendar.getTimeInMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeInMillis);
            Date fromDate = cal.getTime();
            fromDateLabel = AppUtils.formatDateShort(practice, fromDate);
            fromTimeLabel = AppUtils.formatTime(practice, fromDate);
        }
        if (toCalendar != null){
            long timeInMillis = toCalendar.getTimeInMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeInMillis);
            Date toDate = cal.getTime();
            toDateLabel = AppUtils.formatDateShort(practice, toDate);
            toTimeLabel = AppUtils.formatTime(practice, toDate);
        }
        fromDateText.setText(fromDateLabel);
        fromTimeText.setText(fromTimeLabel);
        toDateText.setText(toDateLabel);
        toTimeText.setText(toTimeLabel);
    }


    @Override
    public int getTitleResId() {
        return R.string.blank;
    }

    /**
     * Nulls both sides, so the labels show the not-set text and saveSelection reports null for
     * each; a later pick recreates the calendar at the current moment.
     */
    protected void clearDates() {
        fromCalendar = null;
        toCalendar = null;
        updateLabels();
    }

    /**
     * Opens the date dialog preset to cal's date, or to today when cal is null, and records which
     * block asked so the callback knows which side to update.
     */
    protected void showDatePicker(final int dateButtonId, Calendar cal) {
        this.selectedDateButtonId = dateButtonId;
        if (cal == null) {
            cal = Calendar.getInstance();
        }

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                                                    @Override
                                                                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                                                        // A side with no calendar yet is started at the
                                                                        // current moment, so only year, month and day come
                                                                        // from the dialog and the time of day stays at now.
                                                                        // monthOfYear goes straight into Calendar.MONTH, the
                                                                        // same field the dialog was seeded from.
                                                                        if (selectedDateButtonId == fromDateBlock.getId()) {
                                                                            fromCalendar = fromCalendar == null ? Calendar.getInstance() : fromCalendar;
                                                                            fromCalendar.set(Calendar.YEAR, year);
                                                                            fromCalendar.set(Calendar.MONTH, monthOfYear);
                                                                            fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                                                        }
                                                                        if (selectedDateButtonId == toDateBlock.getId()) {
                                                                            toCalendar = toCalendar == null ? Calendar.getInstance() : toCalendar;
                                                                            toCalendar.set(Calendar.YEAR, year);
                                                                            toCalendar.set(Calendar.MONTH, monthOfYear);
                                                                            toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                                                        }

                                                                        updateLabels();
                                                                    }
                                                                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.show(getFragmentManager(), "date_picker");
    }

    /**
     * Unlike showDatePicker, this dialog always opens at the current hour and minute rather than
     * at the selected side's time, and follows practice's 24-hour setting.
     */
    protected void showTimePicker(final int timeButtonId) {
        this.selectedTimeButtonId = timeButtonId;
        Calendar cal = Calendar.getInstance();
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
                // Only hour and minute change; the date part is kept, or is today if the side was
                // unset. For type 4, seconds and milliseconds are also cleared, so 14:30:27.512
                // becomes 14:30:00.000; for other types the old seconds and milliseconds stay.
                if (selectedTimeButtonId == fromTimeBlock.getId()) {
                    fromCalendar = fromCalendar == null ? Calendar.getInstance() : fromCalendar;
                    fromCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    fromCalendar.set(Calendar.MINUTE, minute);
                    if (type == 4) {
                        fromCalendar.set(Calendar.SECOND, 0);
                        fromCalendar.set(Calendar.MILLISECOND, 0);
                    }
                }
                if (selectedTimeButtonId == toTimeBlock.getId()) {
                    toCalendar = toCalendar == null ? Calendar.getInstance() : toCalendar;
                    toCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    toCalendar.set(Calendar.MINUTE, minute);
                    if (type == 4) {
                        toCalendar.set(Calendar.SECOND, 0);
                        toCalendar.set(Calendar.MILLISECOND, 0);
                    }
                }
                updateLabels();
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), practice.is24HourFormat());
        timePickerDialog.setThemeDark(false);
        timePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimary));
        timePickerDialog.show(getFragmentManager(), "time_picker");
    }


    /**
     * Builds the two Dates to report and hands them to the listener; an unset side is reported as
     * null. For type 4 the field calendars themselves are changed, not copies, so after saving
     * they hold the snapped values.
     */
    protected void saveSelection() {
        Date startDate = null;
        Date endDate = null;
        if (fromCalendar != null) {
            // For types other than 4 this is the instant as picked; the type 4 branch below
            // replaces it.
            startDate = fromCalendar.getTime();
            // Type 4 covers whole days: start at midnight
            if (type == 4) {
                fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
                fromCalendar.set(Calendar.MINUTE, 0);
                fromCalendar.set(Calendar.SECOND, 0);
                fromCalendar.set(Calendar.MILLISECOND, 0);
                startDate = fromCalendar.getTime();
            }
        }
        if (toCalendar != null) {
            endDate = toCalendar.getTime();
            // ... and end at the last millisecond of the day
            if (type == 4) {
                // Example: an end of 09:15 becomes 23:59:59.999 on the same day, so a range ending
                // on that day includes all of it.
                toCalendar.set(Calendar.HOUR_OF_DAY, 23);
                toCalendar.set(Calendar.MINUTE, 59);
                toCalendar.set(Calendar.SECOND, 59);
                toCalendar.set(Calendar.MILLISECOND, 999);
                endDate = toCalendar.getTime();
            }
        }
        listener.onRangeSelected(startDate, endDate);
    }

    /**
     * The host activity must implement OnDateTimeSelectedListener; otherwise the cast throws
     * ClassCastException when the fragment attaches.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.listener = (OnDateTimeSelectedListener) activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            if (AppUtils.isBlank(title)) {
                title = getString(R.string.title_date_time);
            }
            clearable = args.getBoolean("and", false);
            positiveLabel = args.getString("title_positive", null);
            if (AppUtils.isBlank(positiveLabel)) {
                positiveLabel = getString(R.string.title_save);
            }
            type = args.getInt("type");
            // For types 1 to 4 the from side starts at the "fromdate" millis or is unset; this
            // block leaves the to side at the current time.
            if (type == 2 || type == 3
                    || type == 1 || type == 4) {
                if (args.containsKey("fromdate")) {
                    long time = args.getLong("fromdate");
                    fromCalendar.setTimeInMillis(time);
                } else {
                    fromCalendar = null;
                }
            }
            // Type 2 needs both bounds: if either "fromdate" or "todate" is missing, both sides
            // become unset, overriding the block above.
            if (type == 2) {
                if (args.containsKey("fromdate") && args.containsKey("todate")) {
                    long time = args.getLong("fromdate");
                    long time2 = args.getLong("todate");
                    fromCalendar.setTimeInMillis(time);
                    toCalendar.setTimeInMillis(time2);
                } else {
                    fromCalendar = null;
                    toCalendar = null;
                }
            }
        }
        // The selected button ids and the calendars are restored from saved state, which takes
        // precedence over the arguments. A missing calendar key means "not set".
        if (savedInstanceState != null) {
            selectedDateButtonId = savedInstanceState.getInt(KEY_SELECTED_DATE_BTN);
            selectedTimeButtonId = savedInstanceState.getInt(KEY_SELECTED_TIME_BTN);
            fromCalendar = restoreCalendar(savedInstanceState, KEY_FROM_TIME);
            toCalendar = restoreCalendar(savedInstanceState, KEY_TO_TIME);
        }
    }

    /**
     * Pairs with onSaveInstanceState, which writes a calendar key only for a non-null calendar, so
     * an unset side comes back as null.
     */
    private static Calendar restoreCalendar(Bundle state, String key) {
        if (!state.containsKey(key)) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(state.getLong(key));
        return cal;
    }


    /**
     * Binds the views, routes each date block to showDatePicker with its own calendar and each
     * time block to showTimePicker, then applies the per-type visibility and fills the labels.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pick_datetime, null);
        // This local title shadows the field; the text comes from this.title, and the view is
        // hidden when that is blank.
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(this.title);
        title.setVisibility(AppUtils.isNotBlank(this.title) ? View.VISIBLE : View.GONE);
        fromDateText = (TextView) rootView.findViewById(R.id.text_from_date);
        fromTimeText = (TextView) rootView.findViewById(R.id.text_from_time);
        fromDateButton = (TextView) rootView.findViewById(R.id.btn_from_date);
        toDateText = (TextView) rootView.findViewById(R.id.text_to_date);
        toTimeText = (TextView) rootView.findViewById(R.id.text_to_time);
        fromDateTimeBlock = rootView.findViewById(R.id.block_from_datetime);
        fromDateBlock = rootView.findViewById(R.id.block_from_date);
        fromTimeBlock = rootView.findViewById(R.id.block_from_time);
        toDateTimeBlock = rootView.findViewById(R.id.block_to_datetime);
        toDateBlock = rootView.findViewById(R.id.block_to_date);
        toTimeBlock = rootView.findViewById(R.id.block_to_time);
        fromDateBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(fromDateBlock.getId(), fromCalendar);
            }
        });
        toDateBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(toDateBlock.getId(), toCalendar);
            }
        });
        fromTimeBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(fromTimeBlock.getId());
            }
        });
        toTimeBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(toTimeBlock.getId());
            }
        });
        Button saveButton = (Button) rootView.findViewById(R.id.btn_save);
        saveButton.setText(positiveLabel);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });
        Button btnClear = (Button) rootView.findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDates();
            }
        });
        btnClear.setVisibility(clearable ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes the whole host activity without calling the listener.
                getActivity().finish();
            }
        });
        // Types 1 and 4 show only the from side, relabelled as a single date; type 4 also hides
        // its time.
        if (type == 1 || type == 4) {
            fromDateTimeBlock.setVisibility(View.VISIBLE);
            toDateTimeBlock.setVisibility(View.GONE);
            fromDateButton.setText(R.string.title_date);
            if (type == 4)
                fromTimeBlock.setVisibility(View.GONE);
            if (type == 1)
                fromTimeBlock.setVisibility(View.VISIBLE);
        }
        // Types 2 and 3 show both sides; type 2 hides both times, and type 3 hides only the start
        // time.
        if (type == 3 || type == 2) {
            fromDateTimeBlock.setVisibility(View.VISIBLE);
            toDateTimeBlock.setVisibility(View.VISIBLE);
            if (type == 2) {
                fromTimeBlock.setVisibility(View.GONE);
                toTimeBlock.setVisibility(View.GONE);
            }
            if (type == 3) {
                fromTimeBlock.setVisibility(View.GONE);
                toTimeBlock.setVisibility(View.VISIBLE);
            }
        }
        // The labels are filled last because updateLabels needs the text views bound above.
        updateLabels();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_DATE_BTN, selectedDateButtonId);
        outState.putInt(KEY_SELECTED_TIME_BTN, selectedTimeButtonId);
        if (fromCalendar != null) {
            outState.putLong(KEY_FROM_TIME, fromCalendar.getTimeInMillis());
        }
        if (toCalendar != null) {
            outState.putLong(KEY_TO_TIME, toCalendar.getTimeInMillis());
        }
    }

    /**
     * Receives the start and end of the selection; either may be null when that side was never set
     * or was cleared. For types 1 and 4 the end side is hidden but is still passed, from whatever
     * toCalendar holds.
     */
    public interface OnDateTimeSelectedListener {
        void onRangeSelected(Date date0, Date date1);
    }
}
