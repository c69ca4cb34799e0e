package com.brirodex.mobile.sdk.storage;

/**
 * The part of the config that goes into reports: the profile code and the environment code.
 */
public class ExportedConfig {
    /**
     * Reports carry the profile number given to buildProfile, e.g. 1 for buildProfile(1).
     */
    public final int profile;
    public final int env;

    public ExportedConfig(int profile, int env) {
        this.profile = profile;
        this.env = env;
    }
}
