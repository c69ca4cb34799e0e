package io.teldano.hq_core.models;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the models that carry their time, in milliseconds, under the JSON key "utc".
 */
public class Utc {

    /**
     * Gson reads and writes the field under this key, whatever the field is called.
     */
    @SerializedName("utc")
    public long utc;

    public Utc(long utc) {
        this.utc = utc;
    }
}
