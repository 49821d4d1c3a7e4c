package com.sensetime.senseid.sdk.liveness.silent.common.util;

import java.io.File;

public final class DeviceUtil {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su"};

    private DeviceUtil() {
    }

    /**
     * True when an su binary is found in one of the usual system paths.
     */
    public static boolean isRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }

        return false;
    }
}
