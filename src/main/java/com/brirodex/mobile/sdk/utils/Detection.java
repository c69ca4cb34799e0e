/*
 * Takes a one-time snapshot of device hardware facts and file-system markers in the constructor
 * and exposes them as final fields. The core count, the libc ELF machine field, os.arch, total
 * memory and the CPU vendor line are read first, and durationMillis records the time spent on
 * those five reads. Ten file and text probes then run, and getFlags packs their results into one
 * bit mask. Every probe catches Exception and falls back to false, 0, 1 or an empty string, so a
 * missing or unreadable file does not stop construction.
 */
package com.brirodex.mobile.sdk.utils;

import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

public class Detection {
    /**
     * Holds the text after the first colon of the first /proc/cpuinfo line that mentions vendor or
     * hardware, or an empty string if there is no such line.
     */
    public final String CPUVendor;
    /**
     * Is 0 when libc cannot be opened or is too short to read.
     */
    public final int ElfMachine;
    /**
     * Covers only the five hardware reads; the ten flag probes run after the timer stops.
     */
    public final long durationMillis;
    public final long flags;
    public final String jreBitness;
    public final int numCores;
    /**
     * Holds the raw MemTotal text after the colon, unit included, for example "2048 kB".
     */
    public final String totalMemory;

    public Detection() {
        // uptimeMillis is monotonic, so wall-clock changes during construction cannot skew the
        // duration.
        long startMillis = SystemClock.uptimeMillis();
        numCores = getNumberOfCores();
        ElfMachine = readElfMachine();
        jreBitness = getJreBitness();
        totalMemory = getTotalMemory();
        CPUVendor = getCPUVendor();
        this.durationMillis = SystemClock.uptimeMillis() - startMillis;
        // The argument order fixes the bit positions: containsBlueStacksApps lands in bit 9 and
        // containsMemuProp in bit 0, so reordering changes what every bit of the stored mask
        // means.
        this.flags = getFlags(containsBlueStacksApps(), containsBlueStacksSharedFolder(), isVirtualBox(), isBliss(), isYouWave(), containsAndyFile(), containsNoxFile(), containsNoxProp(), containsMemuFile(), containsMemuProp());
    }

