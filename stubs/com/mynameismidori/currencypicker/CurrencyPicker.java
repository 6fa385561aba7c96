// Stand-in for com.mynameismidori.currencypicker.CurrencyPicker (currency-picker, not served
// here): a dialog listing java.util.Currency.getAvailableCurrencies() by code, with a search
// box; a tap reports the currency's name, code and symbol. It shows no flags (flag id 0).
package com.mynameismidori.currencypicker;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class CurrencyPicker extends DialogFragment {

    private static final String ARG_DIALOG_TITLE = "dialogTitle";

    private CurrencyPickerListener listener;
    private final List<Currency> allCurrencies = new ArrayList<>();
    private final List<Currency> shownCurrencies = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static CurrencyPicker newInstance(String dialogTitle) {
        CurrencyPicker picker = new CurrencyPicker();
        Bundle args = new Bundle();
        args.putString(ARG_DIALOG_TITLE, dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CurrencyPickerListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);

        String title = getArguments() != null ? getArguments().getString(ARG_DIALOG_TITLE) : null;
        if (title != null) {
            TextView titleView = new TextView(getContext());
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setPadding(0, 0, 0, pad / 2);
            root.addView(titleView);
        }

        EditText search = new EditText(getContext());
        search.setSingleLine(true);
        search.setHint("Search");
        root.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(getContext());
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        allCurrencies.clear();
        allCurrencies.addAll(Currency.getAvailableCurrencies());
        Collections.sort(allCurrencies, new Comparator<Currency>() {
            @Override
            public int compare(Currency a, Currency b) {
                return a.getCurrencyCode().compareTo(b.getCurrencyCode());
            }
        });
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        filter("");

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null && position < shownCurrencies.size()) {
                    Currency currency = shownCurrencies.get(position);
                    // The library passes the drawable resource id of the currency's flag as the
                    // last argument, but this stub always passes 0.
                    listener.onSelectCurrency(currency.getDisplayName(), currency.getCurrencyCode(), currency.getSymbol(), 0);
                }
            }
        });
        return root;
    }

    /** Keeps the currencies whose code or name contains the text, ignoring case. */
    private void filter(String text) {
        String query = text.trim().toLowerCase(Locale.getDefault());
        shownCurrencies.clear();
        List<String> labels = new ArrayList<>();
        for (Currency currency : allCurrencies) {
            String code = currency.getCurrencyCode();
            String name = currency.getDisplayName();
            if (query.isEmpty() || code.toLowerCase(Locale.getDefault()).contains(query)
                    || name.toLowerCase(Locale.getDefault()).contains(query)) {
                shownCurrencies.add(currency);
                labels.add(code + "  " + name);
            }
        }
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }
}
