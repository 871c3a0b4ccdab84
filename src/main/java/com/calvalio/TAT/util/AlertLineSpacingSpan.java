/*
 * Adds extra space below the line on which this span ends; the amount added to the ascent of its
 * first line is zero.
 */
package com.calvalio.TAT.util;

import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.LineHeightSpan;

final class AlertLineSpacingSpan implements LineHeightSpan {
    @SuppressWarnings("UnusedAssignment")
    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        Spanned spanned = (Spanned) text;
        int spanStart = spanned.getSpanStart(this);
        int spanEnd = spanned.getSpanEnd(this);

        int extraAscent = 0;
        // Raw pixels, not dips: 14 is added to descent and bottom only when the line ends exactly
        // at the span end.
        int extraDescent = 14;

        if(start == spanStart) {
            fm.ascent += extraAscent;
            fm.top += extraAscent;
        }if(end == spanEnd) {
            fm.descent += extraDescent;
            fm.bottom += extraDescent;
        }
    }
}
