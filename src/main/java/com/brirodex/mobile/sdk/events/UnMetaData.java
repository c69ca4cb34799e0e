package com.brirodex.mobile.sdk.events;

/**
 * A key/value pair the host adds to the open report.
 */
public class UnMetaData {
    private final String key;
    private final String value;

    public UnMetaData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Key and value are quoted as they are, without escaping, e.g. ["k", "v"]; a null prints
        // as null.
        return "[\"" + key + "\", \"" + value + "\"]";
    }
}
