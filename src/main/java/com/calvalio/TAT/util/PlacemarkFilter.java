/*
 * Supplies the rows of a place-search suggestion list as an Android Filter feeding a
 * SearchSuggestionAdapter. An empty query shows stored search history, the current location and
 * any address-like clipboard text. A typed query merges matching history, the first stop results
 * from TransitLib and, when a network was up, a later PlacemarkSearchTask reply. decorateResults
 * then inserts section titles, renames nearby favorites and drops duplicates. publishResults or
 * the search callback hand the list to the adapter and keep it in lastResults. The query, history
 * and lastResults fields carry state between these steps, so history loaded by an empty query is
 * reused by later typed searches.
 */
package com.calvalio.TAT.util;

import static com.calvalio.TAT.model.cpp.Placemark.LocationType.GOOGLE_RESULT;
import static com.calvalio.TAT.model.cpp.Placemark.LocationType.REAL;
import static com.calvalio.TAT.model.cpp.Placemark.LocationType.SEARCH_PLACEHOLDER;
import static com.calvalio.TAT.model.cpp.Placemark.LocationType.TITLE;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.ClipboardManager;
import android.widget.Filter;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.R;
import com.calvalio.TAT.adapter.SearchSuggestionAdapter;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.RoutePlacemark;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.Placemark.FavoriteType;
import com.calvalio.TAT.model.cpp.Placemark.LocationType;
import com.calvalio.TAT.model.cpp.SearchResults;
import com.calvalio.TAT.service.Callback;
import com.calvalio.TAT.service.PlacemarkSearchTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlacemarkFilter extends Filter {
    private Context context;
    SearchSuggestionAdapter adapter;
    /**
     * Last constraint given to performFiltering. updateAdapter reads its length, and the search
     * callback compares its own text against it.
     */
    private CharSequence query;
    private Placemark currentLocation;
    /**
     * Loaded only by an empty query. Until then, typed searches make no history matches and
     * isInHistory always answers false.
     */
    private List<Placemark> history = null;
    private boolean showRoutes;
    /**
     * Starts at 0,0, which hasLocation treats as no location until setLocation supplies a nonzero
     * latitude.
     */
    private LatLng location;
    /**
     * The decorated list shown most recently, which updateAdapter replays for queries longer than
     * one character.
     */
    private List<Placemark> lastResults = null;
    private boolean showingRecent = false;
    /**
     * Read once here. searchPlacemarks starts the online search only if this network was connected
     * or connecting at construction.
     */
    private NetworkInfo networkInfo;

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public PlacemarkFilter(Context context, SearchSuggestionAdapter adapter, boolean showRoutes){
        this.context = context;
        this.adapter = adapter;
        this.showRoutes = showRoutes;
        location = new LatLng(0, 0);
        ConnectivityManager cm = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null){
            networkInfo = cm.getActiveNetworkInfo();
        }
    }

    public void setCurrentLocation(Placemark loc){
        currentLocation = loc;
    }

    /**
     * The constructor sets location to 0,0, so currentLocation is consulted only after
     * setLocation(null).
     */
    public LatLng getLocation(){
        if(location != null) return location;
        return currentLocation.getLatLng();
    }

    /**
     * Refreshes the adapter on the calling thread from the last query. A query of zero or one
     * characters is filtered again, while a longer one redecorates lastResults without searching.
     * query must have been set by an earlier performFiltering. With a longer query and no
     * lastResults, nothing changes.
     */
    public void updateAdapter(){
        FilterResults results = new FilterResults();
        if(query.length() <= 1){
            results = performFiltering(query);
            adapter.clear();
            if (results != null && results.count > 0){
                //noinspection unchecked
                adapter.addPlacemarks((List<Placemark>) results.values);
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetInvalidated();
            }
        } else if(lastResults != null){
            adapter.clear();
            // Title rows already in lastResults are not copied, because decorateResults skips
            // TITLE entries. The titles are rebuilt from the remaining rows.
            List<Placemark> decorated = decorateResults(lastResults);
            results.values = decorated;
            results.count = decorated.size();
            if (results != null && results.count > 0){
                //noinspection unchecked
                adapter.addPlacemarks((List<Placemark>) results.values);
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Runs on the filter's worker thread. Whatever path is taken, the rows returned are always
     * passed through decorateResults.
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Stored before any work, so a later search reply can tell whether its text is still the
        // current query.
        query = constraint;
        FilterResults filterResults = new FilterResults();

        List<Placemark> placemarks;
        // With an empty query, history is shown up to about five entries past the first normal
        // recent item. subList's end is exclusive: the trailing "locations" title that
        // loadHistory adds with the lines is left out, and nothing else.
        if(constraint == null || constraint.length() < 1){
            // History is reloaded on every empty query and kept in the field for later typed
            // searches.
            history = loadHistory();
            int last = showRoutes && hasLocation() ? history.size() - 1 : history.size();
            // If no normal recent entry exists, every row up to last is shown.
            int end = last;
            for(int i=0; i<history.size(); i++){
                if(history.get(i).getLocationType() == LocationType.RECENT && history.get(i).getFavoriteType() == FavoriteType.NORMAL){
                    // Example: with ten rows, last = 10 and the first normal recent row at index
                    // 3, end = min(10, 8) = 8, so rows 0 through 7 are shown.
                    end = Math.min(last, i + 5);
                    break;
                }
            }
            // This is a view over history. decorateResults builds new lists but may rename and
            // retype the same Placemark objects.
            placemarks = history.subList(0, end);
            showingRecent = true;
        } else {
            // Searched synchronously. A network reply may later replace the adapter contents
            // through the search callback.
            placemarks = searchPlacemarks(constraint.toString());
            showingRecent = false;
        }
        if(placemarks != null){
            placemarks = decorateResults(placemarks);
            filterResults.values = placemarks;
            filterResults.count = placemarks.size();
        }
        return filterResults;
    }

    /**
     * Builds the displayed list. Before the first row of each kind a title row is inserted: my
     * locations for favorites, real and placeholder rows; search results for web results; recent;
     * and stops and stations. Input should therefore arrive grouped by kind. Favorites closer than
     * 150 to the current location become current-location rows. Finally, rows that repeat an
     * earlier row are removed.
     */
    private List<Placemark> decorateResults(List<Placemark> placemarks){
        final List<Placemark> decoratedPlacemarks = new ArrayList<Placemark>();
        // Records which section titles were already added; TITLE stands for the my-locations
        // section.
        final Set<LocationType> locationAdded = new HashSet<LocationType>();
        for(Placemark placemark : placemarks){
            if(placemark.getFavoriteType() != FavoriteType.NORMAL || placemark.getLocationType() == LocationType.REAL || placemark.getLocationType() == LocationType.SEARCH_PLACEHOLDER){
                if(!locationAdded.contains(TITLE)){
                    locationAdded.add(TITLE);
                    decoratedPlacemarks.add(new Placemark(TITLE, context.getString(R.string.my_locations)));
                }
            } else if((placemark.getLocationType() == GOOGLE_RESULT || placemark.getLocationType() == LocationType.REAL) && !locationAdded.contains(GOOGLE_RESULT)){
                locationAdded.add(GOOGLE_RESULT);
                decoratedPlacemarks.add(new Placemark(TITLE, context.getString(R.string.search_results)));
            } else if(placemark.getLocationType() == LocationType.RECENT && !locationAdded.contains(LocationType.RECENT)){
                locationAdded.add(LocationType.RECENT);
                decoratedPlacemarks.add(new Placemark(TITLE, context.getString(R.string.recent)));
            } else if(placemark.getLocationType() == LocationType.SEARCH && !locationAdded.contains(LocationType.SEARCH)){
                locationAdded.add(LocationType.SEARCH);
                decoratedPlacemarks.add(new Placemark(TITLE, context.getString(R.string.stops_and_stations)));
            }
            // Incoming title rows are dropped here. Titles appended by loadHistory or
            // searchPlacemarks never reach the output; only those inserted above do.
            if(placemark.getLocationType() != TITLE){
                // A favorite row (favorite type not NORMAL) lying closer than 150 to the current
                // location, as measured by DistanceUtils, is shown as the current location
                // instead.
                if(currentLocation != null && placemark.getFavoriteType() != FavoriteType.NORMAL && DistanceUtils.distanceBetween(placemark.getLatLng(), currentLocation.getLatLng()) < 150){
                    // Stays empty for favorite types other than home and work, so the name then
                    // ends in empty parentheses.
                    String fav = "";
                    if(placemark.getFavoriteType() == FavoriteType.HOME)
                        fav = context.getString(R.string.home);
                    else if(placemark.getFavoriteType() == FavoriteType.WORK)
                        fav = context.getString(R.string.work);
                    // A row equal to currentLocation that was already added is removed, so only
                    // the renamed favorite stands for it.
                    if(decoratedPlacemarks.contains(currentLocation))
                        decoratedPlacemarks.remove(currentLocation);
                    // This changes the Placemark object itself, including an instance held in
                    // history or lastResults.
                    placemark.setName(context.getString(R.string.current_location) + " (" + fav + ")");
                    placemark.setLocationType(REAL);
                }
                decoratedPlacemarks.add(placemark);
            }
        }
        // Each row is compared with the rows after it in the unmodified list. The first later row
        // that equalsPlacemark it is removed from this copy with List.remove, and the inner loop
        // stops. Walking the original keeps indices stable while the copy shrinks.
        List<Placemark> sanitizedPlacemarks = new ArrayList<Placemark>(decoratedPlacemarks);
        for(int i=0; i<decoratedPlacemarks.size(); i++){
            Placemark p1 = decoratedPlacemarks.get(i);
            for(int j=i+1; j<decoratedPlacemarks.size(); j++){
                Placemark p2 = decoratedPlacemarks.get(j);
                if(p1.equalsPlacemark(p2)){
                    sanitizedPlacemarks.remove(p2);
                    break;
                }
            }
        }
        return sanitizedPlacemarks;
    }

    /**
     * Runs on the UI thread after performFiltering. Only a non-empty result is stored in
     * lastResults, so an empty one leaves the previous list for updateAdapter.
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.clear();
        if (results != null && results.count > 0){
            //noinspection unchecked
            lastResults = (List<Placemark>) results.values;
            adapter.addPlacemarks((List<Placemark>) results.values);
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Collects history rows whose name contains the text, ignoring case. It then adds up to four
     * stop results from TransitLib that history does not already name. When a network was up and
     * the text has two or more characters, it also starts a PlacemarkSearchTask whose rows arrive
     * later. The synchronous rows are sorted, and route rows and titles are placed around them.
     * The list is returned undecorated.
     */
    private List<Placemark> searchPlacemarks(String constraint) {
        // last search placeholder among the first stop results, shown on top
        Placemark all = null;
        final List<Placemark> placemarks = new ArrayList<Placemark>();
        SearchResults locations = null;
        // Stops are searched only when hasLocation sees a nonzero latitude. Otherwise locations
        // stays null and no stops or routes are added.
        if (hasLocation()) {
            locations = TransitLib.getInstance(context).searchStop(constraint);
        }
        if(history != null){
            for(Placemark placemark : history){
                if(placemark != null && placemark.getName() != null && placemark.getName().toLowerCase().contains(constraint.toLowerCase())){
                    placemarks.add(placemark);
                }
            }
        }
        Placemark[] stops;
        if (locations != null && (stops = locations.getPlacemarks()) != null) {
            // Only the first four stop results are examined. A placeholder among them is set aside
            // instead of listed but still uses one of the four slots.
            for (int i = 0; i < Math.min(4, stops.length); i++) {
                Placemark p = stops[i];
                if(p.getLocationType() == LocationType.SEARCH_PLACEHOLDER) {
                    all = p;
                    continue;
                }
                // A stop whose name matches a history name, ignoring case, is skipped because the
                // history row already covers it.
                if (!isInHistory(p)) {
                    placemarks.add(p);
                }
            }
        }
        if(networkInfo != null && networkInfo.isConnectedOrConnecting()){
            if(constraint.length() >= 2){
                final String searchedText = constraint;
                // The callback appends to this same local list, which by then also holds the rows
                // added below this block. The whole list is then sorted again, decorated and
                // pushed straight into the adapter, replacing lastResults.
                new PlacemarkSearchTask(context, constraint, location, history, new Callback<List<Placemark>>() {
                    @Override
                    public void onResult(List<Placemark> result) {
                        // Replies for text that no longer equals the current query are ignored.
                        if(result != null && query != null && searchedText.equals(query.toString())){
                            placemarks.addAll(result);
                            Collections.sort(placemarks);
                            List<Placemark> combinedPlacemarks = decorateResults(placemarks);
                            lastResults = combinedPlacemarks;
                            adapter.clear();
                            adapter.addPlacemarks(combinedPlacemarks);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).execute();
            }
        }
        // Sorted by Placemark's natural order before the placeholder and route rows go in at the
        // front, so those stay on top.
        Collections.sort(placemarks);
        // The placeholder is added only when at least one other row exists.
        if(all != null && placemarks.size() > 0) placemarks.add(0, all);
        if(showRoutes && locations != null && locations.getRoutes() != null){
            int i;
            // Up to three route rows take indices 0, 1 and 2, ahead of the placeholder and places.
            for (i = 0; i < Math.min(3, locations.getRoutes().length); i++) {
                placemarks.add(i, new RoutePlacemark(locations.getRoutes()[i]));
            }
            // Example: five matching routes give three route rows and, at index 3, an all-matching
            // row whose id and label carry the count 5.
            if(locations.getRoutes().length > 3){
                Placemark placemark = new Placemark();
                placemark.setId(locations.getRoutes().length);
                placemark.setName(context.getString(R.string.all_matching, placemark.getId()));
                placemark.setLocationType(LocationType.ALL_ROUTE);
                placemarks.add(i, placemark);
            }
            // decorateResults later drops this title, as it drops every incoming title row.
            placemarks.add(new Placemark(TITLE, context.getString(R.string.locations)));
        } else if(placemarks.size() == 0){
            placemarks.add(new Placemark(TITLE, context.getString(R.string.locations)));
        }
        return placemarks;
    }

    /**
     * Matches by name alone, ignoring case, against the loaded history. Answers false while
     * history is null.
     */
    private boolean isInHistory(Placemark match){
        if(history != null){
            for(Placemark placemark : history){
                if(placemark != null && match.getName().equalsIgnoreCase(placemark.getName())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the empty-query list in this order: stored search history from TransitLib, the
     * current location near the top, and any clipboard address at the end. With routes shown and a
     * location known, it also adds a browse-all-lines row at the very top and a locations title at
     * the very end.
     */
    private List<Placemark> loadHistory() {
        final List<Placemark> placemarks = new ArrayList<Placemark>();
        TransitLib transitLib = TransitLib.getInstance(context);
        Placemark[] historyPlacemarks = transitLib.getSearchHistory();
        if(historyPlacemarks != null){
            Collections.addAll(placemarks, historyPlacemarks);
        }
        if(currentLocation != null){
            // Example: history [placeholder, A] becomes [placeholder, current, A], while history
            // [A] becomes [current, A].
            if(placemarks.size() > 0 && placemarks.get(0).getLocationType() == SEARCH_PLACEHOLDER)
                placemarks.add(1, currentLocation);
            else
                placemarks.add(0, currentLocation);
        }
        Placemark clipboard =  getClipboardPlacemark();
        if(clipboard != null) placemarks.add(clipboard);
        if (showRoutes && hasLocation()) {
            Placemark allRoutes = new Placemark();
            allRoutes.setName(context.getString(R.string.browse_all_lines));
            allRoutes.setLocationType(LocationType.ALL_ROUTE);
            placemarks.add(0, allRoutes);
            placemarks.add(new Placemark(LocationType.TITLE, context.getString(R.string.locations)));
        }
        return placemarks;
    }

    /**
     * Offers the clipboard text as an address row only when it starts with digits followed by
     * whitespace, as in 12 Main St. Otherwise it returns null. The row is named Clipboard, has
     * coordinates -1, -1 and carries the text as its address.
     */
    private Placemark getClipboardPlacemark(){
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard != null && clipboard.getText() != null){
            String copy = clipboard.getText().toString();
            if(copy.matches("^[0-9]+\\s.*")){
                Placemark placemark = new Placemark("Clipboard", -1, -1);
                placemark.setLocationType(LocationType.CLIPBOARD);
                placemark.setAddress(copy);
                return placemark;
            }
        }
        return null;
    }

    private boolean hasLocation() {
        // && binds tighter than ||, so either a current location with nonzero latitude or a set
        // location with nonzero latitude counts. A latitude of exactly 0 counts as no location.
        return currentLocation != null && currentLocation.getLatitude() != 0 || location != null && location.latitude != 0;
    }
}
