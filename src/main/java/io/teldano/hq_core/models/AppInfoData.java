/*
 * Gson-serialisable record describing one installed app, filled entirely through the constructor,
 * with each field written under the JSON key of the same name.
 */
package io.teldano.hq_core.models;

import com.google.gson.annotations.SerializedName;

public class AppInfoData {

    @SerializedName("name")
    public String name;

    @SerializedName("packageName")
    public String packageName;

    @SerializedName("isSystemApp")
    public boolean isSystemApp;

    @SerializedName("firstInstallTime")
    public long firstInstallTime;

    @SerializedName("utc")
    public long utc;

    /**
     * Copies each argument into its field in order without checks, so null strings pass straight
     * through to the JSON.
     */
    public AppInfoData(String name, String packageName, boolean isSystemApp, long firstInstallTime, long utc) {
        this.name = name;
        this.packageName = packageName;
        this.isSystemApp = isSystemApp;
        this.firstInstallTime = firstInstallTime;
        this.utc = utc;
    }
}
