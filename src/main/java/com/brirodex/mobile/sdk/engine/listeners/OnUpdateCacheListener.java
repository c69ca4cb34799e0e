package com.brirodex.mobile.sdk.engine.listeners;

import com.brirodex.mobile.sdk.events.UnEvent;

/**
 * Told of every event that passed the filters, to keep it as the reference for the next ones.
 */
public interface OnUpdateCacheListener {
    void onUpdateCache(UnEvent newEvent);
}
