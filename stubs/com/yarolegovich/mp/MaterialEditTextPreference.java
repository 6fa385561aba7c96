// Stand-in for the MaterialPreference library (com.yarolegovich:mp), which no registry here serves:
// a row holding a text; a click opens a dialog to edit it.
package com.yarolegovich.mp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

public class MaterialEditTextPreference extends AbsMaterialTextValuePreference<String> {

    /** The value of a row without a key. */
    private String value;

    public MaterialEditTextPreference(Context context) {
        this(context, null);
    }

    public MaterialEditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        value = defaultValue;
        showValue(getValue());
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
        showValue(value);
    }

    @Override
    public void onClick(View view) {
        final EditText input = new EditText(getContext());
        input.setText(getValue());
        FrameLayout frame = new FrameLayout(getContext());
        frame.setPadding(dp(20), dp(8), dp(20), 0);
        frame.addView(input);
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(frame)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setValue(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
