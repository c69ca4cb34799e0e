/*
 * Collects the values of incoming events into a report and, when a positive capacity is set, keeps
 * only the newest entries by dropping the oldest one as each new event arrives. The nested Builder
 * gathers the name, id, timestamps and capacity, and build() creates the context from them.
 * onUnEvent records the device of touch and key events, appends the event values, trims the list,
 * and at INFO level logs the first touch, sensor and key event of each context plus every custom
 * event.
 */
package com.brirodex.mobile.sdk.contexts;

import android.util.Log;

import com.brirodex.mobile.sdk.events.IntegerUnEvent;
import com.brirodex.mobile.sdk.events.KeyUnEvent;
import com.brirodex.mobile.sdk.events.TouchUnEvent;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.managers.InputDeviceManager;
import com.brirodex.mobile.sdk.reports.EventsReport;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;

public class CircularContext extends BrirodexContext {

    public static class Builder {

        private String contextName;
        private String contextId;
        private long timestamp;
        private long bootTimestamp;
        private long initTimestamp;
        private long initBootTimestamp;
        private int circularCapacity;

        public Builder() {}

        /**
         * Only the capacity is read from the config; the name, id and timestamps must still be set
         * through the setters.
         */
        public Builder(BrirodexConfig config) {
            circularCapacity = config.getCircularCapacity();
        }

        /**
         * The name is required. The id may stay null, and the timestamps and capacity default to
         * 0; a capacity of 0 turns trimming off.
         */
        public synchronized CircularContext build() {
            if (contextName == null || contextName.isEmpty()) {
                throw new IllegalArgumentException("CircularContext.Builder -> build() : contextName must be assigned!");
            }
            return new CircularContext(contextName, contextId, timestamp, bootTimestamp, initTimestamp, initBootTimestamp, circularCapacity);
        }

        public synchronized Builder setContextName(String contextName) {
            this.contextName = contextName;
            return this;
        }

        public synchronized Builder setContextId(String contextId) {
            this.contextId = contextId;
            return this;
        }

        public synchronized Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public synchronized Builder setBootTimestamp(long bootTimestamp) {
            this.bootTimestamp = bootTimestamp;
            return this;
        }

        public synchronized Builder setInitTimestamp(long initTimestamp) {
            this.initTimestamp = initTimestamp;
            return this;
        }

        public synchronized Builder setInitBootTimestamp(long initBootTimestamp) {
            this.initBootTimestamp = initBootTimestamp;
            return this;
        }

        public synchronized Builder setCircularCapacity(int circularCapacity) {
            this.circularCapacity = circularCapacity;
            return this;
        }
    }

    /**
     * Maximum number of entries kept in report.events; 0 or a negative value lets the list grow
     * without bound.
     */
    public final int capacity;

    public Logger LOG;
    private CircularContext(String contextName,
                            String contextId,
                            long timestamp,
                            long bootTimestamp,
                            long initTimestamp,
                            long initBootTimestamp,
                            int capacity) {
        super(contextName, contextId, timestamp, bootTimestamp, initTimestamp, initBootTimestamp);
        this.capacity = capacity;

        LOG = new Logger(getClass().getSimpleName());
    }

    @Override
    public synchronized void onUnEvent(EventsReport report, UnEvent newEvent, boolean bypassPrefilter) {
        // Device data is recorded before the event is appended, and only for touch and key events,
        // which carry a device id.
        if (newEvent instanceof TouchUnEvent) {
            InputDeviceManager.putInputDeviceData(report, ((TouchUnEvent) newEvent).getDeviceId());
        } else if (newEvent instanceof KeyUnEvent) {
            InputDeviceManager.putInputDeviceData(report, ((KeyUnEvent) newEvent).getDeviceId());
        }
        report.events.add(newEvent.getValues());

        // Bypassed events skip trimming and logging, so the list can grow past capacity. A later
        // normal call removes only one entry, so it takes several calls to get back down to
        // capacity.
        if (bypassPrefilter) {
            return;
        }

        // Example: with capacity 3 and three stored entries, a fourth add makes the size 4, so
        // index 0 is removed and the three newest remain.
        if (capacity > 0 && report.events.size() > capacity) {
            //remove the first event if the size of events list is bigger than the circular capacity
            report.events.remove(0);
        }

        if (Logger.shouldCreateLog(Log.INFO)) {
            String msg = "\t ContextName = \"" + contextName;
            // The received flags belong to the context and make touch, sensor and key events log
            // only once each; the returns act like break because nothing follows the switch.
            switch (newEvent.getType().category) {
                case TOUCHES :
                    if (receivedTouchEvent) { return; }
                    receivedTouchEvent = true;
                    LOG.i(null, msg + "\" -> Touch Events = OK");
                    break;

                case ACCELEROMETER :
                case AMBIENT_TEMPERATURE :
                case GEOMAGNETIC_ROTATION_VECTOR :
                case GYROSCOPE :
                case LIGHT :
                case MAGNETIC_FIELD :
                case ORIENTATION_CHANGE :
                case PRESSURE :
                case PROXIMITY :
                case STEP_DETECTOR :
                case BATTERY_CHANGE :
                    if (receivedSensorsEvents) return;
                    receivedSensorsEvents = true;
                    LOG.i(null, msg + "\" -> Sensor Events = OK");
                    break;

                case KEY_PRESSES :
                    if (receivedKeyEvents) return;
                    receivedKeyEvents = true;
                    LOG.i(null, msg + "\" -> Key Events = OK");
                    break;

                // Custom events are logged on every arrival with their integer value. A custom
                // event of another class is logged as an error but stays in the list.
                case CUSTOM :

                    if (newEvent instanceof IntegerUnEvent) {
                        IntegerUnEvent integerUnEvent = (IntegerUnEvent) newEvent;
                        LOG.i(null, msg + "\" -> added Custom Event = " + integerUnEvent.getInt());
                    } else {
                        LOG.e(null, "ERROR: incorrect Custom event received!");
                    }

                    break;

                default: break;
            }
        }
    }
}
