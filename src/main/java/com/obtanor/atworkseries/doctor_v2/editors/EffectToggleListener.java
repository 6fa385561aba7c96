package com.obtanor.atworkseries.doctor_v2.editors;

import android.view.View;

import com.commonsware.cwac.richedit.Effect;
import com.commonsware.cwac.richedit.RichEditText;

public class EffectToggleListener implements View.OnClickListener {

    private Effect<Boolean> effect;
    private RichEditText editor;

    public EffectToggleListener(RichEditText editor, Effect<Boolean> effect) {
        this.editor = editor;
        this.effect = effect;
    }

    /**
     * With an effect, the state read back from the editor is inverted and applied. A null effect
     * passes false for each of RichEditText.BOLD, UNDERLINE and ITALIC.
     */
    @Override
    public void onClick(View view) {
        try {
            if (effect != null) {
                editor.applyEffect(effect, !editor.hasEffect(effect));
            } else {
                editor.applyEffect(RichEditText.BOLD, false);
                editor.applyEffect(RichEditText.UNDERLINE, false);

                editor.applyEffect(RichEditText.ITALIC, false);
            }
        } catch (Exception e) {
            // failures while applying an effect are ignored
        }
    }
}
