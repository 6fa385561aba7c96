/*
 * Lets a fragment get an image from a document chooser, the camera or the finger-paint signature
 * screen, and runs each one through a uCrop step before passing the cropped file's Uri to the
 * ImageSelectedListener. Each source is started with startActivityForResult under its own request
 * code. The host fragment must forward its onActivityResult here for the chain to continue, and
 * forward onRequestPermissionsResult so that a camera permission grant can relaunch the camera.
 * The camera snapshot and the crop output are written to two fixed file names in the external
 * cache directory, so each new pick overwrites the files from the previous one.
 */
package com.obtanor.atworkseries.doctor_v2.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.fingerpaint.FingerPaint;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.PermissionUtils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Helper class to help select photos. This can be used within a fragment
 * to provide basic photo selection functionality (select picture, take picture, ...)
 */
public class PhotoPickerHelper implements EasyPermissions.PermissionCallbacks {

    private final BaseFragment fragment;

    /**
     * Keeps the fragment, which supplies the context, launches the activities and receives their
     * results, and the listener, which is called only for a successful crop.
     */
    public PhotoPickerHelper(BaseFragment fragment, ImageSelectedListener callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    public static PhotoPickerHelper create(BaseFragment fragment, ImageSelectedListener callback) {
        return new PhotoPickerHelper(fragment, callback);
    }

    public interface ImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    private ImageSelectedListener callback;

    private void startDefaultCrop(Uri uri) {
        startCrop(uri, false);
    }

    /**
     * Crops with a freely resizable crop box and JPEG output into a fixed cache file. The trailing
     * underscore keeps that file apart from the camera snapshot file, so a camera photo is never
     * both the crop source and its destination. When limitSize is true the result is capped at 500
     * by 500 pixels; the only caller here passes false.
     */
    private void startCrop(Uri uri, boolean limitSize) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setFreeStyleCropEnabled(true);

        File tempFile = new File(fragment.getContext().getExternalCacheDir(), "127BFAD88C1328FDE1842EB073EAF8FF_");
        Uri dest = Uri.fromFile(tempFile);
        UCrop ucrop = UCrop.of(uri, dest);
        if (limitSize) {
            ucrop = ucrop.withMaxResultSize(500, 500);
        }
        // The crop result comes back to the fragment's onActivityResult under UCrop.REQUEST_CROP.
        ucrop.withOptions(options)
                .start(fragment.getContext(), fragment);
    }

    // Permission call backs
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        // 3984 is the request code launchCamera uses when it asks for permissions, so a grant
        // retries the launch; if a permission is still missing, it asks again.
        if (requestCode == 3984) {
            launchCamera();
        }
    }

    @Override
    public void onPermissionsDenied(int i, @NonNull List<String> list) {

    }

    /**
     * Routes each request code back to its source: chooser, camera and signature results go on to
     * cropping, and a finished crop goes to the callback. Cancelled results and unknown codes fall
     * through and nothing happens.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri pictureUri = null;
        Context context = fragment.getContext();
        switch (requestCode) {
            // Handle callback from the document chooser
            case 1289:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    startDefaultCrop(data.getData());
                }
                break;
            // Photo taken with the camera
            case 8239:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // With no output Uri in the capture intent, the camera returns only a
                        // small thumbnail bitmap in the "data" extra. It is written out as a JPEG
                        // at quality 100 so that uCrop can read it from a file.
                        Bitmap b = (Bitmap) data.getExtras().get("data");
                        try {
                            File photo = new File(context.getExternalCacheDir(), "127BFAD88C1328FDE1842EB073EAF8FF");
                            FileOutputStream fos = new FileOutputStream(photo);
                            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                            pictureUri = Uri.fromFile(photo);
                            startDefaultCrop(pictureUri);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            AppUtils.showAlert(fragment.getContext(), e.toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                            AppUtils.showAlert(fragment.getContext(), e.toString());
                        }
                    }
                }
                break;
            // Signature drawn on the finger paint screen
            case 2739:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The signature screen returns the file path of its saved drawing in the "out"
                    // extra.
                    String path = data.getStringExtra("out");
                    startDefaultCrop(Uri.fromFile(new File(path)));
                }
                break;
            // Only a successful crop reaches the callback; a cancelled crop leaves the listener
            // uncalled.
            case UCrop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = UCrop.getOutput(data);
                    callback.onImageSelected(resultUri);
                }
                break;
        }
    }

    /**
     * If no app can handle the chooser intent, nothing is launched and no result arrives.
     */
    public void pickFromGallery() {
        // Start a document chooser to select the picture
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (intent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
            fragment.startActivityForResult(intent, 1289);
        }
    }

    /** Detects a request to launch the camera, and takes necessary steps to
     * prompt for permissions if they are not already granted.
     * @see #onPermissionsGranted(int, List)
     */
    public void launchCamera() {
        // Both camera and storage permissions are needed. If either is missing, the permission
        // request is made instead of the launch, and onPermissionsGranted calls this method again
        // with code 3984.
        if ((!PermissionUtils.hasCameraPermission(fragment.getContext())) || (!PermissionUtils.hasStoragePermissions(fragment.getContext()))) {
            ActivityNavigator.requestPermissionsFromFragment(fragment, PermissionUtils.cameraPermissions(), R.string.permission_description_take_picture, R.string.permission_rationale_take_picture, 3984);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
            fragment.startActivityForResult(intent, 8239);
        }
    }

    /**
     * The drawing comes back under request code 2739 and is cropped like any other picture.
     */
    public void openSignaturePad() {
        Intent i = new Intent(fragment.getContext(), FingerPaint.class);
        i.putExtra("title", fragment.getString(R.string.title_signature));
        fragment.startActivityForResult(i, 2739);
    }

    /**
     * EasyPermissions then calls onPermissionsGranted or onPermissionsDenied on this helper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
