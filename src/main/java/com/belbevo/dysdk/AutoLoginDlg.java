/*
 * Non-cancelable dialog that greets the saved account and, after a two-second pause, logs in with
 * the name and password kept in preferences. It reports the outcome through
 * DYSdkHelper.revokeLoginResult. During the pause the user can switch or bind the account, or log
 * out as a guest. Those actions set mCancel, so the pending timer and any later HTTP reply are
 * ignored. Its widget unit is registered in DYUnit on creation and released in dismiss.
 */
package com.belbevo.dysdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevo.common.unit.DYUnit;
import com.belbevo.common.unit.DYWidgetUnit;

import java.util.HashMap;

import org.json.JSONObject;

public class AutoLoginDlg extends Dialog implements DYUnit.Target, View.OnClickListener {
    protected DYWidgetUnit mWidget = null;
    /**
     * Set once the user leaves this dialog. It is checked at the top of every handler message, so
     * neither the delayed login request nor its response acts afterwards.
     */
    protected boolean mCancel = false;

    public AutoLoginDlg(Context context, int theme) {
        super(context, theme);

        setContentView(R.layout.dysdk_auto_login);
        setCancelable(false);

        initWidgets();

        tryAutoLogin();
    }

    protected void initWidgets() {
        mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);

        // The guest flag picks the layout. Guests get a bind button and a visible logout button;
        // others get a switch button with logout hidden, and INVISIBLE keeps its space.
        // dysdk_welcome is a format pattern filled with either the guest label or the saved name.
        boolean isGuest = DYSdkHelper.getPrefs().getBoolean(DYSDK.TEMP_IS_GUEST, false);
        // init button
        Button btn = (Button) mWidget.getView(R.id.change_accout);
        btn.setOnClickListener(this);
        Button btnLogout = (Button) mWidget.getView(R.id.logout_accout);
        btnLogout.setOnClickListener(this);
        // 正在为您自动登录中
        TextView tvAccount = (TextView) mWidget.getView(R.id.user_account);
        String patt = getContext().getString(R.string.dysdk_welcome);
        if (isGuest) {
            btn.setText(R.string.dysdk_bind_text);
            btnLogout.setVisibility(View.VISIBLE);

            tvAccount.setText(String.format(patt, getContext().getString(R.string.dysdk_guest_login)));
        } else {
            btn.setText(R.string.dysdk_switch_text);
            btnLogout.setVisibility(View.INVISIBLE);

            tvAccount.setText(String.format(patt, DYSdkHelper.getPrefs().getString(DYSDK.TEMP_NAME, "")));
        }
    }

    protected void tryAutoLogin() {
        // One handler serves twice. The delayed message with what 0 triggers the login request,
        // and the same handler is passed to DYHttpMgr.post, so the reply returns to this
        // handleMessage and is handled by the later branches.
        new DYHttpMgr.DYHttpHandler() {
            @Override
            public void handleMessage(Message msg) {
                if (!mCancel) {
                    if (msg.what == 0) {
                        // get from Prefs
                        String tName = DYSdkHelper.getPrefs().getString(DYSDK.TEMP_NAME, "");
                        String tPass = DYSdkHelper.getPrefs().getString(DYSDK.TEMP_PASS, "");

                        String uri = DYSDK.URI_LOGIN;
                        HashMap<String, String> hmParam = new HashMap<String, String>();
                        hmParam.put("username", tName);
                        hmParam.put("password", tPass);

                        DYHttpMgr.post(uri, hmParam, this);
                    } else if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
                        // 登录后台连接异常
                        Toast.makeText(AutoLoginDlg.this.getContext(), R.string.dysdk_network_error, Toast.LENGTH_SHORT)
                                .show();
                        // On network failure, and likewise on a nonzero errorCode, the failure is
                        // reported but the dialog stays open, leaving the switch and logout
                        // buttons usable.
                        DYSdkHelper.revokeLoginResult(false, null);
                    } else {
                        String respData = getRespData();
                        try {
                            JSONObject jObj = new JSONObject(respData);
                            // optInt returns 0 when errorCode is absent, so a reply without it is
                            // treated as accepted and judged by its data object.
                            int errorCode = jObj.optInt("errorCode");
                            String errorMsg = jObj.optString("errorMsg");

                            if (errorCode != 0) {
                                Toast.makeText(AutoLoginDlg.this.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                DYSdkHelper.revokeLoginResult(false, null);
                                return;
                            }

                            // Only a data object counts as success. A missing one, or a parse
                            // error, falls through to the failure report below, which also
                            // dismisses the dialog.
                            JSONObject jData = jObj.optJSONObject("data");
                            if (jData != null) {
                                String token = jData.optString("token");
                                String openId = jData.optString("openId");

                                DYSdkLoginResult ret = new DYSdkLoginResult(openId, token, "");
                                DYSdkHelper.revokeLoginResult(true, ret);

                                AutoLoginDlg.this.dismiss();

                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        DYSdkHelper.revokeLoginResult(false, null);
                        AutoLoginDlg.this.dismiss();
                    }
                }
            }
        }.sendEmptyMessageDelayed(0, 2000);
    }

    public void onClickChangeAccount() {
        mCancel = true;
        boolean isGuest = DYSdkHelper.getPrefs().getBoolean(DYSDK.TEMP_IS_GUEST, false);
        if (isGuest) {
            DYSdkHelper.showBindDlg(getContext());
        } else {
            DYSdkHelper.showLoginDlg(getContext());

            // Clearing the saved name makes the next DYSdkHelper.login open the login input dialog
            // instead of this auto-login dialog.
            DYSdkHelper.getPrefs().edit().remove(DYSDK.TEMP_NAME).commit();
            DYSdkHelper.getPrefs().edit().remove(DYSDK.TEMP_PASS).commit();
            DYSdkHelper.getPrefs().edit().remove(DYSDK.TEMP_IS_GUEST).commit();
        }

        dismiss();
    }

    public void onClickLogoutAccount() {
        // Acts only for guests; for other accounts the logout button is hidden and the click does
        // nothing.
        boolean isGuest = DYSdkHelper.getPrefs().getBoolean(DYSDK.TEMP_IS_GUEST, false);
        if (isGuest) {
            mCancel = true;
            DYSdkHelper.showLoginDlg(getContext());

            dismiss();
        }
    }

    @Override
    public View findView(int resId) {
        return findViewById(resId);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Releases this dialog's units from DYUnit's static registry, running their onDestroy.
        DYUnit.removeAllUnits(this);
    }

    @Override
    public void onClick(View view) {
        int resId = view.getId();
        if (resId == R.id.change_accout) {
            Log.d("BelbeVo", "change_accout");
            onClickChangeAccount();
        } else if (resId == R.id.logout_accout) {
            Log.d("BelbeVo", "logout_accout");
            onClickLogoutAccount();
        }
    }
}
