// Stand-in for the CWAC RichEditText library (com.commonsware.cwac:richedit), which no registry here
// serves: the on/off effects kept as spans of the editor's text (StyleSpan, UnderlineSpan), so that
// Html.toHtml writes them as <b>, <i> and <u> and Html.fromHtml reads them back.
package com.commonsware.cwac.richedit;

import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class SpanEffect extends Effect<Boolean> {

    /** @return whether the span is one this effect made or reads */
    abstract boolean isEffectSpan(Object span);

    /** @return a new span carrying this effect */
    abstract Object newSpan();

    @Override
    boolean existsInSelection(RichEditText editor) {
        Editable text = editor.getText();
        if (text == null) {
            return false;
        }
        TextSelection selection = new TextSelection(editor);
        if (selection.start < 0) {
            // No cursor in the text.
            return false;
        }
        if (selection.start == selection.end) {
            // The cursor carries the effect when a span reaches it and extends over typed text,
            // or when a span covers the character before it.
            for (Object span : spansIn(text, selection.start, selection.end)) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                int flags = text.getSpanFlags(span) & Spanned.SPAN_POINT_MARK_MASK;
                boolean grows = flags == Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        || flags == Spanned.SPAN_INCLUSIVE_INCLUSIVE;
                if ((start < selection.start && end > selection.start)
                        || (end == selection.start && grows)) {
                    return true;
                }
            }
            return false;
        }
        // A range has the effect only when its spans cover every character of it.
        List<int[]> ranges = new ArrayList<>();
        for (Object span : spansIn(text, selection.start, selection.end)) {
            ranges.add(new int[]{text.getSpanStart(span), text.getSpanEnd(span)});
        }
        Collections.sort(ranges, (a, b) -> Integer.compare(a[0], b[0]));
        int covered = selection.start;
        for (int[] range : ranges) {
            if (range[0] > covered) {
                return false;
            }
            covered = Math.max(covered, range[1]);
            if (covered >= selection.end) {
                return true;
            }
        }
        return covered >= selection.end;
    }

    @Override
    Boolean valueInSelection(RichEditText editor) {
        return existsInSelection(editor);
    }

    @Override
    void applyToSelection(RichEditText editor, Boolean value) {
        Editable text = editor.getText();
        if (text == null) {
            return;
        }
        TextSelection selection = new TextSelection(editor);
        int start = selection.start;
        int end = selection.end;
        if (start < 0) {
            // No cursor in the text.
            return;
        }

        if (value != null && value) {
            // Joins the selection with the spans it touches into one span.
            int newStart = start;
            int newEnd = end;
            for (Object span : spansIn(text, start, end)) {
                newStart = Math.min(newStart, text.getSpanStart(span));
                newEnd = Math.max(newEnd, text.getSpanEnd(span));
                text.removeSpan(span);
            }
            // Text typed at the end of the span takes the effect too.
            int flags = newStart == newEnd ? Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    : Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
            text.setSpan(newSpan(), newStart, newEnd, flags);
        } else {
            // Cuts the selection out of each span, keeping the parts before and after it.
            for (Object span : spansIn(text, start, end)) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                int flags = text.getSpanFlags(span);
                text.removeSpan(span);
                if (spanStart < start) {
                    // Text typed at the cut does not take the effect.
                    text.setSpan(newSpan(), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (spanEnd > end) {
                    text.setSpan(newSpan(), end, spanEnd, flags);
                }
            }
        }
    }

    /**
     * @return the spans of this effect that overlap or touch [start, end], leaving out the input
     * method's composing spans
     */
    private List<Object> spansIn(Spannable text, int start, int end) {
        List<Object> result = new ArrayList<>();
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (isEffectSpan(span)
                    && (text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) == 0) {
                result.add(span);
            }
        }
        return result;
    }
}
