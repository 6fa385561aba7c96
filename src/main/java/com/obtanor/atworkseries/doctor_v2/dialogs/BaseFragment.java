/*
 * Gives dialog fragments the current company settings, the app database and a currency number
 * format without a symbol. All three are loaded once in onCreate from the InitializeApp singleton.
 */
package com.obtanor.atworkseries.doctor_v2.dialogs;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.text.DecimalFormat;

public class BaseFragment extends DialogFragment {

	public Company settings;
    protected DecimalFormat decimalFormat;

	protected AppDatabase database;
	
	/**
	 * Gets the database and current company from the application and builds the currency format.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitializeApp cApp= InitializeApp.getInstance(getActivity());
		cApp.getTagMappings();
        cApp.getPksData();

        PreferenceManager.getDefaultSharedPreferences(getActivity());

		database = cApp.getDatabase();
		// When the application has no database, settings and decimalFormat stay null, so
		// subclasses must check them before use.
		if (database != null){
			settings = database.getCurrentCompany();

            AppUtils.buildCurrencyFormat(settings);
            // decimalFormat is created from company currency info...
            decimalFormat = AppUtils.buildCurrencyFormatNoSymbol(settings);
        }
	}

}
