/*
 * Gson request body holding a single uuid field, serialized under key uuid and set by the
 * constructor.
 */
package io.teldano.hq_core.models;

import com.google.gson.annotations.SerializedName;

public class UserGroupsRequestBody {

    @SerializedName("uuid")
    public String uuid;

    public UserGroupsRequestBody(String uuid) {
        this.uuid = uuid;
    }
}
