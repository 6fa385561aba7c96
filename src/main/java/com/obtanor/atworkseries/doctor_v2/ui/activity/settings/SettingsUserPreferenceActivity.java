/*
 * Runs the user-preference screen for the company's locale and time format. onResume reloads the
 * company in the background and refreshes both summaries from it. The locale entry opens
 * LocaleDialog; the chosen locale is written to the current company's co_locale column and shown
 * at once. A change to the time-format choice is turned into 12 or 24 and stored as the company
 * pref "tf", and then the company is reloaded.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Locales;
import com.obtanor.atworkseries.doctor_v2.data.SyncItem;
import com.obtanor.atworkseries.doctor_v2.settings.LabelValuePreference;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.LocaleDialog;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;
import com.yarolegovich.mp.MaterialChoicePreference;

import java.util.Locale;

public class SettingsUserPreferenceActivity extends BaseCompatActivity 
        implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private View localeView;
    /**
     * Choice preference whose shown value is rewritten from the company's 24-hour flag after each
     * reload.
     */
    private MaterialChoicePreference timeFormatPreference;

    private void updateLocaleSummary(Locale locale) {
        // The summary text comes from Locales.getDisplayName2 applied to whatever locale the
        // caller passes in.
        String newLocaleId = Locales.getDisplayName2(locale);
        ((LabelValuePreference) findViewById(R.id.pref_locale)).setValue(newLocaleId);
    }

    private void saveLocale(Locale newLocale) {
        // Stores the id from Locales.getId2 in co_locale on the row from getCurrentCompany. This
        // runs synchronously on the calling thread and ends with a success toast.
        String locale = Locales.getId2(newLocale);
        SyncItem user = database.getCurrentCompany();
        ContentValues values = new ContentValues();
        values.put("_id", user.getId());
        values.put("co_locale", locale);
        database.updateCompany(user.getId(), values);
        AppUtils.showShortToast(this, getString(R.string.msg_success_saved));
    }

    private void reloadUserData() {
        new AsyncTask<Void, Void, Void>() {
            // These task fields carry the values read in doInBackground over to onPostExecute on
            // the UI thread.
            Locale locale;
            String currencyCode;
            @Override
            protected Void doInBackground(Void... voids) {
                company = database.getCompany(company.getId());
                currencyCode = company.getCurrency();
                locale = company.getLocale();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                updateLocaleSummary(locale);
                updateTimeFormatSummary();
                setProgressBarIndeterminateVisibility(false);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setProgressBarIndeterminateVisibility(true);
            }
        }.execute();
    }

    private void showLocaleDialog() {
        // A selection is saved first and then shown directly, without a background reload.
        LocaleDialog.newInstance(this, new LocaleDialog.LocaleSelectedListener() {
            @Override
            public void onLocaleSelected(Locale locale) {
                saveLocale(locale);
                updateLocaleSummary(locale);
            }
        }).show(getSupportFragmentManager(), "locale_dialog");
    }

    private void updateTimeFormatSummary() {
        // Reads the company as last loaded, so the summary can lag until reloadUserData finishes.
        if(company.is24HourFormat()) {
            timeFormatPreference.setValue(getString(R.string.time_24_hours));
        } else {
            timeFormatPreference.setValue(getString(R.string.time_12_hours));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pref_locale:
                showLocaleDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_user_preference);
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

        // Paired with the unregister in onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(this);
        localeView = findViewById(R.id.pref_locale);
        localeView.setOnClickListener(this);
        timeFormatPreference = (MaterialChoicePreference) findViewById(R.id.pref_time_format);
    }

    /**
     * Reloading on every resume refreshes the summaries after returning from other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reloadUserData();
    }

    @Override
    protected void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        if (s != null) {
            // The key is matched by its literal string rather than by a resource lookup.
            switch(s) {
                case "pref_key_time_format":
                    String value12Hours = getString(R.string.time_12_hours);
                    String newValue = sharedPreferences.getString(s, value12Hours);

                    // A stored value equal to the 12-hour label gives 12, and any other value
                    // gives 24. A missing key falls back to the 12-hour label, so it gives 12. The
                    // number is saved as the string "12" or "24".
                    int timeFormatNumber = newValue.equals(value12Hours) ? 12 : 24;
                    database.setCompanyPref(company.getId(), "tf", timeFormatNumber+"");
                    break;
            }

            // Any non-null key, including ones without a case above, triggers a reload.
            reloadUserData();
        }
    }
}
