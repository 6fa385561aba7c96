/*
 * Runs the security settings screen, which has a PIN-use switch and an entry for setting or
 * changing the PIN. Clicking the PIN entry starts the lock-screen library's PIN activity with
 * request code 100. When that activity returns OK, the code reads "pin" from the library's own
 * preferences file and shows a toast if a PIN now exists. The activity listens for
 * shared-preference changes, and any non-null key reloads the company in the background and then
 * refreshes the PIN label and the visibility link. The listener is registered in onCreate and
 * removed in onDestroy.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.amirarcane.lockscreen.activity.EnterPinActivity;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.settings.LabelValuePreference;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;
import com.yarolegovich.mp.MaterialPreferenceScreen;
import com.yarolegovich.mp.MaterialSwitchPreference;

import java.util.Arrays;

public class SettingsSecurityActivity extends BaseCompatActivity 
        implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preferences file named after the lock-screen library; a null "pin" entry here means no PIN
     * is stored.
     */
    private SharedPreferences lockPrefs;
    private LabelValuePreference pinChangePreference;
    private MaterialSwitchPreference pinUsePreference;

    /**
     * The request code 100 must match the case in onActivityResult, or the result is ignored.
     */
    private void launchPinEntry() {
        startActivityForResult(EnterPinActivity.getIntent(this, true), 100);
    }

    /**
     * onPreExecute shows the progress indicator on the UI thread, doInBackground replaces the
     * inherited company with a fresh database row, and onPostExecute refreshes the PIN title and
     * visibility before hiding the indicator.
     */
    private void reloadUserData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                company = database.getCompany(company.getId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                updatePinTitle();
                updatePinVisibility();
                setProgressBarIndeterminateVisibility(false);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setProgressBarIndeterminateVisibility(true);
            }
        }.execute();
    }

    private void updatePinTitle() {
        boolean isSet = AppPrefs.hasLockScreenPin(this);
        // When a PIN exists the entry reads as "change"; otherwise it reads as "set".
        pinChangePreference.setValue(getString(isSet ? R.string.title_pin_change : R.string.title_pin_set));
    }

    private void updatePinVisibility() {
        MaterialPreferenceScreen screen = (MaterialPreferenceScreen) findViewById(R.id.preference_screen);
        // Makes the pin_use switch control whether the pin_change entry is shown; this runs again
        // after every reload.
        screen.setVisibilityController(R.id.pref_pin_use, Arrays.asList(R.id.pref_pin_change), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100 is handled. A cancelled result, or an OK result that leaves no "pin"
        // stored, does nothing.
        switch(requestCode) {
            case 100:
                if(resultCode == RESULT_OK) {
                    String pinAfter = lockPrefs.getString("pin", null);
                    boolean isPinEnabled = pinAfter != null;
                    if(isPinEnabled) {
                        AppUtils.showShortToast(this, getString(R.string.title_pin_activated));
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks on the pin_use switch also arrive here, because both views get this listener, but
        // only pin_change acts.
        switch(view.getId()) {
            case R.id.pref_pin_change:
                launchPinEntry();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_security);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Toolbar setup runs only if the layout has a toolbar; getSupportActionBar is used
        // directly after setSupportActionBar.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(R.string.title_settings);
            ThemeUtils.setStatusBarColorRes(this, R.color.colorPrimaryDark);
        }

        // Paired with the unregister in onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(this);
        lockPrefs = getSharedPreferences("com.amirarcane.lockscreen", Context.MODE_PRIVATE);
        pinUsePreference = (MaterialSwitchPreference) findViewById(R.id.pref_pin_use);
        pinChangePreference = (LabelValuePreference) findViewById(R.id.pref_pin_change);
        pinUsePreference.setOnClickListener(this);
        pinChangePreference.setOnClickListener(this);

        // Sets the initial label and visibility synchronously, before any background reload.
        updatePinTitle();
        updatePinVisibility();
    }

    @Override
    protected void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // A null key is skipped. Every other key, related or not, ends in reloadUserData.
        if (s != null) {
            if(s.equals(getString(R.string.pref_key_pin_use))) {
                boolean isOn = sharedPreferences.getBoolean(s, false);
                String pin = lockPrefs.getString("pin", null);
                // isBlank counts a null or blank PIN as unset. For example, switching PIN use on
                // with nothing stored changes the entry's title to the "set" wording.
                boolean isPinSet = !AppUtils.isBlank(pin);
                if(isOn && !isPinSet) {
                    pinChangePreference.setTitle(getString(R.string.title_pin_set));
                }
            }
            reloadUserData();
        }
    }
}
