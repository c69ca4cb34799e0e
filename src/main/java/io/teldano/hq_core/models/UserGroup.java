/*
 * Gson model for one user segment, an id and a name read from snake_case JSON keys.
 */
package io.teldano.hq_core.models;

import com.google.gson.annotations.SerializedName;

public class UserGroup {

    @SerializedName("segment_id")
    public String segment_id;

    @SerializedName("segment_name")
    public String segment_name;
}
