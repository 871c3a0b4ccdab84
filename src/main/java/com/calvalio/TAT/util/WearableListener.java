/*
 * Callbacks WearableManager invokes on connection errors and after sync starts.
 */
package com.calvalio.TAT.util;

import com.calvalio.TAT.model.WearableError;

public interface WearableListener {
    public void onError(WearableError error);
    public void onReady();
}
