package com.brirodex.mobile.sdk.storage;

import java.util.TreeMap;

/**
 * A report's input devices, keyed by device id.
 */
public class InputDeviceMap extends TreeMap<Integer, InputDeviceData> {
}
