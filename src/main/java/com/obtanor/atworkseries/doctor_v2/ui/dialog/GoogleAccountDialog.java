/*
 * Shows the stored Google account and offers to sign out. The account name shown is the session
 * token read from AppPrefs. Signing out clears that token, then notifies the SignOutListener given
 * to newInstance.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class GoogleAccountDialog extends BaseFragment {
    private View contentView;
    private SignOutListener listener;

    private String getAccountName() {
        return AppPrefs.getSessionToken(getContext());
    }

    public static GoogleAccountDialog newInstance(SignOutListener listener) {
        GoogleAccountDialog dialog = new GoogleAccountDialog();
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Clears before notifying, so the listener already sees no session token.
     */
    private void signOut() {
        AppPrefs.clearSessionToken(getContext());
        listener.onSignOut();
    }

    /**
     * Made non-cancelable, so Back and outside touches do not close it.
     */
    public void showIn(FragmentManager fragmentManager) {
        setCancelable(false);
        show(fragmentManager, "google_dialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(getActivity());
        builder.setView(contentView);
        builder.setTitle(getString(R.string.title_google_account));
        // With a stored name, the message shows it with Cancel and Sign out buttons; without one,
        // only the title is set and no buttons are added.
        if (getAccountName() != null) {
            builder.setMessage(getAccountName());
            builder.setNegativeButton(R.string.title_cancel, null);
            builder.setPositiveButton(getString(R.string.title_sign_out), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    signOut();
                }
            });
            builder.setCancelable(false);
        }

        return builder.create();
    }

    public interface SignOutListener {
        void onSignOut();
    }
}
