/*
 * Hosts the billing home screen: it sets the single-fragment layout, then configures an
 * ActivityScaffold with the billing title, a back-arrow icon, a BillingHomeFragment and the saved
 * state, and calls apply once all of these are set.
 */
package com.obtanor.atworkseries.doctor_v2.billing.ui;

import android.os.Bundle;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.BillingHomeFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

public class BillingActivity extends BaseCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        // Build the UI
        ActivityScaffold ui = ActivityScaffold.createForLayout(this, 3);

        ui.setTitle(getString(R.string.title_menu_billing));
        ui.setNavigationIcon(R.drawable.ic_arrow_back);

        ui.setSingleFragment(new BillingHomeFragment());
        ui.setExtras(savedInstanceState);
        ui.apply();
    }
}
