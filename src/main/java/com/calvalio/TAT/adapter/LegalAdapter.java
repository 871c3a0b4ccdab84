/*
 * Rows come from addItems in the order given. getView reuses a recycled two-line row, puts the
 * feed name on the first line, builds the second from the licence, link and date, and then turns
 * web addresses in it into tappable links.
 */
package com.calvalio.TAT.adapter;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.cpp.LegalItem;

import java.text.DateFormat;

/**
 * Licence rows of the legal screen: the feed's name, then its licence, its licence link and the
 * date its data was updated, where it has them.
 */
public class LegalAdapter extends ArrayAdapter<LegalItem> {

    /**
     * Not final: setContext replaces the context used for inflating rows and reading strings, so
     * it must still be usable whenever getView runs.
     */
    private Context context;

    public LegalAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Each add goes through ArrayAdapter, which by default tells the list to redraw after every
     * item.
     */
    public void addItems(LegalItem[] items) {
        for (LegalItem item : items) {
            super.add(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        LegalItem item = super.getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getFeedName());

        // A null licence leaves the text empty at first, so a row with only a link reads a line
        // break followed by the link.
        StringBuilder text = new StringBuilder(item.getLicense() == null ? "" : item.getLicense());
        // Only a web address is a link; the Play services row names no page.
        if (item.getLicenseURL() != null && item.getLicenseURL().startsWith("http")) {
            text.append('\n').append(item.getLicenseURL());
        }
        // The date is written in the default locale's medium date style.
        if (item.getDate() != null) {
            text.append('\n').append(context.getString(R.string.updated_on_date, DateFormat.getDateInstance().format(item.getDate())));
        }
        TextView license = (TextView) convertView.findViewById(android.R.id.text2);
        license.setText(text);
        Linkify.addLinks(license, Linkify.WEB_URLS);
        return convertView;
    }
}
