package com.torledex.nachos.terminator;

import android.text.Editable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Interface for handling token processing on Editable strings.
 *
 */
public interface ChipTerminatorHandler {

    void setChipTerminators(@Nullable Map<Character, Integer> tokenMap);
    /**
     * Processes tokens in the <code>editable</code> between indices <code>start</code>
     * and <code>end</code>.
     *
     * @param tokenizer  The current tokenizer.
     * @param editable   The updated <code>Editable</code> string.
     * @param start      The start index in the string being updated.
     * @param end        The end index in the string being updated.
     * @param showAll    If true, the default mode (when set) is used in place of the mode
     *                   mapped to each token character.
     * @return The index after the last token changed in place, or <code>-1</code> if none
     * was reported.
     */
    int findAndHandleChipTerminators(@NonNull com.torledex.nachos.tokenizer.ChipTokenizer tokenizer, @NonNull Editable editable,
                    int start, int end, boolean showAll);

    void setDefaultMode(int mode);
}
