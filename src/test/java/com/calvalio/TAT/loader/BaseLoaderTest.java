/*
 * Checks BaseLoader's caching. With caching on, a delivered result is handed back on the next
 * start without another forced load, until reset clears it. With caching off, every start forces a
 * load. CountingLoader counts onForceLoad calls, and the registered listener collects every
 * delivered result.
 */
package com.calvalio.TAT.loader;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseLoaderTest {

    static class CountingLoader extends BaseLoader<String> {
        int forcedLoads;

        CountingLoader(boolean cache) {
            super(RuntimeEnvironment.getApplication(), cache);
        }

        @Override
        protected void onForceLoad() {
            // Counts the call instead of starting work, so nothing runs in the background.
            forcedLoads++;
        }

        @Override
        public String loadInBackground() {
            return "loaded";
        }
    }

    private static List<String> listen(CountingLoader loader) {
        List<String> delivered = new ArrayList<>();
        loader.registerListener(0, (l, data) -> delivered.add(data));
        return delivered;
    }

    @Test
    public void aKeptResultIsHandedBackOnRestartWithoutLoading() {
        CountingLoader loader = new CountingLoader(true);
        List<String> delivered = listen(loader);
        loader.startLoading();
        assertEquals(1, loader.forcedLoads);
        // Delivers the result by hand rather than through a finished load.
        loader.deliverResult("first");
        loader.stopLoading();

        loader.startLoading();
        assertEquals(1, loader.forcedLoads);
        // The second first is the kept result, redelivered by startLoading.
        assertEquals(List.of("first", "first"), delivered);

        // reset drops the kept result, so the next start loads again.
        loader.reset();
        loader.startLoading();
        assertEquals(2, loader.forcedLoads);
    }

    @Test
    public void withoutCachingEveryStartLoads() {
        CountingLoader loader = new CountingLoader(false);
        listen(loader);
        loader.startLoading();
        loader.deliverResult("first");
        loader.stopLoading();
        loader.startLoading();
        assertEquals(2, loader.forcedLoads);
    }
}
