/*
 * Gson model carrying a tag, a message and a free-form data string for one uuid; the constructor
 * sets all four fields with no checks.
 */
package io.teldano.hq_core.models;

import com.google.gson.annotations.SerializedName;

public class Report {

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("tag")
    public String tag;

    @SerializedName("message")
    public String message;

    @SerializedName("data")
    public String data;

    public Report(String uuid, String tag, String message, String data) {
        this.uuid = uuid;
        this.tag = tag;
        this.message = message;
        this.data = data;
    }
}
