package com.brirodex.mobile.sdk.managers;

/**
 * Implemented by the host: called once the session has ended by its event cap or its timeout.
 */
public interface OnSessionEnd {
    void onEnd();
}
