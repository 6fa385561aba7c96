/*
 * Groups the runtime permissions needed for camera, contacts, storage and media, checks whether
 * they are granted, and asks for them through EasyPermissions with a rationale dialog. Each array
 * helper returns a fresh array, which the matching request method passes to a PermissionRequest.
 * hasCameraPermission and hasContactsPermission test only the camera or contacts permission, not
 * the storage ones requested alongside them. Results arrive in the host's permission callbacks
 * with the given request code.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class PermissionUtils {

    /**
     * A new array is built on every call, so a caller may change it without affecting others.
     */
    public static String[] cameraPermissions() {
        return new String[]{
            "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    }

    public static String[] contactsPermissions() {
        return new String[]{
            "android.permission.READ_CONTACTS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    }

    public static String[] storagePermissions() {
        return new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    }

    public static String[] mediaPermissions() {
        return new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO"
        };
    }

    /**
     * Returns true only when CAMERA is granted; the storage entries in cameraPermissions are not
     * consulted.
     */
    public static boolean hasCameraPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks READ_CONTACTS alone.
     */
    public static boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both storage permissions must be granted for this to return true.
     */
    public static boolean hasStoragePermissions(Context context) {
        return (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * All three media permissions must be granted; any one denied gives false.
     */
    public static boolean hasMediaPermissions(Context context) {
        return (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED)
            && ( ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
            && ( ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * rationale is a string resource id for the dialog EasyPermissions shows when a rationale is
     * needed, with grant and cancel buttons. If every permission is already granted,
     * EasyPermissions reports success to the host without prompting.
     */
    public static void requestCameraPermission(Activity activity, int rationale, int requestCode) {
        PermissionRequest.Builder builder = new PermissionRequest.Builder(activity, requestCode, PermissionUtils.cameraPermissions());
        builder.setRationale(rationale);
        builder.setPositiveButtonText(R.string.permissions_grant_permission);
        builder.setNegativeButtonText(R.string.title_cancel);
        EasyPermissions.requestPermissions(builder.build());
    }

    /**
     * Fragment-hosted request, so the fragment receives the result callbacks for the contacts
     * group.
     */
    public static void requestContactsPermission(Fragment fragment, int rationale, int requestCode) {
        PermissionRequest.Builder builder = new PermissionRequest.Builder(fragment, requestCode, PermissionUtils.contactsPermissions());
        builder.setRationale(rationale);
        builder.setPositiveButtonText(R.string.permissions_grant_permission);
        builder.setNegativeButtonText(R.string.title_cancel);
        EasyPermissions.requestPermissions(builder.build());
    }

    /**
     * Activity-hosted request for the two storage permissions.
     */
    public static void requestStoragePermission(Activity activity, int rationale, int requestCode) {
        PermissionRequest.Builder builder = new PermissionRequest.Builder(activity, requestCode, PermissionUtils.storagePermissions());
        builder.setRationale(rationale);
        builder.setPositiveButtonText(R.string.permissions_grant_permission);
        builder.setNegativeButtonText(R.string.title_cancel);
        EasyPermissions.requestPermissions(builder.build());
    }

    /**
     * Activity-hosted request for storage plus RECORD_AUDIO.
     */
    public static void requestMediaPermission(Activity activity, int rationale, int requestCode) {
        PermissionRequest.Builder builder = new PermissionRequest.Builder(activity, requestCode, PermissionUtils.mediaPermissions());
        builder.setRationale(rationale);
        builder.setPositiveButtonText(R.string.permissions_grant_permission);
        builder.setNegativeButtonText(R.string.title_cancel);
        EasyPermissions.requestPermissions(builder.build());
    }
}
