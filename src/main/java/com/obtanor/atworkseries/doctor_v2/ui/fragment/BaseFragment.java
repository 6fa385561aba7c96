/*
 * Base for the app's fragments, which loads shared state in onCreate: tag mapping settings, the
 * default shared preferences and the database, plus the current company and two number formats
 * when the database exists. Subclasses read these protected fields, so their own onCreate must
 * call super first. The host context is stored as the callback only when it implements
 * FragmentCallback. The title is set from getTitleResId once the activity is created, and the Up
 * button navigates to the parent activity.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.TagMapping;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.text.DecimalFormat;

public abstract class BaseFragment extends Fragment {

    protected AppDatabase database;

    /**
     * Formats amounts with the company's currency symbol. It stays null when no database is
     * available.
     */
    protected DecimalFormat currencyFormat;

    /**
     * Formats amounts the same way as currencyFormat but without the symbol. It is also null
     * without a database.
     */
    protected DecimalFormat decimalFormat;

    protected TagMapping settings;

    protected SharedPreferences preferences;

    /**
     * The current company read from the database. It is null when the database is null.
     */
    protected Company practice;

    /**
     * Null unless the host implements FragmentCallback, so every use must check for null first.
     */
    protected FragmentCallback callbacks;

    /**
     * Shows an alert with a single OK button. Pressing OK finishes hostActivity only when
     * finishOnClose is true and the activity is not null.
     */
    public void showAlert(final Activity hostActivity, String msg,
                          final boolean finishOnClose) {

        AppUtils.createAlertDialogBuilder(hostActivity)
                .setMessage(msg)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (hostActivity != null && finishOnClose) {
                            hostActivity.finish();
                        }
                    }
                }).create().show();
    }

    public void showLongToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    public Company getPractice() {
        return practice;
    }

    public AppDatabase getDatabase() {
        return database;
    }

    /**
     * Subclasses override this to set their own title; the default is the blank string resource.
     */
    public int getTitleResId() {
        return R.string.blank;
    }

    protected void updateTitle() {
        getActivity().setTitle(getTitleResId());
    }

    protected void showShortToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because setTitle needs the hosting activity, which exists at this point.
        updateTitle();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentCallback) {
            callbacks = (FragmentCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        InitializeApp app = InitializeApp.getInstance(getActivity());
        this.settings = app.getTagMappings();
        app.getPksData();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        database = app.getDatabase();
        // Without a database, practice and both formats stay null, and subclasses must allow for
        // that.
        if (database != null) {
            practice = database.getCurrentCompany();

            currencyFormat = AppUtils.buildCurrencyFormat(practice);
            decimalFormat = AppUtils.buildCurrencyFormatNoSymbol(practice);
        }
        // Keeps this instance across configuration changes, so the loaded fields survive a
        // rotation.
        setRetainInstance(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's Up arrow; it is consumed here by navigating to the
        // parent within the same task.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
