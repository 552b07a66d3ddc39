package com.belbevo.dysdk;

public class DYSDK {
    // account server; the URI_* below are resolved against it
    public static String SERVER = "http://127.0.0.1:8090";

    public static final String URI_KEY = "/key";
    public static final String URI_LOGIN = "/login";
    public static final String URI_QUICK_REGISTER = "/quickRegister";
    public static final String URI_GEN_VERIFY = "/genVerify";
    public static final String URI_REGISTER = "/register";
    public static final String URI_RESET = "/reset";
    public static final String URI_BIND_ACCOUNT = "/bind";
    public static final String URI_PAY = "/pay";

    // prefs keys
    public static final String TEMP_NAME = "dysdk_temp_name";
    public static final String TEMP_PASS = "dysdk_temp_pass";
    public static final String TEMP_IS_GUEST = "dysdk_temp_is_guest";
    public static final String TEMP_GUEST_NAME = "dysdk_temp_guest_name";
    public static final String TEMP_GUEST_PASS = "dysdk_temp_guest_pass";

    // last account typed in the login dialog
    public static String CACHE_NAME = "";
    public static String CACHE_PASS = "";

    // time of the last verify code request, and the countdown length
    public static long TICK_GET_VERIFY = 0;
    public static final long TICK_GET_VERIFY_MAX = 60 * 1000;
}
