/*
 * Base for report screens that filter transactions by date. It keeps a TransactionFilter, built in
 * onCreate from saved state or the "reportfilter" argument and saved as JSON. The date spinner
 * shows localized labels. getSelectedDateFilter turns a label into a key such as "today", "w+0",
 * "lm1", a custom range key or DateRange.ALL, and selectMatchingDateItem maps a key back to a
 * label. Picking a label, or returning from the range picker with request code 1029, updates the
 * filter and calls the subclass's onFilterChanged. bindDateFilterViews needs the filter, so
 * subclasses call it after onCreate.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.billing.report.TransactionFilter;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.DateRange;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

public abstract class ReportFilterFragment extends BaseFragment {
    /**
     * Key meaning "no date limit"; used for the "all" label and as a fallback.
     */
    protected static final String allFilterValue = DateRange.ALL;
    protected TransactionFilter filter;
    protected Spinner dateSpinner;

    /**
     * Wires the picker button and the spinner, then selects the label that matches the current
     * filter. filter must already be set.
     */
    protected void bindDateFilterViews(View v) {
        v.findViewById(R.id.btn_pick_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker();
            }
        });

        dateSpinner = (Spinner) v.findViewById(R.id.filter_date);
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Turns the selected label into a key, stores it in the filter and asks the
                // subclass to reload.
                String item = getSelectedDateFilter();
                item.startsWith(DateRange.CUSTOM);
                filter.setDates(item);

                onFilterChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Shows the period handed over by the caller, so the spinner's first selection keeps it
        // instead of resetting it to its first entry.
        selectMatchingDateItem();

        v.setClickable(false);
    }

    /**
     * Needs the view to exist. It does nothing when the layout has no date block.
     */
    public void hideDateFilterBlock() {
        View view = getView().findViewById(R.id.block_filter_date);
        if (view != null) view.setVisibility(View.GONE);
    }

    protected abstract void onFilterChanged();

    /**
     * Seeds the picker with the current range, using the current time for a missing end. With no
     * range, for example "all", both timestamps are 0. The chosen range comes back under code 1029
     * through the target fragment.
     */
    protected void openDatePicker() {
        final int REQCODE_DATE_RANGE = 1029;
        Date dates[] = filter.getDateRange();
        long from_ts = 0, to_ts = 0;
        if (dates != null) {
            Date from = dates[0];
            Date to = dates[1];
            if (from == null)
                from = new Date();
            if (to == null)
                to = new Date();
            from_ts = from.getTime();
            to_ts = to.getTime();
        }
        ActivityNavigator.openDateRangeInputAnd(getDatePickerTarget(), from_ts, to_ts,
                null, getString(R.string.title_ok), REQCODE_DATE_RANGE);
    }

    protected abstract Fragment getDatePickerTarget();

    /**
     * Selects the first label whose key matches and stops. For example, "lw2" selects the
     * last_2weeks label, and any custom key selects "other". If nothing matches, the spinner keeps
     * its selection.
     */
    protected void selectMatchingDateItem() {
        String item = filter.getDates();
        String[] dateLabels = getResources().getStringArray(R.array.entries_report_date_filters);
        for (int i = 0; i < dateLabels.length; i++) {
            new DateRange(item).getDates();
            String s = dateLabels[i];
            if (item.equals("today") && dateLabels[i].equals(getString(R.string.today)) ||
                    item.equals("yesterday") && dateLabels[i].equals(getString(R.string.yesterday)) ||
                    item.equals("m+0") && dateLabels[i].equals(getString(R.string.this_month)) ||
                    item.equals("w+0") && dateLabels[i].equals(getString(R.string.this_week)) ||
                    item.equals("lw1") && dateLabels[i].equals(getString(R.string.last_week)) ||
                    item.equals("lw2") && dateLabels[i].equals(getString(R.string.last_2weeks)) ||
                    item.equals("lw3") && dateLabels[i].equals(getString(R.string.last_3weeks)) ||
                    item.equals("lm1") && dateLabels[i].equals(getString(R.string.last_month)) ||
                    item.equals("y+0") && dateLabels[i].equals(getString(R.string.this_year)) ||
                    item.startsWith(DateRange.CUSTOM) && dateLabels[i].equals(getString(R.string.other)) ||
                    item.equals(allFilterValue) && dateLabels[i].equals(getString(R.string.all))) {
                dateSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * The reverse of selectMatchingDateItem. A label that matches none of the branches is returned
     * unchanged.
     */
    protected String getSelectedDateFilter() {
        String item = (String) dateSpinner.getSelectedItem();
        if (item.equals(getString(R.string.today)))
            item = "today";
        if (item.equals(getString(R.string.yesterday)))
            item = "yesterday";
        if (item.equals(getString(R.string.this_week)))
            item = "w+0";
        if (item.equals(getString(R.string.last_week)))
            item = "lw1";
        if (item.equals(getString(R.string.last_2weeks)))
            item = "lw2";
        if (item.equals(getString(R.string.last_3weeks)))
            item = "lw3";
        if (item.equals(getString(R.string.this_month)))
            item = "m+0";
        if (item.equals(getString(R.string.last_month)))
            item = "lm1";
        if (item.equals(getString(R.string.this_year)))
            item = "y+0";
        if (item.equals(getString(R.string.other))) {
            Date dates[] = filter.getDateRange();
            if (dates != null) {
                // "other" is rebuilt from the filter's current range, which needs both ends set;
                // with no range it falls back to ALL.
                item = DateRange.customRangeKey(dates[0].getTime(), dates[1].getTime());
            } else
                item = allFilterValue; // show all
        }
        if (item.equals(getString(R.string.all)))
            item = allFilterValue;
        return item;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1029 && resultCode == Activity.RESULT_OK) {
            String item = "";
            long from_ts = 0, to_ts = 0;
            from_ts = data.getLongExtra("fromdate", 0);
            to_ts = data.getLongExtra("todate", 0);
            // Both timestamps must be positive to form a custom key. For example, fromdate 0 gives
            // ALL.
            if (from_ts > 0 && to_ts > 0) {
                item = DateRange.customRangeKey(from_ts, to_ts);
            } else
                item = DateRange.ALL;

            filter.setDateFilter(new DateRange(item));
            onFilterChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Saved state takes priority over the arguments. When both are absent the filter is built
        // from null.
        String serialized = args != null ? args.getString("reportfilter") : null;
        if (savedInstanceState != null)
            serialized = savedInstanceState.getString("filter");
        filter = new TransactionFilter(serialized);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this JSON back under the same key.
        outState.putString("filter", filter.toJson());
    }

    /**
     * Both ends are formatted in MEDIUM style. When they give the same text, as for a one-day
     * range, only one date is shown; otherwise it shows "from - to". With no range the label text
     * is null. The spinner is then re-synced to the filter.
     */
    protected void showDateRangeLabel(TextView tvDateFilterTitle) {
        Date[] dates = filter.getDateRange();
        String rangeText = null;
        if (dates != null) {
            rangeText = AppUtils.formatDateWithStyle(practice, dates[0], DateFormat.MEDIUM);
            String to = AppUtils.formatDateWithStyle(practice, dates[1], DateFormat.MEDIUM);
            if (!rangeText.equals(to))
                rangeText += " - " + to;
        }
        tvDateFilterTitle.setText(rangeText);

        selectMatchingDateItem();
    }

    /**
     * showTotalAmount and showTotalCount both write to the total_amount view, in the color from
     * getTotalColor.
     */
    protected void showTotalAmount(double totalPtax) {
        TextView tv = (TextView) getView().findViewById(R.id.total_amount);
        tv.setText(decimalFormat.format(totalPtax));
        tv.setTextColor(getTotalColor());
    }

    protected abstract int getTotalColor();

    protected void showTotalCount(int count) {
        TextView tv = (TextView) getView().findViewById(R.id.total_amount);
        // The pattern "0" prints the count with no decimals and no grouping, for example 1234 as
        // "1234".
        DecimalFormat df = new DecimalFormat("0");
        tv.setText(df.format(count));
        tv.setTextColor(getTotalColor());
    }
}
