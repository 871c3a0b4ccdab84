/*
 * Passes every change of its text to the filter of the Filterable adapter given by setAdapter, so
 * the suggestions follow the typing. setQuery can change the text without filtering, through a
 * flag that onTextChanged reads.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Filterable;

import com.calvalio.TAT.model.cpp.Placemark;

/**
 * Search field that filters its suggestion adapter with the text as the user types; text set in
 * code through setQuery or setText(Placemark) does not filter.
 */
public class SuggestionTextView extends EditText {

    private Filterable adapter;
    private boolean filtering = true;

    public SuggestionTextView(Context context) {
        super(context);
    }

    public SuggestionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(Filterable adapter) {
        this.adapter = adapter;
    }

    /**
     * onTextChanged runs during setText and reads the flag; resetting it to true afterwards makes
     * later typing filter again.
     */
    public void setQuery(boolean filter, String query) {
        filtering = filter;
        setText(query);
        filtering = true;
    }

    public void setText(Placemark placemark) {
        // A null placemark clears the field.
        setQuery(false, placemark != null ? placemark.getName() : "");
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Nothing filters before setAdapter is called.
        if (adapter != null && filtering) {
            adapter.getFilter().filter(text);
        }
    }
}
