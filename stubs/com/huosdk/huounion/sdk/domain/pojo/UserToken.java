// Stand-in for the HuoUnion channel SDK, which is not rebuilt here.
package com.huosdk.huounion.sdk.domain.pojo;

/**
 * A signed-in member and the token made for that sign-in.
 */
public class UserToken {
    public String cp_mem_id;
    public String cp_user_token;
}
