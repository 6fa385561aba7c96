/*
 * Declares the fields of a framework (non-androidx) DialogFragment for a currency list: hosting
 * activity, Currency values, their adapter and the ListView, with no behaviour defined.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.app.DialogFragment;
import android.widget.ListView;

import com.obtanor.atworkseries.doctor_v2.adapter.CurrencyAdapter;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;

import java.util.ArrayList;
import java.util.Currency;

public class CurrencyPickerDialog extends DialogFragment {

    BaseCompatActivity activity;

    
    ArrayList<Currency> currencies;
    CurrencyAdapter adapter;

    ListView listView;

}
