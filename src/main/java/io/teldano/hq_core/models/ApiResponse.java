/*
 * Gson envelope for server replies; each field stays null when its key is absent from the JSON,
 * and SiloResponse extends it with more fields.
 */
package io.teldano.hq_core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApiResponse {

    @SerializedName("status")
    public String status = null;

    @SerializedName("message")
    public String message = null;

    @SerializedName("secret")
    public String secret = null;

    @SerializedName("errors")
    public List<String> errors = null;

}
