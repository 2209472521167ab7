/*
 * Reports whether the current process runs as 64- or 32-bit, as the string "64" or "32"; the
 * singleton keeps no state.
 */
package sdk.platform.device;

import android.app.Activity;
import android.os.Build;
import android.os.Process;

/**
 * Tells whether the running process is 32- or 64-bit (not merely whether the CPU could be).
 */
public final class CpuArchHelper {
    private static CpuArchHelper instance;

    private CpuArchHelper() {
    }

    public static synchronized CpuArchHelper getInstance() {
        if (instance == null) {
            instance = new CpuArchHelper();
        }
        return instance;
    }

    /**
     * "64" or "32". On API 23+ this is Process.is64Bit(). Before that, a device without 64-bit
     * ABIs gives "32"; otherwise the app's native library dir (e.g. .../lib/arm64) decides, and
     * "32" when it can't be read.
     */
    public String getRuntimeBits(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Process.is64Bit() ? "64" : "32";
        }
        // SUPPORTED_64_BIT_ABIS exists from API 21, so older releases return "32" before it is
        // read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.SUPPORTED_64_BIT_ABIS == null || Build.SUPPORTED_64_BIT_ABIS.length == 0) {
            return "32";
        }
        try {
            String dir = activity.getApplicationInfo().nativeLibraryDir;
            // Any "64" in the path counts: .../lib/arm64 gives "64" and .../lib/arm gives "32". A
            // null activity ends in the catch as "32".
            return dir != null && dir.contains("64") ? "64" : "32";
        } catch (Throwable t) {
            return "32";
        }
    }
}
