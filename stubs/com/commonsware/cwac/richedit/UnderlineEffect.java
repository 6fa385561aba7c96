// Stand-in for the CWAC RichEditText library (com.commonsware.cwac:richedit), which no registry here
// serves: underline, kept as UnderlineSpans.
package com.commonsware.cwac.richedit;

import android.text.style.UnderlineSpan;

class UnderlineEffect extends SpanEffect {

    @Override
    boolean isEffectSpan(Object span) {
        // Subclasses (such as spell-check spans) are no user underline.
        return span != null && span.getClass() == UnderlineSpan.class;
    }

    @Override
    Object newSpan() {
        return new UnderlineSpan();
    }
}
