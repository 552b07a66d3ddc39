/*
 * Holds what a successful login hands to DYSdkLoginListener: an open id, a token and an extra
 * param string, read back through getters.
 */
package com.belbevo.dysdk;

public class DYSdkLoginResult {
    protected String mOpenId;
    protected String mToken;
    protected String mParam;

    public DYSdkLoginResult(String openId, String token, String param) {
        mOpenId = openId;
        mToken = token;
        mParam = param;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getToken() {
        return mToken;
    }

    public String getParam() {
        return mParam;
    }
}
