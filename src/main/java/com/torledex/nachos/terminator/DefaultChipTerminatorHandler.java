/*
 * Turns terminator characters typed into an Editable into chip terminations. The scan walks a
 * TextCursor over the changed range. Each character that is a key in the token map picks a mode,
 * either from the map or, with showAll, from defaultMode. Mode 2 ends the token before the
 * character, mode 1 the token around it, and mode 0 all tokens at once; -1 or any other value
 * leaves the character alone. Every edit goes through the cursor, so its index and end follow the
 * changed text and the scan resumes just after the inserted text.
 */
package com.torledex.nachos.terminator;

import android.text.Editable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Default implementation of <code>ChipTerminatorHandler</code>.
 *
 */
public class DefaultChipTerminatorHandler implements ChipTerminatorHandler {

    // token characters mapped to their modes
    @Nullable
    private Map<Character, Integer> tokenMap;
    // default mode, -1 when unset
    private int defaultMode = 2;

    @Override
    public void setChipTerminators(@Nullable Map<Character, Integer> tokenMap){
        this.tokenMap = tokenMap;
    }

    public DefaultChipTerminatorHandler() {

    }

    /**
     * Check to see if the editable string has any tokenable char.
     *
     */
    @Override
    public int findAndHandleChipTerminators(@NonNull com.torledex.nachos.tokenizer.ChipTokenizer tokenizer, @NonNull Editable editable, int start,
                           int end, boolean showAll) {
        // Without a map no character can be a terminator, so the text is neither scanned nor
        // changed.
        if(tokenMap == null){
            return -1;
        }
        TextCursor cursor = new TextCursor(editable, start, end);
        int textChangedStatus = -1;
        while (cursor.hasNextChar()) {
            char c = cursor.nextChar();
            if(isTokenChar(c)) {
                int tokenStatus;
                int mode;
                // defaultMode starts at 2, so with showAll every terminator ends the token before
                // it until setDefaultMode is called; setting -1 hands the choice back to the map.
                if(showAll && defaultMode != -1){
                    mode = defaultMode;
                }else{
                    mode = tokenMap.get(c);
                }
                switch(mode){
                    default:
                    case -1: {
                        tokenStatus = -1;
                        break;
                    }
                    case 2: {
                        tokenStatus = terminateTokenBefore(cursor, tokenizer);
                        break;
                    }
                    case 1:{
                        tokenStatus = terminateTokenAround(cursor, tokenizer);
                        break;
                    }
                    case 0: {
                        // terminating all tokens ends the scan
                        return terminateAllTokens(cursor, tokenizer);
                    }
                }
                // Only mode 1 reports a position, so the result is the end of the last token
                // terminated around a character; a later -1 does not overwrite it.
                if (tokenStatus != -1) {
                    textChangedStatus = tokenStatus;
                }
            }

        }

        return textChangedStatus;
    }

    @Override
    public void setDefaultMode(int defaultMode) {
        this.defaultMode = defaultMode;
    }

    /**
     * Finds all incomplete tokens and terminates them.
     */
    private int terminateAllTokens(TextCursor cursor, com.torledex.nachos.tokenizer.ChipTokenizer tokenizer) {
        // The terminator is removed before the tokenizer sees the text, and the full length is
        // returned because any part of the text may have changed.
        cursor.deleteCurrentChar(true);
        tokenizer.terminateAllTokens(cursor.getText());
        return cursor.totalLength();
    }

    /**
     * Finds the token the current char is within and terminates it.
     *
     */
    private int terminateTokenBefore(TextCursor cursor, com.torledex.nachos.tokenizer.ChipTokenizer tokenizer) {
        Editable text = cursor.getText();
        int position = cursor.getIndex();
        // For example, in "ab," the comma is at 2; if the tokenizer starts the token at 0, "ab" is
        // terminated and [0,3) is replaced, so the comma goes too and the cursor resumes after the
        // new text.
        if (position > 0) {
            int tokenStart = tokenizer.findTokenStart(text, position);
            if (tokenStart < position) {
                CharSequence token = text.subSequence(tokenStart, position);
                CharSequence cleanToken = tokenizer.terminateToken(token, null);
                cursor.replace(tokenStart, position + 1, cleanToken);
                return -1;
            }
        }
        // With no token text before it, the character is just removed, and the index steps back so
        // the next read gets the character that moved into its place.
        cursor.deleteCurrentChar(false);
        return -1;
    }

    /**
     * Finds the token the current char is within and terminates it on tokenChar
     */
    private int terminateTokenAround(TextCursor cursor, com.torledex.nachos.tokenizer.ChipTokenizer tokenizer) {
        // The character is removed first so that findTokenStart and findTokenEnd see the text
        // without it.
        cursor.deleteCurrentChar(true);

        Editable text = cursor.getText();
        int position = cursor.getIndex();

        int tokenStart = tokenizer.findTokenStart(text, position);
        int tokenEnd = tokenizer.findTokenEnd(text, position);

        if(tokenStart < tokenEnd ){
            CharSequence token = text.subSequence(tokenStart,tokenEnd);
            CharSequence cleanToken = tokenizer.terminateToken(token,null);

            cursor.replace(tokenStart,tokenEnd,cleanToken);
            return tokenStart+cleanToken.length();
        }

        return -1;
    }

    /**
     * Checks if the character is a key of the token map.
     *
     */
    private boolean isTokenChar(char c) {
        return tokenMap != null && tokenMap.keySet().contains(c);
    }
}
