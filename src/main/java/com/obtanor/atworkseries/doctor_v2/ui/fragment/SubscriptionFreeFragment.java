/*
 * Supplies only the layout for ViewStubFragment to inflate; the inflated view gets no listeners or
 * data.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.obtanor.atworkseries.doctor_v2.R;

public class SubscriptionFreeFragment extends ViewStubFragment {
    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_subscription_free;
    }

    @Override
    protected void onViewInflated(View inflatedView, Bundle savedInstanceState) {

    }
}
