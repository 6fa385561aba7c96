/*
 * Imports picked phone contacts into the local database for one company on a background thread,
 * with a progress dialog shown in onPreExecute and dismissed in onPostExecute. doInBackground
 * tidies each contact's name, first email, addresses and phones. It skips contacts whose id is
 * already recorded for the company, inserts a row, and, when the contact has a photo, saves it as
 * a JPEG and stores its relative path in a second update. Each contact runs in its own database
 * transaction, so one failure rolls back only that contact. The count of committed imports goes to
 * ImportCallback along with the number of contacts that were not imported.
 */
package com.obtanor.atworkseries.doctor_v2.ui.widget;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ProgressDialogHelper;
import com.onegravity.contactpicker.contact.Contact;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class SaveImportedContactsTask extends AsyncTask<Void, Void, Integer> {
    private final Context context;
    private final Company company;
    private final AppDatabase db;
    List<Contact> contacts;
    ImportCallback callback;

    Dialog dialog;

    public SaveImportedContactsTask(Context context, Company company, AppDatabase db, List<Contact> contacts, ImportCallback callback) {
        this.contacts = contacts;
        this.context = context;
        this.company = company;
        this.db = db;
        this.callback = callback;
    }

    /**
     * Dismisses only a showing dialog; any exception is printed and swallowed so onPostExecute
     * still reaches the callback.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int total = 0;

        if (!contacts.isEmpty()) {
            for (Contact contact : contacts) {
                try {
                    String fname = contact.getFirstName();
                    String lname = contact.getLastName();
                    // A last name of exactly "---" is stored as an empty string; null stays null.
                    if(lname!=null && lname.equals("---"))
                        lname = "";

                    String email1 = contact.getEmail(1);
                    String email2 = contact.getEmail(2);
                    String email3 = contact.getEmail(3);

                    AppUtils.isEmpty(email3);
                    AppUtils.isEmpty(email2);
                    // Only the first email is stored; an empty one becomes null in the row.
                    if (AppUtils.isEmpty(email1))
                        email1 = null;

                    String address1 = contact.getAddress(1);
                    String address2 = contact.getAddress(2);
                    String address3 = contact.getAddress(3);

                    // Addresses cascade, and an empty slot takes the next slot's value: with
                    // address1 "", address2 "" and address3 "Main St", all three end as "Main St".
                    // Only address1 is stored.
                    if (AppUtils.isEmpty(address3))
                        address3 = null;

                    if (AppUtils.isEmpty(address2))
                        address2 = address3;

                    if (AppUtils.isEmpty(address1))
                        address1 = address2;


                    Uri pic = contact.getPhotoUri();
                    // The photo URI only signals that a photo exists; the image itself is read
                    // later through the contacts provider by contact id.
                    String picPath = pic != null ? pic.getPath() : null;

                    String phone1 = contact.getPhone(1);
                    String phone2 = contact.getPhone(2);
                    String phone3 = contact.getPhone(3);

                    // Phone 1 falls back to phone 3, not phone 2: phone1 "", phone2 "555" and
                    // phone3 "777" yield phone1 "777" and phone2 "555". An empty phone2 becomes
                    // null.
                    if (AppUtils.isEmpty(phone3))
                        phone3 = null;

                    if (AppUtils.isEmpty(phone1))
                        phone1 = phone3;
                    if (AppUtils.isEmpty(phone2))
                        phone2 = null;

                    // One transaction per contact: endTransaction in the finally block commits
                    // only when setTransactionSuccessful was reached, otherwise this contact's
                    // insert and photo update are rolled back.
                    db.getDatabase().beginTransaction();

                    //check if the contact has already been imported
                    long id = db.findEntityId(company.getId(), contact.getId());

                    // A non-zero id means this contact was imported for this company before; it is
                    // left alone and not counted, so it shows up in the failed count.
                    if (id == 0) {

                        ContentValues item = new ContentValues();
                        item.put("en_co_id", company.getId());

                        item.put("en_contactid", contact.getId());
                        item.put("en_fname", fname);
                        item.put("en_lname", lname);
                        item.put("en_email", email1);
                        item.put("en_phone1", phone1);
                        item.put("en_phone2", phone2);
                        item.put("en_address", address1);

                        long newid = db.insertEntity(item);
                        // Only a positive row id counts as a successful insert; otherwise the
                        // transaction ends uncommitted.
                        if (newid > 0) {

                            if (picPath != null) {

                                // copy the contact's photo into the entity's folder
                                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String
                                        .valueOf(contact.getId()));

                                // Reads the contact photo stream by contact id; the stream is
                                // closed in finally even if decoding throws.
                                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                                        uri);
                                Bitmap bitmap;
                                try {
                                    BufferedInputStream buf = new BufferedInputStream(inputStream);
                                    bitmap = BitmapFactory.decodeStream(buf);
                                } finally {
                                    if (inputStream != null)
                                        inputStream.close();
                                }
                                // The photo goes to photo.jpg in the per-entity folder built from
                                // the company id and the new row id; mkdirs creates the folder
                                // when missing.
                                File file = new File(AppUtils.getCustomerDir(context, company.getId(), newid), "photo.jpg");
                                file.getParentFile().mkdirs();

                                FileOutputStream fileOutputStream = new FileOutputStream(file);
                                try {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                    fileOutputStream.flush();
                                } finally {
                                    fileOutputStream.close();
                                }

                                // The same ContentValues is cleared and reused, so the update
                                // carries only the row id and the picture path.
                                item.clear();
                                item.put("_id", newid);
                                item.put("en_pic", AppUtils.stripAppDirPath(context, file.getPath()));
                                db.updateEntity(item);


                                file.getPath();

                            }
                            // Marked successful only after the row and any photo are written, so a
                            // failure while saving the photo also undoes the insert.
                            db.getDatabase().setTransactionSuccessful();
                            ++total;

                        }
                    }
                } catch (Exception e) {
                    // Failures are logged per contact and the loop continues with the next one.
                    Log.e(getClass().toString(), "Failed to import contact. " + e.getMessage());
                } finally {
                    db.getDatabase().endTransaction();
                }
            }
        }
        return total;
    }

    @Override
    protected void onPostExecute(Integer total) {

        dismissDialog();
        // Failed counts every contact not committed, including already imported ones: 10 contacts
        // with 7 committed gives failed = 3.
        int failed = contacts.size() - total;

        // A null callback is allowed; the result is then dropped.
        if (callback != null)
            callback.onImportFinished(total, failed);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        ProgressDialogHelper progressDialogHelper = ProgressDialogHelper.of(context);
        dialog = progressDialogHelper.showProgress(context.getString(R.string.msg_please_wait_));
    }

    /**
     * Receives on the UI thread the number of committed imports and the number of contacts that
     * were not imported.
     */
    public interface ImportCallback {
        void onImportFinished(int total, int failed);
    }


}
