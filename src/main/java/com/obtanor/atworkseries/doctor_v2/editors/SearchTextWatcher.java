/*
 * Relays each change of an EditText to a search listener as plain text. Only afterTextChanged
 * acts, reading the field's full current text rather than the changed range, so the listener
 * always gets the complete query.
 */
package com.obtanor.atworkseries.doctor_v2.editors;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Reports the field's whole text to the listener after every change.
 */
public class SearchTextWatcher implements TextWatcher {

    private final EditText editText;
    private final OnSearchTextChangedListener listener;

    public interface OnSearchTextChangedListener {
        void onSearchTextChanged(String text);
    }

    public SearchTextWatcher(EditText editText, OnSearchTextChangedListener listener) {
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // With no listener the change is ignored; an emptied field reports "".
        if (listener != null) {
            listener.onSearchTextChanged(editText.getText().toString());
        }
    }
}
