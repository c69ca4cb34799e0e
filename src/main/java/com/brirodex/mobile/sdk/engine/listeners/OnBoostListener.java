package com.brirodex.mobile.sdk.engine.listeners;

/**
 * Told when boost mode (the time right after a touch) starts and ends.
 */
public interface OnBoostListener {
    void enterBoostMode();

    void exitBoostMode();
}
