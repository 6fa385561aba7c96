/*
 * Asks the user which Drive folder to connect to and reports the answer through ChooserCallback.
 * With exactly one folder it shows a confirm dialog, and with any other count it shows a pick
 * list. A folder that has a sharing user is labelled and identified by that user's email. Any
 * other folder uses the session token stored in AppPrefs. Both sync tasks build a chooser from
 * onPostExecute with the folders the controller listed, and they store whatever comes back in
 * AppPrefs.
 */
package com.obtanor.atworkseries.doctor_v2.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.User;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

class DriveAccountChooser {
    public interface ChooserCallback {
        void onAccountChosen(
                String cloudAccountId,
                File folder);

        void onCanceled();
    }

    private Context context;
    private List<File> folders;

    /**
     * Keeps the list by reference and reads it again when the dialog is shown and when an item is
     * picked.
     */
    public static DriveAccountChooser create(
            Context context,
            @NonNull List<File> folders,
            final String tag) {
        DriveAccountChooser chooser = new DriveAccountChooser();
        chooser.context = context;
        chooser.folders = folders;
        return chooser;
    }

    public void showConfirmDialog(ChooserCallback callback) {
        AlertDialog.Builder builder;

        // An empty list falls through to the list branch, which then shows no items and only the
        // Cancel button.
        if (folders.size() == 1) {
            String name = AppPrefs.getSessionToken(context);
            String title = context.getString(R.string.msg_confirm_drive_account);
            String message = context.getString(R.string.msg_connect_sync_email,
                    name);
            File folder = folders.get(0);
            User user = folder.getSharingUser();
            // A shared folder replaces the stored session value with the sharer's email and
            // switches to the shared-folder title and message.
            if (user != null) {
                name = user.getEmailAddress();
                title = context.getString(R.string.msg_confirm_shared_drive_account);
                message = context.getString(
                        R.string.msg_connect_sync_folder,
                        name
                );
            }
            // The lambda below needs an effectively final copy, because name may be reassigned in
            // the shared case.
            final String chosenName = name;

            builder = AppUtils.createAlertDialogBuilder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(
                            R.string.title_continue,
                            (d, w) -> {
                                // The dialog is not cancelable, so Continue and Cancel are the
                                // only ways out, and each of them calls the callback exactly once.
                                d.dismiss();
                                callback.onAccountChosen(
                                        chosenName,
                                        folder
                                );
                            })
                    .setNegativeButton(R.string.title_cancel, (d, w) -> callback.onCanceled());
        } else {
            // These two lists are parallel to folders. Index w of the tapped row selects the
            // label, the id and the folder alike, so all three must be filled in the same order.
            List<String> cloudAccountIds = new ArrayList<>();
            List<String> cloudAccountNamePrefixes = new ArrayList<>();
            for (File folder : folders) {
                User user = folder.getSharingUser();
                // Example: folders [own, shared by a@x] give labels [session value, "shared by
                // a@x" text] and ids [session value, a@x].
                if (user != null) {
                    cloudAccountNamePrefixes.add(context.getString(
                            R.string.title_shared_by,
                            user.getEmailAddress()
                    ));

                    cloudAccountIds.add(
                            user.getEmailAddress()
                    );
                } else {
                    String email = AppPrefs.getSessionToken(context);
                    cloudAccountNamePrefixes.add(email);
                    cloudAccountIds.add(email);
                }
            }

            builder = AppUtils.createAlertDialogBuilder(context)
                    .setTitle(context.getString(
                            R.string.msg_choose_account_connect)).setCancelable(false)
                    .setItems(cloudAccountNamePrefixes.toArray(new String[0]),
                            (d, w) -> {
                                // Only the id list and the folder are passed back; the display
                                // label with its shared-by prefix is not.
                                callback.onAccountChosen(
                                        cloudAccountIds.get(w),
                                        folders.get(w));
                            })
                    .setNegativeButton(R.string.title_cancel, (d, w) -> callback.onCanceled());
        }

        builder.create().show();
    }
}
