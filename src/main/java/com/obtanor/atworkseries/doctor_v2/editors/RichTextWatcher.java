/*
 * Turns every edit of a RichEditText into an HTML callback. The before and during hooks do
 * nothing; once the Editable has changed, the editor's whole content, not just the changed range,
 * is converted with AppUtils.toHtmlText and handed to the listener.
 */
package com.obtanor.atworkseries.doctor_v2.editors;

import android.text.Editable;
import android.text.TextWatcher;

import com.commonsware.cwac.richedit.RichEditText;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

/**
 * Reports the editor's content as HTML to the listener after every text change.
 */
public class RichTextWatcher implements TextWatcher {

    private final RichEditText editor;
    private final OnTextChangedListener listener;

    public interface OnTextChangedListener {
        void onTextChanged(String html);
    }

    public RichTextWatcher(RichEditText editor, OnTextChangedListener listener) {
        this.editor = editor;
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
        // A null listener makes the watcher a no-op, and the HTML conversion is skipped too.
        if (listener != null) {
            listener.onTextChanged(AppUtils.toHtmlText(editor));
        }
    }
}
