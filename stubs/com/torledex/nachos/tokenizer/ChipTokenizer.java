// Stand-in for the Nachos library's ChipTokenizer (nachos, which no registry here serves), holding
// only what the project's chip terminator handler (terminator/DefaultChipTerminatorHandler) and
// validator (validator/ChipValidator) call: finding a token's bounds in the text and turning
// tokens into chips.
package com.torledex.nachos.tokenizer;

import android.text.Editable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ChipTokenizer {

    /**
     * @return the index where the token holding the cursor starts
     */
    int findTokenStart(@NonNull CharSequence text, int cursor);

    /**
     * @return the index where the token holding the cursor ends
     */
    int findTokenEnd(@NonNull CharSequence text, int cursor);

    /**
     * @return the token's text made into a chip carrying the data
     */
    @NonNull
    CharSequence terminateToken(@NonNull CharSequence text, @Nullable Object data);

    /**
     * Makes every token of the text not yet a chip into one.
     */
    void terminateAllTokens(@NonNull Editable text);
}
