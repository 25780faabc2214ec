package org.videolan.libvlc.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for libVLC's VLCUtil (the real library is native and can't run on the JVM). This
 * libVLC is Java, so every CPU that runs the JVM suits it; the machine specs are read from
 * /proc/cpuinfo and cpufreq, as libVLC does.
 */
public class VLCUtil {
    private static String errorMsg = null;
    private static MachineSpecs machineSpecs = null;

    /**
     * This has fewer fields than libVLC's MachineSpecs, which also reports NEON, FPU, x86 and
     * 64-bit support.
     */
    public static class MachineSpecs {
        public boolean hasArmV6;
        public boolean hasArmV7;
        public boolean hasMips;
        public int processors;
        /** MHz */
        public float frequency;
        public float bogoMIPS;
    }

    /**
     * This always returns true and clears the message. libVLC instead checks the CPU against the
     * ABI its native library was built for, and can return false with a reason for getErrorMsg.
     */
    public static boolean hasCompatibleCPU(Context context) {
        errorMsg = null;
        return true;
    }

    public static String getErrorMsg() {
        return errorMsg;
    }

    public static synchronized MachineSpecs getMachineSpecs() {
        if (machineSpecs != null)
            return machineSpecs;
        MachineSpecs m = new MachineSpecs();
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
        m.hasMips = arch.contains("mips");
        m.hasArmV7 = arch.startsWith("armv7") || arch.equals("arm") || arch.equals("aarch64");
        m.hasArmV6 = arch.startsWith("armv6") || m.hasArmV7;
        int processors = 0;
        float mhz = -1f, bogo = -1f;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = r.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0)
                    continue;
                String key = line.substring(0, colon).trim().toLowerCase(Locale.US);
                String value = line.substring(colon + 1).trim();
                if (key.equals("processor"))
                    processors++;
                else if (key.equals("bogomips") && bogo < 0)
                    bogo = parse(value);
                else if (key.equals("cpu mhz") && mhz < 0)
                    mhz = parse(value);
                else if (key.equals("cpu architecture")) {
                    if (value.startsWith("7") || value.startsWith("8"))
                        m.hasArmV7 = m.hasArmV6 = true;
                    else if (value.startsWith("6"))
                        m.hasArmV6 = true;
                }
            }
        } catch (IOException e) {
            errorMsg = "cannot read /proc/cpuinfo: " + e.getMessage();
        } finally {
            try {
                if (r != null)
                    r.close();
            } catch (IOException e) {
            }
        }
        // cpufreq gives kHz and is preferred over "cpu MHz", which shows the current speed
        File max = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        if (max.canRead()) {
            BufferedReader f = null;
            try {
                f = new BufferedReader(new FileReader(max));
                float khz = parse(f.readLine());
                if (khz > 0)
                    mhz = khz / 1000f;
            } catch (IOException e) {
            } finally {
                try {
                    if (f != null)
                        f.close();
                } catch (IOException e) {
                }
            }
        }
        m.processors = processors > 0 ? processors : Runtime.getRuntime().availableProcessors();
        m.frequency = mhz;
        m.bogoMIPS = bogo;
        machineSpecs = m;
        return m;
    }

    private static float parse(String s) {
        try {
            return s == null ? -1f : Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return -1f;
        }
    }
}
