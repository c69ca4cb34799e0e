/*
 * Holds the SDK's tuning values: per-event sampling intervals and epsilons in a normal and a boost
 * variant, buffer and session sizes, context tracking limits and a table of monitoring levels.
 * Callers get a Builder, usually from buildProfile, which presets a profile. They may override
 * values through chained setters and then call build, which copies the builder's fields into a new
 * BrirodexConfig. The built object offers only getters. Most of them map an EventType or
 * SensorType to the matching field through a switch and return 0 for types without a field. Checks
 * live in the builder setters, which throw IllegalArgumentException, so a built config holds only
 * values those setters accepted or the Java defaults of fields that were never set.
 */
package com.brirodex.mobile.sdk.storage;

import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.model.SensorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Configuration class.
 * Encapsulates all the configuration parameters. Create objects by using the builder pattern.
 * Example:
 * BrirodexConfig config = BrirodexConfig.buildProfile(10)
 *                                      .setBoostModeDurationMillis(1000)
 *                                      .build();
 */
@SuppressWarnings("WeakerAccess")
public class BrirodexConfig {

    /**
     * Environment code. setAdjustEnvironment stores 1 for true and 2 for false, and buildProfile
     * starts with 2. A Builder made with its constructor leaves it at 0 unless that setter is
     * called. export hands it on together with the profile.
     */
    private int env;
    /**
     * Copied by reference from the builder and returned as is by getAcceptableSensors, so a change
     * to the array is seen by every holder. It is null for profile -1, because that branch returns
     * before buildProfile sets it.
     */
    private SensorType[] acceptableSensors;
    /**
     * Set to 10000 by profiles 1, 2 and 10. It stays 0 for profile -1 and for a Builder made
     * directly.
     */
    private int circularCapacity;

    /**
     * Maps a context name to a tracking duration already converted to milliseconds by the builder.
     * It is a private copy of the builder's map, so later builder calls do not change a built
     * config.
     */
    private Map<String, Long> contextTrackDuration;

    /**
     * Maps a context name to its tracked amount. The values are never negative and never null,
     * because the builder only puts non-negative ints. That keeps the unboxing in
     * getContextTrackAmount from failing.
     */
    private Map<String, Integer> contextTrackAmount;
    private String appVersion;
    private String hostSdkVersion;
    /**
     * Set only through setSessionTimeoutDuration. No profile presets it, so it stays 0 unless the
     * caller sets it.
     */
    private long sessionTimeoutDurationMillis;
    /**
     * Only profile 2 presets this, to 100000; the other profiles leave it at 0.
     */
    private long sessionMaxCapacity;
    /**
     * buildProfile presets 1000 ms for every profile, including -1.
     */
    private long boostModeDurationMillis;

    /**
     * Normal-mode epsilons per event type, read through getEpsilon. The builder rejects negative
     * values. Battery, orientation, proximity and step detector are set by no profile and stay 0
     * unless the caller sets them.
     */
    private float epsilonBattery;
    private float epsilonOrientation;
    private float epsilonAccelerometer;
    private float epsilonMagneticField;
    private float epsilonGyroscope;
    private float epsilonProximity;
    private float epsilonLight;
    private float epsilonPressure;
    private float epsilonAmbientTemperature;
    private float epsilonStepDetector;
    private float epsilonGeomagneticRotationVector;


    //sampling rate is how often capture the data
    private int sampleRateMoveMillis;
    private int sampleRateOrientationMillis;
    private int sampleRateAccelerometerMillis;
    private int sampleRateMagneticFieldMillis;
    private int sampleRateGyroscopeMillis;
    private int sampleRateGeomagneticRotationVectorMillis;

    /**
     * Limited by the builder to 1, 5 or 10, the same numbers as Thread.MIN_PRIORITY, NORM_PRIORITY
     * and MAX_PRIORITY. buildProfile presets 10, and a Builder made directly leaves it at 0.
     */
    private int threadPriority;

    /**
     * buildProfile presets false; only setExtraTestMode changes it.
     */
    private boolean extraTestMode;

    //epsilons are used during boost period
    private float boostEpsilonBattery;
    private float boostEpsilonOrientation;
    private float boostEpsilonAccelerometer;
    private float boostEpsilonMagneticField;
    private float boostEpsilonGyroscope;
    private float boostEpsilonProximity;
    private float boostEpsilonLight;
    private float boostEpsilonPressure;
    private float boostEpsilonAmbientTemperature;
    private float boostEpsilonStepDetector;
    private float boostEpsilonGeomagneticRotationVector;

    //boosted sample rates are used during boost period
    private long boostSampleRateMoveMillis;
    /**
     * These boost intervals are stored as long, but setBoostSampleRate takes an int, so they never
     * exceed Integer.MAX_VALUE. Each profile sets them to half of the matching normal interval.
     */
    private long boostSampleRateOrientationMillis;
    private long boostSampleRateAccelerometerMillis;
    private long boostSampleRateMagneticFieldMillis;
    private long boostSampleRateGyroscopeMillis;
    private long boostSampleRateGeomagneticRotationVectorMillis;

    /**
     * Checked by setLabel; buildProfile presets 0.
     */
    private int label;
    /**
     * Profile code after fallback: any code other than -1, 2 or 10 is stored as 1. setProfile is
     * private, so a Builder made directly keeps 0. isMonitoringMode compares this value with 10.
     */
    private int profile;

    /**
     * Preset only by profile 10, to 1000 events and 20 minutes, that is 1200000 ms. Other profiles
     * leave both values at 0.
     */
    private int monitoringObservationEventCount;
    private long monitoringObservationDurationMillis;
    /**
     * Level tables indexed from 1 to monitoringMaxProfileLevel. build fills both from the
     * builder's lists, so the two arrays always have the same length.
     */
    private int[] monitoringProfileLevelsAmount;
    private long[] monitoringProfileLevelsDuration;
    /**
     * Number of levels added, or 0 when there are none. In that case build still leaves arrays of
     * length 2, so that index 1 reads 0.
     */
    private int monitoringMaxProfileLevel;