    private boolean containsAndyFile() {
        try {
            // Returns true at the first path that exists; later paths are not checked.
            for (String path : new String[]{"/fstab.andy", "/init.andy.rc", "/ueventd.andy.rc"}) {
                if (new File(path).exists()) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean containsBlueStacksApps() {
        boolean found = false;
        try {
            File bluestacksFile = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "Android" + File.separatorChar + "data" + File.separatorChar + "com.bluestacks.home");
            File blueStacksGameFile = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "Android" + File.separatorChar + "data" + File.separatorChar + "com.bluestacks.gamepophome");
            File blueStackSettingFile = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "Android" + File.separatorChar + "data" + File.separatorChar + "com.bluestacks.settings");
            // Any one of the three directories under external storage is enough.
            if (bluestacksFile.exists() || blueStacksGameFile.exists() || blueStackSettingFile.exists()) {
                found = true;
            }
            return found;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean containsBlueStacksSharedFolder() {
        try {
            return new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder").exists();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * An exception on one path skips only that path, so later paths are still checked, unlike the
     * single try around the loop in containsAndyFile.
     */
    private boolean containsWithException(String[] fileList) {
        for (String path : fileList) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    private boolean containsMemuFile() {
        return containsWithException(new String[]{"/system/bin/microvirtd", "/system/etc/init.microvirt.sh", "/system/bin/memud", "/system/lib/memuguest.ko"});
    }

    private boolean containsMemuProp() {
        boolean found = false;
        BufferedReader data = null;
        try {
            // A missing file throws FileNotFoundException, and the Exception branch below returns
            // false.
            data = new BufferedReader(new FileReader("/system/bin/flash-archive.sh"));
            while (true) {
                String line = data.readLine();
                if (line == null) {
                    break;
                } else if (line.contains("microvirt")) {
                    found = true;
                    break;
                }
            }
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ignored) {
                }
            }
            return found;
        } catch (Exception ignored) {
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ignored1) {
                }
            }
            return found;
        } catch (Throwable t) {
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ignored1) {
                }
            }
            throw t;
        }
    }

    private boolean containsNoxFile() {
        try {
            // isDirectory is used, so a plain file at this path does not count.
            return new File("/data/data/com.bignox.appcenter").isDirectory();
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean containsNoxProp() {
        // Is true when any line of /lib/arm/check.xml contains the word.
        return isNameExists("/lib/arm/", "check.xml", "noxgroup");
    }


    private String extractInfoValue(String value) {
        // Keeps everything after the first colon. For example, "Hardware\t: abc" gives "abc". With
        // no colon, indexOf returns -1, the start index becomes 0, and the whole trimmed line is
        // kept.
        return value.substring(value.indexOf(":") + 1).trim();
    }

    private String getCPUVendor() {
        String data = "";
        BufferedReader reader = null;
        Process process = null;
        try {
            // Reads cpuinfo through a child process's stdout; the process is destroyed in the
            // finally block whether or not reading succeeds.
            process = Runtime.getRuntime().exec("/system/bin/cat /proc/cpuinfo");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    String lowerLine = line.toLowerCase();
                    // The match ignores case, and whichever of the two words appears first in the
                    // file decides the value.
                    if (lowerLine.contains("vendor") || lowerLine.contains("hardware")) {
                        data = extractInfoValue(line);
                        break;
                    }
                } else {
                    break;
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored1) {
                }
            }
        } catch (Exception ignored) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored1) {

                }
            }
        } catch (Throwable t) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored1) {

                }
            }
            throw t;
        } finally {
            // Ends the process and closes its other streams.
            if (process != null) {
                process.destroy();
            }
        }
        return data;
    }

    private String getJreBitness() {
        try {
            // Returns null rather than an empty string when the property is not set.
            return System.getProperty("os.arch");
        } catch (Exception ignored) {
            return "";
        }
    }

    private int getNumberOfCores() {
        try {
            // From API 17 on, the runtime's processor count is used; older releases count the cpu
            // directories in sysfs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Runtime.getRuntime().availableProcessors();
            }
            // listFiles returns null when the directory cannot be read; the resulting
            // NullPointerException is caught and yields 1.
            return new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // The whole name must match, so entries such as cpufreq or cpuidle are
                    // excluded. For example, cpu0 to cpu7 gives 8.
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            }).length;
        } catch (Exception e) {
            return 1;
        }
    }

    private String getTotalMemory() {
        String data = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    String lowerLine = line.toLowerCase();
                    // The comparison ignores case, and only the first MemTotal line is used.
                    if (lowerLine.contains("memtotal")) {
                        data = extractInfoValue(line);
                        break;
                    }
                } else {
                    break;
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored1) {

                }
            }
        } catch (Throwable t) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored1) {

                }
            }
            throw t;
        }
        return data;
    }

    private boolean isBliss() {
        return containsWithException(new String[]{"/bin/50-bliss.sh"});
    }

    /**
     * Reads folder + fileName line by line and returns true at the first line containing
     * containsWord, matched with case. folder must end in a separator because the two parts are
     * simply concatenated.
     */
    private boolean isNameExists(String folder, String fileName, String containsWord) {
        boolean found = false;
        BufferedReader data = null;
        try {
            data = new BufferedReader(new FileReader(folder + fileName));
            while (true) {
                String line = data.readLine();
                if (line == null) {
                    break;
                } else if (line.contains(containsWord)) {
                    found = true;
                    break;
                }
            }
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ignored) {

                }
            }
            return found;
        } catch (Exception ignored) {
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ignored1) {

                }
            }
            return found;
        } catch (Throwable t) {
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ignored1) {
                    // IGNORE
                }
            }
            throw t;
        }
    }

    private boolean isVirtualBox() {
        // The second file is read only when the first has no match.
        return isNameExists("/sys/devices/virtual/dmi/id/", "product_name", "VirtualBox") || isNameExists("/sys/devices/virtual/dmi/id/", "sys_vendor", "innotek");
    }

    private boolean isYouWave() {
        // Like isVirtualBox, either DMI file matching is enough, checked left to right.
        return isNameExists("/sys/devices/virtual/dmi/id/", "bios_version", "Youwave") || isNameExists("/sys/devices/virtual/dmi/id/", "product_name", "Youwave");
    }

    // Reads the little-endian 16-bit machine field at offset 18 of the libc ELF header.
    private int readElfMachine() {
        RandomAccessFile libcFile = null;
        try {
            // getRootDirectory is the system partition, so this opens lib/libc.so under it.
            libcFile = new RandomAccessFile(new File(Environment.getRootDirectory(), "lib/libc.so"), "r");
            libcFile.seek(18);
            byte[] elfMachineBuffer = new byte[2];
            // readFully throws EOFException if fewer than two bytes remain after offset 18, which
            // leads to a return of 0.
            libcFile.readFully(elfMachineBuffer);
            // The & 255 stops sign extension of negative bytes. For example, bytes 0x01 and 0x02
            // give 0x0201, which is 513.
            int ret = (elfMachineBuffer[0] & 255) | ((elfMachineBuffer[1] & 255) << 8);
            if (libcFile != null) {
                try {
                    libcFile.close();
                } catch (Exception ignored1) {
                    return ret;
                }
            }
            return ret;
        } catch (Throwable e) {
            if (libcFile != null) {
                try {
                    libcFile.close();
                } catch (Exception ignored1) {
                    return 0;
                }
            }
            return 0;
        } finally {
            // Runs after either return; closing an already closed RandomAccessFile has no further
            // effect.
            if (libcFile != null) {
                try {
                    libcFile.close();
                } catch (Exception ignored1) {

                }
            }
        }
    }

    // Packs the checks into a bit mask, first argument in the highest bit.
    public long getFlags(boolean... flags) {
        long mask = 0;
        for (boolean flag : flags) {
            // Each step shifts earlier bits left and appends the next flag. For example, (true,
            // false, true) goes 1, 2, 5, which is binary 101. Beyond 64 arguments, the earliest
            // flags would be shifted out of the long.
            mask = (mask << 1) + (flag ? 1 : 0);
        }
        return mask;
    }
}
