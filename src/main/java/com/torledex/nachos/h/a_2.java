package com.torledex.nachos.h;

import androidx.annotation.NonNull;

/**
 * Interface for token validation and transformation.
 *
 */
public interface a_2 {

    /**
     * Transforms the token text.
     *
     * @param tokenizer The current tokenizer.
     * @param token     The token text.
     * @return The transformed text.
     */
    CharSequence b(@NonNull com.torledex.nachos.tokenizer.ChipTokenizer tokenizer, CharSequence token);

    /**
     * Validates the current token text.
     *
     * @param tokenizer The current tokenizer.
     * @param text      The token text.
     * @return Whether the token is valid.
     */
    boolean a(@NonNull com.torledex.nachos.tokenizer.ChipTokenizer tokenizer, CharSequence text);
}
