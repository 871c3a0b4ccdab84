/*
 * Supplies the pages of a dismissible tutorial sheet as list items. Each page is a pair of string
 * resource ids (title, message), and the final pair, whose title is -1, shows only a done button.
 * getView inflates or reuses a sheet, tags it with its position so matchesTag can map views back
 * to pages, and fills in the text, inline images and text sizes. Clicking done records the
 * dismissal, marks the nearby tutorial as seen and collapses the root view.
 */
package com.calvalio.TAT.adapter;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NearbyRouteLoader;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.ViewAnimations;

import java.util.ArrayList;
import java.util.List;

public class TutorialAdapter extends WeightedAdapter implements View.OnClickListener {

    private final Context context;
    /**
     * The container that onClick collapses when the done button is pressed.
     */
    private final View rootView;

    /**
     * Ordered pages; a page's list position is its index for view tags, item ids and indexOf.
     */
    private List<Pair<Integer, Integer>> pages = new ArrayList<Pair<Integer, Integer>>();

    public TutorialAdapter(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        // Clears any minimum height, so the root view's height has no floor above zero.
        this.rootView.setMinimumHeight(0);

        pages.add(new Pair<Integer, Integer>(
                R.string.tutorial_title1,
                R.string.tutorial_subtitle1));
        pages.add(new Pair<Integer, Integer>(
                R.string.tutorial_title2,
                R.string.tutorial_subtitle2));
        pages.add(new Pair<Integer, Integer>(
                R.string.tutorial_title3,
                R.string.tutorial_subtitle3));
        pages.add(new Pair<Integer, Integer>(
                R.string.tutorial_title4,
                R.string.tutorial_subtitle4));
        pages.add(new Pair<Integer, Integer>(
                R.string.tutorial_title5,
                R.string.tutorial_subtitle5));
        pages.add(new Pair<Integer, Integer>(
                R.string.tutorial_title6,
                R.string.tutorial_subtitle6));
        // Sentinel page: a title of -1 marks the closing page, which getView renders as the done
        // button alone.
        pages.add(new Pair<Integer, Integer>(
                -1,
                R.string.got_it));
    }

    @Override
    public boolean matchesTag(View view, Object object) {
        // Expects views built by getView, whose tag holds the position as an Integer, so its
        // string form parses back to that number.
        return Integer.parseInt(view.getTag().toString()) == indexOf(object);
    }

    @Override
    public int indexOf(Object object) {
        // Pair.equals compares both members, so any pair holding the same two ids matches.
        // Non-Pair objects, and pairs not in the list, give -1.
        return object instanceof Pair ? pages.indexOf(object) : -1;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<Integer, Integer> strings = pages.get(position);

        // Reuses a recycled sheet when one is passed in. Text and visibility are set again below
        // on each call, so nothing from a previous page carries over.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.tutorial_sheet, parent, false);
        }

        // Boxed to an Integer; matchesTag parses it back.
        convertView.setTag(position);

        String tutorialTitle = TransitLib.getInstance(context).getTutorialTitle();

        TextView tutorialTitleText = (TextView) convertView.findViewById(R.id.tutorial_title);
        TextView tutorialMessageText = (TextView) convertView.findViewById(R.id.tutorial_message);
        Button tutorialDoneButton = (Button) convertView.findViewById(R.id.tutorial_done);

        // Unboxes the title id. The two image pages need a spanned message; every other page takes
        // plain text.
        switch (strings.first) {
            case -1:
                break;
            case R.string.tutorial_title5:
            {
                // The placeholder "<IMG>" is formatted into the message and then replaced by an
                // image; it is 5 characters long, hence imageStart + 5. If the string lacks it,
                // imageStart is -1 and setSpan fails.
                String string = context.getString(strings.second, "<IMG>");
                int imageStart = string.indexOf("<IMG>");
                SpannableString span = new SpannableString(string);
                span.setSpan(
                        new ImageSpan(context, R.drawable.tutorial_image_realtime, ImageSpan.ALIGN_BASELINE),
                        imageStart, imageStart + 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                tutorialTitleText.setText(strings.first);
                tutorialMessageText.setText(span);
                break;
            }
            // Same steps as the page above, but with the overflow image.
            case R.string.tutorial_title6:
            {
                String string = context.getString(strings.second, "<IMG>");
                int imageStart = string.indexOf("<IMG>");
                SpannableString span = new SpannableString(string);
                span.setSpan(
                        new ImageSpan(context, R.drawable.tutorial_image_overflow, ImageSpan.ALIGN_BASELINE),
                        imageStart, imageStart + 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                tutorialTitleText.setText(strings.first);
                tutorialMessageText.setText(span);
                break;
            }
            default:
                // For the first page, this plain title is replaced below by a formatted one.
                tutorialTitleText.setText(strings.first);
                tutorialMessageText.setText(strings.second);
                break;
        }

        // The closing page hides both texts and shows only the button; every other page does the
        // reverse.
        if (strings.first == -1) {
            tutorialTitleText.setVisibility(View.GONE);
            tutorialMessageText.setVisibility(View.GONE);
            tutorialDoneButton.setVisibility(View.VISIBLE);
        } else {
            tutorialTitleText.setVisibility(View.VISIBLE);
            tutorialMessageText.setVisibility(View.VISIBLE);
            tutorialDoneButton.setVisibility(View.GONE);
            // The first page formats its title with the name from TransitLib and uses larger text:
            // 16/14 sp for title/message, against 14/12 sp on the other pages.
            if (strings.first == R.string.tutorial_title1) {
                tutorialTitleText.setText(context.getString(strings.first, tutorialTitle));
                tutorialTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tutorialMessageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                tutorialTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tutorialMessageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
        }

        // Set on every sheet, though the button is visible only on the closing page.
        tutorialDoneButton.setOnClickListener(this);
        return convertView;
    }

    /**
     * Logs the dismissal to analytics, marks the nearby tutorial as seen, then collapses the whole
     * tutorial root.
     */
    @Override
    public void onClick(View v) {
        AnalyticsTracker.getInstance(context).trackAction(R.string.stats_tutorial, R.string.stats_tutorial_dismiss);
        NearbyRouteLoader.setHasSeenNearbyTutorial();
        ViewAnimations.collapse(rootView, true);
    }
}
