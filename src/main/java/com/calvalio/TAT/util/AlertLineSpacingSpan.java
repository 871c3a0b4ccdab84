package com.calvalio.TAT.util;

import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.LineHeightSpan;

final class AlertLineSpacingSpan implements LineHeightSpan {
    @SuppressWarnings("UnusedAssignment")
    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        Spanned spanned = (Spanned) text;
        int start1 = spanned.getSpanStart(this);
        int end1 = spanned.getSpanEnd(this);

        // Raw pixel values, not dp. Only the span's end line grows, by 14px below the text.
        int header1 = 0;
        int footer1 = 14;

        if(start == start1) {
            fm.ascent += header1;
            fm.top += header1;
        }if(end == end1) {
            fm.descent += footer1;
            fm.bottom += footer1;
        }
    }
}
