/*
 * Top-level settings menu: every row is bound to this activity's onClick, which opens the matching
 * screen through ActivityNavigator or shows a dialog. Two rows depend on stored state. The upgrade
 * row is hidden once an account-key or license-key check passes. The list-items row follows the
 * company's bill flag, which onResume reloads from the database each time the screen comes back.
 * When AppPrefs reports access as blocked, an ad is requested and its container shown; otherwise
 * the container is removed from the layout.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.settings.LabelValuePreference;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.LicenseDialog;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.WhatsNewDialog;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;

public class SettingsActivity extends BaseCompatActivity implements View.OnClickListener {
    private View listItemsView;
    private LabelValuePreference versionPreference;
    private View upgradeView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(R.string.title_settings);
            ThemeUtils.setStatusBarColorRes(this, R.color.colorPrimaryDark);
        }
        findViewById(R.id.pref_setup_billing).setOnClickListener(this);
        findViewById(R.id.pref_setup_security).setOnClickListener(this);
        findViewById(R.id.pref_setup_user).setOnClickListener(this);
        findViewById(R.id.pref_setup_templates).setOnClickListener(this);
        findViewById(R.id.pref_data_import_export).setOnClickListener(this);
        findViewById(R.id.pref_data_backup_restore).setOnClickListener(this);
        findViewById(R.id.pref_data_account_sync).setOnClickListener(this);
        findViewById(R.id.pref_about_license).setOnClickListener(this);
        findViewById(R.id.pref_about_whats_new).setOnClickListener(this);
        findViewById(R.id.pref_list_text_template).setOnClickListener(this);
        this.upgradeView = findViewById(R.id.pref_about_upgrade);
        this.upgradeView.setOnClickListener(this);
        // First evaluated here, then again on every resume through updateListItemsVisibility.
        updateUpgradeVisibility();
        this.listItemsView = findViewById(R.id.pref_list_items);
        this.listItemsView.setOnClickListener(this);
        this.versionPreference = (LabelValuePreference) findViewById(R.id.pref_about_version);
        // The version text is a fixed literal, not read from the installed package; tapping this
        // row opens the app store page.
        this.versionPreference.setValue("1.47.0");
        this.versionPreference.setOnClickListener(this);
        // The same flag drives both the ad request and the container's visibility, so an ad is
        // requested only when the container will be shown.
        boolean isFree = AppPrefs.isAccessBlocked(this);
        if (isFree) {
            ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        }
        findViewById(R.id.lyt_admob).setVisibility(isFree ? 0 : 8);
    }

    protected void onResume() {
        super.onResume();
        updateListItemsVisibility();
    }

    private void updateUpgradeVisibility() {
        // If either check returns true, the row is removed (8); only when both fail is the upgrade
        // offer visible (0).
        this.upgradeView.setVisibility((AppPrefs.checkAccountKey(this) || AppPrefs.checkLicenseKey(this)) ? 8 : 0);
    }

    private void updateListItemsVisibility() {
        // The company is reloaded from the database instead of reusing the cached object, so the
        // row follows the stored bill flag; this query runs on the main thread during onResume.
        this.company = this.database.getCompany(this.company.getId());
        this.listItemsView.setVisibility(this.company.isBillOn() ? 0 : 8);
        updateUpgradeVisibility();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pref_about_license:
                LicenseDialog.create(this).show();
                return;
            case R.id.pref_about_upgrade:
                ActivityNavigator.openUp(this);
                return;
            case R.id.pref_about_version:
                ActivityNavigator.openAppStorePage(this);
                return;
            case R.id.pref_about_whats_new:
                WhatsNewDialog.create(this).show();
                return;
            case R.id.pref_data_account_sync:
                // This row does not open the account sync screen; it only shows a coming-soon
                // dialog titled with the sync string.
                AppUtils.showComingSoonDialog((BaseCompatActivity) this, getString(R.string.title_sync));
                return;
            case R.id.pref_data_backup_restore:
                ActivityNavigator.openSettingsBackupRestore(this);
                return;
            case R.id.pref_data_import_export:
                ActivityNavigator.openSettingsImportExport(this);
                return;
            case R.id.pref_list_items:
                ActivityNavigator.openListItems(this);
                return;
            case R.id.pref_list_text_template:
                ActivityNavigator.openNoteTemplates(this);
                return;
            case R.id.pref_setup_billing:
                ActivityNavigator.openSettingsBilling(this);
                return;
            case R.id.pref_setup_security:
                ActivityNavigator.openSettingsSecurity(this);
                return;
            case R.id.pref_setup_templates:
                ActivityNavigator.openSettingsTemplate(this);
                return;
            case R.id.pref_setup_user:
                ActivityNavigator.openSettingsUserPreference(this);
                return;
            // Clicks from any other view id are ignored.
            default:
                return;
        }
    }
}
