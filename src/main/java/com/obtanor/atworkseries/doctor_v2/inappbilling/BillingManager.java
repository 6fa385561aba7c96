package com.obtanor.atworkseries.doctor_v2.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BillingManager implements e_2 {

	public static interface PurchaseListener {

		public void onBillingDisconnected();

		void onPurchasesChecked();
	}

	public static interface SkuDetailsListener {

		public void onSkuDetailsReceived(HashMap<String, f_2> list);
	}

	public static String subscriptionSku = "plus_subscription";
	public static String yearlySku = "plus_yearly";
	public static String oneTimeSku = "plus_onetime";

	Context context;

	@Override
	public void a(int responseCode, @Nullable List<d_2> purchases) {

	}

	BillingClient billingClient;

	private PurchaseListener listener;

    private static final HashMap<String, List<String>> skuTypes =  new HashMap<>();
    static {
        skuTypes.put( "subs", Arrays.asList(subscriptionSku) );
        skuTypes.put( "subs", Arrays.asList(yearlySku) );
        skuTypes.put( "inapp", Arrays.asList(oneTimeSku) );
    }

	public BillingManager(Context ctx, PurchaseListener purchaseListener) {

		context = ctx;

		BillingClient.b_2 builder = BillingClient.b(context);
		builder.b(this);
		billingClient = builder.a();

		billingClient.e(new b_2() {

			@Override
            public void a(int response) {
				Log.w("BillingManager", "onBillingSetupFinished()  response=" + response);

				if (response == 0) {

					if (purchaseListener != null) {
						purchaseListener.onBillingDisconnected();
					}
				}
			}

			@Override
            public void b() {
				Log.w("BillingManager", "onBillingServiceDisconnected()");
			}
		});

	}

    //Get price
    public void queryInAppDetails(final SkuDetailsListener listener) {

        final HashMap skuDetailsMap = new HashMap();

        //Query for one time purchase sku information
        final g.b_2 builder = g.e();
        builder.b( Collections.singletonList(oneTimeSku) );
        builder.c("inapp");
        final g request = builder.a();
        billingClient.d(request, new h() {
            @Override
            public void a(int responseCode, List<f_2> skuDetailsList) {

                //Add 1-time purchase info
                for (f_2 skuDetails : skuDetailsList) {
                    skuDetailsMap.put(skuDetails.c(), skuDetails);
                }

                //Query for subscription purchase sku information
                builder.b( Arrays.asList(subscriptionSku, yearlySku) );
                builder.c("subs");
                final g request = builder.a();
                billingClient.d(request, new h() {
                    @Override
                    public void a(int responseCode, List<f_2> skuDetailsList) {

                        //Add subscription purchase info
                        for (f_2 skuDetails : skuDetailsList) {
                            skuDetailsMap.put(skuDetails.c(), skuDetails);
                        }

                        listener.onSkuDetailsReceived(skuDetailsMap);
                    }
                });
            }
        });
    }

	public void queryPurchases() {

		try {

            List<d_2> subPurchases;
            List<d_2> otPurchases;
            // a one-time purchase found below replaces a subscription purchase
            d_2 purchase = null;

            subPurchases = billingClient.c("subs").a();

            otPurchases = billingClient.c("inapp").a();

            if (subPurchases != null) {
                for (d_2 purch : subPurchases) {
                    String sku = purch.e();
                    if (sku.equals(subscriptionSku) || sku.equals(yearlySku)) {
                        purchase = purch;
                        break;
                    }
                }
            }

            if (otPurchases != null) {
                for (d_2 purch : otPurchases) {
                    if (purch.e().equals(oneTimeSku)) {
                        purchase = purch;
                        break;
                    }
                }
            }

            if (purchase == null) {
                AppPrefs.setLicenseState(context, false, null);
                AppPrefs.setAccountState(context, false, null);
            }
            else {
                if (subscriptionSku.equals( purchase.e()) ||
                        yearlySku.equals( purchase.e())) {
                    AppPrefs.setLicenseState(context, true, purchase.a());
                }
                if ( oneTimeSku.equals(purchase.e())) {
                    AppPrefs.setAccountState(context, true, null);
                }
            }
         
            // update ui
            if (listener != null) {
                listener.onPurchasesChecked();
            }
        }
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}

    public void launchPurchaseFlow(String sku, String skuType) {

        BillingFlowParams.b_2 builder = BillingFlowParams.p();
        builder.c(skuType);
        builder.b(sku);
        final BillingFlowParams params = builder.a();

        billingClient.a((Activity)context, params);
    }

}
