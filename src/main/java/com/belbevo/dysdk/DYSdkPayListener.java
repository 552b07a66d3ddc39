/*
 * Callbacks that report whether a payment succeeded or failed.
 */
package com.belbevo.dysdk;

public interface DYSdkPayListener {
    void onPaySuccess();

    void onPayFailed();
}