    /**
     * Private, so instances come only from Builder.build, which fills every field directly.
     */
    private BrirodexConfig() {
    }


    /**
     * Allows configure particular profile.
     *
     * @param profile the profile code.
     * @return the builder.
     */
    public static BrirodexConfig.Builder buildProfile(final int profile) {
        // The values shared by all profiles are set first, so the switch only adds what each
        // profile needs. setAdjustEnvironment(false) gives env 2, and setThreadPriority(10) passes
        // that setter's check.
        final BrirodexConfig.Builder builder = new BrirodexConfig.Builder();
        builder.setAdjustEnvironment(false)
                .setProfile(profile)
                .setExtraTestMode(false)
                .setBoostModeDurationMillis(1000L)
                .setLabel(0)
                .setThreadPriority(10);


        // Profile -1 returns here with only the shared presets. Its acceptableSensors stays null,
        // and all its rates, epsilons, capacities and monitoring values stay 0.
        switch (profile) {
            case -1:
                // the debug profile keeps only the basic settings
                return builder;
            // default comes before case 1 and has no statements, so any unknown code falls through
            // into the case 1 body. For example, buildProfile(7) gives the same values as
            // buildProfile(1).
            default:
            case 1:
            {
                builder.setProfile(1); // in case we fall to default case
                // The boost values come from the normal ones. Each boost interval is half the
                // normal interval (50 to 25, 500 to 250), and each boost epsilon is a quarter of
                // the normal epsilon (0.03 to 0.0075, 2.0 to 0.5). The same numbers are written
                // out again in cases 2 and 10 rather than shared.
                builder.circularCapacity(10000)
                        .setSampleRate(EventType.ON_MOVE, 50)
                        .setSampleRate(EventType.ON_ORIENTATION_CHANGE, 500)
                        .setSampleRate(EventType.ON_ACCELEROMETER, 500)
                        .setSampleRate(EventType.ON_MAGNETIC_FIELD, 500)
                        .setSampleRate(EventType.ON_GYROSCOPE, 500)
                        .setSampleRate(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 500)
                        .setBoostSampleRate(EventType.ON_MOVE, 25)
                        .setBoostSampleRate(EventType.ON_ORIENTATION_CHANGE, 250)
                        .setBoostSampleRate(EventType.ON_ACCELEROMETER, 250)
                        .setBoostSampleRate(EventType.ON_MAGNETIC_FIELD, 250)
                        .setBoostSampleRate(EventType.ON_GYROSCOPE, 250)
                        .setBoostSampleRate(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 250)
                        .setEpsilon(EventType.ON_ACCELEROMETER, 0.03F)
                        .setEpsilon(EventType.ON_GYROSCOPE, 0.005F)
                        .setEpsilon(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 0.01F)
                        .setEpsilon(EventType.ON_MAGNETIC_FIELD, 1.0F)
                        .setEpsilon(EventType.ON_PRESSURE, 0.1F)
                        .setEpsilon(EventType.ON_LIGHT, 2.0F)
                        .setEpsilon(EventType.ON_AMBIENT_TEMPERATURE, 0.1F)
                        .setBoostEpsilon(EventType.ON_ACCELEROMETER, 0.0075F)
                        .setBoostEpsilon(EventType.ON_GYROSCOPE, 0.00125F)
                        .setBoostEpsilon(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 0.0025F)
                        .setBoostEpsilon(EventType.ON_MAGNETIC_FIELD, 0.25F)
                        .setBoostEpsilon(EventType.ON_PRESSURE, 0.025F)
                        .setBoostEpsilon(EventType.ON_LIGHT, 0.5F)
                        .setBoostEpsilon(EventType.ON_AMBIENT_TEMPERATURE, 0.025F);
                break;
            }
            case 2: {
                // Profile 2 differs from profile 1 only by the session capacity of 100000. Its
                // profile code stays 2, because the shared presets at the top already stored it
                // and this branch does not reset it.
                builder.setSessionMaxCapacity(100000)
                        .circularCapacity(10000)
                        .setSampleRate(EventType.ON_MOVE, 50)
                        .setSampleRate(EventType.ON_ORIENTATION_CHANGE, 500)
                        .setSampleRate(EventType.ON_ACCELEROMETER, 500)
                        .setSampleRate(EventType.ON_MAGNETIC_FIELD, 500)
                        .setSampleRate(EventType.ON_GYROSCOPE, 500)
                        .setSampleRate(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 500)
                        .setBoostSampleRate(EventType.ON_MOVE, 25)
                        .setBoostSampleRate(EventType.ON_ORIENTATION_CHANGE, 250)
                        .setBoostSampleRate(EventType.ON_ACCELEROMETER, 250)
                        .setBoostSampleRate(EventType.ON_MAGNETIC_FIELD, 250)
                        .setBoostSampleRate(EventType.ON_GYROSCOPE, 250)
                        .setBoostSampleRate(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 250)
                        .setEpsilon(EventType.ON_ACCELEROMETER, 0.03F)
                        .setEpsilon(EventType.ON_GYROSCOPE, 0.005F)
                        .setEpsilon(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 0.01F)
                        .setEpsilon(EventType.ON_MAGNETIC_FIELD, 1.0F)
                        .setEpsilon(EventType.ON_PRESSURE, 0.1F)
                        .setEpsilon(EventType.ON_LIGHT, 2.0F)
                        .setEpsilon(EventType.ON_AMBIENT_TEMPERATURE, 0.1F)
                        .setBoostEpsilon(EventType.ON_ACCELEROMETER, 0.0075F)
                        .setBoostEpsilon(EventType.ON_GYROSCOPE, 0.00125F)
                        .setBoostEpsilon(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 0.0025F)
                        .setBoostEpsilon(EventType.ON_MAGNETIC_FIELD, 0.25F)
                        .setBoostEpsilon(EventType.ON_PRESSURE, 0.025F)
                        .setBoostEpsilon(EventType.ON_LIGHT, 0.5F)
                        .setBoostEpsilon(EventType.ON_AMBIENT_TEMPERATURE, 0.025F);
                break;
            }
            case 10: {
                final int eventsObservationCount = 1000;
                // Twenty minutes converts to 1200000 ms.
                final long eventObservationDuration = TimeUnit.MINUTES.toMillis(20);
                // The five levels are added in order and become indexes 1 to 5 after build. For
                // example, level 1 holds amount 20 with 5000 ms, and level 5 holds amount 200 with
                // 30000 ms.
                builder.setProfile(10)
                        .circularCapacity(10000)
                        .setSampleRate(EventType.ON_MOVE, 50)
                        .setSampleRate(EventType.ON_ORIENTATION_CHANGE, 500)
                        .setSampleRate(EventType.ON_ACCELEROMETER, 500)
                        .setSampleRate(EventType.ON_MAGNETIC_FIELD, 500)
                        .setSampleRate(EventType.ON_GYROSCOPE, 500)
                        .setSampleRate(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 500)
                        .setBoostSampleRate(EventType.ON_MOVE, 25)
                        .setBoostSampleRate(EventType.ON_ORIENTATION_CHANGE, 250)
                        .setBoostSampleRate(EventType.ON_ACCELEROMETER, 250)
                        .setBoostSampleRate(EventType.ON_MAGNETIC_FIELD, 250)
                        .setBoostSampleRate(EventType.ON_GYROSCOPE, 250)
                        .setBoostSampleRate(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 250)
                        .setEpsilon(EventType.ON_ACCELEROMETER, 0.03F)
                        .setEpsilon(EventType.ON_GYROSCOPE, 0.005F)
                        .setEpsilon(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 0.01F)
                        .setEpsilon(EventType.ON_MAGNETIC_FIELD, 1.0F)
                        .setEpsilon(EventType.ON_PRESSURE, 0.1F)
                        .setEpsilon(EventType.ON_LIGHT, 2.0F)
                        .setEpsilon(EventType.ON_AMBIENT_TEMPERATURE, 0.1F)
                        .setBoostEpsilon(EventType.ON_ACCELEROMETER, 0.0075F)
                        .setBoostEpsilon(EventType.ON_GYROSCOPE, 0.00125F)
                        .setBoostEpsilon(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, 0.0025F)
                        .setBoostEpsilon(EventType.ON_MAGNETIC_FIELD, 0.25F)
                        .setBoostEpsilon(EventType.ON_PRESSURE, 0.025F)
                        .setBoostEpsilon(EventType.ON_LIGHT, 0.5F)
                        .setBoostEpsilon(EventType.ON_AMBIENT_TEMPERATURE, 0.025F)
                        .monitoringObservationEventCount(eventsObservationCount)
                        .monitoringObservationDurationMillis(eventObservationDuration)
                        .addMonitoringProfileLevel(20, TimeUnit.SECONDS.toMillis(5))
                        .addMonitoringProfileLevel(30, TimeUnit.SECONDS.toMillis(10))
                        .addMonitoringProfileLevel(50, TimeUnit.SECONDS.toMillis(20))
                        .addMonitoringProfileLevel(100, TimeUnit.SECONDS.toMillis(20))
                        .addMonitoringProfileLevel(200, TimeUnit.SECONDS.toMillis(30));
                break;
            }
        }

        // Reached by every profile except -1. Each call creates a new array, but the built config
        // shares it with the builder instead of copying it.
        builder.acceptableSensors(new SensorType[]{
                SensorType.TYPE_BATTERY_CHANGE,
                SensorType.TYPE_ACCELEROMETER,
                SensorType.TYPE_MAGNETIC_FIELD,
                SensorType.TYPE_GYROSCOPE,
                SensorType.TYPE_LIGHT,
                SensorType.TYPE_PRESSURE,
                SensorType.TYPE_AMBIENT_TEMPERATURE,
                SensorType.TYPE_PROXIMITY,
                SensorType.TYPE_STEP_DETECTOR,
                SensorType.TYPE_GEOMAGNETIC_ROTATION_VECTOR
        });
        // The caller can still override any preset before calling build, as the class example does
        // with the boost duration.
        return builder;
    }

