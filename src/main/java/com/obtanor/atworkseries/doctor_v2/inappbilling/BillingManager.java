/*
 * Wraps a Google Play BillingClient to fetch prices, check owned purchases and start purchase
 * flows for one subscription, one yearly and one one-time product. The constructor builds the
 * client with this object as its purchase-update listener and starts the connection; the query and
 * launch methods then use that client. queryPurchases writes the outcome into AppPrefs and then
 * notifies the PurchaseListener, while queryInAppDetails chains two asynchronous lookups and hands
 * one combined map to a SkuDetailsListener.
 */
package com.obtanor.atworkseries.doctor_v2.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

	public static interface PurchaseListener {

		public void onBillingDisconnected();

		void onPurchasesChecked();
	}

	public static interface SkuDetailsListener {

		public void onSkuDetailsReceived(HashMap<String, SkuDetails> list);
	}

	/**
	 * Product IDs shared by the query, purchase-check and launch code; they are static and not
	 * final, so changing one affects all of them.
	 */
	public static String subscriptionSku = "plus_subscription";
	public static String yearlySku = "plus_yearly";
	public static String oneTimeSku = "plus_onetime";

	Context context;

	@Override
	public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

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
		listener = purchaseListener;

		BillingClient.Builder builder = BillingClient.newBuilder(context);
		builder.setListener(this);
		billingClient = builder.build();

		billingClient.startConnection(new BillingClientStateListener() {

			@Override
            public void onBillingSetupFinished(int response) {
				Log.w("BillingManager", "onBillingSetupFinished()  response=" + response);

				// Zero is the billing library's OK response; only then is the listener notified,
				// through onBillingDisconnected, using the constructor parameter rather than the
				// field.
				if (response == 0) {

					if (purchaseListener != null) {
						purchaseListener.onBillingDisconnected();
					}
				}
			}

			@Override
            public void onBillingServiceDisconnected() {
				Log.w("BillingManager", "onBillingServiceDisconnected()");
			}
		});

	}

    //Get price
    public void queryInAppDetails(final SkuDetailsListener listener) {

        // Shared by both callbacks so one-time and subscription details end up in a single map
        // keyed by product ID.
        final HashMap skuDetailsMap = new HashMap();

        //Query for one time purchase sku information
        final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList( Collections.singletonList(oneTimeSku) );
        builder.setType("inapp");
        final SkuDetailsParams request = builder.build();
        billingClient.querySkuDetailsAsync(request, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                //Add 1-time purchase info
                for (SkuDetails skuDetails : skuDetailsList) {
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }

                //Query for subscription purchase sku information
                builder.setSkusList( Arrays.asList(subscriptionSku, yearlySku) );
                // The subscription query starts only inside the first callback and reuses the same
                // builder, so the listener below is called once, after both responses.
                builder.setType("subs");
                final SkuDetailsParams request = builder.build();
                billingClient.querySkuDetailsAsync(request, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                        //Add subscription purchase info
                        for (SkuDetails skuDetails : skuDetailsList) {
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        }

                        // A product missing from either response list is simply absent from the
                        // map.
                        listener.onSkuDetailsReceived(skuDetailsMap);
                    }
                });
            }
        });
    }

	public void queryPurchases() {

		try {

            List<Purchase> subPurchases;
            List<Purchase> otPurchases;
            // a one-time purchase found below replaces a subscription purchase
            Purchase purchase = null;

            // These calls return their results directly, so the checks below run at once without a
            // callback.
            subPurchases = billingClient.queryPurchases("subs").getPurchasesList();

            otPurchases = billingClient.queryPurchases("inapp").getPurchasesList();

            if (subPurchases != null) {
                for (Purchase purch : subPurchases) {
                    String sku = purch.getSku();
                    if (sku.equals(subscriptionSku) || sku.equals(yearlySku)) {
                        purchase = purch;
                        break;
                    }
                }
            }

            // Checked after subscriptions so an owned one-time product wins; a user holding both
            // the yearly plan and the one-time product gets only the account state set.
            if (otPurchases != null) {
                for (Purchase purch : otPurchases) {
                    if (purch.getSku().equals(oneTimeSku)) {
                        purchase = purch;
                        break;
                    }
                }
            }

            // With no matching purchase, both stored states are cleared along with their tokens.
            if (purchase == null) {
                AppPrefs.setLicenseState(context, false, null);
                AppPrefs.setAccountState(context, false, null);
            }
            else {
                // Only the flag matching the kind of purchase found is set true; the other stored
                // state keeps its previous value.
                if (subscriptionSku.equals( purchase.getSku()) ||
                        yearlySku.equals( purchase.getSku())) {
                    AppPrefs.setLicenseState(context, true, purchase.getPurchaseToken());
                }
                if ( oneTimeSku.equals(purchase.getSku())) {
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

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setType(skuType);
        builder.setSku(sku);
        final BillingFlowParams params = builder.build();

        // The cast needs the constructor's Context to be an Activity; any other Context throws
        // ClassCastException here.
        billingClient.launchBillingFlow((Activity)context, params);
    }

}
