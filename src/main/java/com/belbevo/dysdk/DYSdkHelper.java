/*
 * Static entry point of the SDK that holds the preferences, the login and pay listeners, and the
 * activities they report on. init must run before anything reads preferences. login then opens
 * either the auto-login or the login input dialog, and those dialogs return results through
 * revokeLoginResult, which posts to the login activity's UI thread. pay reports the same way
 * through revokePayResult. The rest are helpers the dialogs share.
 */
package com.belbevo.dysdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DYSdkHelper {
    protected static DYSdkLoginListener mLoginListener = null;
    protected static Activity mLoginContext = null;
    protected static Activity mPayContext = null;
    private static SharedPreferences mPrefs = null;

    protected static DYSdkPayListener mPayListener = null;

    public static void init(Context ctx) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        
        // try fetch key
        DYHttpMgr.tryFetchKey();
    }

    /**
     * Without init this logs an error and returns null; the assert only stops execution when
     * assertions are enabled.
     */
    public static SharedPreferences getPrefs() {
        if (mPrefs == null) {
            Log.e("DYSDK", "Init DYSDK first!");
        }

        assert (mPrefs != null);

        return mPrefs;
    }

    public static void login(Activity ctx, DYSdkLoginListener listener) {
        mLoginContext = ctx;
        mLoginListener = listener;

        // start login process
        String tName = DYSdkHelper.getPrefs().getString(DYSDK.TEMP_NAME, "");
        // A non-blank saved name means earlier credentials exist, so auto-login is tried. A blank
        // or whitespace-only name opens the login input dialog.
        if (tName.trim().length() > 0) {
            showAutoLoginDlg(ctx);
        } else {
            showLoginDlg(ctx);
        }
    }

    public static void pay(Activity ctx, String payParam, DYSdkPayListener listener) {
        mPayContext = ctx;
        mPayListener = listener;

        HashMap<String, String> hmParam = new HashMap<String, String>();
        hmParam.put("username", getPrefs().getString(DYSDK.TEMP_NAME, ""));
        hmParam.put("order", payParam);
        DYHttpMgr.get(DYSDK.URI_PAY, hmParam, new DYHttpMgr.DYHttpHandler() {
            @Override
            public void handleMessage(Message msg) {
                boolean bSucc = false;
                if (msg.what == DYHttpMgr.ON_RESP_SUCC) {
                    try {
                        // Success needs a reply with errorCode 0; a missing code defaults to -1
                        // here. Any other message, a non-JSON body or a nonzero code reports
                        // failure.
                        bSucc = new JSONObject(getRespData()).optInt("errorCode", -1) == 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                revokePayResult(bSucc);
            }
        });
    }

    public static boolean isGuest() {
        boolean isGuest = getPrefs().getBoolean(DYSDK.TEMP_IS_GUEST, false);
        return isGuest;
    }

    /**
     * Does nothing unless login stored both a listener and an activity. The callback is posted to
     * that activity's UI thread, so the listener runs there.
     */
    public static void revokeLoginResult(final boolean bSucc, final DYSdkLoginResult result) {
        if (mLoginListener != null && mLoginContext != null) {
            mLoginContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bSucc) {
                        mLoginListener.onLoginSuccess(result);
                    } else {
                        mLoginListener.onLoginFailed();
                    }
                }
            });
        }
    }

    public static void revokePayResult(final boolean bSucc) {
        if (mPayListener != null && mPayContext != null) {
            mPayContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bSucc) {
                        mPayListener.onPaySuccess();
                    } else {
                        mPayListener.onPayFailed();
                    }
                }
            });
        }
    }

    public static void revokeLogoutResult(final boolean bSucc) {
        if (mLoginListener != null && mLoginContext != null) {
            mLoginContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoginListener.onLogout();
                }
            });
        }
    }

    /**
     * Each launcher creates its dialog in the shared SDK style and shows it immediately.
     */
    protected static void showLoginDlg(Context ctx) {
        LoginInputDlg dlg = new LoginInputDlg(ctx, R.style.dysdk_dialog_style);
        dlg.show();
    }

    protected static void showRigisterDlg(Context ctx) {
        UserRegDlg dlg = new UserRegDlg(ctx, R.style.dysdk_dialog_style);
        dlg.show();
    }

    protected static void showBindDlg(Context ctx) {
        UserBindDlg dlg = new UserBindDlg(ctx, R.style.dysdk_dialog_style);
        dlg.show();
    }
    
    protected static void showResetDlg(Context ctx) {
        ForgetPassDlg dlg = new ForgetPassDlg(ctx, R.style.dysdk_dialog_style);
        dlg.show();
    }

    protected static void showAutoLoginDlg(Context ctx) {
        AutoLoginDlg dlg = new AutoLoginDlg(ctx, R.style.dysdk_dialog_style);
        dlg.show();
    }

    /**
     * Returns the milliseconds left in the verification-code cooldown, measured from the time
     * saved by saveTickForGetVerify and clamped at 0. For example, if the limit were 60000 and
     * 15000 ms had passed, 45000 is returned.
     */
    protected static long leftTickForGetVerify() {
        long tick = System.currentTimeMillis();
        long left = DYSDK.TICK_GET_VERIFY_MAX - (tick - DYSDK.TICK_GET_VERIFY);

        if (left < 0) {
            left = 0;
        }

        return left;
    }

    protected static void saveTickForGetVerify() {
        // The timestamp lives in a static field, so the cooldown carries across dialogs for the
        // life of the process.
        DYSDK.TICK_GET_VERIFY = System.currentTimeMillis();
    }

    /**
     * Appends each digest byte as a signed decimal, so a byte 0xFF becomes "-1" and the result
     * length varies. The input's bytes use the platform default charset, and an empty string is
     * returned if MD5 is unavailable.
     */
    protected static String getMD5(String val) {
        String ret = "";

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(val.getBytes());

            byte m[] = md5.digest();
            
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<m.length; ++i) {
                sb.append(m[i]);
            }

            ret = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ret;
    }

    protected static boolean isValidMobile(String mb) {
       // Accepts eleven digits whose first two are 13, 14, 15, 17 or 18. The anchors make find()
       // test the whole string, so "13812345678" passes and "12812345678" fails.
       String regExp="^(13[0-9]|14[0-9]|15[0-9]|17[0-9]|18[0-9])\\d{8}$";
       Pattern p = Pattern.compile(regExp);
       Matcher m = p.matcher(mb);
       return m.find();
    }
    
    protected static boolean isValidPasswd(String pass) {
        // matches() requires the whole string to be 6 to 20 ASCII letters or digits, so "abc123"
        // passes while "abc12" and "abc 123" fail.
        String regExp="[0-9a-zA-Z]{6,20}";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(pass);
        return m.matches();
     }
}
