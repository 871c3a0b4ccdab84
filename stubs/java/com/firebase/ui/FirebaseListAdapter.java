package com.firebase.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old FirebaseUI FirebaseListAdapter (not served): keeps the children of a
 * Firebase query in query order and binds each, read as the model class, into a row layout.
 */
public abstract class FirebaseListAdapter extends BaseAdapter {
    private final Activity activity;
    private final Class<? extends FirebaseModel> modelClass;
    private final int modelLayout;
    private final Query query;
    private final List<DataSnapshot> snapshots = new ArrayList<>();
    private final ChildEventListener listener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            snapshots.add(indexAfter(previousChildName), snapshot);
            notifyDataSetChanged();
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            snapshots.set(indexOf(snapshot.getKey()), snapshot);
            notifyDataSetChanged();
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            snapshots.remove(indexOf(snapshot.getKey()));
            notifyDataSetChanged();
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            snapshots.remove(indexOf(snapshot.getKey()));
            snapshots.add(indexAfter(previousChildName), snapshot);
            notifyDataSetChanged();
        }

        // Cancellation is ignored here; the library's adapter logs it.
        @Override
        public void onCancelled(FirebaseError error) {
        }
    };

    public FirebaseListAdapter(Activity activity, Class<? extends FirebaseModel> modelClass, int modelLayout, Query query) {
        this.activity = activity;
        this.modelClass = modelClass;
        this.modelLayout = modelLayout;
        this.query = query;
        query.addChildEventListener(listener);
    }

    /**
     * Stops listening to the query.
     */
    public void cleanup() {
        query.removeEventListener(listener);
        snapshots.clear();
    }

    private int indexOf(String key) {
        for (int i = 0; i < snapshots.size(); i++) {
            if (snapshots.get(i).getKey().equals(key))
                return i;
        }
        throw new IllegalArgumentException("Key not found: " + key);
    }

    private int indexAfter(String previousChildName) {
        return previousChildName == null ? 0 : indexOf(previousChildName) + 1;
    }

    @Override
    public int getCount() {
        return snapshots.size();
    }

    /**
     * The child read as the model class, carrying its key.
     */
    @Override
    public Object getItem(int position) {
        DataSnapshot snapshot = snapshots.get(position);
        FirebaseModel model = snapshot.getValue(modelClass);
        // Also sets the key on the model, which the library's adapter does not do.
        model.setFirebaseKey(snapshot.getKey());
        return model;
    }

    @Override
    public long getItemId(int position) {
        return snapshots.get(position).getKey().hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = activity.getLayoutInflater().inflate(modelLayout, parent, false);
        populateView(position, view, (FirebaseModel) getItem(position));
        return view;
    }

    protected abstract void populateView(int position, View view, FirebaseModel model);
}
