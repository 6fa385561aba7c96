/*
 * Base dialog fragment whose onCreate copies shared state from the InitializeApp singleton (tag
 * mappings, database, current company, default preferences) into protected fields for subclasses.
 * onActivityCreated then sets the host activity's title from getTitleResId, which subclasses
 * override.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.TagMapping;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public abstract class BaseSettingsDialog extends DialogFragment
{
	protected SharedPreferences preferences;
	protected AppDatabase database;
	protected Company profile;
	protected TagMapping session;

	public TagMapping getSession() {
		return session;
	}

	/**
	 * The default title is a blank string resource, and subclasses return their own.
	 */
	public int getTitleResId() {
		return R.string.blank;
	}

	protected void applyTitle() {
		getActivity().setTitle(getTitleResId());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		applyTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		InitializeApp initApp = InitializeApp.getInstance(getActivity());
		session = initApp.getTagMappings();
		initApp.getPksData();

		preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		database = initApp.getDatabase();

		// Without a database, profile stays null and the currency formats are not built, so
		// subclasses must allow a null profile.
		if (database != null) {
			profile = database.getCurrentCompany();
			AppUtils.buildCurrencyFormat(profile);
			AppUtils.buildCurrencyFormatNoSymbol(profile);
		}

		// Retaining the instance keeps fields such as listeners set by factory methods across
		// configuration changes.
		setRetainInstance(true);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home item navigates up to the parent activity and consumes the event.
            case android.R.id.home: {
                androidx.core.app.NavUtils.navigateUpFromSameTask(getActivity());

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


}
