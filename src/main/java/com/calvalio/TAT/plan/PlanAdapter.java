/*
 * Lists Plan items with one pbsc_cell_plan row each, showing the plan name and its price formatted
 * by formatPrice. Each row's background is tinted with the colour set through setTint. addPlans
 * appends plans in bulk and raises a single change notification.
 */
package com.calvalio.TAT.plan;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.pbsc.Plan;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;

public class PlanAdapter extends ArrayAdapter<Plan> {

    private int tint;

    /**
     * The tint is applied only in getView, so rows already drawn keep their old tint until they
     * are redrawn.
     */
    public void setTint(int tint) {
        this.tint = tint;
    }

    public PlanAdapter(Context context) {
        super(context, R.layout.pbsc_cell_plan, new ArrayList<Plan>());
    }

    /**
     * Uses the default locale's currency format with its symbol replaced by "$" when the format is
     * a DecimalFormat. At least two decimals are kept, then a ".00" is removed: 12.0 gives "$12",
     * while 12.5 stays "$12.50".
     */
    public static String formatPrice(double price) {
        NumberFormat currencyInstance = NumberFormat.getCurrencyInstance();
        currencyInstance.setMinimumFractionDigits(2);
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setCurrencySymbol("$");
        if (currencyInstance instanceof DecimalFormat) {
            ((DecimalFormat) currencyInstance).setDecimalSeparatorAlwaysShown(false);
            ((DecimalFormat) currencyInstance).setDecimalFormatSymbols(decimalFormatSymbols);
        }
        return currencyInstance.format(price).replace(".00", "");
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; a new row is inflated only when there is none to reuse.
        if (convertView == null)
            convertView = LayoutInflater.from(super.getContext()).inflate(R.layout.pbsc_cell_plan, parent, false);

        Plan plan = super.getItem(position);
        TextView planNameText = (TextView) convertView.findViewById(R.id.plan_name);
        planNameText.setText(plan.getName());
        TextView planPriceText = (TextView) convertView.findViewById(R.id.plan_price);
        planPriceText.setText(formatPrice(plan.getPrice()));
        // Rows without a background are left untinted.
        if (convertView.getBackground() != null)
            convertView.getBackground().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        return convertView;
    }

    public void addPlans(Collection<? extends Plan> plans) {
        // Auto-notify is off during the loop so each add does not trigger a refresh. It is then
        // turned back on and one notifyDataSetChanged is sent, even for an empty collection.
        super.setNotifyOnChange(false);
        for (Plan plan : plans) {
            super.add(plan);
        }
        super.setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }
}
