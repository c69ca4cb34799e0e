/*
 * Collects a snapshot of the device into report objects: build properties, OS version, the sensor
 * list and screen measurements, alongside an exported SDK config. init stores a Context and
 * SensorManager in static fields and derives a WindowManager from the context. generate and
 * generateInitReport then read that shared state, export the given config and assemble either the
 * full report with sensors or the lighter init report without them. When the context, sensor
 * manager or config is missing, both return a report holding only the exported config; an
 * exception while assembling returns null instead. Each platform read is wrapped in its own try,
 * so a failing read leaves its field at null, zero or -1 rather than aborting the whole report.
 */
package com.brirodex.mobile.sdk.utils;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.brirodex.mobile.sdk.storage.ExportedConfig;
import com.brirodex.mobile.sdk.storage.InputDeviceMap;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import java.util.List;

/**
 * Static-only holder: the private constructor below prevents instances, and every piece of state
 * lives in the static fields set by init.
 */
public class MetaDataUtils {

    // region Classes

    public static class MetaData {
        /**
         * Shared base of every report type; each subclass constructor passes a newly created
         * InputDeviceMap, so no two reports share one instance.
         */
        public final InputDeviceMap inputDevices;
        public MetaData(InputDeviceMap inputDevices) {
            this.inputDevices = inputDevices;
        }
    }

    public static class MetaDataContextReport extends MetaData {
        /**
         * Null only when generate was given a null config; otherwise it is the result of
         * config.export().
         */
        public final ExportedConfig config;
        /**
         * Null in the fallback report returned when init has not supplied a context or sensor
         * manager, or when the config is null.
         */
        public final AndroidData android;
        public final Detection detection;
        /**
         * Private, so only the generate methods of the enclosing class can build this report.
         */
        private MetaDataContextReport(ExportedConfig config,
                                      AndroidData android,
                                      Detection detection) {
            super(new InputDeviceMap());
            this.config = config;
            this.android = android;
            this.detection = detection;
        }
    }

    public static class MetaDataInitReport extends MetaData {
        /**
         * Like the full report, but its android part omits the sensor list; config, android and
         * detection follow the same null rules in the fallback path of generateInitReport.
         */
        public final ExportedConfig config;
        public final AndroidDataInitReport android;
        public final Detection detection;
        private MetaDataInitReport(ExportedConfig config,
                                   AndroidDataInitReport android,
                                   Detection detection) {
            super(new InputDeviceMap());
            this.android = android;
            this.detection = detection;
            this.config = config;
        }
    }

    /**
     * Carries nothing beyond the fresh InputDeviceMap from its base, so building it needs no prior
     * call to init.
     */
    public static class MetaDataMonitoringReport extends MetaData {
        public MetaDataMonitoringReport() {
            super(new InputDeviceMap());
        }
    }

    public static class AndroidData {
        public final Build build;
        public final Version version;
        public final SensorMetaData[] sensors;
        /**
         * Null when getScreenData found no WindowManager or no default Display.
         */
        public final ScreenData screen;

        private AndroidData(Build build,
                            Version version,
                            SensorMetaData[] sensors,
                            ScreenData screen) {
            this.build = build;
            this.version = version;
            this.sensors = sensors;
            this.screen = screen;
        }
    }

    /**
     * Copies the descriptive properties of one platform Sensor into plain final fields so the
     * report no longer depends on the Sensor object.
     */
    public static class SensorMetaData {
        public final String name;
        public final int type;
        public final float power;
        public final String vendor;
        public final int version;
        public final int minDelay;
        public final int maxDelay;
        public final float maxRange;
        public final float resolution;
        public final int id;

