/*
 * Chooses and holds one process-wide channel agent and registers it for activity callbacks. The
 * agent is built from the class named by the agent_class meta-data, or is a DefaultChannelAgent if
 * that fails. The game side drives it through initialize, login, logout, pay and reserve.
 * Subclasses report results back through the protected trigger methods, which forward to the
 * single ChannelListener set by setEventListener. reserve decodes a JSON command by its y_type and
 * routes it to an overridable hook, passing on to reserveCallback anything it cannot route.
 */
package com.pellalix.channel;

import sdk.base.util.LogUtil;

import android.view.KeyEvent;

import com.pellalix.android.ActivityManager;
import com.pellalix.android.DefaultActivityListener;
import com.pellalix.android.GameWebView;
import com.pellalix.unity.SplashManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChannelAgent extends DefaultActivityListener {
    private static String TAG = "ChannelAgent";
    /**
     * Set once by getInstance; every later call returns the same object.
     */
    private static ChannelAgent instance;
    /**
     * Only one listener is held and setEventListener replaces it; while it is null the trigger
     * methods send nothing.
     */
    private ChannelListener listener;

    /**
     * Resolves the agent on first call: it tries the configured class, falls back to the default
     * agent, then registers whichever was chosen.
     */
    public static ChannelAgent getInstance() {
        if (instance == null) {
            try {
                String className = ConfigHelper.getConfig("agent_class");
                // getConfig returns an empty string for a missing key, so an unset agent_class
                // skips reflection and ends at the default agent.
                if (className.length() > 0) {
                    Class<?> cls = Class.forName(className);
                    if (cls != null) {
                        LogUtil.i(TAG, "Create the ChannelAgent:" + className);
                        // Needs a public no-argument constructor. A class that is missing, cannot
                        // be built or is not a ChannelAgent throws, is logged below and leaves
                        // instance null.
                        instance = (ChannelAgent) cls.newInstance();
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
            }
            if (instance == null) {
                LogUtil.i(TAG, "Can not find the agent_class, create the default.");
                instance = new DefaultChannelAgent();
            }
            // Runs once for the chosen agent, so activity events such as onKeyDown reach it.
            ActivityManager.registerListener(instance);
        }
        return instance;
    }

    /**
     * Hides the splash on the calling thread, unlike ShowSplash, which posts its work to the UI
     * thread.
     */
    public final void DeleteSplash() {
        SplashManager.getInstance().hideSplash();
    }

    public final void ShowSplash() {
        ActivityManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SplashManager.getInstance().showSplash(null);
            }
        });
    }

    public void YYInitCallback(String reply) {
    }

    public void bindPhone() {
    }

    public void customerService() {
    }

    public void customerService(String data) {
    }

    public void gameCommunity(String data) {
    }

    public final String getAgentID() {
        return ConfigHelper.getAgentID();
    }

    public final String getChannelID() {
        return ConfigHelper.getChannelID();
    }

    /**
     * By default returns the app and device JSON built by ConfigHelper.buildInitData.
     */
    public String getInitData() {
        return ConfigHelper.buildInitData();
    }

    /**
     * Joins the primary and reserve init URLs from meta-data with commas.
     */
    public String getInitUrl() {
        return ConfigHelper.getChannelInitUrl();
    }

    public abstract void initialize();

    /**
     * reserve answers a y_isBindPhone request only when this returns exactly "true" or "false";
     * any other string produces no reply.
     */
    public String isBindPhone() {
        return "false";
    }

    public abstract void login(String reply);

    public void loginCallback(String reply) {
    }

    public abstract void logout(String reply);

    /**
     * By default this forwards straight to the listener's onExit. An override replaces that, so
     * the listener hears of exit only if the override calls triggerExitEvent.
     */
    public void onExit() {
        triggerExitEvent();
    }

    public boolean onGameRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back triggers exit only while GameWebView.isopen is false. Returns false either way, so
        // the event is never consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && !GameWebView.isopen) {
            onExit();
        }
        return false;
    }

    public abstract void pay(String orderID, String pid, String exts, double price);

    public void reportCreateRole(String data) {
    }

    public void reportEnterZone(String data) {
    }

    public void reportLevelUp(String data) {
    }

    public void reportLoginRole(String data) {
    }

    public void reportLogoutRole(String data) {
    }

    /**
     * Expects a JSON object whose y_type picks the action and whose data carries its payload. For
     * example, {"y_type":"y_isBindPhone"} maps to type 4, and with the default isBindPhone the
     * listener gets onReserve with y_type y_isBindPhone and y_status false.
     */
    public final void reserve(String data) {
        try {
            int type = -1;
            JSONObject reserveInfo = new JSONObject(data);
            String eventName = "";
            if (reserveInfo.has("y_type")) {
                eventName = reserveInfo.getString("y_type");
            }
            // A missing or unknown y_type leaves type at -1, so no branch below returns and the
            // raw string reaches reserveCallback.
            switch (eventName) {
                case "y_onBindPhone":
                    type = 3;
                    break;
                case "y_isBindPhone":
                    type = 4;
                    break;
                case "y_onKef":
                    type = 2;
                    break;
                case "y_initCallback":
                    type = 0;
                    break;
                case "y_loginCallback":
                    type = 1;
                    break;
            }
            if (type == 0) {
                // Stores agent_id and channel_id from param_list before the hook runs, so
                // getAgentID and getChannelID already see them inside YYInitCallback. A missing
                // data key throws and ends in reserveCallback.
                ConfigHelper.applyInitParams(reserveInfo.getString("data"));
                YYInitCallback(reserveInfo.getString("data"));
                return;
            } else if (type == 1) {
                loginCallback(reserveInfo.getString("data"));
                return;
            } else {
                if (type == 2) {
                    // Both overloads may run: the no-argument one always, the string one only when
                    // data is present.
                    customerService();
                    if (reserveInfo.has("data")) {
                        customerService(reserveInfo.getString("data"));
                        return;
                    }
                    return;
                } else if (type == 3) {
                    bindPhone();
                    return;
                } else if (type == 4) {
                    String isBound = isBindPhone();
                    if (isBound.equals("false") || isBound.equals("true")) {
                        triggerReserveIsBindPhone(!isBound.equals("false"));
                        return;
                    }
                    return;
                }
            }
            reserveCallback(data);
        } catch (JSONException e) {
            e.printStackTrace();
            reserveCallback(data);
        }
    }

    public void reserveCallback(String reply) {
    }

    public void setEventListener(ChannelListener listener) {
        this.listener = listener;
    }

    protected final void triggerExitEvent() {
        if (listener != null) {
            listener.onExit();
        }
    }

    protected final void triggerInitializedEvent(boolean success) {
        if (listener != null) {
            listener.onInitialized(success);
        }
        // The splash is hidden whether or not a listener is set and whether or not initialization
        // succeeded.
        DeleteSplash();
    }

    protected final void triggerLoginEvent(String accessToken) {
        // A null token is dropped, so the listener never gets onLogin(null).
        if (accessToken != null && listener != null) {
            listener.onLogin(accessToken);
        }
    }

    protected final void triggerLogoutEvent() {
        if (listener != null) {
            listener.onLogout();
        }
    }

    protected final void triggerPayEvent(boolean success, String code, String productId, JSONObject extras) {
        if (listener != null) {
            // The caller's extras object gets the order code and product ID added in place, and a
            // null one is replaced by a new object. For example, code "A1", productId "p" and no
            // extras give {"y_sOID":"A1","y_productID":"p"}.
            if (extras == null) {
                extras = new JSONObject();
            }
            try {
                extras.put("y_sOID", code);
                extras.put("y_productID", productId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onPayCallback(success, extras.toString());
        }
    }

    /**
     * Sends isbind as y_status under y_type y_onBindPhone through the listener's onReserve, in the
     * same shape as the y_isBindPhone reply built below.
     */
    public void triggerReserveBindPhoneResult(boolean isbind) {
        JSONObject data = new JSONObject();
        try {
            data.put("y_type", "y_onBindPhone");
            data.put("y_status", isbind);
            triggerReserveEvent(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected final void triggerReserveEvent(String data) {
        if (data != null && listener != null) {
            listener.onReserve(data);
        }
    }

    public void triggerReserveIsBindPhone(boolean isbind) {
        JSONObject data = new JSONObject();
        try {
            data.put("y_type", "y_isBindPhone");
            data.put("y_status", isbind);
            triggerReserveEvent(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
