package com.brirodex.mobile.sdk.storage;

import android.view.InputDevice;

/**
 * What a report keeps of an android.view.InputDevice.
 */
public class InputDeviceData {
    // SDK source ids are the index in this list plus one; 0 means none of them.
    private static final int[] SOURCES = {
            InputDevice.SOURCE_KEYBOARD,
            InputDevice.SOURCE_DPAD,
            InputDevice.SOURCE_GAMEPAD,
            InputDevice.SOURCE_JOYSTICK,
            InputDevice.SOURCE_TOUCHSCREEN,
            InputDevice.SOURCE_MOUSE,
            InputDevice.SOURCE_STYLUS,
            InputDevice.SOURCE_TRACKBALL,
            InputDevice.SOURCE_TOUCHPAD
    };

    public final String name;
    public final String descriptor;
    public final int vendorId;
    public final int productId;
    public final int source;
    public final int keyboardType;
    public final boolean isVirtual;

    public InputDeviceData(InputDevice device) {
        this.name = device.getName();
        this.descriptor = device.getDescriptor();
        this.vendorId = device.getVendorId();
        this.productId = device.getProductId();
        // Keeps one SDK source id rather than the raw bit mask; see getSource.
        this.source = getSource(device.getSources());
        this.keyboardType = device.getKeyboardType();
        this.isVirtual = device.isVirtual();
    }

    /**
     * Maps Android source bits to the SDK source id of the first source they contain, e.g. a
     * keyboard gives 1 and a touchscreen 5.
     */
    public static int getSource(int androidSourceBits) {
        // List order is priority: a device that is both keyboard and touchscreen gives 1.
        for (int i = 0; i < SOURCES.length; i++) {
            // All bits of the constant must be set, not just one. Source constants share their
            // class bits, so touchscreen and mouse would otherwise match each other.
            if ((androidSourceBits & SOURCES[i]) == SOURCES[i]) {
                return i + 1;
            }
        }
        // Also the result for 0 or for bits that hold no listed source whole.
        return 0;
    }
}
