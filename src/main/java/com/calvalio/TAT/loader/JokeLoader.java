/*
 * Loads one joke from the shared TransitLib instance on a worker thread, caching the result so
 * that restarts redeliver it until reset.
 */
package com.calvalio.TAT.loader;

import android.content.Context;

import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.Joke;

public class JokeLoader extends BaseLoader {

    public JokeLoader(Context context) {
        super(context, true);
    }

    public Joke getOneJoke() {
        return TransitLib.getInstance(getContext()).getOneJoke();
    }

    @Override
    public Joke loadInBackground() {
        return getOneJoke();
    }
}
