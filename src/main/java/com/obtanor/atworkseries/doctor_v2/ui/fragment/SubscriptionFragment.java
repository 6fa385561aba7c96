/*
 * Shows three purchase options: monthly and yearly subscriptions and a one-time purchase. Their
 * button labels get each product's title and price once the BillingManager returns product
 * details, and their clicks start that manager's purchase flow. The manager is injected via
 * setBillingManager, and details are requested again on every resume. When resume finds a stored
 * account or license key, the host activity is closed.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManager;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.HashMap;

public class SubscriptionFragment extends BaseFragment {
    private Button monthlyButton;
    private Button onetimeButton;
    private Button yearlyButton;
    private TextView subscribeText;
    private TextView onetimeText;
    /**
     * Set only through setBillingManager. The click handlers use it without a null check, so it
     * must be set before any button is tapped.
     */
    private BillingManager billingManager;


    /**
     * Requests details right away. The details listener writes to the buttons assigned in
     * onCreateView, so the labels depend on the view existing when the details arrive.
     */
    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
        loadSkuDetails(billingManager);
    }

    private void loadSkuDetails(BillingManager billingManager) {
        if(billingManager==null) return;

        // The purchase query's result isn't read here; only the details callback updates the view.
        billingManager.queryPurchases();
        billingManager.queryInAppDetails(new BillingManager.SkuDetailsListener() {
            @Override
            public void onSkuDetailsReceived(HashMap<String, com.android.billingclient.api.SkuDetails> details) {
                com.android.billingclient.api.SkuDetails onetimeSku= details.get(BillingManager.oneTimeSku);
                com.android.billingclient.api.SkuDetails monthlySku= details.get(BillingManager.subscriptionSku);
                com.android.billingclient.api.SkuDetails yearlySku= details.get(BillingManager.yearlySku);
                // Each label is set only if its product appears in the details; a missing product
                // leaves the layout's text.
                if(null!=onetimeSku){
                    onetimeButton.setText(getString(R.string.title_sku_onetime,onetimeSku.getTitle(),onetimeSku.getPrice()));
                }
                if(null!=monthlySku){
                    monthlyButton.setText(getString(R.string.title_sku_monthly,monthlySku.getTitle(),monthlySku.getPrice() ));
                }
                if(null!=yearlySku){
                    yearlyButton.setText(getString(R.string.title_sku_yearly,yearlySku.getTitle(),yearlySku.getPrice() ));
                }
            }
        });
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_subscription, null);

        // Get the text View controls
        subscribeText = (TextView) view.findViewById(R.id.txt_subscribe);
        onetimeText = (TextView) view.findViewById(R.id.txt_onetime);


        monthlyButton = (Button) view.findViewById(R.id.btn_subscribe);
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Monthly and yearly are launched as subscriptions ("subs"), the one-time product
                // as an in-app purchase ("inapp").
                billingManager.launchPurchaseFlow(BillingManager.subscriptionSku, "subs");
            }
        });

        onetimeButton = (Button) view.findViewById(R.id.btn_onetime);
        onetimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingManager.launchPurchaseFlow(BillingManager.oneTimeSku, "inapp");

            }
        });

        yearlyButton = (Button) view.findViewById(R.id.btn_yearly);
        yearlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingManager.launchPurchaseFlow(BillingManager.yearlySku, "subs");

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Details are requested again on each resume, not only when the manager is first set.
        if (billingManager != null) {
            loadSkuDetails( billingManager);
        }
        // An account or license key ends this screen: a toast is shown and the host activity is
        // finished.
        if (AppPrefs.checkAccountKey(getContext())|| AppPrefs.checkLicenseKey(getContext())) {
            AppUtils.showShortToast(getContext(), "You are a now subscribed user");
            getActivity().finish();
        }
    }

}
