package com.torledex.nachos.g;

import android.text.Editable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Default implementation of <code>a_2</code>.
 *
 */
public class b_2 implements a_2 {

    // token characters mapped to their modes
    @Nullable
    private Map<Character, Integer> a;
    // default mode, -1 when unset
    private int b = 2;

    @Override
    public void a(@Nullable Map<Character, Integer> tokenMap){
        this.a = tokenMap;
    }

    public b_2() {

    }

    /**
     * Check to see if the editable string has any tokenable char.
     *
     */
    @Override
    public int b(@NonNull com.torledex.nachos.tokenizer.ChipTokenizer tokenizer, @NonNull Editable editable, int start,
                           int end, boolean showAll) {
        if(a == null){
            return -1;
        }
        c_2 cursor = new c_2(editable, start, end);
        int textChangedStatus = -1;
        while (cursor.d()) {
            char c = cursor.e();
            if(g(c)) {
                int tokenStatus;
                int mode;
                if(showAll && b != -1){
                    mode = b;
                }else{
                    mode = a.get(c);
                }
                switch(mode){
                    default:
                    case -1: {
                        tokenStatus = -1;
                        break;
                    }
                    case 2: {
                        tokenStatus = f(cursor, tokenizer);
                        break;
                    }
                    case 1:{
                        tokenStatus = e(cursor, tokenizer);
                        break;
                    }
                    case 0: {
                        // terminating all tokens ends the scan
                        return d(cursor, tokenizer);
                    }
                }
                if (tokenStatus != -1) {
                    textChangedStatus = tokenStatus;
                }
            }

        }

        return textChangedStatus;
    }

    @Override
    public void c(int defaultMode) {
        this.b = defaultMode;
    }

    /**
     * Finds all incomplete tokens and terminates them.
     */
    private int d(c_2 cursor, com.torledex.nachos.tokenizer.ChipTokenizer tokenizer) {
        cursor.a(true);
        tokenizer.terminateAllTokens(cursor.c());
        return cursor.g();
    }

    /**
     * Finds the token the current char is within and terminates it.
     *
     */
    private int f(c_2 cursor, com.torledex.nachos.tokenizer.ChipTokenizer tokenizer) {
        Editable text = cursor.c();
        int position = cursor.b();
        if (position > 0) {
            int tokenStart = tokenizer.findTokenStart(text, position);
            if (tokenStart < position) {
                CharSequence token = text.subSequence(tokenStart, position);
                CharSequence cleanToken = tokenizer.terminateToken(token, null);
                cursor.f(tokenStart, position + 1, cleanToken);
                return -1;
            }
        }
        cursor.a(false);
        return -1;
    }

    /**
     * Finds the token the current char is within and terminates it on tokenChar
     */
    private int e(c_2 cursor, com.torledex.nachos.tokenizer.ChipTokenizer tokenizer) {
        cursor.a(true);

        Editable text = cursor.c();
        int position = cursor.b();

        int tokenStart = tokenizer.findTokenStart(text, position);
        int tokenEnd = tokenizer.findTokenEnd(text, position);

        if(tokenStart < tokenEnd ){
            CharSequence token = text.subSequence(tokenStart,tokenEnd);
            CharSequence cleanToken = tokenizer.terminateToken(token,null);

            cursor.f(tokenStart,tokenEnd,cleanToken);
            return tokenStart+cleanToken.length();
        }

        return -1;
    }

    /**
     * Checks if the character is a key of the token map.
     *
     */
    private boolean g(char c) {
        return a != null && a.keySet().contains(c);
    }
}
