/*
 * An EditText that keeps the cursor at the end of its text, so the user can neither place it
 * elsewhere nor select a range.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FixedCursorEditText extends EditText {
    public FixedCursorEditText(Context context) {
        super(context);
    }

    public FixedCursorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedCursorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        // Any other selection is replaced by a caret at the end, e.g. a tap at index 1 in "abc"
        // becomes 3,3. That setSelection call comes back here with matching values and then
        // reaches super.
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            setSelection(text.length(), text.length());
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }
}
