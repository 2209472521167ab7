/*
 * Gathers app and device identifiers and turns them into one stable device id. getInstance builds
 * the singleton from ActivityManager's context. At that moment it captures the package label, the
 * version and the Widevine id. The telephony and Android ids are instead read on every call, with
 * the Context the caller passes. Every telephony getter gets its manager through telephony(),
 * which hands it out only when READ_PHONE_STATE is granted. getDeviceId ranks those sources and
 * MD5-hashes the first non-empty one, otherwise falling back to a UUID kept in private
 * SharedPreferences.
 */
package sdk.core.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pellalix.android.ActivityManager;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * App and device identifiers. The app fields and the Widevine id are read once, when the
 * singleton is made; the other ids are read on each call. Every lookup that fails gives "".
 */
public final class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    /**
     * Scheme id handed to MediaDrm; when the device lacks that scheme the constructor throws, and
     * readWidevineId gives "".
     */
    private static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    /**
     * File and key of the fallback id; renaming either gives a new random id to devices whose
     * other sources are all empty.
     */
    private static final String PREFS_NAME = "yy_device";
    private static final String PREFS_KEY_DEVICE_ID = "device_id";

    /**
     * Read and written only inside the synchronized getInstance, so concurrent first calls still
     * build one instance.
     */
    private static DeviceInfo instance;

    public String appName = "";
    public String packageName = "";
    public String versionName = "";
    public int versionCode;
    /** Filled by the ad-id services; those are not part of this build, so it stays empty. */
    public String oaid = "";
    /** Filled by the ad-id services; those are not part of this build, so it stays empty. */
    public String gaid = "";
    public String widevineId = "";

    private DeviceInfo(Context context) {
        // With neither a context nor an activity, the app fields keep "" and versionCode 0, and
        // since the instance is cached they are never read again in the process.
        if (context != null) {
            readAppInfo(context);
        }
        widevineId = readWidevineId();
    }

    /**
     * Made on first use from ActivityManager's context, or its activity when the context is null.
     */
    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            Context context = ActivityManager.getContext();
            if (context == null) {
                context = ActivityManager.getActivity();
            }
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    private void readAppInfo(Context context) {
        try {
            // packageName is set first because getPackageInfo below looks the package up by that
            // name.
            packageName = nonNull(context.getPackageName());
            PackageManager pm = context.getPackageManager();
            CharSequence label = pm.getApplicationLabel(context.getApplicationInfo());
            appName = label == null ? "" : label.toString();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            versionName = nonNull(info.versionName);
            versionCode = info.versionCode;
        } catch (Throwable t) {
            // A failure keeps whatever was assigned before it: if getPackageInfo throws,
            // packageName and appName are set but versionName stays "" and versionCode 0.
            LogHelper.error(TAG, "readAppInfo: " + t);
        }
    }

    /**
     * The Widevine device unique id as lowercase hex, or "" when there is no Widevine DRM.
     */
    private static String readWidevineId() {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(WIDEVINE_UUID);
            // A null property array becomes "" through toHex; otherwise each byte becomes two hex
            // digits.
            return toHex(drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID));
        } catch (Throwable t) {
            LogHelper.error(TAG, "readWidevineId: " + t);
            return "";
        } finally {
            // close() is used from API 28 and release() before it; the inner catch keeps a failing
            // release from replacing the value already being returned.
            if (drm != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        drm.close();
                    } else {
                        drm.release();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public String getAndroidId(Context context) {
        try {
            // A null from Settings.Secure and any exception both become "".
            return nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * IMEI of the given SIM slot (0 or 1). Needs READ_PHONE_STATE; Android 10 and later refuse it
     * to ordinary apps, which gives "".
     */
    public String getImei(Context context, int slot) {
        TelephonyManager tm = telephony(context);
        if (tm == null) {
            return "";
        }
        try {
            // getImei is used from API 26 and getDeviceId(slot) before that; a SecurityException
            // or a missing method lands in the catch as "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return nonNull(tm.getImei(slot));
            }
            return nonNull(tm.getDeviceId(slot));
        } catch (Throwable t) {
            return "";
        }
    }

    public String getMeid(Context context) {
        TelephonyManager tm = telephony(context);
        // Below API 26 the result is "" without calling the manager.
        if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }
        try {
            return nonNull(tm.getMeid());
        } catch (Throwable t) {
            return "";
        }
    }

    public String getImsi(Context context) {
        TelephonyManager tm = telephony(context);
        if (tm == null) {
            return "";
        }
        try {
            // IMSI, ICCID and line number follow the same pattern: a null manager, a null value or
            // a thrown error all give "".
            return nonNull(tm.getSubscriberId());
        } catch (Throwable t) {
            return "";
        }
    }

    public String getIccid(Context context) {
        TelephonyManager tm = telephony(context);
        if (tm == null) {
            return "";
        }
        try {
            return nonNull(tm.getSimSerialNumber());
        } catch (Throwable t) {
            return "";
        }
    }

    public String getPhoneNumber(Context context) {
        TelephonyManager tm = telephony(context);
        if (tm == null) {
            return "";
        }
        try {
            return nonNull(tm.getLine1Number());
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * MD5 hex of the first non-empty of IMEI (slot 0), MEID, Android id and Widevine id. When all
     * are empty, a random UUID made once and kept in SharedPreferences. Note the result changes if
     * a source that was empty becomes readable later (e.g. after READ_PHONE_STATE is granted).
     */
    public String getDeviceId(Context context) {
        // Without a context even the stored fallback can't be reached, so "" is returned instead
        // of an id.
        if (context == null) {
            return "";
        }
        // Array order is the priority. With READ_PHONE_STATE denied, IMEI and MEID are "", so a
        // readable Android id is hashed into the 32-char lowercase hex result.
        String[] sources = {getImei(context, 0), getMeid(context), getAndroidId(context), widevineId};
        for (String source : sources) {
            if (source != null && source.length() > 0) {
                String md5 = md5Hex(source);
                // md5Hex gives "" only when hashing fails; the loop then tries the next source
                // rather than return an empty id.
                if (md5.length() > 0) {
                    return md5;
                }
            }
        }
        // Reached when every source is empty or none could be hashed.
        return storedRandomId(context);
    }

    /**
     * Opens the url in the system browser (or whatever handles ACTION_VIEW for it).
     */
    public static void openBrowser(Activity activity, String url) {
        if (activity == null || url == null) {
            LogHelper.error(TAG, "openBrowser: no activity or url");
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LogHelper.error(TAG, "openBrowser: no app for " + url);
        }
    }

    /**
     * The TelephonyManager when READ_PHONE_STATE is granted, else null.
     */
    private static TelephonyManager telephony(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Runtime permission checks start at API 23; earlier releases get the manager without
            // a check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Synchronized on the class, so two first calls can't each generate and store a different
     * UUID.
     */
    private static synchronized String storedRandomId(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_KEY_DEVICE_ID, "");
            if (id == null || id.length() == 0) {
                id = UUID.randomUUID().toString();
                // commit() writes synchronously, so the id is on disk before it is returned.
                prefs.edit().putString(PREFS_KEY_DEVICE_ID, id).commit();
            }
            return id;
        } catch (Throwable t) {
            LogHelper.error(TAG, "storedRandomId: " + t);
            return "";
        }
    }

    private static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The UTF-8 bytes hash to 16 bytes, which toHex turns into 32 hex characters.
            return toHex(digest.digest(text.getBytes(Charset.forName("UTF-8"))));
        } catch (Throwable t) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // & 0xff maps the signed byte to 0..255, so -1 prints as "ff", and the zero padding
            // makes 10 print as "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
