/*
 * Server reply extending ApiResponse with a uuid and a list of per-event insertion tallies, both
 * null when absent.
 */
package io.teldano.hq_core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SiloResponse extends ApiResponse {

    @SerializedName("uuid")
    public String uuid = null;

    @SerializedName("data_insertions")
    public List<DataInsertions> data_insertions = null;
}
