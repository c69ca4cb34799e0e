/*
 * Gson model naming a target string, with its utc value handed to the Utc superclass constructor.
 */
package io.teldano.hq_core.models;

import com.google.gson.annotations.SerializedName;

public class Trigger extends Utc {

    @SerializedName("target")
    public String target;

    public Trigger(String target, long utc) {
        super(utc);
        this.target = target;
    }
}
