/*
 * Receives a login's outcome: success with its result, failure, or logout.
 */
package com.belbevo.dysdk;

public interface DYSdkLoginListener {
    void onLoginSuccess(DYSdkLoginResult result);

    void onLoginFailed();

    void onLogout();
}
