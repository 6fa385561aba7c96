/*
 * Shows a list of currencies, one row per currency, with the currency code and display name. The
 * constructor sorts the given list in place by currency code, and getCount, getItem and getView
 * all read that same sorted list, so positions follow the sorted order.
 */
package com.obtanor.atworkseries.doctor_v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;

public class CurrencyAdapter extends ArrayAdapter<Currency> {
    private Filter filter;
    private ArrayList<Currency> currencies;
    private Context context;

    public CurrencyAdapter(Context context, ArrayList<Currency> currencies) {
        super(context, 0, currencies);

        this.context = context;
        this.currencies = currencies;

        // Sorts the caller's list itself, not a copy, so the caller sees the new order too; for
        // example USD, EUR, AUD becomes AUD, EUR, USD.
        Collections.sort(currencies, new Comparator<Currency>() {
            @Override
            public int compare(Currency currency, Currency currency1) {
                return currency.getCurrencyCode().compareTo(currency1.getCurrencyCode());
            }
        });
    }

    @Override
    public int getCount() {
        return currencies.size();
    }

    @Override
    public Currency getItem(int i) {
        return currencies.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_item_currencies, null);
        TextView textView = (TextView) v.findViewById(R.id.text);

        Currency currency = currencies.get(position);

        // Row text joins the code and the locale-dependent display name, e.g. "EUR - Euro" under
        // an English locale.
        textView.setText(currency.getCurrencyCode() + " - " + currency.getDisplayName());

        return v;
    }
}
