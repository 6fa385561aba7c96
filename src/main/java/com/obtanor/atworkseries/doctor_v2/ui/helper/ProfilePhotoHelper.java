/*
 * Gets a photo for one customer record from the gallery or the camera, crops it to a small square
 * and stores it as that customer's photo. pickFromGallery and takePhoto start other activities
 * under request codes 1289 and 8239, and the activity must pass its onActivityResult here. A
 * gallery pick first asks the user to confirm replacing the photo, while a camera shot goes
 * straight to cropping. The crop writes directly into photo.jpg in the customer's directory, then
 * the customer row's picture column is updated and the PhotoSavedListener is told.
 */
package com.obtanor.atworkseries.doctor_v2.ui.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Helper class to select and crop a patient photo. This can be used within an activity
 * to provide basic photo selection functionality (select picture, take picture, ...)
 */
public class ProfilePhotoHelper {

    private final BaseCompatActivity activity;
    private final long customerId;

    /**
     * customerId selects both the directory the photo is written to and the database row whose
     * picture path is updated.
     */
    public ProfilePhotoHelper(BaseCompatActivity activity, long customerId, PhotoSavedListener listener) {
        this.activity = activity;
        this.customerId = customerId;
        this.listener = listener;
    }

    public static ProfilePhotoHelper create(BaseCompatActivity activity, long customerId, PhotoSavedListener listener) {
        return new ProfilePhotoHelper(activity, customerId, listener);
    }

    @NonNull
    private File photoFile() {
        // The directory depends on the activity's current company and the customer id. Its parent
        // folders are created on every call so that the crop tool can write the file.
        File file = new File(AppUtils.getCustomerDir(activity, activity.getCompany().getId(), customerId), "photo.jpg");
        file.getParentFile().mkdirs();
        return file;
    }

    public interface PhotoSavedListener {
        void onPhotoSaved(Uri newPhotoUri);
    }

    private PhotoSavedListener listener;

    /**
     * A 10:10 aspect ratio forces a square crop, and the output is limited to 200 by 200 pixels in
     * JPEG. Because the destination is photoFile, the previous photo is replaced as soon as the
     * crop is saved.
     */
    private void startPhotoCrop(Uri uri) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        UCrop.of(uri, Uri.fromFile(photoFile()))
                .withAspectRatio(10, 10)
                .withMaxResultSize(200, 200)
                .withOptions(options)
                .start(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declared final so that the dialog's click listener can capture it; each case assigns it
        // at most once, which Java allows.
        final Uri pictureUri;
        switch (requestCode) {
            // Handle callback from the document chooser
            case 1289:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    pictureUri = data.getData();
                    // Let user know that we are about to change their patient photo
                    AppUtils.createAlertDialogBuilder(activity)
                            .setTitle(R.string.msg_change_patient_photo)
                            .setNegativeButton(R.string.title_cancel, null)
                            .setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cropping starts only after the user confirms;
                                            // choosing cancel drops the picked image.
                                            startPhotoCrop(pictureUri);
                                        }
                                    }
                            )
                            .create()
                            .show();
                }
                break;
            // Photo taken with the camera
            case 8239:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The camera returns a thumbnail bitmap in the "data" extra, which is
                        // saved to a cache file so that uCrop can read it.
                        Bitmap b = (Bitmap) data.getExtras().get("data");
                        try {
                            File photo = new File(activity.getExternalCacheDir(), "127BFAD88C1328FDE1842EB073EAF8FF");
                            FileOutputStream fos = new FileOutputStream(photo);
                            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                            pictureUri = Uri.fromFile(photo);
                            startPhotoCrop(pictureUri);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            AppUtils.showAlert(activity, e.toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                            AppUtils.showAlert(activity, e.toString());
                        }
                    }
                }
                break;
            // Only a successful crop updates the database and calls the listener; a cancelled crop
            // changes nothing.
            case UCrop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = UCrop.getOutput(data);
                    ContentValues values = new ContentValues();
                    values.put("_id", customerId);
                    // The picture column gets the crop output's file path after
                    // AppUtils.stripAppDirPath processes it, and _id picks the customer row that
                    // updateEntity changes.
                    values.put("en_pic", AppUtils.stripAppDirPath(activity, resultUri.getPath()));
                    activity.getDatabase().updateEntity(values);
                    listener.onPhotoSaved(resultUri);
                }
                break;
        }
    }

    public void pickFromGallery() {
        // Start a document chooser to select the picture
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, 1289);
        }
    }

    /**
     * The result arrives in onActivityResult under 8239. Nothing happens if no camera app can
     * handle the intent.
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, 8239);
        }
    }
}
