/*
 * Checks, in order, network, Google Play services and a stored account name, and only when the
 * account is the missing piece opens the account picker from an OAuth2 credential over
 * SyncController.SCOPES. The picker and the Play services error dialog are started with request
 * codes 9905 and 9901, which SyncController.onActivityResult handles, storing a chosen name as the
 * session token.
 */
package com.obtanor.atworkseries.doctor_v2.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.Arrays;

public class AccountChooser {
    private Activity activity;
    private GoogleAccountCredential credential;

    /**
     * Private so that create, which also sets credential, is the only way to get an instance.
     */
    private AccountChooser(Activity act){
        activity = act;

    }


    private void chooseAccount() {
        Intent aIntent = credential.newChooseAccountIntent();
        aIntent.putExtra("overrideTheme", 1);
        activity.startActivityForResult(aIntent, 9905);

    }
    /**
     * The account name is kept as the AppPrefs session token; null means no account has been
     * chosen yet.
     */
    private String getAccountName() {
        return AppPrefs.getSessionToken(activity);
    }
    private boolean isPlayServicesAvailable(){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        return (connectionStatusCode == ConnectionResult.SUCCESS);

    }

    void showErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(activity, connectionStatusCode, 9901);
        dialog.show();

    }

    /**
     * The status is queried again here, and an error the user cannot resolve shows nothing at all.
     */
    private void showPlayServicesError(){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showErrorDialog(connectionStatusCode);
        }
    }

    public static AccountChooser create(Activity activity){
        AccountChooser chooser = new AccountChooser(activity);
        chooser.credential = GoogleAccountCredential.usingOAuth2(activity, Arrays.asList(SyncController.SCOPES))
               .setBackOff(new ExponentialBackOff());
       return chooser;
    }


    /**
     * The first failing check ends the chain: no network shows a toast, missing Play services may
     * show a dialog, and with an account already stored nothing happens.
     */
    public void checkAndStart() {

        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showShortToast(activity, activity.getString(R.string.msg_internet_connection_is_required));

        } else if (!isPlayServicesAvailable()) {
            showPlayServicesError();
        }else if (getAccountName() == null) {
            chooseAccount();
        }

    }
}
