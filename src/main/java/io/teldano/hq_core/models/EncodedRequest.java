/*
 * Gson request wrapper pairing an already encoded body string with a scheme version number and a
 * uuid, all set by the constructor.
 */
package io.teldano.hq_core.models;

import com.google.gson.annotations.SerializedName;

public class EncodedRequest {

    @SerializedName("body")
    public String body;

    @SerializedName("scheme_version")
    public int scheme_version;

    @SerializedName("uuid")
    public String uuid;

    public EncodedRequest(String body, int scheme_version, String uuid) {
        this.body = body;
        this.scheme_version = scheme_version;
        this.uuid = uuid;
    }
}
