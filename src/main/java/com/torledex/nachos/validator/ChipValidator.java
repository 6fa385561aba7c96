package com.torledex.nachos.validator;

import androidx.annotation.NonNull;

/**
 * Interface for token validation and transformation.
 *
 */
public interface ChipValidator {

    /**
     * Transforms the token text.
     *
     * @param tokenizer The current tokenizer.
     * @param token     The token text.
     * @return The transformed text.
     */
    CharSequence fixText(@NonNull com.torledex.nachos.tokenizer.ChipTokenizer tokenizer, CharSequence token);

    /**
     * Validates the current token text.
     *
     * @param tokenizer The current tokenizer.
     * @param text      The token text.
     * @return Whether the token is valid.
     */
    boolean isValid(@NonNull com.torledex.nachos.tokenizer.ChipTokenizer tokenizer, CharSequence text);
}
