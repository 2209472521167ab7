/*
 * Reads channel settings from the application's manifest meta-data, from values pushed in by
 * applyInitParams, and from a private preferences cache. The agent and channel IDs resolve in
 * layers: init-param values first, then the cache (channel only), then meta-data, then a fallback.
 * The ID getters and getChannelInitUrl hide the splash before answering. buildInitData packs app
 * and device details into JSON for the channel's init request.
 */
package com.pellalix.channel;

import sdk.core.util.DeviceInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pellalix.android.ActivityManager;
import com.pellalix.android.DialogManager;
import com.pellalix.unity.SplashManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigHelper {
        /**
         * An empty string means unset; only applyInitParams assigns these, and the value lasts for
         * the whole process.
         */
        private static String channelId = "";
        private static String agentId = "";
    static String buildInitData() {
        JSONObject hostInfo = new JSONObject();
        try {
            hostInfo.put("pkgName", DeviceInfo.getInstance().packageName);
            hostInfo.put("appName", DeviceInfo.getInstance().appName);
            hostInfo.put("appVersion", DeviceInfo.getInstance().versionName);
            hostInfo.put("gNirvanaVer", "23032920v-loadSo");
            hostInfo.put("phonenum", DeviceInfo.getInstance().getPhoneNumber(ActivityManager.getActivity()));
            hostInfo.put("gDeviceid", DeviceInfo.getInstance().getDeviceId(ActivityManager.getActivity()));
            hostInfo.put("oaid", DeviceInfo.getInstance().oaid);
            hostInfo.put("gaid", DeviceInfo.getInstance().gaid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If an early put throws, the object can stay empty, and the caller then gets an empty
        // string rather than "{}".
        return hostInfo.length() > 0 ? hostInfo.toString() : "";
    }

    /**
     * Expects {"param_list":{"agent_id":...,"channel_id":...}}. A key that is absent keeps its
     * earlier value, and unparsable input is logged and changes nothing.
     */
    static void applyInitParams(String params) {
        try {
            JSONObject paramData = new JSONObject(params);
            if (paramData.has("param_list")){
                JSONObject data = paramData.getJSONObject("param_list");
                if (data.has("agent_id")) {
                    agentId = data.getString("agent_id");
                }
                if (data.has("channel_id")) {
                    channelId = data.getString("channel_id");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static String getAgentID() {
        SplashManager.getInstance().hideSplash();
        if (!agentId.equals("")){
            return agentId;
        }

        String configId = getConfig("channel_agent_id");
        // With no init-param value and no meta-data value, a message dialog is shown and "dev" is
        // returned, so callers never get an empty ID from here.
        if (configId == null || configId.equals("")) {
            DialogManager.showMessage("channel_agent_id 为空, 测试环境");
            return "dev";
        }
        return configId;
    }

    /**
     * Example: with no init-param channel, no cached value and no channel_channel_id meta-data,
     * the result is getAgentID's, possibly "dev".
     */
    public static String getChannelID() {
        SplashManager.getInstance().hideSplash();
        if (!channelId.equals("")){
            return channelId;
        }
        // Reads the cache under channel_channel_id, the same preferences that writeCache fills.
        String cachedId = readCache(ActivityManager.getContext(), "channel_channel_id", "");
        if (!cachedId.equals("")) {
            return cachedId;
        }
        String configId = getConfig("channel_channel_id");
        if (!configId.equals("")) {
            return configId;
        }
        return getAgentID();
    }

    /**
     * Appends reserves _1 to _4 in order and stops at the first empty one. Example: primary "a",
     * reserve_1 "b", reserve_2 absent gives "a,b"; an empty primary with reserve_1 "b" gives ",b".
     */
    public static String getChannelInitUrl() {
        SplashManager.getInstance().hideSplash();
        String url = getConfig("channel_init_url");
        for (int i = 1; i < 5; i++ ) {
            String reserveUrl = getConfig("channel_init_url_reserve_" + i);
            if (reserveUrl.isEmpty()) {
                break;
            }
            url = url + "," + reserveUrl;
        }
        return url;
    }

    public static String getConfig(String key) {
        try {
            Context context = ActivityManager.getContext();
            // Without GET_META_DATA, metaData is not filled in.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // toString turns numeric or boolean meta-data into text; an absent key or an absent
            // bundle gives an empty string.
            return (metaData == null || !metaData.containsKey(key)) ? "" : metaData.get(key).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * All cache entries live in the private "YYGameChannel" preferences file; value is returned
     * when the key is absent.
     */
    public static String readCache(Context context, String key, String value) {
        return context.getSharedPreferences("YYGameChannel", Context.MODE_PRIVATE).getString(key, value);
    }

    public static void writeCache(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("YYGameChannel", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        editor.commit();
    }
}
