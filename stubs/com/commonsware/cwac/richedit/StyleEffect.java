// Stand-in for the CWAC RichEditText library (com.commonsware.cwac:richedit), which no registry here
// serves: bold and italic, kept as StyleSpans.
package com.commonsware.cwac.richedit;

import android.text.style.StyleSpan;

class StyleEffect extends SpanEffect {

    private final int style;

    /**
     * @param style Typeface.BOLD or Typeface.ITALIC
     */
    StyleEffect(int style) {
        this.style = style;
    }

    @Override
    boolean isEffectSpan(Object span) {
        return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == style;
    }

    @Override
    Object newSpan() {
        return new StyleSpan(style);
    }
}
