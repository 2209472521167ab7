/*
 * Connects the game's ChannelAgent hooks to the HuoUnion SDK. onCreate reads the debug flag from
 * ConfigHelper and starts SDK init with a single callback object that handles every SDK result:
 * login success becomes triggerLoginEvent with mem_id and user_token, and logout becomes
 * triggerLogoutEvent. A login request and the end of init can arrive in either order, so the
 * static isInit and isLogin flags let whichever comes second start the SDK login. Role reports go
 * through submitExtraData, payments through pay, and most SDK calls are posted to the UI thread of
 * ActivityManager's activity.
 */
package com.pellalix.channelsdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.huosdk.huounion.sdk.HuoUnionHelper;
import com.huosdk.huounion.sdk.domain.pojo.UserToken;
import com.huosdk.huounion.sdk.pay.HuoUnionPay;
import com.huosdk.huounion.sdk.pay.Order;
import com.huosdk.huounion.sdk.plugin.IHuoUnionSDKCallback;
import com.huosdk.huounion.sdk.user.HuoUnionUser;
import com.huosdk.huounion.sdk.user.HuoUnionUserInfo;
import com.pellalix.android.ActivityManager;
import com.pellalix.channel.ChannelAgent;
import com.pellalix.channel.ConfigHelper;

import org.json.JSONObject;

public class MainAgent extends ChannelAgent {
    private static final String TAG = "YY";
    /**
     * Set only in onCreate, when config "channel_sdk_debug" equals "true"; logs() prints nothing
     * until then.
     */
    private static Boolean isDebug = false;

    /**
     * isInit is set only by a successful init result; isLogin is set by login() and cleared by
     * initialize(), which lets a login requested before init finishes be replayed in onInitResult.
     */
    private static Boolean isInit = false;
    private static Boolean isLogin = false;

    //打印
    private void logs(String message) {
        if (isDebug) {
            Log.i(TAG, message);
        }
    }