        /**
         * Every getter runs in its own try, so one throwing getter leaves only its own field at
         * null or 0 and the rest are still filled; errors are logged only when error-level logging
         * is enabled.
         */
        public SensorMetaData(Sensor sensor) {
            String sName = null;
            try {
                sName = sensor.getName();
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("SensorMetaData", error);
                }
            }
            int sType = 0;
            try {
                sType = sensor.getType();
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("SensorMetaData", error);
                }
            }
            float sPower = 0;
            try {
                sPower = sensor.getPower();
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("SensorMetaData", error);
                }
            }
            String sVendor = null;
            try {
                sVendor = sensor.getVendor();
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("SensorMetaData", error);
                }
            }
            int sVersion = 0;
            try {
                sVersion = sensor.getVersion();
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("SensorMetaData", error);
                }
            }
            int sMinDelay = 0;
            try {
                sMinDelay = sensor.getMinDelay();
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("SensorMetaData", error);
                }
            }
            float sMaxRange = 0;
            try {
                sMaxRange = sensor.getMaximumRange();
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("SensorMetaData", error);
                }
            }
            float sResolution = 0;
            try {
                sResolution = sensor.getResolution();
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("SensorMetaData", error);
                }
            }
            int sMaxDelay = 0;
            // getMaxDelay exists only from API 21, so on older devices maxDelay stays 0.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                try {
                    sMaxDelay = sensor.getMaxDelay();
                } catch (Exception error) {
                    if (Logger.shouldCreateLog(Log.ERROR)) {
                        LOG.e("SensorMetaData", error);
                    }
                }
            }
            int sId = 0;
            // getId exists only from API 24, so on older devices id stays 0.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                try {
                    sId = sensor.getId();
                } catch (Exception error) {
                    if (Logger.shouldCreateLog(Log.ERROR)) {
                        LOG.e("SensorMetaData", error);
                    }
                }
            }
            // The values are gathered in locals first because a final field must be assigned
            // exactly once; assigning inside each try with a fallback in the catch would not
            // compile, so every field is set once here.
            this.name = sName;
            this.type = sType;
            this.power = sPower;
            this.vendor = sVendor;
            this.version = sVersion;
            this.minDelay = sMinDelay;
            this.maxDelay = sMaxDelay;
            this.maxRange = sMaxRange;
            this.resolution = sResolution;
            this.id = sId;
        }
    }

    /**
     * Android part of the init report: same build, version and screen data as AndroidData, without
     * sensors.
     */
    public static class AndroidDataInitReport {
        public final Build build;
        public final Version version;
        public final ScreenData screen;

        private AndroidDataInitReport(Build build,
                                      Version version,
                                      ScreenData screen) {
            this.build = build;
            this.version = version;
            this.screen = screen;
        }
    }

    /**
     * Captures the static android.os.Build properties into instance fields, using the same
     * per-field try pattern as SensorMetaData so one failing read leaves only that field null.
     */
    public static class Build {
        public final String BOARD;
        public final String BOOTLOADER;
        public final String BRAND;
        public final String CPU_ABI;
        public final String CPU_ABI2;
        public final String DEVICE;
        public final String DISPLAY;
        public final String FINGERPRINT;
        public final String HARDWARE;
        public final String HOST;
        public final String ID;
        public final String MANUFACTURER;
        public final String MODEL;
        public final String PRODUCT;
        public final String RADIO;
        public final String[] SUPPORTED_32_BIT_ABIS;
        public final String[] SUPPORTED_64_BIT_ABIS;
        public final String[] SUPPORTED_ABIS;
        public final String TAGS;
        public final long TIME;
        public final String TYPE;
        public final String USER;

        /**
         * Reads the platform constants in declaration order; each one defaults to null, or 0 for
         * TIME, when its read throws.
         */
        public Build() {
            String bBOARD = null;
            try {
                bBOARD = android.os.Build.BOARD;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bBOOTLOADER = null;
            try {
                bBOOTLOADER = android.os.Build.BOOTLOADER;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bBRAND = null;
            try {
                bBRAND = android.os.Build.BRAND;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bCPU_ABI = null;
            try {
                bCPU_ABI = android.os.Build.CPU_ABI;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bCPU_ABI2 = null;
            try {
                bCPU_ABI2 = android.os.Build.CPU_ABI2;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bDEVICE = null;
            try {
                bDEVICE = android.os.Build.DEVICE;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bDISPLAY = null;
            try {
                bDISPLAY = android.os.Build.DISPLAY;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bFINGERPRINT = null;
            try {
                bFINGERPRINT = android.os.Build.FINGERPRINT;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bHARDWARE = null;
            try {
                bHARDWARE = android.os.Build.HARDWARE;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bHOST = null;
            try {
                bHOST = android.os.Build.HOST;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bID = null;
            try {
                bID = android.os.Build.ID;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bMANUFACTURER = null;
            try {
                bMANUFACTURER = android.os.Build.MANUFACTURER;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bMODEL = null;
            try {
                bMODEL = android.os.Build.MODEL;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bPRODUCT = null;
            try {
                bPRODUCT = android.os.Build.PRODUCT;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bRADIO = null;
            try {
                bRADIO = android.os.Build.RADIO;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String[] bSUPPORTED_32_BIT_ABIS = null;
            String[] bSUPPORTED_64_BIT_ABIS = null;
            String[] bSUPPORTED_ABIS = null;
            // The three ABI arrays exist only from API 21 and share one try, so if one read
            // throws, that array and any later one in this block stay null while an earlier one
            // keeps its value.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                try {
                    bSUPPORTED_32_BIT_ABIS = android.os.Build.SUPPORTED_32_BIT_ABIS;
                    bSUPPORTED_64_BIT_ABIS = android.os.Build.SUPPORTED_64_BIT_ABIS;
                    bSUPPORTED_ABIS = android.os.Build.SUPPORTED_ABIS;
                } catch (Exception error) {
                    if (Logger.shouldCreateLog(Log.ERROR)) {
                        LOG.e("Build", error);
                    }
                }
            }
            String bTAGS = null;
            try {
                bTAGS = android.os.Build.TAGS;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            // Defaults to 0 when the read throws, so a TIME of 0 cannot be told apart from a
            // failed read.
            long bTIME = 0;
            try {
                bTIME = android.os.Build.TIME;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bTYPE = null;
            try {
                bTYPE = android.os.Build.TYPE;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            String bUSER = null;
            try {
                bUSER = android.os.Build.USER;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Build", error);
                }
            }
            // Fields are assigned once at the end for the same definite-assignment reason as in
            // SensorMetaData.
            this.BOARD = bBOARD;
            this.BOOTLOADER = bBOOTLOADER;
            this.BRAND = bBRAND;
            this.CPU_ABI = bCPU_ABI;
            this.CPU_ABI2 = bCPU_ABI2;
            this.DEVICE = bDEVICE;
            this.DISPLAY = bDISPLAY;
            this.FINGERPRINT = bFINGERPRINT;
            this.HARDWARE = bHARDWARE;
            this.HOST = bHOST;
            this.ID = bID;
            this.MANUFACTURER = bMANUFACTURER;
            this.MODEL = bMODEL;
            this.PRODUCT = bPRODUCT;
            this.RADIO = bRADIO;
            this.SUPPORTED_32_BIT_ABIS = bSUPPORTED_32_BIT_ABIS;
            this.SUPPORTED_64_BIT_ABIS = bSUPPORTED_64_BIT_ABIS;
            this.SUPPORTED_ABIS = bSUPPORTED_ABIS;
            this.TAGS = bTAGS;
            this.TIME = bTIME;
            this.TYPE = bTYPE;
            this.USER = bUSER;
        }
    }

    /**
     * Captures android.os.Build.VERSION properties with the same per-field fallback approach used
     * for Build.
     */
    public static class Version {
        public final String BASE_OS;
        public final String CODENAME;
        public final String INCREMENTAL;
        public final int PREVIEW_SDK_INT;
        public final String RELEASE;
        public final String SDK;
        public final int SDK_INT;
        public final String SECURITY_PATCH;

        public Version() {
            String vSDK = null;
            try {
                vSDK = android.os.Build.VERSION.SDK;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Version", error);
                }
            }
            // Stays 0 if the read throws; the guard below still reads the platform SDK_INT
            // directly rather than this local.
            int vSDK_INT = 0;
            try {
                vSDK_INT = android.os.Build.VERSION.SDK_INT;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Version", error);
                }
            }
            String vRELEASE = null;
            try {
                vRELEASE = android.os.Build.VERSION.RELEASE;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Version", error);
                }
            }
            String vCODENAME = null;
            try {
                vCODENAME = android.os.Build.VERSION.CODENAME;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Version", error);
                }
            }
            String vINCREMENTAL = null;
            try {
                vINCREMENTAL = android.os.Build.VERSION.INCREMENTAL;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("Version", error);
                }
            }
            String vBASE_OS = null;
            int vPREVIEW_SDK_INT = 0;
            String vSECURITY_PATCH = null;
            // BASE_OS, PREVIEW_SDK_INT and SECURITY_PATCH exist only from API 23 and share one
            // try, so a throw leaves the later ones at null or 0.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                try {
                    vBASE_OS = android.os.Build.VERSION.BASE_OS;
                    vPREVIEW_SDK_INT = android.os.Build.VERSION.PREVIEW_SDK_INT;
                    vSECURITY_PATCH = android.os.Build.VERSION.SECURITY_PATCH;
                } catch (Exception error) {
                    if (Logger.shouldCreateLog(Log.ERROR)) {
                        LOG.e("Version", error);
                    }
                }
            }
            this.BASE_OS = vBASE_OS;
            this.CODENAME = vCODENAME;
            this.INCREMENTAL = vINCREMENTAL;
            this.PREVIEW_SDK_INT = vPREVIEW_SDK_INT;
            this.RELEASE = vRELEASE;
            this.SDK = vSDK;
            this.SDK_INT = vSDK_INT;
            this.SECURITY_PATCH = vSECURITY_PATCH;
        }
    }

    /**
     * Screen measurements in pixels plus physical dpi; any value that getScreenData could not read
     * is -1.
     */
    public static class ScreenData {
        public final int width;
        public final int height;
        public final int appWidth;
        public final int appHeight;
        public final float xdpi;
        public final float ydpi;

        public ScreenData(int width, int height, int appWidth, int appHeight, float xdpi,
                          float ydpi) {
            this.width = width;
            this.height = height;
            this.appWidth = appWidth;
            this.appHeight = appHeight;
            this.xdpi = xdpi;
            this.ydpi = ydpi;
        }

        /**
         * Field-by-field copy; every field is a primitive, so the result shares no state with this
         * instance.
         */
        public ScreenData copy() {
            return new ScreenData(width, height, appWidth, appHeight, xdpi, ydpi);
        }

        /**
         * Overloads rather than overrides Object.equals, so it is used only when the argument's
         * static type is ScreenData; floats compare with ==, so two -1 sentinels count as equal.
         */
        public boolean equals(ScreenData other) {
            if (other == null) {
                return false;
            }
            return width == other.width
                    && height == other.height
                    && appWidth == other.appWidth
                    && appHeight == other.appHeight
                    && xdpi == other.xdpi
                    && ydpi == other.ydpi;
        }

        /**
         * Builds one line per field showing both values joined by "==" or "<>", e.g. "\nwidth:
         * 1080 == 1080"; unlike equals, it dereferences other without a null check, so a null
         * argument throws.
         */
        public String strCompare(ScreenData other) {
            StringBuilder builder = new StringBuilder();
            builder.append("\nwidth: ").append(width).append(width != other.width ? " <> " : " == ").append(other.width);
            builder.append("\nheight: ").append(height).append(height != other.height ? " <> " : " == ").append(other.height);
            builder.append("\nappWidth: ").append(appWidth).append(appWidth != other.appWidth ? " <> " : " == ").append(other.appWidth);
            builder.append("\nappHeight: ").append(appHeight).append(appHeight != other.appHeight ? " <> " : " == ").append(other.appHeight);
            builder.append("\nxdpi: ").append(xdpi).append(xdpi != other.xdpi ? " <> " : " == ").append(other.xdpi);
            builder.append("\nydpi: ").append(ydpi).append(ydpi != other.ydpi ? " <> " : " == ").append(other.ydpi);
            return builder.toString();
        }
    }

    // endregion Classes

    // region Members

    private static Logger LOG = new Logger(MetaDataUtils.class);
    /**
     * Shared by every synchronized method, which all lock on the MetaDataUtils class; null until
     * init supplies a context.
     */
    private static Context context = null;
    /**
     * Source of the sensor list in generate; null until init supplies it.
     */
    private static SensorManager sensorManager = null;
    /**
     * Derived from the context in init and read by getScreenData, which returns null while it is
     * unset.
     */
    private static WindowManager windowManager = null;

    // endregion Members

    // region Constructor

    private MetaDataUtils() {}

    // endregion Constructor

    // region Code

    public static synchronized void init(Context context, SensorManager sensorManager) {
        // Both values are stored even when null, which makes the generate methods take their
        // fallback path.
        MetaDataUtils.context = context;
        MetaDataUtils.sensorManager = sensorManager;
        // With a null context the previous windowManager is kept rather than cleared, so
        // getScreenData can still return data from an earlier init.
        if (context == null) {
            return;
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static synchronized void release() {}

    /**
     * Builds the full report: exported config, build, version, every sensor and screen data, plus
     * a new Detection.
     */
    public static synchronized MetaDataContextReport generate(BrirodexConfig config) {
        // windowManager is not part of this guard; if it is null the report is still built and its
        // screen field is null.
        if (context == null || config == null || sensorManager == null) {
            if (Logger.shouldCreateLog(Log.ERROR)) {
                LOG.e("Generate", "Must call 'MetaDataUtils.init()' once before " +
                        "anything else! (unless this's a mock)");
            }
            // Fallback report: only the exported config is kept, and android and detection stay
            // null.
            return new MetaDataContextReport(config != null ? config.export() : null, null, null);
        }
        try {
            // TYPE_ALL asks for sensors of every type; the array keeps the order of the returned
            // list, and an empty list yields an empty array.
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            SensorMetaData[] sensorsMetaData = new SensorMetaData[sensors.size()];
            for (int i = 0; i<sensors.size(); i++) {
                sensorsMetaData[i] = new SensorMetaData(sensors.get(i));
            }
            // The config is exported once per call, so each report carries its own snapshot of the
            // config taken at generation time.
            return new MetaDataContextReport(
                    config.export(),
                    new AndroidData(
                            new Build(),
                            new Version(),
                            sensorsMetaData,
                            getScreenData()
                    ),
                    new Detection()
            );
        } catch(Exception error) {
            // Unlike the per-field reads, this error is logged without the level check, and the
            // caller receives null instead of a partial report.
            LOG.e("generate", error);
            return null;
        }
    }

    /**
     * Needs no prior init, since the report it builds holds only a new InputDeviceMap.
     */
    public static synchronized MetaDataMonitoringReport generateMonitoringReport() {
        try {
            return new MetaDataMonitoringReport();
        } catch(Exception error) {
            LOG.e("generate", error);
            // A caller must handle null here, the same as for the other generate methods.
            return null;
        }
    }

    /**
     * Same guard and fallback as generate, but the android part omits the sensor list, so the
     * sensor manager is checked yet never used here.
     */
    public static synchronized MetaDataInitReport generateInitReport(BrirodexConfig config) {
        if (context == null || config == null || sensorManager == null) {
            if (Logger.shouldCreateLog(Log.ERROR)) {
                LOG.e("Generate", "Must call 'MetaDataUtils.init()' once before " +
                        "anything else! (unless this's a mock)");
            }
            return new MetaDataInitReport(config != null ? config.export() : null, null, null);
        }
        try {
            return new MetaDataInitReport(
                    config.export(),
                    new AndroidDataInitReport(
                            new Build(),
                            new Version(),
                            getScreenData()
                    ),
                    new Detection()
            );
        } catch(Exception error) {
            // Any exception from export, the Build or Version constructors, getScreenData or
            // Detection ends here and yields null.
            LOG.e("generate", error);
            return null;
        }
    }
    
    /**
     * Not synchronized, unlike the other entry points; it returns null only when windowManager or
     * its default Display is null, and otherwise a ScreenData whose unread values stay -1.
     */
    public static ScreenData getScreenData() {
        Display display = null;
        Point size = null;
        // -1 marks a value that was never read; each later try block overwrites only its own pair,
        // so a failure in one stage leaves the other stages' values intact.
        int xSize = -1, ySize = -1, xAppSize = -1, yAppSize = -1;
        float xdpi= -1, ydpi= -1;

        // Start with 'windowManager'
        try {
            // Without a WindowManager, for example when init got a null context, there is nothing
            // to measure, so no ScreenData is built.
            if (windowManager == null) {
                LOG.d("getScreenData", "Warning WindowManager is null");
                return null;
            }
            // Display
            display = windowManager.getDefaultDisplay();
            if (display == null) {
                LOG.w("getScreenData", "Warning Display is null");
                return null;
            }
            // One Point is reused: first for the real size, then overwritten by getSize for the
            // app size once the real size has already been copied out.
            size = new Point(0,0);

            // Screen size start <sdk17>
            // -------------------------
            try {
                // getRealSize from API 17 gives the full physical display size, including areas
                // used by system bars; older devices fall back to getWidth and getHeight.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(size);
                    xSize = size.x;
                    ySize = size.y;
                } else {
                    //noinspection deprecation
                    xSize = display.getWidth();
                    //noinspection deprecation
                    ySize = display.getHeight();
                }
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("getScreenData", error);
                }
            }
            // Screen size end

            // dpi start
            // ---------
            try {
                // xdpi and ydpi are the physical pixels per inch along each axis, read from the
                // display's metrics.
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                xdpi = metrics.xdpi;
                ydpi = metrics.ydpi;
            } catch (Exception error) {
                if (Logger.shouldCreateLog(Log.ERROR)) {
                    LOG.e("getScreenData", error);
                }
            }
            // dpi end

            // App window size start <sdk30>>
            // ------------------------------
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // From API 30 the app size is the current window bounds minus navigation-bar and
                // display-cutout insets; status-bar insets are not in this mask, so they are not
                // subtracted.
                try {
                    windowManager.getCurrentWindowMetrics().getBounds();
                    WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
                    // getInsetsIgnoringVisibility returns the insets even while the bars are
                    // hidden, so the result does not change when the navigation bar is temporarily
                    // hidden.
                    Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                            WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout()
                    );
                    int insetsWidth = insets.right + insets.left;
                    int insetsHeight = insets.top + insets.bottom;
                    Rect bounds = windowMetrics.getBounds();
                    // Example: bounds of 1080x2400 with a 126px bottom navigation bar and an 80px
                    // top cutout give appWidth 1080 and appHeight 2400 - 206 = 2194.
                    xAppSize = bounds.width() - insetsWidth;
                    yAppSize = bounds.height() - insetsHeight;
                } catch (Exception error) {
                    if (Logger.shouldCreateLog(Log.ERROR)) {
                        LOG.e("getScreenData", error);
                    }
                    // Fall back to the deprecated display size
                    //noinspection deprecation
                    display.getSize(size);
                    // If the window-metrics path throws, getSize is used instead; it overwrites
                    // the Point, but the real size was already copied into xSize and ySize.
                    xAppSize = size.x;
                    yAppSize = size.y;
                }
            } else {
                //noinspection deprecation
                display.getSize(size);
                // Before API 30, getSize gives the app's usable area, which may be smaller than
                // the real size read above.
                xAppSize = size.x;
                yAppSize = size.y;
            }
            // App window size end
        } catch (Exception error) {
            // A failure outside the inner tries keeps whatever values were read before it and
            // leaves the rest at -1, so a ScreenData is still returned rather than null.
            if (Logger.shouldCreateLog(Log.ERROR)) {
                LOG.e("getScreenData", error);
            }
        }

        // Logs each dimension as app size over real size, e.g. "width = 1080/1080" and "height =
        // 2194/2400".
        if (Logger.shouldCreateLog(Log.DEBUG)) {
            LOG.d("ScreenData", "\n" +
                    "width = " + xAppSize + "/" + xSize + "\n" +
                    "height = " + yAppSize + "/" + ySize + "\n" +
                    "dpi = " + xdpi + "x" + ydpi
            );
        }

        // Built even when every read failed, in which case all six values are -1.
        return new ScreenData(xSize, ySize, xAppSize, yAppSize, xdpi, ydpi);
    }

    // endregion Code
}