    /**
     * Only the profile and environment codes are passed to ExportedConfig; no other setting goes
     * into it.
     */
    public ExportedConfig export() {
        return new ExportedConfig(profile, env);
    }

    /**
     * Returns the internal array itself, which is null for profile -1.
     */
    public SensorType[] getAcceptableSensors() {
        return acceptableSensors;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * A switch on a null type throws NullPointerException. ON_MOVE and any other type without a
     * boost epsilon field fall to default and return 0.
     */
    public float getBoostEpsilon(final EventType type) {
        switch (type) {
            case ON_BATTERY_CHANGE:
                return this.boostEpsilonBattery;
            case ON_ORIENTATION_CHANGE:
                return this.boostEpsilonOrientation;
            case ON_ACCELEROMETER:
                return this.boostEpsilonAccelerometer;
            case ON_MAGNETIC_FIELD:
                return this.boostEpsilonMagneticField;
            case ON_GYROSCOPE:
                return this.boostEpsilonGyroscope;
            case ON_PROXIMITY:
                return this.boostEpsilonProximity;
            case ON_LIGHT:
                return this.boostEpsilonLight;
            case ON_PRESSURE:
                return this.boostEpsilonPressure;
            case ON_AMBIENT_TEMPERATURE:
                return this.boostEpsilonAmbientTemperature;
            case ON_STEP_DETECTOR:
                return this.boostEpsilonStepDetector;
            case ON_GEOMAGNETIC_ROTATION_VECTOR:
                return this.boostEpsilonGeomagneticRotationVector;
            default:
                return 0.0F;
        }
    }

    public long getBoostModeDurationMillis() {
        return boostModeDurationMillis;
    }

    /**
     * Returns milliseconds as a long. Types without a boost interval field, such as
     * ON_BATTERY_CHANGE, return 0.
     */
    public long getBoostSampleRateMillis(final EventType type) {
        switch (type) {
            case ON_MOVE:
                return this.boostSampleRateMoveMillis;
            case ON_ORIENTATION_CHANGE:
                return this.boostSampleRateOrientationMillis;
            case ON_ACCELEROMETER:
                return this.boostSampleRateAccelerometerMillis;
            case ON_MAGNETIC_FIELD:
                return this.boostSampleRateMagneticFieldMillis;
            case ON_GYROSCOPE:
                return this.boostSampleRateGyroscopeMillis;
            case ON_GEOMAGNETIC_ROTATION_VECTOR:
                return this.boostSampleRateGeomagneticRotationVectorMillis;
            default:
                return 0L;
        }
    }

    public int getCircularCapacity() {
        return circularCapacity;
    }

    /**
     * Returns -1 for an unknown context, so callers can tell it apart from a stored 0, which the
     * builder accepts. The containsKey check also keeps a null from reaching the int unboxing.
     */
    public int getContextTrackAmount(final String contextName) {
        if (this.contextTrackAmount.containsKey(contextName)) {
            return this.contextTrackAmount.get(contextName);
        }
        return -1;
    }

    /**
     * Unlike the amount lookup, a missing context yields 0 ms, so an unknown context and one
     * stored with zero duration look the same.
     */
    public long getContextTrackDuration(final String contextName) {
        if (this.contextTrackDuration.containsKey(contextName)) {
            return this.contextTrackDuration.get(contextName);
        }
        return 0L;

    }

    public int getEnvironment() {
        return this.env;
    }

    /**
     * The same mapping as getBoostEpsilon, but for normal mode. A null type throws
     * NullPointerException, and unmapped types such as ON_MOVE return 0.
     */
    public float getEpsilon(final EventType type) {
        switch (type) {
            case ON_BATTERY_CHANGE:
                return this.epsilonBattery;
            case ON_ORIENTATION_CHANGE:
                return this.epsilonOrientation;
            case ON_ACCELEROMETER:
                return this.epsilonAccelerometer;
            case ON_MAGNETIC_FIELD:
                return this.epsilonMagneticField;
            case ON_GYROSCOPE:
                return this.epsilonGyroscope;
            case ON_PROXIMITY:
                return this.epsilonProximity;
            case ON_LIGHT:
                return this.epsilonLight;
            case ON_PRESSURE:
                return this.epsilonPressure;
            case ON_AMBIENT_TEMPERATURE:
                return this.epsilonAmbientTemperature;
            case ON_STEP_DETECTOR:
                return this.epsilonStepDetector;
            case ON_GEOMAGNETIC_ROTATION_VECTOR:
                return this.epsilonGeomagneticRotationVector;
            default:
                return 0.0F;
        }
    }

    public boolean getExtraTestMode() {
        return this.extraTestMode;
    }

    public String getHostSdkVersion() {
        return this.hostSdkVersion;
    }

    public int getLabel() {
        return this.label;
    }

    /**
     * Returns the number of levels, which is also the highest valid index for the two level
     * getters; it is 0 when no levels exist.
     */
    public int getMonitoringMaxFilterLevel() {
        return this.monitoringMaxProfileLevel;
    }

    public long getMonitoringObservationDurationMillis() {
        return this.monitoringObservationDurationMillis;
    }

    public int getMonitoringObservationEventCount() {
        return this.monitoringObservationEventCount;
    }

    /**
     * Levels are 1-based, so the first level added is level 1, and level 0 reads 0. A negative
     * level, or one above getMonitoringMaxFilterLevel, throws ArrayIndexOutOfBoundsException. The
     * one exception is level 1, which reads 0 when there are no levels. For profile 10, level 3
     * returns 50.
     */
    public int getMonitoringProfileLevelAmount(final int level) {
        return this.monitoringProfileLevelsAmount[level];
    }

    /**
     * Uses the same indexing as the amount table. For profile 10, level 3 returns 20000 ms and
     * level 5 returns 30000 ms.
     */
    public long getMonitoringProfileLevelDuration(final int level) {
        return this.monitoringProfileLevelsDuration[level];
    }

    public int getProfile() {
        return this.profile;
    }

    /**
     * Converts the stored milliseconds to microseconds by multiplying by 1000; for example, the
     * preset 500 ms becomes 500000. Any type not listed returns 0 before the multiplication. The
     * int product holds stored values only up to 2147483 ms.
     */
    public int getSampleRate(final EventType type) {
        int n = 0;
        switch (type) {
            case ON_ORIENTATION_CHANGE:
                n = this.sampleRateOrientationMillis;
                break;
            case ON_ACCELEROMETER:
                n = this.sampleRateAccelerometerMillis;
                break;
            case ON_MAGNETIC_FIELD:
                n = this.sampleRateMagneticFieldMillis;
                break;
            case ON_GYROSCOPE:
                n = this.sampleRateGyroscopeMillis;
                break;
            case ON_GEOMAGNETIC_ROTATION_VECTOR:
                n = this.sampleRateGeomagneticRotationVectorMillis;
                break;
            case ON_MOVE:
                n = this.sampleRateMoveMillis;
                break;
            default:
                return 0;
        }
        return n * 1000;
    }

    /**
     * The SensorType version of the method above. It has no case for move events, so only the five
     * listed sensor types return a value, scaled from ms to microseconds the same way;
     * TYPE_GYROSCOPE at 500 ms gives 500000. TYPE_LIGHT, TYPE_PRESSURE and the other types return
     * 0.
     */
    public int getSampleRate(final SensorType type) {
        int n = 0;
        switch (type) {
            case TYPE_ORIENTATION_CHANGE:
                n = this.sampleRateOrientationMillis;
                break;
            case TYPE_ACCELEROMETER:
                n = this.sampleRateAccelerometerMillis;
                break;
            case TYPE_MAGNETIC_FIELD:
                n = this.sampleRateMagneticFieldMillis;
                break;
            case TYPE_GYROSCOPE:
                n = this.sampleRateGyroscopeMillis;
                break;
            case TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                n = this.sampleRateGeomagneticRotationVectorMillis;
                break;
            default:
                return 0;
        }
        return n * 1000;
    }

    /**
     * Returns the stored milliseconds without scaling, so for the same type it is one thousandth
     * of getSampleRate(EventType). With the presets, ON_MOVE gives 50 here and 50000 there.
     */
    public int getSampleRateMillis(final EventType type) {
        switch (type) {
            case ON_ORIENTATION_CHANGE:
                return this.sampleRateOrientationMillis;
            case ON_ACCELEROMETER:
                return this.sampleRateAccelerometerMillis;
            case ON_MAGNETIC_FIELD:
                return this.sampleRateMagneticFieldMillis;
            case ON_GYROSCOPE:
                return this.sampleRateGyroscopeMillis;
            case ON_GEOMAGNETIC_ROTATION_VECTOR:
                return this.sampleRateGeomagneticRotationVectorMillis;
            case ON_MOVE:
                return this.sampleRateMoveMillis;
            default:
                return 0;
        }
    }

    public long getSessionMaxCapacity() {
        return sessionMaxCapacity;
    }

    public long getSessionTimeoutDurationMillis() {
        return sessionTimeoutDurationMillis;
    }

    public int getThreadPriority() {
        return this.threadPriority;
    }

    /**
     * Depends only on the profile code. A config built from profile 1 with monitoring levels added
     * by hand still reports false.
     */
    public boolean isMonitoringMode() {
        return this.profile == 10;
    }


    /**
     * The builder class.
     */
    public static class Builder {
        /**
         * These fields mirror the config fields one for one. build copies each one by hand, so a
         * field added here also needs a matching line in build.
         */
        private int env;
        private SensorType[] acceptableSensors;
        private int circularCapacity;
        /**
         * Final maps created in the constructor and copied by build. One builder can therefore
         * produce several configs that do not share these maps.
         */
        private final Map<String, Long> contextTrackDuration;
        private final Map<String, Integer> contextTrackAmount;
        private String appVersion;
        private String hostSdkVersion;
        private long sessionTimeoutDurationMillis;
        private long sessionMaxCapacity;
        private long boostModeDurationMillis;
        private float epsilonBattery;
        private float epsilonOrientation;
        private float epsilonAccelerometer;
        private float epsilonMagneticField;
        private float epsilonGyroscope;
        private float epsilonProximity;
        private float epsilonLight;
        private float epsilonPressure;
        private float epsilonAmbientTemperature;
        private float epsilonStepDetector;
        private float epsilonGeomagneticRotationVector;
        private int sampleRateMoveMillis;
        private int sampleRateOrientationMillis;
        private int sampleRateAccelerometerMillis;
        private int sampleRateMagneticFieldMillis;
        private int sampleRateGyroscopeMillis;
        private int sampleRateGeomagneticRotationVectorMillis;
        private boolean extraTestMode;
        private float boostEpsilonBattery;
        private float boostEpsilonOrientation;
        private float boostEpsilonAccelerometer;
        private float boostEpsilonMagneticField;
        private float boostEpsilonGyroscope;
        private float boostEpsilonProximity;
        private float boostEpsilonLight;
        private float boostEpsilonPressure;
        private float boostEpsilonAmbientTemperature;
        private float boostEpsilonStepDetector;
        private float boostEpsilonGeomagneticRotationVector;
        private long boostSampleRateMoveMillis;
        private long boostSampleRateOrientationMillis;
        private long boostSampleRateAccelerometerMillis;
        private long boostSampleRateMagneticFieldMillis;
        private long boostSampleRateGyroscopeMillis;
        private long boostSampleRateGeomagneticRotationVectorMillis;
        private int threadPriority;
        private int label;
        private int profile;
        private int monitoringObservationEventCount;
        private long monitoringObservationDurationMillis;

        /**
         * Counts the levels added since the last clear. It equals the size of both lists, because
         * addMonitoringProfileLevel appends to both lists and increments it, and
         * clearMonitoringProfileLevel resets all three.
         */
        private int monitoringMaxProfileLevel = 0;
        private ArrayList<Integer> monitoringProfileLevelsAmount = new ArrayList<Integer>();
        private ArrayList<Long> monitoringProfileLevelsDuration = new ArrayList<Long>();

        /**
         * 构建者
         */
        public Builder() {
            // Only the maps are created here. Every other field keeps its Java default (0, false
            // or null) until a setter runs, so a Builder made directly rather than through
            // buildProfile has env 0, threadPriority 0 and profile 0.
            this.contextTrackDuration = new HashMap<String, Long>();
            this.contextTrackAmount = new HashMap<String, Integer>();
        }

        /**
         * Private, so only buildProfile can choose the profile code. Outside callers can change
         * every other value, but not this one.
         */
        private Builder setProfile(int profile) {
            this.profile = profile;
            return this;
        }

        /**
         * Stores the caller's array without copying it.
         */
        public Builder acceptableSensors(final SensorType[] acceptableSensors) {
            this.acceptableSensors = acceptableSensors;
            return this;
        }

        /**
         * Adds a monitoring profile level.
         *
         * @param numberOfEvents the amount of events of the level.
         * @param durationMillis the duration of the level in milliseconds.
         * @return The builder
         */
        public BrirodexConfig.Builder addMonitoringProfileLevel(final int numberOfEvents, final long durationMillis) {
            // Levels are numbered in call order, and the first call becomes level 1 in the built
            // arrays. The values are not checked, so negative amounts or durations are kept.
            this.monitoringProfileLevelsAmount.add(numberOfEvents);
            this.monitoringProfileLevelsDuration.add(durationMillis);
            ++this.monitoringMaxProfileLevel;
            return this;
        }

        public BrirodexConfig build() {
            // Scalars are copied, the maps are put into new HashMaps, and the level lists are
            // turned into arrays. acceptableSensors and the two version strings keep the same
            // references.
            final BrirodexConfig brirodexConfig = new BrirodexConfig();
            brirodexConfig.env = this.env;
            brirodexConfig.acceptableSensors = this.acceptableSensors;
            brirodexConfig.circularCapacity = this.circularCapacity;
            brirodexConfig.contextTrackDuration = new HashMap<String, Long>(this.contextTrackDuration);
            brirodexConfig.contextTrackAmount = new HashMap<String, Integer>(this.contextTrackAmount);
            brirodexConfig.appVersion = this.appVersion;
            brirodexConfig.hostSdkVersion = this.hostSdkVersion;
            brirodexConfig.sessionTimeoutDurationMillis = this.sessionTimeoutDurationMillis;
            brirodexConfig.sessionMaxCapacity = this.sessionMaxCapacity;
            brirodexConfig.boostModeDurationMillis = this.boostModeDurationMillis;
            brirodexConfig.epsilonBattery = this.epsilonBattery;
            brirodexConfig.epsilonOrientation = this.epsilonOrientation;
            brirodexConfig.epsilonAccelerometer = this.epsilonAccelerometer;
            brirodexConfig.epsilonMagneticField = this.epsilonMagneticField;
            brirodexConfig.epsilonGyroscope = this.epsilonGyroscope;
            brirodexConfig.epsilonProximity = this.epsilonProximity;
            brirodexConfig.epsilonLight = this.epsilonLight;
            brirodexConfig.epsilonPressure = this.epsilonPressure;
            brirodexConfig.epsilonAmbientTemperature = this.epsilonAmbientTemperature;
            brirodexConfig.epsilonStepDetector = this.epsilonStepDetector;
            brirodexConfig.epsilonGeomagneticRotationVector = this.epsilonGeomagneticRotationVector;
            brirodexConfig.sampleRateMoveMillis = this.sampleRateMoveMillis;
            brirodexConfig.sampleRateOrientationMillis = this.sampleRateOrientationMillis;
            brirodexConfig.sampleRateAccelerometerMillis = this.sampleRateAccelerometerMillis;
            brirodexConfig.sampleRateMagneticFieldMillis = this.sampleRateMagneticFieldMillis;
            brirodexConfig.sampleRateGyroscopeMillis = this.sampleRateGyroscopeMillis;
            brirodexConfig.sampleRateGeomagneticRotationVectorMillis = this.sampleRateGeomagneticRotationVectorMillis;
            brirodexConfig.extraTestMode = this.extraTestMode;
            brirodexConfig.boostEpsilonBattery = this.boostEpsilonBattery;
            brirodexConfig.boostEpsilonOrientation = this.boostEpsilonOrientation;
            brirodexConfig.boostEpsilonAccelerometer = this.boostEpsilonAccelerometer;
            brirodexConfig.boostEpsilonMagneticField = this.boostEpsilonMagneticField;
            brirodexConfig.boostEpsilonGyroscope = this.boostEpsilonGyroscope;
            brirodexConfig.boostEpsilonProximity = this.boostEpsilonProximity;
            brirodexConfig.boostEpsilonLight = this.boostEpsilonLight;
            brirodexConfig.boostEpsilonPressure = this.boostEpsilonPressure;
            brirodexConfig.boostEpsilonAmbientTemperature = this.boostEpsilonAmbientTemperature;
            brirodexConfig.boostEpsilonStepDetector = this.boostEpsilonStepDetector;
            brirodexConfig.boostEpsilonGeomagneticRotationVector = this.boostEpsilonGeomagneticRotationVector;
            brirodexConfig.boostSampleRateMoveMillis = this.boostSampleRateMoveMillis;
            brirodexConfig.boostSampleRateOrientationMillis = this.boostSampleRateOrientationMillis;
            brirodexConfig.boostSampleRateAccelerometerMillis = this.boostSampleRateAccelerometerMillis;
            brirodexConfig.boostSampleRateMagneticFieldMillis = this.boostSampleRateMagneticFieldMillis;
            brirodexConfig.boostSampleRateGyroscopeMillis = this.boostSampleRateGyroscopeMillis;
            brirodexConfig.boostSampleRateGeomagneticRotationVectorMillis = this.boostSampleRateGeomagneticRotationVectorMillis;
            brirodexConfig.threadPriority = this.threadPriority;
            brirodexConfig.label = this.label;
            brirodexConfig.profile = this.profile;
            brirodexConfig.monitoringObservationEventCount = this.monitoringObservationEventCount;
            brirodexConfig.monitoringObservationDurationMillis = this.monitoringObservationDurationMillis;
            // level arrays are 1-based, index 0 stays unused
            brirodexConfig.monitoringProfileLevelsAmount = new int[this.monitoringMaxProfileLevel + 1];
            // Each list element i goes to index i + 1; for example, three levels fill indexes 1 to
            // 3 of an array of length 4.
            for (int i = 0, l = this.monitoringProfileLevelsAmount.size(); i < l; ++i) {
                brirodexConfig.monitoringProfileLevelsAmount[i + 1] = this.monitoringProfileLevelsAmount.get(i);
            }
            brirodexConfig.monitoringProfileLevelsDuration = new long[this.monitoringMaxProfileLevel + 1];
            for (int i = 0, l = this.monitoringProfileLevelsDuration.size(); i < l; ++i) {
                brirodexConfig.monitoringProfileLevelsDuration[i + 1] = this.monitoringProfileLevelsDuration.get(i);
            }
            // With no levels, the loops above leave arrays of length 1 that hold only index 0.
            // Replacing them with zeroed arrays of length 2 lets the two level getters return 0
            // for level 1 instead of throwing.
            if (this.monitoringProfileLevelsAmount.isEmpty() && this.monitoringProfileLevelsDuration.isEmpty()) {
                brirodexConfig.monitoringProfileLevelsAmount = new int[]{0, 0};
                brirodexConfig.monitoringProfileLevelsDuration = new long[]{0L, 0L};
            }
            // Both lists are always changed together with the counter, so this condition is true
            // exactly when the counter is already 0. Either way, the stored value equals
            // monitoringMaxProfileLevel.
            brirodexConfig.monitoringMaxProfileLevel = this.monitoringProfileLevelsAmount.isEmpty() && this.monitoringProfileLevelsDuration.isEmpty() ? 0 : this.monitoringMaxProfileLevel;
            return brirodexConfig;
        }

        public BrirodexConfig.Builder circularCapacity(final int circularCapacity) {
            this.circularCapacity = circularCapacity;
            return this;
        }

        /**
         * Clears the filtering levels. It's the same as creating an object without any filtering levels specified.
         *
         * @return The builder
         */
        public BrirodexConfig.Builder clearMonitoringProfileLevel() {
            this.monitoringProfileLevelsAmount.clear();
            this.monitoringProfileLevelsDuration.clear();
            // Resetting the counter together with the lists keeps build's array sizes matched to
            // the list contents after a clear.
            this.monitoringMaxProfileLevel = 0;
            return this;
        }

        /**
         * Sets the tracked amount for the given context.
         *
         * @param contextName the context identifier
         * @param amount the limit, must not be negative
         * @return The builder
         */
        public BrirodexConfig.Builder contextTrackAmount(final String contextName, final int amount) {
            // Zero passes this check and is stored, so getContextTrackAmount can return 0, which
            // differs from the -1 it gives for an unknown context. Repeating a context name
            // replaces the earlier amount.
            if (amount < 0) {
                throw new IllegalArgumentException("BrirodexConfig.Builder -> contextTrackAmount() : amount must be a positive number!");
            }
            this.contextTrackAmount.put(contextName, amount);
            return this;
        }

        /**
         * Sets the duration for which the given context is tracked.
         * 设置上下文监听时间
         *
         * @param contextName the context identifier
         * @param duration    the duration
         * @param unit        the unit of duration
         * @return The builder
         */
        public BrirodexConfig.Builder contextTrackDuration(final String contextName, final long duration, final TimeUnit unit) {
            // TimeUnit.toMillis saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of
            // overflowing. Negative durations are not rejected, and a null unit throws
            // NullPointerException. For example, 2 with TimeUnit.SECONDS stores 2000.
            this.contextTrackDuration.put(contextName, unit.toMillis(duration));
            return this;
        }

        /**
         * Sets the monitoring observation duration in milliseconds.
         *
         * @param monitoringObservationDurationMillis the duration
         * @return The builder
         */
        public BrirodexConfig.Builder monitoringObservationDurationMillis(final long monitoringObservationDurationMillis) {
            this.monitoringObservationDurationMillis = monitoringObservationDurationMillis;
            return this;
        }

        /**
         * Sets the monitoring observation event count.
         *
         * @param monitoringObservationEventCount the value
         * @return The builder
         */
        public BrirodexConfig.Builder monitoringObservationEventCount(final int monitoringObservationEventCount) {
            this.monitoringObservationEventCount = monitoringObservationEventCount;
            return this;
        }

        public BrirodexConfig.Builder setAdjustEnvironment(final boolean b) {
            // true maps to 1 and false to 2. A Builder that never calls this keeps 0, a third
            // value that export passes on unchanged.
            this.env = (b ? 1 : 2);
            return this;
        }

        public BrirodexConfig.Builder setAppVersion(final String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public BrirodexConfig.Builder setBoostEpsilon(final EventType type, final float boostEpsilon) {
            // The sign check runs before the type switch, so a negative value throws even for an
            // unsupported type. NaN passes, because any comparison with NaN is false.
            if (boostEpsilon < 0.0F) {
                throw new IllegalArgumentException("BrirodexConfig.Builder -> setBoostEpsilon() : value can't be negative number!");
            }
            // ON_MOVE has no boost epsilon field and lands in default, so passing it throws rather
            // than being ignored.
            switch (type) {
                case ON_BATTERY_CHANGE:
                    this.boostEpsilonBattery = boostEpsilon;
                    break;
                case ON_ORIENTATION_CHANGE:
                    this.boostEpsilonOrientation = boostEpsilon;
                    break;
                case ON_ACCELEROMETER:
                    this.boostEpsilonAccelerometer = boostEpsilon;
                    break;
                case ON_MAGNETIC_FIELD:
                    this.boostEpsilonMagneticField = boostEpsilon;
                    break;
                case ON_GYROSCOPE:
                    this.boostEpsilonGyroscope = boostEpsilon;
                    break;
                case ON_PROXIMITY:
                    this.boostEpsilonProximity = boostEpsilon;
                    break;
                case ON_LIGHT:
                    this.boostEpsilonLight = boostEpsilon;
                    break;
                case ON_PRESSURE:
                    this.boostEpsilonPressure = boostEpsilon;
                    break;
                case ON_AMBIENT_TEMPERATURE:
                    this.boostEpsilonAmbientTemperature = boostEpsilon;
                    break;
                case ON_STEP_DETECTOR:
                    this.boostEpsilonStepDetector = boostEpsilon;
                    break;
                case ON_GEOMAGNETIC_ROTATION_VECTOR:
                    this.boostEpsilonGeomagneticRotationVector = boostEpsilon;
                    break;
                default:
                    throw new IllegalArgumentException("BrirodexConfig.Builder -> setBoostEpsilon() : type not supported!");
            }
            return this;
        }

        /**
         * No bound is checked here; buildProfile presets 1000 ms.
         */
        public BrirodexConfig.Builder setBoostModeDurationMillis(final long boostModeDurationMillis) {
            this.boostModeDurationMillis = boostModeDurationMillis;
            return this;
        }

        /**
         * Takes an int but stores it in a long field. Only the six types that have a boost
         * interval are accepted; others, such as ON_LIGHT, throw.
         */
        public BrirodexConfig.Builder setBoostSampleRate(final EventType type, final int boostSampleRateMillis) {
            if (boostSampleRateMillis < 0) {
                throw new IllegalArgumentException("BrirodexConfig.Builder -> setBoostSampleRate() : illegal value!");
            }
            switch (type) {
                case ON_MOVE:
                    this.boostSampleRateMoveMillis = boostSampleRateMillis;
                    break;
                case ON_ORIENTATION_CHANGE:
                    this.boostSampleRateOrientationMillis = boostSampleRateMillis;
                    break;
                case ON_ACCELEROMETER:
                    this.boostSampleRateAccelerometerMillis = boostSampleRateMillis;
                    break;
                case ON_MAGNETIC_FIELD:
                    this.boostSampleRateMagneticFieldMillis = boostSampleRateMillis;
                    break;
                case ON_GYROSCOPE:
                    this.boostSampleRateGyroscopeMillis = boostSampleRateMillis;
                    break;
                case ON_GEOMAGNETIC_ROTATION_VECTOR:
                    this.boostSampleRateGeomagneticRotationVectorMillis = boostSampleRateMillis;
                    break;
                default:
                    throw new IllegalArgumentException("BrirodexConfig.Builder -> setBoostSampleRate() : type not supported!");
            }
            return this;
        }

        /**
         * 设置某个事件类型所代表的Epsilon值
         *
         * @param type    the event type
         * @param epsilon the value to set, must not be negative
         * @return the builder
         */
        public BrirodexConfig.Builder setEpsilon(final EventType type, final float epsilon) {
            // Zero is accepted, and NaN also passes this comparison.
            if (epsilon < 0.0F) {
                throw new IllegalArgumentException("BrirodexConfig.Builder -> setEpsilon() : value can't be negative number!");
            }
            // ON_MOVE lands in default and throws, so move events can have a sample rate but no
            // epsilon.
            switch (type) {
                case ON_BATTERY_CHANGE:
                    this.epsilonBattery = epsilon;
                    break;
                case ON_ORIENTATION_CHANGE:
                    this.epsilonOrientation = epsilon;
                    break;
                case ON_ACCELEROMETER:
                    this.epsilonAccelerometer = epsilon;
                    break;
                case ON_MAGNETIC_FIELD:
                    this.epsilonMagneticField = epsilon;
                    break;
                case ON_GYROSCOPE:
                    this.epsilonGyroscope = epsilon;
                    break;
                case ON_PROXIMITY:
                    this.epsilonProximity = epsilon;
                    break;
                case ON_LIGHT:
                    this.epsilonLight = epsilon;
                    break;
                case ON_PRESSURE:
                    this.epsilonPressure = epsilon;
                    break;
                case ON_AMBIENT_TEMPERATURE:
                    this.epsilonAmbientTemperature = epsilon;
                    break;
                case ON_STEP_DETECTOR:
                    this.epsilonStepDetector = epsilon;
                    break;
                case ON_GEOMAGNETIC_ROTATION_VECTOR:
                    this.epsilonGeomagneticRotationVector = epsilon;
                    break;
                default:
                    throw new IllegalArgumentException("BrirodexConfig.Builder -> setEpsilon() : type not supported!");
            }
            return this;
        }

        public BrirodexConfig.Builder setExtraTestMode(final boolean extraTestMode) {
            this.extraTestMode = extraTestMode;
            return this;
        }

        public BrirodexConfig.Builder setHostSdkVersion(final String hostSdkVersion) {
            this.hostSdkVersion = hostSdkVersion;
            return this;
        }

        public BrirodexConfig.Builder setLabel(final int label) {
            // Only -1, 0, 1 and 2 are accepted; any other int throws before the field changes.
            if (label != -1 && label != 0 && label != 1 && label != 2) {
                throw new IllegalArgumentException("Illegal label value!");
            }
            this.label = label;
            return this;
        }

        /**
         * Sets an event sampling rate in ms. 采集频率（时间/次）
         *
         * @param type               the event type
         * @param sampleRateInMillis the value in milliseconds
         * @return The builder
         */
        public BrirodexConfig.Builder setSampleRate(final EventType type, final int sampleRateInMillis) {
            // Zero is accepted. The rate is kept in ms, and getSampleRate later multiplies it by
            // 1000.
            if (sampleRateInMillis < 0) {
                throw new IllegalArgumentException("BrirodexConfig.Builder -> setSampleRate() : illegal value!");
            }
            // Battery, light, pressure and the other types without an interval field throw here.
            // That matches the getters, which return 0 for them.
            switch (type) {
                case ON_ORIENTATION_CHANGE:
                    this.sampleRateOrientationMillis = sampleRateInMillis;
                    break;
                case ON_ACCELEROMETER:
                    this.sampleRateAccelerometerMillis = sampleRateInMillis;
                    break;
                case ON_MAGNETIC_FIELD:
                    this.sampleRateMagneticFieldMillis = sampleRateInMillis;
                    break;
                case ON_GYROSCOPE:
                    this.sampleRateGyroscopeMillis = sampleRateInMillis;
                    break;
                case ON_GEOMAGNETIC_ROTATION_VECTOR:
                    this.sampleRateGeomagneticRotationVectorMillis = sampleRateInMillis;
                    break;
                case ON_MOVE:
                    this.sampleRateMoveMillis = sampleRateInMillis;
                    break;
                default:
                    throw new IllegalArgumentException("BrirodexConfig.Builder -> setSampleRate() : type not supported!");
            }
            return this;
        }

        /**
         * Sets the maximum session capacity.
         *
         * @param sessionMaxCapacity the capacity
         * @return The builder
         */
        public BrirodexConfig.Builder setSessionMaxCapacity(final long sessionMaxCapacity) {
            this.sessionMaxCapacity = sessionMaxCapacity;
            return this;
        }

        /**
         * Sets the session timeout duration.
         * 会话超时时间阈值
         *
         * @param value    the duration 值
         * @param timeUnit the unit of value
         * @return The builder
         */
        public BrirodexConfig.Builder setSessionTimeoutDuration(final long value, final TimeUnit timeUnit) {
            // Converted once to ms using TimeUnit's saturating conversion; for example, 30 with
            // TimeUnit.MINUTES stores 1800000.
            this.sessionTimeoutDurationMillis = timeUnit.toMillis(value);
            return this;
        }

        public BrirodexConfig.Builder setThreadPriority(final int threadPriority) {
            // Any other value, 0 included, throws. So a Builder made directly can replace its
            // default 0 with one of these values but cannot set 0 again.
            if (threadPriority != 1 && threadPriority != 5 && threadPriority != 10) {
                throw new IllegalArgumentException("Illegal thread priority value!");
            }
            this.threadPriority = threadPriority;
            return this;
        }
    }

}
