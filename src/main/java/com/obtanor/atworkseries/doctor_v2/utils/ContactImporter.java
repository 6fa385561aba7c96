/*
 * Imports device contacts in two ways. In the first, a single contact is chosen with the system
 * picker and its first name, last name, an email, two phone numbers and a formatted address go to
 * a ContactDataListener. In the second, many contacts are chosen in ContactPickerActivity,
 * confirmed in a dialog and saved by SaveImportedContactsTask. A host builds an instance with
 * forActivity or forFragment and calls pickFromActivity or pickFromFragment. It must then forward
 * its onActivityResult here, so that request codes 200 and 201 reach the matching branch. The
 * permission request codes 203 and 204 are not handled by onActivityResult.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.ui.widget.SaveImportedContactsTask;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.picture.ContactPictureType;

import java.util.ArrayList;
import java.util.List;

public class ContactImporter {
    /**
     * Receives the fields of one contact picked through the system picker. Fields start as empty
     * strings and keep that value when no matching data row exists.
     */
    public interface ContactDataListener {
        void onContactData(String firstName, String lastName, String workEmail, String phone1, String phone2, String address);
    }

    /**
     * Used for permission checks, the content resolver and building the picker intent. For
     * fragments it is captured once, when the instance is created.
     */
    private Context context;
    /**
     * Set only by forActivity. onActivityResult falls back to it for context, company and database
     * whenever fragment is null.
     */
    private BaseCompatActivity activity;
    /**
     * Set only by forFragment. When non-null it takes precedence over activity in the
     * multi-contact branch of onActivityResult.
     */
    private BaseFragment fragment;
    private ContactDataListener listener;

    /**
     * Binds the importer to an activity, which serves as both the context and the host that starts
     * the multi-contact picker.
     */
    public static ContactImporter forActivity(BaseCompatActivity activity, ContactDataListener listener) {
        ContactImporter ci = new ContactImporter();
        ci.context = activity;
        ci.activity = activity;
        ci.listener = listener;
        return ci;
    }

    /**
     * Binds the importer to a fragment. activity stays null, so launchContactPicker cannot be used
     * from an instance created here.
     */
    public static ContactImporter forFragment(BaseFragment fragment, ContactDataListener listener) {
        ContactImporter ci = new ContactImporter();
        ci.context = fragment.getContext();
        ci.fragment = fragment;
        ci.listener = listener;
        return ci;
    }

    /**
     * Configures the picker with a light theme, round badges, a check-all option, an address
     * description preferring mobile phones, and automatic sort order. The result returns under
     * request code 201.
     */
    private void launchContactPicker() {
        Intent intent = new Intent(context, ContactPickerActivity.class)
                .putExtra("EXTRA_THEME", R.style.ContactPicker_Theme_Light)
                .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
                .putExtra("EXTRA_SHOW_CHECK_ALL", true)
                .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.ADDRESS.name())
                .putExtra("EXTRA_CONTACT_DESCRIPTION_TYPE", Phone.TYPE_MOBILE)
                .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name());
        // Dereferences activity, so this path needs an instance created by forActivity.
        activity.startActivityForResult(intent, 201);
    }

    /**
     * Launches the multi-contact picker only when both contact and storage permissions are
     * granted. Otherwise it asks for the contacts permissions with a rationale, under request code
     * 204.
     */
    public void pickFromActivity() {
        if (PermissionUtils.hasContactsPermission(context) && PermissionUtils.hasStoragePermissions(context)) {
            launchContactPicker();
        } else {
            ActivityNavigator.requestPermissionsFromActivity(activity, PermissionUtils.contactsPermissions(), R.string.permission_description_read_contacts, R.string.permission_rationale_read_contacts, 204);
        }
    }

    /**
     * Uses the fragment passed in, not the stored one, to start the system contact picker. The
     * result Intent's data URI points at the chosen contact and is read by importContact under
     * request code 200.
     */
    public void pickFromFragment(Fragment fragment) {
        if (PermissionUtils.hasContactsPermission(context) && PermissionUtils.hasStoragePermissions(context)) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            fragment.startActivityForResult(intent, 200);
        } else {
            ActivityNavigator.requestPermissionsFromFragment(fragment, PermissionUtils.contactsPermissions(), R.string.permission_description_read_contacts, R.string.permission_rationale_read_contacts, 203);
        }
    }

    /**
     * Dispatches on request code. Cancelled results, null data and unknown codes fall through
     * without any effect.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 200:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        importContact(data);
                    }
                }
                break;
            case 201:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Continues if either group or single-contact results are present. The
                        // picker may return only one of the two.
                        if (data.hasExtra("RESULT_GROUP_DATA") || data.hasExtra("RESULT_CONTACT_DATA")) {
                            // A raw list, because it mixes contacts taken from groups with singles
                            // and is passed on as-is to SaveImportedContactsTask.
                            List contacts = new ArrayList();

                            List<com.onegravity.contactpicker.group.Group> groups = (List<com.onegravity.contactpicker.group.Group>) data.getSerializableExtra("RESULT_GROUP_DATA");
                            List<com.onegravity.contactpicker.contact.Contact> singles = (List<com.onegravity.contactpicker.contact.Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");

                            // Group members are collected before singles. A contact picked both
                            // alone and through a group therefore appears twice in the list.
                            if (groups != null) {
                                if (!groups.isEmpty()) {
                                    for (com.onegravity.contactpicker.group.Group group : groups) {
                                        for (com.onegravity.contactpicker.contact.Contact contact : group.getContacts()) {
                                            contacts.add(contact);
                                        }
                                    }
                                }
                            }

                            // Each of the three values comes from the fragment when one is set,
                            // and from the activity otherwise.
                            Context dialogContext = fragment != null ? fragment.getContext() : activity;
                            Company company = fragment != null ? fragment.getPractice() : activity.getCompany();
                            AppDatabase database = fragment != null ? fragment.getDatabase() : activity.getDatabase();

                            if (singles != null && !singles.isEmpty()) {
                                for (com.onegravity.contactpicker.contact.Contact contact : singles) {
                                    contacts.add(contact);
                                }
                            }

                            // No dialog is shown when nothing was selected. The message joins two
                            // string resources without a separator.
                            if (!contacts.isEmpty()) {
                                String message = dialogContext.getString(R.string.msg_confirm_selected_contacts_add)
                                        + dialogContext.getString(R.string.msg_do_continue);
                                // Cancel only closes the dialog. Yes hands the captured context,
                                // company, database and contact list to ConfirmImportListener,
                                // which runs the save.
                                AppUtils.createAlertDialogBuilder(dialogContext)
                                        .setMessage(message)
                                        .setNegativeButton(R.string.title_cancel, null)
                                        .setPositiveButton(R.string.yes, new ConfirmImportListener(this, dialogContext, company, database, contacts))
                                        .create()
                                        .show();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the picked contact's _ID, then runs four separate queries keyed by that id: name,
     * email, postal address and phone. The listener is called only if the contact row exists, and
     * nothing happens at all without a listener.
     */
    private void importContact(Intent data) {
        if (listener == null) return;

        String firstName = "";
        String lastName = "";
        String workEmail = "";

        String phone1 = "";
        String phone2 = "";
        String address = "";

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(data.getData(), null, null, null, null);
        // An empty result skips every lookup and the listener call. Only the outer cursor is
        // closed.
        if (cursor.moveToFirst()) {
            long _id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            // The Data table holds rows of every kind, so the MIMETYPE filter limits this query to
            // structured-name rows.
            Cursor cName = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME},
                    ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{String.valueOf(_id), StructuredName.CONTENT_ITEM_TYPE},
                    null
            );
            // Only the first name row is used. Without one, both name fields stay empty.
            if (cName.moveToFirst()) {
                firstName = AppDatabase.getStringValue(cName, StructuredName.GIVEN_NAME);
                lastName = AppDatabase.getStringValue(cName, StructuredName.FAMILY_NAME);
            }
            cName.close();

            // Email.CONTENT_URI already covers only email rows, so filtering on the contact id is
            // enough. The first email is taken, whatever its type.
            Cursor cEmail = cr.query(Email.CONTENT_URI,
                    new String[]{Email.DATA},
                    Email.CONTACT_ID + "=?",
                    new String[]{String.valueOf(_id)},
                    null
            );
            if (cEmail.moveToFirst()) {
                workEmail = cEmail.getString(cEmail.getColumnIndex(Email.DATA));
            }
            if (cEmail != null) {
                cEmail.close();
            }

            Cursor cAddress = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{StructuredPostal.FORMATTED_ADDRESS},
                    ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{String.valueOf(_id), StructuredPostal.CONTENT_ITEM_TYPE},
                    null
            );

            if (cAddress.moveToFirst()) {
                // The formatted address is trimmed through trimOrEmpty before use.
                address = AppUtils.trimOrEmpty(cAddress.getString(cAddress.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS)));
            }
            if (cAddress != null) {
                cAddress.close();
            }

            // Only the first two phone numbers of the contact are used
            Cursor cPhone = cr.query(Phone.CONTENT_URI,
                    new String[]{Phone.NUMBER},
                    Phone.CONTACT_ID + "=?",
                    new String[]{String.valueOf(_id)},
                    null
            );
            // Visits every row but keeps only positions 0 and 1. With a single number, phone2
            // stays empty.
            if (cPhone.moveToFirst()) {
                for (int i = 0; i < cPhone.getCount(); i++) {
                    cPhone.moveToPosition(i);
                    if (i == 0) {
                        phone1 = cPhone.getString(cPhone.getColumnIndex(Phone.NUMBER));
                    }
                    if (i == 1) {
                        phone2 = cPhone.getString(cPhone.getColumnIndex(Phone.NUMBER));
                    }
                }
            }
            if (cPhone != null) {
                cPhone.close();
            }

            // Invoked once per successful pick, on the thread that delivered onActivityResult.
            listener.onContactData(firstName, lastName, workEmail, phone1, phone2, address);

        }
        // Closed last, after all per-kind cursors, because _id was read from it.
        cursor.close();
    }

    /**
     * A static nested class that keeps only the values the save needs, taken from the confirmation
     * dialog's positive button.
     */
    static class ConfirmImportListener implements DialogInterface.OnClickListener {
        final Context context;
        final Company company;
        final AppDatabase database;
        final List contacts;

        ConfirmImportListener(ContactImporter ci, Context context, Company company, AppDatabase database, List contacts) {
            this.context = context;
            this.company = company;
            this.database = database;
            this.contacts = contacts;
        }

        /**
         * Runs SaveImportedContactsTask over the selected contacts. The dialog handle is passed on
         * so the callback can dismiss it once the import ends.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
                new SaveImportedContactsTask(context,
                        company,
                        database,
                        contacts,
                        new ImportResultCallback(this, dialog)
                ).execute();
        }

        /**
         * Closes the confirmation dialog and reports how many contacts were saved and how many
         * were not.
         */
        static class ImportResultCallback implements SaveImportedContactsTask.ImportCallback {
            final ConfirmImportListener owner;
            final DialogInterface dialog;

            ImportResultCallback(ConfirmImportListener owner, DialogInterface dialog) {
                this.owner = owner;
                this.dialog = dialog;
            }

            @Override
            public void onImportFinished(int importedContacts, int unimportedContacts) {
                dialog.dismiss();

                // The fully-imported message is replaced whenever any contact failed. For example,
                // 8 imported and 2 unimported gives the partial message with 8 and 2.
                String msgLine1 = owner.context.getString(R.string.msg_device_contacts_fully_imported, importedContacts);
                if (unimportedContacts > 0) {
                    msgLine1 = owner.context.getString(R.string.msg_device_contacts_partially_imported, importedContacts, unimportedContacts);
                }
                // A summary dialog whose Done button only closes it.
                AlertDialog alert = AppUtils.createAlertDialogBuilder(owner.context)
                        .setTitle(owner.context.getString(R.string.title_import_from_contacts))
                        .setMessage(msgLine1)
                        .setPositiveButton(R.string.done, null).create();
                alert.show();
            }
        }
    }
}
