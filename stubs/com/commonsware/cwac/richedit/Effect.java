// Stand-in for the CWAC RichEditText library (com.commonsware.cwac:richedit), which no registry here
// serves: Effect, one kind of formatting that a RichEditText applies to and reads from its selection.
package com.commonsware.cwac.richedit;

/**
 * One formatting effect (bold, italic, underline). T is the value the effect takes; for the
 * on/off effects it is Boolean.
 */
public abstract class Effect<T> {

    /**
     * @return whether the effect covers the editor's selection (or, with an empty selection,
     * the text at the cursor)
     */
    abstract boolean existsInSelection(RichEditText editor);

    /**
     * @return the effect's value over the editor's selection
     */
    abstract T valueInSelection(RichEditText editor);

    /**
     * Applies the value to the editor's selection.
     */
    abstract void applyToSelection(RichEditText editor, T value);
}
