/*
 * Single-pane activity that shows a date-time picker built from the launch intent's extras and
 * returns the chosen range to its caller as an OK result.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.ui.fragment.DateTimePickerFragment;

import java.util.Date;

public class DateTimeInputActivity extends SimpleSinglePaneActivity implements DateTimePickerFragment.OnDateTimeSelectedListener {
    @Override
    protected Fragment createFragment() {
        Fragment dateTimePicker = new DateTimePickerFragment();
        dateTimePicker.setArguments(bundleFromIntent(getIntent()));
        return dateTimePicker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRangeSelected(Date fromDate, Date toDate) {
        Intent intent = new Intent();
        // A null date is returned as 0L in the "fromdate" and "todate" millisecond extras.
        intent.putExtra("fromdate", fromDate != null ? fromDate.getTime() : 0L);
        intent.putExtra("todate", toDate != null ? toDate.getTime() : 0L);
        setResult(RESULT_OK, intent);
        finish();
    }
}
