// Stand-in for the MaterialPreference library (com.yarolegovich:mp), which no registry here serves:
// a row with an on/off value that a click toggles.
package com.yarolegovich.mp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public abstract class AbsMaterialCheckablePreference extends AbsMaterialPreference<Boolean> {

    private final CompoundButton checkableWidget;
    /** The value of a row without a key. */
    private boolean value;
    /** Set by the MaterialPreferenceScreen holding this row, to show or hide the rows it controls. */
    private Runnable valueChangedAction;

    public AbsMaterialCheckablePreference(Context context) {
        this(context, null);
    }

    public AbsMaterialCheckablePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsMaterialCheckablePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        value = Boolean.parseBoolean(defaultValue);
        checkableWidget = createCheckableWidget(context);
        // The row takes the clicks; the widget only shows the value.
        checkableWidget.setClickable(false);
        checkableWidget.setFocusable(false);
        addWidget(checkableWidget);
        checkableWidget.setChecked(getValue());
    }

    /**
     * @return the view showing the value
     */
    protected abstract CompoundButton createCheckableWidget(Context context);

    @Override
    public Boolean getValue() {
        return key != null ? getPreferences().getBoolean(key, Boolean.parseBoolean(defaultValue)) : value;
    }

    @Override
    public void setValue(Boolean value) {
        boolean checked = value != null && value;
        if (key != null) {
            getPreferences().edit().putBoolean(key, checked).apply();
        } else {
            this.value = checked;
        }
        checkableWidget.setChecked(checked);
        if (valueChangedAction != null) {
            valueChangedAction.run();
        }
    }

    @Override
    public void onClick(View view) {
        setValue(!getValue());
    }

    void setValueChangedAction(Runnable action) {
        valueChangedAction = action;
    }
}
