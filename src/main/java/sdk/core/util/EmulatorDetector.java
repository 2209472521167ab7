/*
 * Flags a likely emulator by checking android.os.Build values against fixed name patterns. check
 * calls findReason, which tests the properties in a fixed order and stops at the first hit. check
 * then wraps the verdict, the matching property and any caller param in a JSON string. Nothing is
 * cached, so each call reads Build again.
 */
package sdk.core.util;

import android.app.Activity;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guesses from android.os.Build whether the app runs on an emulator. The rules are the usual
 * fingerprints of the SDK emulator, Genymotion and VirtualBox images; a device that hides them
 * is not caught.
 */
public final class EmulatorDetector {
    private static final String TAG = "EmulatorDetector";
    private static EmulatorDetector instance;

    private EmulatorDetector() {
    }

    public static synchronized EmulatorDetector getInstance() {
        if (instance == null) {
            instance = new EmulatorDetector();
        }
        return instance;
    }

    /**
     * Returns JSON text such as {"is_simulator":true,"reason":"HARDWARE=ranchu"}. reason is "" when
     * no rule matched. A non-empty param is copied into the result as "param". The activity is not
     * needed by the rules.
     */
    public String check(Activity activity, String param) {
        String reason = findReason();
        JSONObject result = new JSONObject();
        try {
            // The verdict comes from reason alone, so a matched rule always comes with a non-empty
            // reason.
            result.put("is_simulator", reason.length() > 0);
            result.put("reason", reason);
            if (param != null && param.length() > 0) {
                result.put("param", param);
            }
        } catch (JSONException e) {
            LogHelper.error(TAG, "check: " + e.getMessage());
        }
        return result.toString();
    }

    /**
     * The first Build property that marks an emulator, as "NAME=value", or "" for none.
     */
    private static String findReason() {
        String fingerprint = value(Build.FINGERPRINT);
        // All tests are case-sensitive: a fingerprint starting "Generic" passes this rule.
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator") || fingerprint.contains("vbox")) {
            return "FINGERPRINT=" + fingerprint;
        }

        String model = value(Build.MODEL);
        if (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for x86")) {
            return "MODEL=" + model;
        }

        String manufacturer = value(Build.MANUFACTURER);
        if (manufacturer.contains("Genymotion")) {
            return "MANUFACTURER=" + manufacturer;
        }

        String brand = value(Build.BRAND);
        String device = value(Build.DEVICE);
        // Both must start with "generic"; a generic brand with a real device name does not match.
        if (brand.startsWith("generic") && device.startsWith("generic")) {
            return "BRAND=" + brand + ",DEVICE=" + device;
        }

        String product = value(Build.PRODUCT);
        // sdk and google_sdk must match exactly; the other names may appear anywhere in the value.
        if (product.equals("sdk") || product.equals("google_sdk") || product.contains("sdk_gphone")
                || product.contains("vbox86p") || product.contains("emulator") || product.contains("simulator")) {
            return "PRODUCT=" + product;
        }

        String hardware = value(Build.HARDWARE);
        if (hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox86")) {
            return "HARDWARE=" + hardware;
        }
        // An empty reason makes check report is_simulator false.
        return "";
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }
}
