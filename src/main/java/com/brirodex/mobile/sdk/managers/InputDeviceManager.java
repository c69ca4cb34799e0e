package com.brirodex.mobile.sdk.managers;

import android.view.InputDevice;

import com.brirodex.mobile.sdk.reports.EventsReport;
import com.brirodex.mobile.sdk.storage.InputDeviceData;
import com.brirodex.mobile.sdk.storage.InputDeviceMap;

/**
 * Reads android.view.InputDevice into InputDeviceData and fills reports' input-device maps.
 */
public class InputDeviceManager {

    private InputDeviceManager() {}

    /**
     * Null when the system knows no device with that id.
     */
    public static InputDeviceData getInputDeviceData(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        return device == null ? null : new InputDeviceData(device);
    }

    public static void putAllInputDeviceData(InputDeviceMap map) {
        // A device that disappears between the id list and the lookup gives null and is skipped.
        for (int deviceId : InputDevice.getDeviceIds()) {
            putInputDeviceData(map, deviceId, getInputDeviceData(deviceId));
        }
    }

    public static void putInputDeviceData(InputDeviceMap map, int deviceId, InputDeviceData data) {
        // Null data leaves the map untouched, so a vanished device never erases an entry.
        if (data != null) {
            map.put(deviceId, data);
        }
    }

    /**
     * Adds the device of an event to the report, read once per report.
     */
    public static void putInputDeviceData(EventsReport report, int deviceId) {
        // Reports without metadata get no devices. A device already in the map is not read again,
        // even if it has changed since.
        if (report.metaData == null || report.metaData.inputDevices.containsKey(deviceId)) {
            return;
        }
        putInputDeviceData(report.metaData.inputDevices, deviceId, getInputDeviceData(deviceId));
    }
}
