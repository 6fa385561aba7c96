// Stand-in for the MaterialPreference library (com.yarolegovich:mp), which no registry here serves:
// a preference row that shows its value as text at its right end.
package com.yarolegovich.mp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public abstract class AbsMaterialTextValuePreference<T> extends AbsMaterialPreference<T> {

    private final TextView valueView;

    public AbsMaterialTextValuePreference(Context context) {
        this(context, null);
    }

    public AbsMaterialTextValuePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsMaterialTextValuePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueView.setMaxWidth(dp(180));
        addWidget(valueView);
    }

    protected void showValue(CharSequence text) {
        valueView.setText(text);
    }
}
