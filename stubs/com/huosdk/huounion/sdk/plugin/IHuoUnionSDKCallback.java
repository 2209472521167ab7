// Stand-in for the HuoUnion channel SDK, which is not rebuilt here.
package com.huosdk.huounion.sdk.plugin;

import com.huosdk.huounion.sdk.domain.pojo.UserToken;

/**
 * Results of the SDK's calls, given once to HuoUnionHelper.init.
 */
public interface IHuoUnionSDKCallback {
    void onInitResult(int code, String msg);

    void onLoginSuccess(UserToken userToken);

    void onLoginFail(int code, String msg);

    void onLogoutFinished(int code);

    void onPaySuccess();

    void onPayFail(int code, String msg);

    /**
     * 1: exit confirmed, 0: cancelled, -1: the game should show the default exit dialog.
     */
    void onExitGameResult(int code);

    void submitRoleEventResult(int code, String msg);
}
