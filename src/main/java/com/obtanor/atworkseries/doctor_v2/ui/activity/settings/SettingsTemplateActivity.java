/*
 * Runs the templates settings screen, which lists five entries. Each click is sent to a navigator
 * opener for its editor: invoice print, visit note print, patient print, visit SMS or visit email.
 * The activity registers itself as a shared-preference listener when it is created.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;

public class SettingsTemplateActivity extends BaseCompatActivity 
        implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onClick(View view) {
        // Each id maps to exactly one navigator call. Ids not listed here fall through without any
        // action.
        switch (view.getId()) {
            case R.id.pref_template_invoice:
                ActivityNavigator.openSettingsTemplatePrintInvoice(this);
                break;
            case R.id.pref_template_visit:
                ActivityNavigator.openSettingsPrintTemplateNote(this);
                break;
            case R.id.pref_template_patient:
                ActivityNavigator.openSettingsTemplatePrintCustomer(this);
                break;
            case R.id.pref_template_visit_sms:
                ActivityNavigator.openTemplateSmsEdit(this);
                break;
            case R.id.pref_template_visit_email:
                ActivityNavigator.openTemplateEmailEdit(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_template);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Toolbar configuration is applied only when the layout contains a toolbar view.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(R.string.title_templates);
            ThemeUtils.setStatusBarColorRes(this, R.color.colorPrimaryDark);
        }

        preferences.registerOnSharedPreferenceChangeListener(this);

        // A case in onClick works only if its view is wired here as well. Adding a template entry
        // needs both a case above and a setOnClickListener call.
        findViewById(R.id.pref_template_invoice).setOnClickListener(this);
        findViewById(R.id.pref_template_patient).setOnClickListener(this);
        findViewById(R.id.pref_template_visit).setOnClickListener(this);
        findViewById(R.id.pref_template_visit_email).setOnClickListener(this);
        findViewById(R.id.pref_template_visit_sms).setOnClickListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

    }


}
