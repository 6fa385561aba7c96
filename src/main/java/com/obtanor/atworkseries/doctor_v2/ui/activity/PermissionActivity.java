package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * A screen that requests one or more runtime permissions on the app's behalf.
 * <p>
 * Launched with {@link android.app.Activity#startActivityForResult} by calling
 * code that needs a permission. The caller passes in the permissions to
 * request, a description string resource to show, and a rationale string
 * resource. When the user taps the button the request is dispatched.
 * The result Intent carries a {@code GRANTED} boolean extra.
 */
public class PermissionActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks{

    /** Permissions to request, captured from the launching Intent. */
    private String[] permissions;
    /** String-resource ID for the description text shown on screen. */
    private int description;
    /** String-resource ID for the rationale shown in the permission dialog. */
    private int rationale;

    // ------------------------------------------------------------------
    // Permission callbacks
    // ------------------------------------------------------------------

    /**
     * Called by EasyPermissions when requested permissions are granted.
     * No additional action is needed here since {@link #onRequestPermissionsResult}
     * performs the actual result validation.
     */
    @Override
    public void onPermissionsGranted(int requestCode,
                                     @NonNull List<String> perms) {
    }

    /**
     * Called when the user denies one or more permissions.
     * If the user also selected "Don't ask again", a settings dialog
     * is displayed so they can manually re-enable the permission.
     */
    @Override
    public void onPermissionsDenied(int requestCode,
                                    @NonNull List<String> perms) {
        // A permission was denied permanently: point the user to the app settings
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    // ------------------------------------------------------------------
    // Navigation
    // ------------------------------------------------------------------

    /**
     * Returns a result with {@code GRANTED=false} so the calling activity
     * knows permissions were not obtained, then finishes.
     */
    @Override
    public void onBackPressed() {
        // The result code is RESULT_OK even on back; callers must read GRANTED, not the result
        // code.
        Intent result = new Intent();
        result.putExtra("GRANTED", false);
        setResult(RESULT_OK, result);
        finish();
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /**
     * Inflates the card layout, reads the requested permissions, description,
     * and rationale from the launching Intent, and wires the "next" button to
     * dispatch the request via {@link EasyPermissions#requestPermissions}.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_card_wizard_light);

        // Unpack the intent
        Intent intent = getIntent();
        // Callers must supply all three extras; the two resource IDs are passed straight to
        // setText and getString.
        permissions = intent.getStringArrayExtra("REQUESTED_PERMISSIONS");
        description = intent.getIntExtra("DESCRIPTION", -1);
        rationale = intent.getIntExtra("RATIONALE", -1);

        // Place the text in the widgets
        TextView descrip = ((TextView) findViewById(R.id.description));
        descrip.setText(description);

        // Wire-up the button press
        View button = findViewById(R.id.btn_next);
        button.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // When every permission is already held, the tap does nothing and the screen
                    // stays open until back is pressed.
                    if (!EasyPermissions.hasPermissions(PermissionActivity.this, permissions)) {
                        // Request code 100 is not checked when the result arrives; every result is
                        // handled the same way.
                        PermissionRequest permission = new PermissionRequest.Builder(
                                    PermissionActivity.this,
                                    100,
                                    permissions)
                                .setPositiveButtonText(R.string.permissions_grant_permission)
                                .setNegativeButtonText(R.string.title_cancel)
                                .setRationale(getString(rationale))
                                .build();

                        EasyPermissions.requestPermissions(permission);
                    }
                }
            }
        );

        ThemeUtils.setWindowColor(this, R.color.overlay_light_80);
        ThemeUtils.setupWindow(this);
    }

    // ------------------------------------------------------------------
    // Permission result handling
    // ------------------------------------------------------------------

    /**
     * Receives the runtime-permission result. Partitions the results into
     * granted and denied maps, checks that every requested permission was
     * granted, and returns the outcome to the caller through the
     * result Intent's {@code GRANTED} boolean extra.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        // A permission counts as granted only if it appears in this result with
        // PERMISSION_GRANTED.
        Map<String, Boolean> perms = new HashMap<>();
        Map<String, Boolean> perms1 = new HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            // grantResults runs parallel to permissions: index i holds the outcome for
            // permissions[i].
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                perms.put(permission, true);
            } else {
                perms1.put(permission, false);
            }
        }

        boolean allgood = true;
        // Checks against the launching intent's list, not the result array, so a requested
        // permission missing from the result fails the check. With no list, allgood stays true.
        String[] constants = getIntent().getStringArrayExtra("REQUESTED_PERMISSIONS");
        if (constants != null) {
            for (String perm : constants) {
                if (perms.get(perm) == null) {
                    allgood = false;
                }
            }
        }
        Intent result = new Intent();
        result.putExtra("GRANTED", allgood);
        // Granted or not, RESULT_OK is returned; the outcome is carried only by GRANTED.
        setResult(RESULT_OK, result);
        finish();
    }
}
