/*
 * Lists clinics in ClinicListFragment and opens ClinicFormFragment through the fragment manager.
 * Picking a clinic opens the form with that location's id, while the floating button opens it with
 * a null id. In both cases the form's listener refreshes the list after a save or a delete. The
 * screen is built through ActivityScaffold, whose apply call comes after the title, icon, button,
 * fragment and extras are set.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ClinicFormFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ClinicListFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

public class ClinicListActivity extends BaseCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        // Declared final so that the selection and form listeners below can refresh it.
        final ClinicListFragment listFragment = ClinicListFragment.newInstance();
        listFragment.setListener(new ClinicListFragment.ClinicSelectListener() {
            @Override
            public void onClinicSelected(LocationData location) {


                ClinicFormFragment clinicFormFragment = ClinicFormFragment.newInstance(location.getId(), new ClinicFormFragment.ClinicFormListener() {
                    @Override
                    public void onClinicDeleted(long id) {
                        listFragment.refresh();
                    }

                    @Override
                    public void onClinicSaved(LocationData location) {
                        listFragment.refresh();
                    }
                });

                // The form is shown through the support fragment manager while the list fragment
                // stays in the activity; the form's listener refreshes that same list.
                clinicFormFragment.showLocationDialog(getSupportFragmentManager());

            }
        });

        ActivityScaffold activityScaffold = ActivityScaffold.createForLayout(this, 3);

        activityScaffold.setTitle(getString(R.string.title_clinics));
        activityScaffold.setNavigationIcon(R.drawable.ic_arrow_back);
        activityScaffold.setFab(true, R.drawable.ic_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as a selection, but null goes in place of a location id.
                ClinicFormFragment clinicFormFragment = ClinicFormFragment.newInstance(null, new ClinicFormFragment.ClinicFormListener() {
                    @Override
                    public void onClinicDeleted(long id) {
                        listFragment.refresh();
                    }

                    @Override
                    public void onClinicSaved(LocationData location) {
                        listFragment.refresh();
                    }
                });

                clinicFormFragment.showLocationDialog(getSupportFragmentManager());

            }
        });
        // The list itself is handed to the scaffold, so the instance shown is the one the
        // listeners refresh.
        activityScaffold.setSingleFragment(listFragment);
        activityScaffold.setExtras(savedInstanceState);
        activityScaffold.apply();

    }

}
