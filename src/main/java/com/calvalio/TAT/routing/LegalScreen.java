/*
 * Shows the app's legal notices in a list: once the view exists, an adapter is bound to the legal
 * list and the loader is started, and each finished load replaces the list contents. A Google Play
 * Services notice is appended after the loaded items when the activity reports Play services as
 * available.
 */
package com.calvalio.TAT.routing;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.calvalio.TAT.BaseScreenFragment;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.LegalAdapter;
import com.calvalio.TAT.loader.LegalItemLoader;
import com.calvalio.TAT.model.cpp.LegalItem;

public class LegalScreen extends BaseScreenFragment implements LoaderManager.LoaderCallbacks<LegalItem[]> {

    private LegalAdapter adapter;

    public LegalScreen() {
        super(TransitScreen.LEGAL_SCREEN);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new LegalAdapter(super.getActivity());
        adapter.setContext(super.getActivity());
        ListView listView = (ListView) view.findViewById(R.id.legal_list);
        listView.setAdapter(adapter);
        // restartLoader, rather than initLoader, discards any earlier loader with this id, so each
        // new view runs a fresh load into the freshly created adapter.
        super.getLoaderManager().restartLoader(R.id.loader_legal, null, this);
    }

    @Override
    public Loader<LegalItem[]> onCreateLoader(int id, Bundle args) {
        return new LegalItemLoader(super.getActivity());
    }

    @Override
    public void onLoadFinished(Loader<LegalItem[]> loader, LegalItem[] data) {
        // Clearing first keeps a repeated load from duplicating entries; with null data the list
        // ends up holding only the optional Play entry.
        adapter.clear();
        if (data != null)
            adapter.addItems(data);

        if (TransitActivity.playServicesAvailable) {
            // The Play notice text is built from a string resource with the app name filled in.
            LegalItem play = new LegalItem("Google Play Services", super.getString(R.string.play_license, super.getString(R.string.app_name)), "play", 0);
            play.setDate(null);
            adapter.add(play);
        }
    }

    @Override
    public void onLoaderReset(Loader<LegalItem[]> loader) {
    }
}
