/*
 * Shows a two-tab plan screen: the free-version page comes first and is selected, and the
 * full-version SubscriptionFragment comes second. onCreate builds the pages and titles in matching
 * order and hands them to ActivityScaffold. It then stores a BillingManager from
 * getBillingManager. That manager's disconnect callback passes the stored manager on to the
 * subscription fragment.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManager;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManagerProvider;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.SubscriptionFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.SubscriptionFreeFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

import java.util.Arrays;
import java.util.List;

/**
 * Hosts the plan-comparison screen with two tabs.
 */
public class Up extends BaseCompatActivity implements BillingManagerProvider {

    /**
     * Set at the end of onCreate, and handed to contentFragment when billing reports a disconnect.
     */
    private BillingManager navigationController;
    private SubscriptionFragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_fixed_layout);

        // Kept in a field so that the billing listener can reach the full-version page later.
        contentFragment = new SubscriptionFragment();
        List<Fragment> pages = Arrays.<Fragment>asList(new SubscriptionFreeFragment(), contentFragment);
        List<String> titles = Arrays.asList(getString(R.string.title_free_version), getString(R.string.title_full_version));

        ActivityScaffold scaffold = ActivityScaffold.create(this);
        scaffold.setTitle(getString(R.string.app_name));
        scaffold.setNavigationIcon(R.drawable.ic_arrow_back);
        // Pages and titles pair up by position, and index 0 opens on the free-version page.
        scaffold.setPages(pages, titles, 0);
        scaffold.apply();
        navigationController = getBillingManager();
    }

    @Override
    public BillingManager getBillingManager() {
        // Each call builds a new BillingManager bound to this activity. The disconnect callback
        // forwards the manager held in navigationController, not the instance returned here.
        return new BillingManager(this, new BillingManager.PurchaseListener() {
            @Override
            public void onPurchasesChecked() {
                // No action needed here.
            }

            @Override
            public void onBillingDisconnected() {
                contentFragment.setBillingManager(navigationController);
            }
        });
    }
}
