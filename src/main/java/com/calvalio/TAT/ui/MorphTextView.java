/*
 * Replaces a text by animating the character diff between the old and new strings. For a moment
 * the view shows kept, deleted and inserted characters together, with deletions and insertions
 * marked by MorphTextSpan, whose progress rises from 0 to 1 over 250 ms; then it swaps in the
 * plain new text. sourceText holds the last text passed to setText, which is both the base for the
 * next diff and what stays once the animation ends.
 */
package com.calvalio.TAT.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.calvalio.TAT.util.DiffMatchPatch;
import com.calvalio.TAT.util.DiffPiece;

import java.util.LinkedList;

public class MorphTextView extends TextView {
    private CharSequence sourceText;
    private SpannableString spannable;
    private LinearInterpolator interpolator;

    private long duration;
    private long startTime;
    private boolean animating = false;

    public MorphTextView(Context context) {
        super(context);
        init();
    }

    public MorphTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MorphTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public MorphTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Without a previous or new text, the new one is set directly with no animation.
        if (sourceText != null && text != null) {
            DiffMatchPatch dmp = new DiffMatchPatch();
            // A call made during an animation diffs against the last requested text, not the
            // combined text on screen.
            LinkedList<DiffPiece> diff = dmp.diff(sourceText.toString(), text.toString());

            StringBuilder builder = new StringBuilder();

            for (DiffPiece p : diff) {
                builder.append(p.text);
            }

            spannable = new SpannableString(builder.toString());

            int offset = 0;

            // For example, a diff of EQUAL "c", DELETE "a", INSERT "u", EQUAL "t" builds "caut"
            // with a delete span over 1 to 2 and an insert span over 2 to 3.
            for (DiffPiece piece : diff) {
                if (piece.operation != DiffMatchPatch.Operation.EQUAL) {
                    spannable.setSpan(new MorphTextSpan(this, piece.operation == DiffMatchPatch.Operation.INSERT), offset, offset + piece.text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                offset += piece.text.length();
            }

            super.setText(spannable, BufferType.SPANNABLE);

            animating = true;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            super.setText(text, BufferType.NORMAL);
        }

        sourceText = text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (animating) {
            long currentTime = AnimationUtils.currentAnimationTimeMillis();
            long elapsedTime = currentTime - startTime;

            MorphTextSpan[] spans = spannable.getSpans(0, spannable.length(), MorphTextSpan.class);
            for (MorphTextSpan span : spans) {
                // Linear in time and capped at 1, e.g. 100 ms into 250 ms gives 0.4.
                float progress = Math.min(1, interpolator.getInterpolation((float) elapsedTime / duration));
                span.setProgress(progress);
            }

            if (elapsedTime < duration) {
                ViewCompat.postInvalidateOnAnimation(this);
            } else {
                animating = false;
                // Calling super skips the diff in this class, so the final swap starts no new
                // animation and drops the deleted characters.
                super.setText(sourceText, BufferType.NORMAL);
            }
        }
    }

    private void init() {
        interpolator = new LinearInterpolator();
        duration = 250L;
    }
}
