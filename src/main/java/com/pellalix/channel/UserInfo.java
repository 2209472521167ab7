/*
 * Wraps a JSON string of role and payment fields and reads them by key with defaults. If parsing
 * fails, data stays null and every getter returns its default. Most string getters default to an
 * empty string, and a few to "0". The recharge-amount and capability getters try a capitalized key
 * first, then the lower-case-initial key.
 */
package com.pellalix.channel;

import sdk.base.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfo {
    private JSONObject data;

    /**
     * Unparsable input is logged and leaves data null instead of throwing.
     */
    public UserInfo(String json) {
        try {
            this.data = new JSONObject(json);
        } catch (JSONException e) {
            LogUtil.e("UserInfo", e.getMessage());
        }
    }

    public String getCreateTime() {
        return getString("CreateTime", "0");
    }

    public String getExtrasParams() {
        return getString("ExtrasParams");
    }

    public String getGuildName() {
        return getString("GuildName");
    }

    /**
     * Returns 0 for unparsed data, a missing key or a non-numeric value; org.json converts a
     * numeric string such as "12" to 12.
     */
    public int getInt(String key) {
        if (this.data == null) {
            return 0;
        }
        try {
            return this.data.getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    public String getProductDesc() {
        return getString("ProductDesc");
    }

    public String getProductName() {
        return getString("ProductName");
    }

    public String getRatio() {
        return getString("Ratio");
    }

    public String getRechargeAmount() {
        // Example: {"roleRechargeAmount":"30"} gives "" for the first key, so "30" comes from the
        // second.
        String amount = getString("RoleRechargeAmount");
        return amount.equals("") ? getString("roleRechargeAmount") : amount;
    }

    public String getRechargeType() {
        return getString("RechargeType");
    }

    public String getRoleCapability() {
        String capability = getString("RoleCapability");
        return capability.equals("") ? getString("roleCapability") : capability;
    }

    public String getRoleCurrency() {
        return getString("Currency", "0");
    }

    public String getRoleDiamond() {
        return getString("Diamond", "0");
    }

    public String getRoleID() {
        return getString("RoleID");
    }

    public String getRoleLevel() {
        return getString("RoleLevel");
    }

    public String getRoleName() {
        return getString("RoleName");
    }

    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * org.json getString turns non-string values into text, so 5 comes back as "5"; a missing key
     * yields def.
     */
    public String getString(String key, String def) {
        if (this.data == null) {
            return def;
        }
        try {
            return this.data.getString(key);
        } catch (JSONException e) {
            return def;
        }
    }

    public String getUserID() {
        return getString("UserID");
    }

    public String getVIP() {
        return getString("VIP", "0");
    }

    public String getZoneID() {
        return getString("ZoneID");
    }

    public String getZoneName() {
        return getString("ZoneName");
    }
}
