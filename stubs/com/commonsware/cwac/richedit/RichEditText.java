// Stand-in for the CWAC RichEditText library (com.commonsware.cwac:richedit), which no registry here
// serves: an EditText that applies bold, italic and underline to its selection and reports the
// effects under the selection. Its text stays an ordinary Editable, which callers store with
// Html.toHtml and load with Html.fromHtml.
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

public class RichEditText extends AppCompatEditText {

    public static final Effect<Boolean> BOLD = new StyleEffect(Typeface.BOLD);
    public static final Effect<Boolean> ITALIC = new StyleEffect(Typeface.ITALIC);
    public static final Effect<Boolean> UNDERLINE = new UnderlineEffect();

    private static final Effect<?>[] EFFECTS = {BOLD, ITALIC, UNDERLINE};

    private OnSelectionChangedListener selectionChangedListener;

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Applies the effect with the value to the current selection.
     */
    public <T> void applyEffect(Effect<T> effect, T value) {
        effect.applyToSelection(this, value);
    }

    /**
     * @return whether the effect is found in the current selection
     */
    public boolean hasEffect(Effect<?> effect) {
        return effect.existsInSelection(this);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        // Called from the superclass constructor too, before the listener can be set.
        if (selectionChangedListener != null) {
            List<Effect<?>> effects = new ArrayList<>();
            for (Effect<?> effect : EFFECTS) {
                if (effect.existsInSelection(this)) {
                    effects.add(effect);
                }
            }
            selectionChangedListener.onSelectionChanged(start, end, effects);
        }
    }

    /**
     * Told of each selection change, with the effects found in the new selection.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int start, int end, List<Effect<?>> effects);
    }
}
