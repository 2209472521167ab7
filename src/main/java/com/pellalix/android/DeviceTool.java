/*
 * Static bridge that exposes device and app facts, app-level actions and screen settings, reaching
 * the system through ActivityManager's current activity. Identifiers come from the DeviceInfo
 * singleton, either joined with "||" or packed into a JSON string. Emulator and CPU checks defer
 * to EmulatorDetector and CpuArchHelper. Update prompts, exit, restart and brightness changes are
 * posted to the UI thread.
 */
package com.pellalix.android;

import sdk.core.util.DeviceInfo;
import sdk.core.util.EmulatorDetector;
import sdk.core.util.LogHelper;
import sdk.platform.device.CpuArchHelper;
import sdk.platform.device.NotchScreenHelper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.pellalix.ui.YYWebActivity;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final public class DeviceTool {
    static {
        // Runs in the static initializer, so pause and resume forwarding to NotchScreenHelper
        // begins only once some DeviceTool member has first been used.
        ActivityManager.registerListener(new DefaultActivityListener() {
            @Override
            public void onPause() {
                NotchScreenHelper.getInstance().onPause();
            }

            @Override
            public void onResume() {
                NotchScreenHelper.getInstance().onResume();
            }
        });
    }

    /**
     * Returns true on every path, including bad JSON or missing required keys, so the result never
     * tells whether a prompt was shown. A dialog appears only when ApkUrl, ApkMD5 and ApkVersion
     * are all present; the optional keys then override UpdateManager's fields.
     */
    static public boolean UpdateApk(String updateInfo) {
        LogHelper.info("DeviceTool", "UpdateApk " + updateInfo);
        final Activity activity = ActivityManager.getActivity();
        try {
            try {
                final JSONObject json = new JSONObject(updateInfo);
                // 必填: ApkUrl, ApkMD5, ApkVersion; 可选: ApkName, ApkDesc, Msg, forceUpdate, ClearCache
                if (json.has("ApkUrl") && json.has("ApkMD5") && json.has("ApkVersion")) {
                    final UpdateManager updateManager = new UpdateManager(activity);
                    updateManager.ApkUrl = json.getString("ApkUrl");
                    updateManager.ApkMD5 = json.getString("ApkMD5");
                    if (json.has("ApkName")) {
                        updateManager.ApkName = json.getString("ApkName");
                    }
                    if (json.has("ApkDesc")) {
                        updateManager.updateDescription = json.getString("ApkDesc");
                    }
                    if (json.has("Msg")) {
                        updateManager.ApkMsg = json.getString("Msg");
                    }
                    if (json.has("forceUpdate")) {
                        updateManager.forceUpdate = json.getBoolean("forceUpdate");
                    }
                    if (json.has("ClearCache")) {
                        updateManager.clearCache = json.getBoolean("ClearCache");
                    }

                    // The notice dialog must be shown on the UI thread. ApkVersion is read inside
                    // the task, after has() has already confirmed it exists.
                    ActivityManager.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                updateManager.showNoticeDialog(json.getString("ApkVersion"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                return true;
            } catch (JSONException e) {
                LogHelper.error("DeviceTool", "UpdateApk :" + e.getMessage());
                return true;
            }
        } catch (Throwable t) {
        }
        return true;
    }

    /**
     * Posted to the UI thread, so the caller returns before the activity finishes and the process
     * exits with status 0.
     */
    static public void finish() {
        ActivityManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityManager.getActivity().finish();
                System.exit(0);
            }
        });
    }

    /**
     * Produces "<deviceId>||<oaid>". A null oaid is concatenated as the text "null".
     */
    static public String getDeviceID() {
        return DeviceInfo.getInstance().getDeviceId(ActivityManager.getActivity()) + "||" + DeviceInfo.getInstance().oaid;
    }

    /**
     * Packs hardware, SIM and app identifiers into one JSON object. A JSONException on any put
     * yields an empty string rather than a partial object.
     */
    static public String getDeviceInfo() {
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("gDeviceid", DeviceInfo.getInstance().getDeviceId(ActivityManager.getActivity()));
            object.put("oaid", DeviceInfo.getInstance().oaid);
            object.put("gaid", DeviceInfo.getInstance().gaid);
            object.put("gWidevineID", DeviceInfo.getInstance().widevineId);
            object.put("imei1", DeviceInfo.getInstance().getImei(ActivityManager.getContext(), 0));
            object.put("imei2", DeviceInfo.getInstance().getImei(ActivityManager.getContext(), 1));
            object.put("meid", DeviceInfo.getInstance().getMeid(ActivityManager.getContext()));
            object.put("imsi", DeviceInfo.getInstance().getImsi(ActivityManager.getContext()));
            object.put("iccid", DeviceInfo.getInstance().getIccid(ActivityManager.getContext()));
            object.put("androidID", DeviceInfo.getInstance().getAndroidId(ActivityManager.getContext()));
            object.put("iphoneNumber", DeviceInfo.getInstance().getPhoneNumber(ActivityManager.getContext()));
            object.put("appName", DeviceInfo.getInstance().appName);
            object.put("appBundleId", DeviceInfo.getInstance().packageName);
            object.put("appVersionName", DeviceInfo.getInstance().versionName);
            object.put("appVersionCode", DeviceInfo.getInstance().versionCode);
            return object.toString();
        } catch (JSONException e) {
        }
        return "";
    }

    /**
     * Passes param straight to EmulatorDetector and returns its JSON text unparsed. isEmulator
     * calls it with an empty param.
     */
    static public String isEmulator2(String param) {
        return EmulatorDetector.getInstance().check(ActivityManager.getActivity(), param);
    }

    /**
     * True only when the reported runtime bits are exactly "64". Any other string, e.g. "32",
     * gives false.
     */
    static public boolean isART64() {
        return CpuArchHelper.getInstance().getRuntimeBits(ActivityManager.getActivity()).equals("64");
    }

    /**
     * Reads is_simulator from the detector's JSON. Unparsable output or a missing key yields
     * false.
     */
    static public boolean isEmulator() {
        String result = isEmulator2("");
        try {
            JSONObject resultObject = new JSONObject(result);
            return resultObject.getBoolean("is_simulator");
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Builds the main expansion file path, e.g. obb dir /x, versionCode 12 and package a.b give
     * /x/main.12.a.b.obb.
     */
    static public String getObbFilePath() {
        return String.format("%s%smain.%s.%s.obb", ActivityManager.getActivity().getObbDir().getPath(), File.separator, DeviceInfo.getInstance().versionCode, DeviceInfo.getInstance().packageName);
    }

    /**
     * Style 0 opens the external browser. Any other style launches YYWebActivity, configured
     * through its static fields before the intent starts. Only style 1 forces portrait; other
     * styles leave screenOrientation at whatever an earlier call set.
     */
    static public void openWeb(String url, int style, String pageTitle) {
        if (style == 0) {
            DeviceInfo.openBrowser(ActivityManager.getActivity(), url);
        } else {
            if (style == 1) YYWebActivity.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            YYWebActivity.startUrl = url;
            YYWebActivity.pageTitle = pageTitle;
            Intent intent = new Intent(ActivityManager.getActivity(), YYWebActivity.class);
            ActivityManager.getActivity().startActivity(intent);
        }
    }

    /**
     * Returns the version code, not the version name, as a string.
     */
    static public String getVersion() {
        return String.valueOf(DeviceInfo.getInstance().versionCode);
    }

    static public void restartApplication() {
        ActivityManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = ActivityManager.getActivity().getPackageManager().getLaunchIntentForPackage(ActivityManager.getActivity().getPackageName());
                // The mutability flag is required on PendingIntents by newer Android versions.
                // FLAG_CANCEL_CURRENT replaces any restart intent left from an earlier call.
                PendingIntent restartIntent = PendingIntent.getActivity(ActivityManager.getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager mgr = (AlarmManager) ActivityManager.getActivity().getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent); // 0.1秒钟后重启应用
                ActivityManager.getActivity().finish();
                // The process is killed right after the alarm is set; the alarm survives and
                // relaunches the app's launch activity in a new process.
                Process.killProcess(Process.myPid());
            }
        });
    }

    /**
     * False when there is no activity, no active network or any exception. Otherwise it reflects
     * NetworkInfo.isAvailable.
     */
    static public boolean getNetworkAccessibility() {
        Activity activity = ActivityManager.getActivity();
        if (activity != null) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return networkInfo.isAvailable();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Window-level override in the range 0 to 1. A negative value, the default, means no override
     * and the system brightness applies.
     */
    static public float getScreenBrightness() {
        return ActivityManager.getActivity().getWindow().getAttributes().screenBrightness;
    }

    /**
     * Changes only this activity's window, not the system setting. Passing a negative value
     * returns the window to the system brightness.
     */
    static public void setScreenBrightness(final float brightness) {
        ActivityManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = ActivityManager.getActivity().getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness = brightness;
                window.setAttributes(lp);
            }
        });
    }

    /**
     * Scales the system setting from 0–255 to 0–1, e.g. 128 gives about 0.502. A missing setting
     * leaves 0.
     */
    static public float getUserScreenBrightness() {
        float userScreenBrightness = 0;
        ContentResolver contentResolver = ActivityManager.getActivity().getContentResolver();
        try {
            int brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
            userScreenBrightness = brightness / 255f;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return userScreenBrightness;
    }

    static public float getNotchScreenHeight() {
        // 取第一个刘海区域的宽度(right - left)，无刘海时返回0
        float height = 0;

        if (NotchScreenHelper.getInstance().hasNotch(ActivityManager.getActivity().getWindow())) {
            List<Rect> list = NotchScreenHelper.getInstance().getNotchRects(ActivityManager.getActivity().getWindow());
            if (list.size() < 1) {
                return height;
            } else {
                // Only the first rect is measured. Math.abs keeps the value non-negative even if
                // right is less than left.
                height = Math.abs(list.get(0).right - list.get(0).left);
                return height;
            }
        }
        return height;
    }

    /**
     * Empty when there is no notch or the helper reports no notch rects. Otherwise it is the
     * helper's notch description, passed through unchanged.
     */
    static public String getNotchScreenInfo() {
        String info = "";

        if (NotchScreenHelper.getInstance().hasNotch(ActivityManager.getActivity().getWindow())) {
            if (NotchScreenHelper.getInstance().getNotchRects(ActivityManager.getActivity().getWindow()).size() < 1) {
                return info;
            } else {
                info = NotchScreenHelper.getInstance().getNotchInfo(ActivityManager.getActivity().getWindow());
                return info;
            }
        }
        return info;
    }
}
