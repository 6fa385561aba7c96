/*
 * Shows ClinicFormFragment as the only fragment of a single-fragment layout. ActivityScaffold sets
 * the title, a back navigation icon and the fragment, and the clinic form menu is added to the
 * action bar.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ClinicFormFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

public class ClinicFormActivity extends BaseCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        ActivityScaffold activityScaffold = ActivityScaffold.createForLayout(this, 3);

        activityScaffold.setTitle(getString(R.string.title_clinic));
        activityScaffold.setNavigationIcon(R.drawable.ic_arrow_back);
        ClinicFormFragment clinicFormFragment = new ClinicFormFragment();
        activityScaffold.setSingleFragment(clinicFormFragment);
        // The saved instance state goes to the scaffold as extras; apply is called last, after
        // every setting.
        activityScaffold.setExtras(savedInstanceState);
        activityScaffold.apply();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_clinic_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
