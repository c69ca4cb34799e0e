/*
 * Gson model for one event's insertion tally; the counts default to zero and the event to null
 * when absent.
 */
package io.teldano.hq_core.models;

import com.google.gson.annotations.SerializedName;

public class DataInsertions {

    @SerializedName("event")
    public String event = null;

    @SerializedName("rejected")
    public int rejected = 0;

    @SerializedName("inserted")
    public int inserted = 0;
}