    //用户数据提交
    private void submitExtraData(final String type, String data) {
        // Every key read below must exist, or getString throws and the whole report is dropped in
        // the catch at the end; nothing is submitted. Non-numeric CreateTime, RoleLevel or VIP
        // text makes parseLong or parseInt throw with the same result.
        logs("yy_submit:" + type);
        logs("yy_submit:" + data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            final String ZoneID = jsonObject.getString("ZoneID");
            final String RoleLevel = jsonObject.getString("RoleLevel");
            final String RoleName = jsonObject.getString("RoleName");
            // GuildName, Diamond and UserID are read and discarded, so a missing one still stops
            // the report.
            jsonObject.getString("GuildName");
            final String ZoneName = jsonObject.getString("ZoneName");
            final String RoleID = jsonObject.getString("RoleID");
            jsonObject.getString("Diamond");
            final String VIP = jsonObject.getString("VIP");
            jsonObject.getString("UserID");
            final String CreateTime = jsonObject.getString("CreateTime");
            final HuoUnionUserInfo info = new HuoUnionUserInfo();
            info.setServerId(ZoneID);
            info.setServerName(ZoneName);
            info.setOnlineTime(Long.parseLong(CreateTime));
            info.setRoleId(RoleID);
            info.setRoleName(RoleName);
            info.setRoleLevel(Integer.parseInt(RoleLevel));
            info.setRoleVip(Integer.parseInt(VIP));
            // The info object is filled on the calling thread and submitted on the UI thread; it
            // is final so the Runnable can capture it.
            ActivityManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logs("sdk_submit|type=" + type);
                    // Event codes sent to the SDK: loginRole gives "1", createRole "2",
                    // levelUpRole "3". Any other type builds info but submits nothing.
                    switch (type) {
                        case "createRole":
                            info.setEvent("2");
                            HuoUnionUser.getInstance().submitRoleEvent(info);
                            break;
                        case "levelUpRole":
                            info.setEvent("3");
                            HuoUnionUser.getInstance().submitRoleEvent(info);
                            break;
                        case "loginRole":
                            info.setEvent("1");
                            HuoUnionUser.getInstance().submitRoleEvent(info);
                            break;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //SDK初始化，所有事件回调(登录，支付，注销，退出)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置日志打印
        if (ConfigHelper.getConfig("channel_sdk_debug").equals("true")) {
            isDebug = true;
        }

        logs("yy_create");

        logs("sdk_init");
        // The same callback object receives init, login, logout, pay, exit and role-submit results
        // for the rest of the run.
        HuoUnionHelper.getInstance().init(ActivityManager.getActivity(), new IHuoUnionSDKCallback() {
            @Override
            public void onInitResult(int code, String msg) {
                // On code -1 only a toast is shown and isInit stays false, so later login() calls
                // do nothing.
                if (code == -1) {
                    Toast.makeText(ActivityManager.getActivity(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    logs("sdk_init:success");
                    isInit = true;
                    // Replays a login() that arrived before init finished; without it that request
                    // would be lost.
                    if (isLogin) {
                        logs("sdk_login:init");
                        HuoUnionUser.getInstance().login();
                    }
                }
            }

            @Override
            public void onLoginSuccess(UserToken userToken) {
                try {
                    // Builds {"mem_id": ..., "user_token": ...} for the game. If building it
                    // throws, no login event is fired and the float button is not shown.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("mem_id", userToken.cp_mem_id);
                    jsonObject.put("user_token", userToken.cp_user_token);
                    logs("sdk_login:success|mem_id=" + userToken.cp_mem_id);
                    triggerLoginEvent(jsonObject.toString());
                    HuoUnionHelper.getInstance().showFloatButton();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoginFail(int code, String msg) {
                // Only code -1 is logged and toasted; any other failure code is ignored without a
                // trace.
                if (code == -1) {
                    logs("sdk_login:fail|code=" + code + ",msg=" + msg);
                    Toast.makeText(ActivityManager.getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onLogoutFinished(int code) {
                logs("sdk_logout:success");
                // Fires the game's logout event whatever code the SDK passes.
                triggerLogoutEvent();
            }

            @Override
            public void onPaySuccess() {
                // Success is only logged; no event is sent to the game from here.
                logs("sdk_pay:success");
            }

            @Override
            public void onPayFail(int code, String msg) {
                if (code == -1) {
                    logs("sdk_pay:fail|code=" + code + ",msg=" + msg);
                    Toast.makeText(ActivityManager.getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onExitGameResult(int code) {
                // Exit codes: 0 means the player cancelled, 1 means exit confirmed and the process
                // is killed, -1 means the SDK shows its own exit UI.
                if (code == 0) {
                    logs("sdk_exit:cancel");
                } else if (code == 1) {
                    logs("sdk_exit:success");
                    android.os.Process.killProcess(android.os.Process.myPid());
                    ActivityManager.getActivity().finish();
                    System.exit(0);
                } else if (code == -1) {
                    logs("sdk_exit:sdk");
                    HuoUnionHelper.getInstance().showDefaultExitUI();
                }
            }

            @Override
            public void submitRoleEventResult(int code, String msg) {
                logs("sdk-submit:success|code=" + code + ",msg=" + msg);
            }
        }, true);
    }

    //初始化
    @Override
    public void initialize() {
        logs("yy_initialize");
        // Clears any pending login so it is not replayed on a later init, then reports success at
        // once without waiting for the SDK init.
        isLogin = false;
        triggerInitializedEvent(true);
    }

    //登录
    @Override
    public void login(String extra) {
        logs("yy_login");
        // Set before posting, so if init is still running onInitResult performs the login when it
        // succeeds.
        isLogin = true;
        ActivityManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When init has not finished this does nothing; the flag set above makes the init
                // callback log in instead.
                if (isInit) {
                    logs("sdk_login");
                    HuoUnionUser.getInstance().login();
                }
            }
        });
    }

    //退出账号
    @Override
    public void logout(String extra) {
        logs("yy_logout");
        ActivityManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logs("sdk_logout");
                HuoUnionUser.getInstance().logout();
            }
        });
    }

    //退出游戏
    @Override
    public void onExit() {
        logs("yy_exit");
        ActivityManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logs("sdk_exit");
                HuoUnionHelper.getInstance().exitGame();
            }
        });
    }

    //支付
    @Override
    public void pay(String extra, String orderId, String orderName, double price) {
        logs("yy_pay:" + price);


        logs("yy_pay:" + orderName);
        logs("yy_pay:" + orderId);
        logs("yy_pay:" + extra);
        try {
            // extra must be JSON containing every key read below; a missing key throws and the
            // payment is silently dropped in the catch.
            JSONObject jsonObject = new JSONObject(extra);
            final String ProductDesc = jsonObject.getString("ProductDesc");
            jsonObject.getString("ZoneID");
            jsonObject.getString("RoleLevel");
            jsonObject.getString("RoleName");
            jsonObject.getString("ZoneName");
            jsonObject.getString("RoleID");
            jsonObject.getString("Diamond");
            jsonObject.getString("VIP");
            // The price is truncated to an int before use; for example 6.99 becomes "6" and then
            // 6.0f as the product price.
            final String ProductPrice = ((int) price) + "";
            final String ProductId = ((int) price) + "";

            final Order order = new Order();
            order.setCpOrderId(orderId);
            order.setCurrency("CNY");
            order.setProductPrice(Float.parseFloat(ProductPrice));//价格
            order.setProductName(ProductDesc);
            // The game's order id is passed both as the CP order id and as ext.
            order.setExt(orderId);
            order.setProductCnt(1);
            order.setIsStandard(2);
            order.setProductDesc(ProductDesc);
            order.setProductId(ProductId);

            ActivityManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logs("sdk_pay");
                    HuoUnionPay.getInstance().pay(order);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //创建角色
    @Override
    public void reportCreateRole(String data) {
        submitExtraData("createRole", data);
    }

    //登录角色
    @Override
    public void reportLoginRole(String data) {
        submitExtraData("loginRole", data);
    }

    //角色等级变化
    @Override
    public void reportLevelUp(String data) {
        submitExtraData("levelUpRole", data);
    }

    //生命周期
    @Override
    public void onRestart() {
        HuoUnionHelper.getInstance().onRestart();
        super.onRestart();
    }

    @Override
    public void onResume() {
        // The float button is shown on resume and hidden on stop, pairing with the show call after
        // login.
        HuoUnionHelper.getInstance().showFloatButton();
        super.onResume();
    }

    @Override
    public void onStop() {
        HuoUnionHelper.getInstance().hideFloatButton();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        HuoUnionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        HuoUnionHelper.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unlike the other lifecycle hooks, super runs first here and the SDK is told afterwards.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HuoUnionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
