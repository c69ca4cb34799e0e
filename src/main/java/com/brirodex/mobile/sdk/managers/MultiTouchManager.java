package com.brirodex.mobile.sdk.managers;

import android.view.MotionEvent;

import com.brirodex.mobile.sdk.events.TouchUnEvent;
import com.brirodex.mobile.sdk.model.EventType;

/**
 * Turns each MotionEvent into TouchUnEvents: a press down or up for the pointer that went down or
 * up, and a move for every pointer of a move.
 */
public class MultiTouchManager {

    public void dispatchTouchEvent(BrirodexManager manager, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The action index picks the one pointer that went down; the other pointers in the
                // event are not posted.
                post(manager, event, EventType.ON_PRESS_DOWN, event.getActionIndex());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                post(manager, event, EventType.ON_PRESS_UP, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                // One move carries every pointer, so each gets its own ON_MOVE with its own
                // pointer id.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    post(manager, event, EventType.ON_MOVE, i);
                }
                break;
            // Cancel, hover and every other action post nothing.
            default:
                break;
        }
    }

    private void post(BrirodexManager manager, MotionEvent event, EventType type, int index) {
        // The device id belongs to the whole MotionEvent, so every pointer posted from it shares
        // it.
        manager.onEvent(new TouchUnEvent(type, event.getPointerId(index), event.getDeviceId(),
                event.getX(index), event.getY(index), event.getPressure(index), event.getSize(index)));
    }

    /**
     * Holds nothing between events, so there is nothing to release.
     */
    public void release() {
    }
}
