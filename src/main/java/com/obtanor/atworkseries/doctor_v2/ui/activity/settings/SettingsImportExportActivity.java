/*
 * Runs the data import and export screen: each tapped row is routed through onClick to an export
 * task, a CSV import screen, a contact picker or a template chooser. Customer export runs only
 * with full access or a subscription; otherwise a feature gate is shown. Contact import goes
 * through a ContactImporter created in onCreate, which relies on onActivityResult passing the
 * picker result on to it. Shared-preference changes and each resume reload the cached company
 * record in the background, so the tasks started here are handed a current copy.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.ExportCustomerTask;
import com.obtanor.atworkseries.doctor_v2.asynctasks.ExportPatientTemplateTask;
import com.obtanor.atworkseries.doctor_v2.asynctasks.ExportVisitTemplateTask;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ContactImporter;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;

public class SettingsImportExportActivity extends BaseCompatActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created in onCreate; onActivityResult forwards every result to it, so it has to exist before
     * any result arrives.
     */
    private ContactImporter importHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_importexport);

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

        // Paired with the unregister in onDestroy, so no callbacks reach a destroyed activity.
        preferences.registerOnSharedPreferenceChangeListener(this);

        findViewById(R.id.pref_data_export_patients).setOnClickListener(this);
        findViewById(R.id.pref_data_import_patients).setOnClickListener(this);
        findViewById(R.id.pref_data_import_patients_contacts).setOnClickListener(this);
        findViewById(R.id.pref_data_import_visits).setOnClickListener(this);
        findViewById(R.id.pref_data_import_visits_calendar).setOnClickListener(this);
        findViewById(R.id.pref_data_import_template).setOnClickListener(this);

        // Bound to this activity, so contact picking can start from it and the result can be
        // handed back here.
        importHelper = ContactImporter.forActivity(SettingsImportExportActivity.this, new ContactImporter.ContactDataListener() {
            @Override
            public void onContactData(String name, String company, String phoneMobile, String phoneOffice, String email, String street) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so the company passed to the tasks reflects edits made on other
        // screens.
        reloadSettings();
    }

    @Override
    protected void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, which the platform can send after the preferences are cleared, is ignored;
        // any other key triggers a reload.
        if (key == null) return;

        reloadSettings();
    }

    private void exportPatients() {
        // Either full access or a subscription is enough to export.
        if (AppPrefs.hasFullAccess(this) || AppPrefs.hasSubscription(this)) {
            showExportCustomerDialog();
        } else {
            AppUtils.showFeatureGate(this, getString(R.string.title_export_customer), null);
        }
    }

    private void showExportCustomerDialog() {
        AppUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.title_export_customer)
                .setMessage(R.string.msg_are_you_sure)
                .setNegativeButton(R.string.title_cancel, (DialogInterface.OnClickListener) null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The export starts only after the user confirms, and gets the activity,
                        // the database and the cached company.
                        ExportCustomerTask exportCustomerTask = new ExportCustomerTask(SettingsImportExportActivity.this, database, company, new ExportCustomerTask.ExportCallback() {
                            @Override
                            public void onDone() {
                            }
                        });
                        exportCustomerTask.execute();
                    }
                })
                .create().show();
    }

    private void showImportTemplateDialog() {
        // -1 means no row is preselected in the choice list.
        int checkedItem = -1;
        // One-element holder so the choice listener can record the tapped row for the Done button
        // to read.
        final int[] selection = new int[1];
        selection[0] = checkedItem;


        AppUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.title_spreadsheet_template)
                .setSingleChoiceItems(new String[]{
                        getString(R.string.title_import_customer),
                        getString(R.string.title_import_visit)
                }, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selection[0] = which;
                    }
                })
                .setNegativeButton(R.string.title_cancel, (DialogInterface.OnClickListener) null)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes follow the item order above: 0 exports the customer template and
                        // 1 the visit template. If Done is pressed without a choice, -1 matches no
                        // case and nothing runs.
                        switch (selection[0]) {
                            case 0:
                                ExportPatientTemplateTask exportPatientTemplateTask = new ExportPatientTemplateTask(SettingsImportExportActivity.this, company);
                                exportPatientTemplateTask.execute();
                                break;
                            case 1:
                                ExportVisitTemplateTask exportVisitTemplateTask = new ExportVisitTemplateTask(SettingsImportExportActivity.this, company);
                                exportVisitTemplateTask.execute();
                                break;
                        }
                    }
                })
                .create().show();
    }

    private void importPatientsFromContacts() {
        // The picked contact comes back through onActivityResult, which hands it on to
        // importHelper.
        importHelper.pickFromActivity();
    }

    private void importPatients() {
        // Customer import from CSV takes place on its own screen.
        ActivityNavigator.openImportCsvCustomers(this);
    }

    private void importVisits() {
        ActivityNavigator.openImportCsvProjects(this);
    }

    /**
     * Only refreshes the cached company in the background; the progress indicator is the only
     * visible effect.
     */
    private void reloadSettings() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Refresh company object
                company = database.getCompany(company.getId());

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                setProgressBarIndeterminateVisibility(false);
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Called after super, so the base class handles the result first and then the contact
        // importer gets its chance.
        importHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pref_data_export_patients:
                exportPatients();
                break;
            case R.id.pref_data_import_patients:
                importPatients();
                break;
            case R.id.pref_data_import_patients_contacts:
                importPatientsFromContacts();
                break;
            case R.id.pref_data_import_visits:
                importVisits();
                break;
            case R.id.pref_data_import_visits_calendar:
                // Calendar import shows only a coming-soon dialog.
                AppUtils.showComingSoonDialog(this, getString(R.string.title_import_from_calendar));
                break;
            case R.id.pref_data_import_template:
                showImportTemplateDialog();
                break;
        }
    }
}
