/*
 * Shows the login dialog, with its account and password fields prefilled from DYSDK.CACHE_NAME and
 * DYSDK.CACHE_PASS, and runs either an account login or a guest login. Account login checks the
 * input, then posts it to DYSDK.URI_LOGIN. Guest login reuses guest credentials stored in prefs
 * through the auto-login dialog, or asks the quick-register endpoint for new ones. On success,
 * credentials go to shared prefs, the result goes to DYSdkHelper.revokeLoginResult and the dialog
 * closes. The mLoading flag blocks further clicks until a path resets it or dismisses the dialog.
 */
package com.belbevo.dysdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belbevo.common.unit.DYUnit;
import com.belbevo.common.unit.DYWidgetUnit;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginInputDlg extends Dialog 
        implements View.OnClickListener, DYUnit.Target, TextWatcher {
    /**
     * Widget unit used for every view lookup; created in initWidgets and dropped again in dismiss.
     */
    protected DYWidgetUnit mWidget = null;
    /**
     * Set by onClick before any branch runs; each path must clear it or dismiss the dialog, or all
     * buttons stay dead.
     */
    protected boolean mLoading = false;
    
    public LoginInputDlg(Context context, int theme) {
        super(context, theme);
        
        this.setContentView(R.layout.dysdk_login_input_dialog2);
        // Not cancelable, so back presses and outside touches cannot close the dialog while a
        // request is pending.
        this.setCancelable(false);
        
        this.initWidgets();
    }
    
    protected void initWidgets() {
        mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);
        
        mWidget.getView(R.id.btn_account_login).setOnClickListener(this);
        mWidget.getView(R.id.btn_guest_login).setOnClickListener(this);
        mWidget.getView(R.id.tv_others_register).setOnClickListener(this);
        mWidget.getView(R.id.tv_forgot_passwd).setOnClickListener(this);
        
        EditText etAccount = (EditText) mWidget.getView(R.id.account_input);
        EditText etPasswd = (EditText) mWidget.getView(R.id.password_input);
        // This dialog's own watcher only hides the validation hints; the anonymous watcher below
        // is separate.
        etAccount.addTextChangedListener(this);
        // Clear the password whenever the account text changes
        etAccount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((EditText)mWidget.getView(R.id.password_input)).setText("");
            }
        });
        etPasswd.addTextChangedListener(this);
        // Order matters: setting the account text fires the clearing watcher, so the password must
        // be set after it, or the cached password would be wiped.
        etAccount.setText(DYSDK.CACHE_NAME);
        etPasswd.setText(DYSDK.CACHE_PASS);
    }
    
    @Override
    public View findView(int resId) {
        // Lets the widget unit resolve ids against this dialog's content view.
        return this.findViewById(resId);
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
         
        // Units are removed only after the base dismiss has run.
        DYUnit.removeAllUnits(this);
    }
    
    @Override
    public void onClick(View v) {
        // Drops clicks while a request or dialog switch is in progress.
        if (mLoading)
            return ; 
        mLoading = true;
        
        int resId = v.getId();
        if (resId == R.id.btn_account_login) {
            this.onClickAccountLogin();
        } else if (resId == R.id.btn_guest_login) {
            this.onClickGuestLogin();
        } else if (resId == R.id.tv_others_register) {
            // Register and reset leave mLoading set to true, because the dialog is dismissed right
            // away.
            DYSdkHelper.showRigisterDlg(this.getContext());
            this.dismiss();
        } else if (resId == R.id.tv_forgot_passwd) {
            DYSdkHelper.showResetDlg(this.getContext());
            this.dismiss();
        }
    }
    
    public void onClickGuestLogin() {
        // An empty default means no guest account was saved; both values must be present to reuse
        // it.
        String tName = DYSdkHelper.getPrefs().getString(DYSDK.TEMP_GUEST_NAME, "");
        String tPass = DYSdkHelper.getPrefs().getString(DYSDK.TEMP_GUEST_PASS, "");
        
        if (tName.length() > 0 && tPass.length() > 0) {
            // Copies the guest pair into the active login keys and marks the session as a guest,
            // so the auto-login dialog has something to use.
            DYSdkHelper.getPrefs().edit().putString(DYSDK.TEMP_NAME, tName).commit();
            DYSdkHelper.getPrefs().edit().putString(DYSDK.TEMP_PASS, tPass).commit();
            DYSdkHelper.getPrefs().edit().putBoolean(DYSDK.TEMP_IS_GUEST, true).commit();
            
            DYSdkHelper.showAutoLoginDlg(this.getContext());
            
            // Cleared before dismissing, even though the dialog is closing.
            mLoading = false;
            this.dismiss();
            
        } else {
            String uri = DYSDK.URI_QUICK_REGISTER;
            HashMap<String, String> hmParam = new HashMap<String, String>();
            // Quick register sends no parameters; the server creates and returns a fresh account.
            DYHttpMgr.get(uri, hmParam, new DYHttpMgr.DYHttpHandler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                
                    // On network failure, only the flag is reset and a toast shown; the dialog
                    // stays open for a retry.
                    if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
                        mLoading = false;
                        Toast.makeText(getContext(), R.string.dysdk_network_error, 
                                Toast.LENGTH_SHORT).show();
                        
                    } else {
                        String respData = this.getRespData();
                        try {
                            JSONObject jObj = new JSONObject(respData);
                            // optInt returns 0 when the key is missing, so a reply with no
                            // errorCode takes the success branch.
                            int errorCode = jObj.optInt("errorCode");
                            String errorMsg = jObj.optString("errorMsg");
                            
                            if (errorCode == 0) {
                                JSONObject jData = jObj.optJSONObject("data");
                                // errorCode 0 with no data object falls through past the if to the
                                // failure report at the end.
                                if (jData != null) {
                                    String token = jData.optString("token");
                                    String name = jData.optString("name");
                                    String password = jData.optString("password");
                                    String openId = jData.optString("openId");
                                    
                                    // 1. 将用户登录信息保存在手机
                                    DYSdkHelper.getPrefs().edit().putString(DYSDK.TEMP_NAME, name).commit();
                                    DYSdkHelper.getPrefs().edit().putString(DYSDK.TEMP_PASS, password).commit();
                                    DYSdkHelper.getPrefs().edit().putBoolean(DYSDK.TEMP_IS_GUEST, true).commit();
                                    
                                    // Saving the pair as guest credentials makes the next guest
                                    // click take the reuse branch instead of registering again.
                                    DYSdkHelper.getPrefs().edit().putString(DYSDK.TEMP_GUEST_NAME, name).commit();
                                    DYSdkHelper.getPrefs().edit().putString(DYSDK.TEMP_GUEST_PASS, password).commit();
                                    
                                    // 2. 回调告诉SDK，登录成功
                                    DYSdkLoginResult ret = new DYSdkLoginResult(openId, token, "");
                                    
                                    // Passes only openId and token to the SDK callback; the third
                                    // field is empty.
                                    DYSdkHelper.revokeLoginResult(true, ret);
                                    
                                    Toast.makeText(getContext(), R.string.dysdk_guest_login_ok, 
                                            Toast.LENGTH_SHORT).show();            
                                    
                                    // Returns so the failure report after the try block is
                                    // skipped.
                                    LoginInputDlg.this.dismiss();
                                    return ;
                                }
                                
                            } else {
                                // For a server-side error the dialog stays open and shows the
                                // server's message.
                                mLoading = false;
                                Toast.makeText(getContext(), errorMsg, 
                                        Toast.LENGTH_SHORT).show();
                                
                                return ;
                            }
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        // Reached by a parse exception or a missing data object: the failure is
                        // reported and the dialog closes.
                        DYSdkHelper.revokeLoginResult(false, null);
                        LoginInputDlg.this.dismiss();
                    }
                }
            });
        }
    }
    
    public void onClickAccountLogin() {
        EditText etAccount = (EditText)mWidget.getView(R.id.account_input);
        EditText etPass = (EditText)mWidget.getView(R.id.password_input);
        
        String tName = etAccount.getEditableText().toString();
        // Validation failures show a hint and clear mLoading at once, since no request is sent.
        if (!DYSdkHelper.isValidMobile(tName)) {
            mWidget.getView(R.id.invalid_username).setVisibility(View.VISIBLE);
            mLoading = false;
            
        } else {
            String tPass = etPass.getEditableText().toString();
            if (!DYSdkHelper.isValidPasswd(tPass)) {
                mWidget.getView(R.id.invalid_password).setVisibility(View.VISIBLE);
                mLoading = false;
                
            } else {
                // Cached before the request, so a dialog opened later is prefilled with this input
                // even if the login fails.
                DYSDK.CACHE_NAME = tName;
                DYSDK.CACHE_PASS = tPass;
                
                String uri = DYSDK.URI_LOGIN;
                HashMap<String, String> hmParam = new HashMap<String, String>();
                // Both fields go in the POST body under the keys username and password.
                hmParam.put("username", tName);
                hmParam.put("password", tPass);
                DYHttpMgr.post(uri, hmParam, new DYHttpMgr.DYHttpHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Cleared first, so every outcome below, including a dismiss, leaves
                        // clicks enabled.
                        mLoading = false;
                        if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
                            Toast.makeText(getContext(), R.string.dysdk_network_error, 
                                    Toast.LENGTH_SHORT).show();
                            
                        } else {
                            String respData = this.getRespData();
                            try {
                                JSONObject jObj = new JSONObject(respData);
                                int errorCode = jObj.optInt("errorCode");
                                String errorMsg = jObj.optString("errorMsg");
                                
                                if (errorCode == 0) {
                                    JSONObject jData = jObj.optJSONObject("data");
                                    if (jData != null) {
                                        String token = jData.optString("token");
                                        String name = jData.optString("name");
                                        String password = jData.optString("password");
                                        String openId = jData.optString("openId");
                                        
                                        // 1. 将用户登录信息保存在手机
                                        DYSdkHelper.getPrefs().edit().putString(DYSDK.TEMP_NAME, name).commit();
                                        DYSdkHelper.getPrefs().edit().putString(DYSDK.TEMP_PASS, password).commit();
                                        // Marks the stored login as a full account rather than a
                                        // guest.
                                        DYSdkHelper.getPrefs().edit().putBoolean(DYSDK.TEMP_IS_GUEST, false).commit();
                                        
                                        // 2. 回调告诉SDK，登录成功
                                        DYSdkLoginResult ret = new DYSdkLoginResult(openId, token, "");
                                        
                                        DYSdkHelper.revokeLoginResult(true, ret);
                                        
                                        Toast.makeText(getContext(), R.string.dysdk_login_ok, 
                                                Toast.LENGTH_SHORT).show();            
                                        
                                        LoginInputDlg.this.dismiss();
                                        return ;
                                    }
                                    
                                } else {
                                    Toast.makeText(getContext(), errorMsg, 
                                            Toast.LENGTH_SHORT).show();
                                    
                                    // Unlike the network-failure branch, this one returns
                                    // explicitly, so the failure report below is skipped and the
                                    // dialog stays open.
                                    return ;
                                }
                                
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                            DYSdkHelper.revokeLoginResult(false, null);
                            LoginInputDlg.this.dismiss();
                        }
                    }
                });
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // With the dialog not cancelable, the base back handling does not close it.
        super.onBackPressed();
        
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        // Any edit in either field hides both hints, whichever field was invalid.
        mWidget.getView(R.id.invalid_username).setVisibility(View.INVISIBLE);
        mWidget.getView(R.id.invalid_password).setVisibility(View.INVISIBLE);
    }
}
