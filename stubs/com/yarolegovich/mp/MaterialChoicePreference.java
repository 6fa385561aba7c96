// Stand-in for the MaterialPreference library (com.yarolegovich:mp), which no registry here serves:
// a row holding one of a list of values; a click opens a dialog to choose it. From XML it reads
// app:mp_entry_descriptions (what the list shows) and app:mp_entry_values (what is stored; the
// descriptions when absent), each a string array.
package com.yarolegovich.mp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class MaterialChoicePreference extends AbsMaterialTextValuePreference<String> {

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    /** The value of a row without a key. */
    private String value;

    public MaterialChoicePreference(Context context) {
        this(context, null);
    }

    public MaterialChoicePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialChoicePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        entries = readTextArray(attrs, "mp_entry_descriptions");
        entryValues = readTextArray(attrs, "mp_entry_values");
        if (entries == null) {
            entries = entryValues != null ? entryValues : new CharSequence[0];
        }
        if (entryValues == null) {
            entryValues = entries;
        }
        value = defaultValue;
        showValue(describe(getValue()));
    }

    @Override
    public String getValue() {
        return key != null ? getPreferences().getString(key, defaultValue) : value;
    }

    @Override
    public void setValue(String value) {
        if (key != null) {
            getPreferences().edit().putString(key, value).apply();
        } else {
            this.value = value;
        }
        showValue(describe(value));
    }

    @Override
    public void onClick(View view) {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, indexOf(getValue()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0 && which < entryValues.length) {
                            setValue(entryValues[which].toString());
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private int indexOf(String value) {
        for (int i = 0; i < entryValues.length; i++) {
            if (TextUtils.equals(entryValues[i], value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the description shown for the value: its entry's, or the value itself
     */
    private CharSequence describe(String value) {
        int index = indexOf(value);
        return index >= 0 && index < entries.length ? entries[index] : value;
    }
}
