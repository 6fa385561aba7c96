/*
 * Empties the EditText when a press lands on its end-side compound drawable, using the same
 * layout-direction rule to pick the right or left icon.
 */
package com.obtanor.atworkseries.doctor_v2.editors;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

public class ClearTextTouchListener implements View.OnTouchListener {

    private EditText editText;

    public ClearTextTouchListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean isLtr = ViewCompat.getLayoutDirection(editText) == ViewCompat.LAYOUT_DIRECTION_LTR;
        int drawableIndex = isLtr ? 2 : 0;

        int controlEdge = isLtr ? editText.getRight() : (editText.getLeft());

        // Only ACTION_DOWN counts. For example, with a right edge of 1000 and a 48-pixel icon, a
        // raw x of 952 or more is a hit in left-to-right layouts.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && (isLtr
                ? motionEvent.getRawX() >= (controlEdge - editText.getCompoundDrawables()[drawableIndex]
                        .getBounds().width())
                : motionEvent.getRawX() <= (controlEdge + editText.getCompoundDrawables()[drawableIndex]
                        .getBounds().width()))) {
            editText.setText("");
            return true;
        }
        return false;
    }
}
