// Stand-in for the HuoUnion channel SDK, which is not rebuilt here.
package com.huosdk.huounion.sdk.user;

import com.huosdk.huounion.sdk.HuoUnionHelper;
import com.huosdk.huounion.sdk.domain.pojo.UserToken;
import com.huosdk.huounion.sdk.plugin.IHuoUnionSDKCallback;

import java.util.Random;
import java.util.UUID;

/**
 * Signs in a local guest and takes role reports. Answers go to the init callback on the calling
 * thread; before init there is no callback and calls do nothing.
 */
public class HuoUnionUser {
    private static final HuoUnionUser INSTANCE = new HuoUnionUser();

    /**
     * The guest's member id, made once and kept for the process.
     */
    private final String memberId = "guest" + (100000 + new Random().nextInt(900000));

    private HuoUnionUser() {
    }

    public static HuoUnionUser getInstance() {
        return INSTANCE;
    }

    /**
     * Signs in the guest with a new token for each login.
     */
    public void login() {
        IHuoUnionSDKCallback callback = HuoUnionHelper.getInstance().callback();
        if (callback == null) {
            return;
        }
        UserToken token = new UserToken();
        token.cp_mem_id = memberId;
        token.cp_user_token = UUID.randomUUID().toString();
        callback.onLoginSuccess(token);
    }

    public void logout() {
        IHuoUnionSDKCallback callback = HuoUnionHelper.getInstance().callback();
        if (callback != null) {
            callback.onLogoutFinished(0);
        }
    }

    /**
     * Accepts the report and answers with a message made from what it received.
     */
    public void submitRoleEvent(HuoUnionUserInfo info) {
        IHuoUnionSDKCallback callback = HuoUnionHelper.getInstance().callback();
        if (callback == null) {
            return;
        }
        String message = "event=" + info.getEvent()
                + ",server=" + info.getServerId()
                + ",role=" + info.getRoleId()
                + ",name=" + info.getRoleName()
                + ",level=" + info.getRoleLevel()
                + ",vip=" + info.getRoleVip();
        callback.submitRoleEventResult(1, message);
    }
}
