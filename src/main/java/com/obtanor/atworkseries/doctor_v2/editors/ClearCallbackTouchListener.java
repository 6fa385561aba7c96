/*
 * Treats a press on the EditText's end-side compound drawable as a clear request and forwards it
 * to ClearCallback, leaving the text itself untouched.
 */
package com.obtanor.atworkseries.doctor_v2.editors;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

public class ClearCallbackTouchListener implements View.OnTouchListener {

    private EditText editText;
    private final ClearCallback clearCallback;

    public interface ClearCallback {
        void onClear();
    }

    public ClearCallbackTouchListener(EditText editText, ClearCallback clearCallback) {
        this.editText = editText;
        this.clearCallback = clearCallback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean isLtr = ViewCompat.getLayoutDirection(editText) == ViewCompat.LAYOUT_DIRECTION_LTR;
        // Compound drawables are ordered left, top, right, bottom, so index 2 is the right-hand
        // icon in left-to-right layouts and 0 is the left-hand one otherwise.
        int drawableIndex = isLtr ? 2 : 0;

        int controlEdge = isLtr ? editText.getRight() : (editText.getLeft());

        int drawableWidth = editText.getCompoundDrawables()[drawableIndex].getBounds().width();

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN &&
                (isLtr ? motionEvent.getRawX() >= (controlEdge - drawableWidth)
                        : motionEvent.getRawX() <= (controlEdge + drawableWidth))) {

            if (clearCallback != null) {
                clearCallback.onClear();
            }
            // The press is consumed even when no callback is set. Every other touch returns false
            // so the field still handles it normally.
            return true;
        }
        return false;
    }
}
