// Stand-in for the MaterialPreference library (com.yarolegovich:mp), which no registry here serves:
// an on/off row with a switch.
package com.yarolegovich.mp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class MaterialSwitchPreference extends AbsMaterialCheckablePreference {

    public MaterialSwitchPreference(Context context) {
        this(context, null);
    }

    public MaterialSwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected CompoundButton createCheckableWidget(Context context) {
        return new SwitchCompat(context);
    }
}
