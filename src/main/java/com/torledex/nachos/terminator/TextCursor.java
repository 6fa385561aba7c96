package com.torledex.nachos.terminator;

import android.text.Editable;

/**
 * A cursor used when processing an Editable string.
 *
 */
public class TextCursor {

    // current position
    private int index;
    // end index (exclusive)
    private int end;
    // start index
    private int start;
    // text being processed
    private Editable text;

    public TextCursor(Editable text, int start, int end) {
        this.text = text;
        this.start = start;
        this.end = end;
        index = start - 1;
    }

    /**
     * Removes character at the current position in the editable text.
     *
     */
    public void deleteCurrentChar(boolean correctPosition) {
        text.replace(index, index + 1, "");
        if(!correctPosition){
            index--;
        }
        end--;
    }

    public int getIndex() {
        return index;
    }

    public Editable getText() {
        return text;
    }

    public boolean hasNextChar() {
        return (index + 1) < end;
    }

    public char nextChar() {
        index++;
        return text.charAt(index);
    }

    public void replace(int start, int end, CharSequence replacement) {
        text.replace(start, end, replacement);
        int lengthDiff = replacement.length() - (end - start);
        index = start + replacement.length() - 1;
        this.end += lengthDiff;

    }

    public int totalLength() {
        return text.length();
    }
}
