/*
 * Binds the tutorial cell: a pager of tutorial pages with a page indicator beneath it. The current
 * page is held in a static field shared by every instance, so a cell that is rebound or recreated
 * returns to the page last selected. Page changes update the indicator, hide it on the last page
 * and record start and end analytics events.
 */
package com.calvalio.TAT.nearby;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Adapter;
import android.widget.ImageView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.adapter.TutorialAdapter;
import com.calvalio.TAT.model.cpp.NearbyTutorial;
import com.calvalio.TAT.ui.PageChangeListener;
import com.calvalio.TAT.ui.PageIndicatorDrawable;
import com.calvalio.TAT.ui.ViewPager;
import com.calvalio.TAT.util.AnalyticsTracker;

public class NearbyTutorialAdapter extends NearbyItemAdapter<NearbyTutorial> {
    /**
     * Static, so the selected page survives new adapter instances and new cells.
     */
    static int currentPage = 0;

    public NearbyTutorialAdapter(Context context, Adapter tutorials) {
        super(context, tutorials);
    }

    @Override
    public void bindView(View view, int position, final NearbyTutorial tutorial) {
        // Sets the row height from the tutorial's cell height. A new indicator and a new pager
        // adapter are built on each bind.
        float height = getCellHeightInPixels(tutorial);
        LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) height;
        final ViewPager pager = (ViewPager) view.findViewById(R.id.tutorial_pager);
        final ImageView pagination = (ImageView) view.findViewById(R.id.tutorial_pagination);
        final PageIndicatorDrawable indicator = new PageIndicatorDrawable(getContext());
        pagination.setImageDrawable(indicator);
        pager.setAdapter(new TutorialAdapter(getContext(), view));
        pager.setCurrentItem(currentPage);
        indicator.setIndicator(pager.getAdapter().getCount(), currentPage, tutorial.getTextColor());
        pager.setOnPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                currentPage = index;
                indicator.setIndicator(pager.getAdapter().getCount(), index, tutorial.getTextColor());
                // On the last page the indicator is made INVISIBLE, which keeps its space, and the
                // end event is recorded. For example, with 4 pages this happens at index 3.
                if (index == pager.getAdapter().getCount() - 1) {
                    pagination.setVisibility(View.INVISIBLE);
                    AnalyticsTracker.getInstance(getContext()).trackAction(R.string.stats_tutorial, R.string.stats_tutorial_end);
                } else {
                    pagination.setVisibility(View.VISIBLE);
                }
                // Reaching the second page (index 1) counts as starting the tutorial, and this
                // fires again each time the user returns to that page.
                if (index == 1) {
                    AnalyticsTracker.getInstance(getContext()).trackAction(R.string.stats_tutorial, R.string.stats_tutorial_start);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int index, float offset, int offsetPixels) {
            }
        });
    }

    @Override
    public void rebindView(View view, int position, NearbyTutorial nearbyTutorial) {
    }

    @Override
    public void onClick(View view) {
    }
}
