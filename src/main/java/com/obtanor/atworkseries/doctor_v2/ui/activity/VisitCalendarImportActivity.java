/*
 * Hosts a VisitCalendarImportFragment built for the entity id carried in the launching intent's
 * "id" extra. The fragment reports the calendar events the user chose through its listener. The
 * activity keeps the latest reported list in importedEvents, and each new report replaces the
 * previous one.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.os.Bundle;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.VisitCalendarImportFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;
import com.obtanor.atworkseries.doctor_v2.utils.CalendarUtils;

import java.util.ArrayList;

/**
 * Lets users pick visits from the device calendar.
 */
public class VisitCalendarImportActivity extends BaseCompatActivity {
    private VisitCalendarImportFragment importFragment;
    private ArrayList<CalendarUtils.CalendarEvent> importedEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the intent has no "id" extra, and it is passed to the fragment as is.
        String entityId = getIntent().getStringExtra("id");

        setContentView(R.layout.activity_single_fragment);

        importFragment = VisitCalendarImportFragment.newInstance(entityId, new VisitCalendarImportFragment.OnImportListener() {
            @Override
            public void onEventsChosen(ArrayList<CalendarUtils.CalendarEvent> events) {
                // Keeps the list reference as given and replaces any earlier selection.
                importedEvents = events;
            }
        });

        ActivityScaffold scaffold = ActivityScaffold.createForLayout(this, 3);
        scaffold.setTitle(getString(R.string.title_import_from_calendar));
        scaffold.setNavigationIcon(R.drawable.ic_arrow_back);
        scaffold.setSingleFragment(importFragment);
        // The saved state is null on first creation.
        scaffold.setExtras(savedInstanceState);
        scaffold.apply();
    }
}
