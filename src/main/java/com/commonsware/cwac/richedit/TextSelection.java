/*
 * Holds a start/end pair, swapped in the constructor so start is at most end, and reads it from or
 * writes it back to an EditText's selection.
 */
package com.commonsware.cwac.richedit;

import android.widget.EditText;

class TextSelection {
	int start;
	int end;

	TextSelection(int start, int end) {
		this.start = start;
		this.end = end;

		if (start > end) {
			this.end = start;
			this.start = end;
		}
	}

	TextSelection(EditText editText) {
		this(editText.getSelectionStart(), editText.getSelectionEnd());
	}

	void applySelection(EditText editText) {
		editText.setSelection(start, end);
	}
}
