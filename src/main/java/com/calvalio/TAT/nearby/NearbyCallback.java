/*
 * Host contract for nearby rows: expanding or collapsing a row's detail list (expandItem returns
 * it for animation), supplying the current placemark, and navigating from a fragment to a service
 * screen.
 */
package com.calvalio.TAT.nearby;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.Placemark;

public interface NearbyCallback {

    ListView expandItem(View row, NearbyService data, boolean showRealtime);

    ListView collapseItem(View row, NearbyService data, boolean showRealtime);

    Placemark getPlacemark();

    void navigateTo(Fragment fromFragment, NearbyService service, TransitScreen transitScreen);
}
