package com.torledex.nachos.g;

import android.text.Editable;

/**
 * A cursor used when processing an Editable string.
 *
 */
public class c_2 {

    // current position
    private int d;
    // end index (exclusive)
    private int c;
    // start index
    private int b;
    // text being processed
    private Editable a;

    public c_2(Editable text, int start, int end) {
        this.a = text;
        this.b = start;
        this.c = end;
        d = start - 1;
    }

    /**
     * Removes character at the current position in the editable text.
     *
     */
    public void a(boolean correctPosition) {
        a.replace(d, d + 1, "");
        if(!correctPosition){
            d--;
        }
        c--;
    }

    public int b() {
        return d;
    }

    public Editable c() {
        return a;
    }

    public boolean d() {
        return (d + 1) < c;
    }

    public char e() {
        d++;
        return a.charAt(d);
    }

    public void f(int start, int end, CharSequence replacement) {
        a.replace(start, end, replacement);
        int lengthDiff = replacement.length() - (end - start);
        d = start + replacement.length() - 1;
        c += lengthDiff;

    }

    public int g() {
        return a.length();
    }
}
