/*
 * Shows a dialog that turns the stored login into a phone-number account, protected by a password
 * and an SMS verify code. It reuses the registration layout and changes its title and button text.
 * A Handler redraws the get-code button from DYSdkHelper.leftTickForGetVerify, disabling it and
 * showing a countdown until the wait runs out. Binding checks the three fields, then posts the old
 * stored credentials together with the new ones to DYSDK.URI_BIND_ACCOUNT. On success it stores
 * the new account, drops the saved guest pair, reports the login to the SDK and closes. Back, by
 * key or button, returns to the auto-login dialog.
 */
package com.belbevo.dysdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevo.common.unit.DYUnit;
import com.belbevo.common.unit.DYWidgetUnit;

import java.util.HashMap;

import org.json.JSONObject;

public class UserBindDlg extends Dialog implements DYUnit.Target, View.OnClickListener,
        TextWatcher {
    /**
     * Widget unit used for every view lookup; created in initWidgets and removed again in dismiss.
     */
    protected DYWidgetUnit mWidget = null;
    /**
     * Drives the get-code button refresh loop; any message it receives triggers a redraw.
     */
    protected Handler mHandlerCheck = null;
    protected Button mBtnVerify = null;
    /**
     * Set only once onClickBind has passed validation; the bind response clears it again.
     */
    protected boolean mLoading = false;
    
    public UserBindDlg(Context context, int theme) {
        super(context, theme);
        
        // Shared registration layout; the title and main button are relabelled below for binding.
        this.setContentView(R.layout.dysdk_user_reg_dialog2);
        this.setCancelable(false);
        
        this.initWidgets();
    }
    
    protected void initWidgets() {
        mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);
        
        mWidget.getView(R.id.btn_back).setOnClickListener(this);
        mWidget.getView(R.id.btn_reigster_immediately).setOnClickListener(this);
        mWidget.getView(R.id.cb_display_passwd).setOnClickListener(this);
        ((TextView)mWidget.getView(R.id.tv_reg_title)).setText(R.string.dysdk_bind_user_title);
        ((Button)mWidget.getView(R.id.btn_reigster_immediately)).setText(R.string.dysdk_bind_immediately);
        
        mBtnVerify = (Button)mWidget.getView(R.id.btn_get_verify_code_bg);
        EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
        EditText etPass = (EditText) mWidget.getView(R.id.password_input);
        EditText etVerify = (EditText) mWidget.getView(R.id.verify_code_input);
        etAccount.addTextChangedListener(this);
        etPass.addTextChangedListener(this);
        etVerify.addTextChangedListener(this);
        
        // Refreshes the verify-code button state and countdown text
        mHandlerCheck = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // While time remains, this method sends itself another message, so the loop runs
                // until the count reaches zero.
                long left = DYSdkHelper.leftTickForGetVerify();
                if (left > 0) {
                    // The listener is removed as well as the button being disabled, so no click
                    // can reach onClickGetVerify while waiting.
                    mBtnVerify.setOnClickListener(null);
                    mBtnVerify.setBackgroundResource(R.drawable.dysdk_btn_code_02);
                    mBtnVerify.setTextColor(UserBindDlg.this.getContext().getResources().getColor(R.color.dysdk_verify_disable));
                    String str = UserBindDlg.this.getContext().getResources().getString(R.string.dysdk_get_verify_again);
                    // Remaining time is rounded up to whole units, so 1500 shows 2 and 1 shows 1,
                    // never 0.
                    str = String.format(str, (int)Math.ceil(left / 1000.0));
                    mBtnVerify.setText(str);
                    // Rechecking every 500 keeps the shown count within half a unit of the real
                    // value.
                    this.sendEmptyMessageDelayed(0, 500);
                    mBtnVerify.setEnabled(false);
                } else {
                    // Hands the listener back to this dialog, so onClick routes taps on the button
                    // to onClickGetVerify.
                    mBtnVerify.setOnClickListener(UserBindDlg.this);
                    mBtnVerify.setBackgroundResource(R.drawable.dysdk_btn_code_01);
                    mBtnVerify.setTextColor(UserBindDlg.this.getContext().getResources().getColor(R.color.dysdk_verify_enable));
                    mBtnVerify.setText(R.string.dysdk_get_verify);
                    mBtnVerify.setEnabled(true);
                }
            }
        };
        // The first check runs at once, so a countdown already running when the dialog opens shows
        // straight away.
        mHandlerCheck.sendEmptyMessage(0);
    }
    
    @Override
    public View findView(int resId) {
        return this.findViewById(resId);
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
        
        DYUnit.removeAllUnits(this);
    }
    
    @Override
    public void onClick(View v) {
        // Only a pending bind sets mLoading; while it is set, back, code, checkbox and bind taps
        // are all ignored.
        if (mLoading)
            return ; 
        
        int resId = v.getId();
        if (resId == R.id.btn_back) {
            // Back opens the auto-login dialog first and then closes this one.
            DYSdkHelper.showAutoLoginDlg(this.getContext());
            this.dismiss();
        } else if (resId == R.id.btn_reigster_immediately) {
            this.onClickBind();
        } else if (resId == R.id.btn_get_verify_code_bg) {
            this.onClickGetVerify();
        } else if (resId == R.id.cb_display_passwd) {
            // A CheckBox toggles before its click listener runs, so isChecked already holds the
            // new state.
            this.onCheckDisplayPasswd();
        }
    }
    
    public void onCheckDisplayPasswd() {
        CheckBox cbCheck = (CheckBox)mWidget.getView(R.id.cb_display_passwd);
        EditText etPass = (EditText)mWidget.getView(R.id.password_input);
        if (cbCheck.isChecked()) {
            // Plain text when checked, masked text when unchecked.
            etPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
    
    public void onClickGetVerify() {
        // Checked again here because the button can be tapped before the next refresh disables it.
        long left = DYSdkHelper.leftTickForGetVerify();
        if (left > 0) {
            return ;
        }
        
        EditText etAccount = (EditText)mWidget.getView(R.id.email_input);        
        String tName = etAccount.getEditableText().toString();
        if (!DYSdkHelper.isValidMobile(tName)) {
            mWidget.getView(R.id.invalid_username).setVisibility(View.VISIBLE);
            
        } else {
            // The tick is saved before the request is sent, so the countdown starts even if the
            // request fails.
            DYSdkHelper.saveTickForGetVerify();
            
            String uri = DYSDK.URI_GEN_VERIFY;
            HashMap<String, String> hmParam = new HashMap<String, String>();
            // The number goes as the telephone query parameter.
            hmParam.put("telephone", tName);
            DYHttpMgr.get(uri, hmParam, new DYHttpMgr.DYHttpHandler() {
                @Override
                public void handleMessage(Message msg) {
                    // Only a success message whose JSON has errorCode 0 counts; a parse error or
                    // any other outcome ends in the failure toast.
                    if (msg.what == DYHttpMgr.ON_RESP_SUCC) {
                        String respData = this.getRespData();
                        try {
                            JSONObject jObj = new JSONObject(respData);
                            int errorCode = jObj.optInt("errorCode");
                            if (errorCode == 0) {
                                Toast.makeText(getContext(), R.string.dysdk_send_verify_code_succ, 
                                        Toast.LENGTH_SHORT).show();
                                
                                return ;
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    Toast.makeText(getContext(), R.string.dysdk_send_verify_code_fail, 
                            Toast.LENGTH_SHORT).show();
                }
            });
            
            // Starts the countdown display at once, using the tick just saved.
            mHandlerCheck.sendEmptyMessage(0);
        }
    }

    public void onClickBind() {
        EditText etAccount = (EditText)mWidget.getView(R.id.email_input);
        EditText etPass = (EditText)mWidget.getView(R.id.password_input);
        EditText etVerify = (EditText)mWidget.getView(R.id.verify_code_input); 
        
        String tName = etAccount.getEditableText().toString();
        if (!DYSdkHelper.isValidMobile(tName)) {
            mWidget.getView(R.id.invalid_username).setVisibility(View.VISIBLE);
            
        } else {
            String tPass = etPass.getEditableText().toString();
            if (!DYSdkHelper.isValidPasswd(tPass)) {
                mWidget.getView(R.id.invalid_passwd).setVisibility(View.VISIBLE);
                
            } else {
                String tVerify = etVerify.getEditableText().toString();
                // Only presence is checked: a code made only of whitespace is rejected, and the
                // server checks the code itself.
                if (tVerify.trim().length() <= 0) {
                    mWidget.getView(R.id.invalid_verify_code).setVisibility(View.VISIBLE);
                    
                } else {
                    // Set after all three checks pass, so invalid input never blocks later taps.
                    mLoading = true;
                    
                    // The current stored login, often the guest pair, identifies the account to
                    // convert; if nothing is stored, empty strings are sent.
                    String oldName = DYSdkHelper.getPrefs().getString(DYSDK.TEMP_NAME, "");
                    String oldPass = DYSdkHelper.getPrefs().getString(DYSDK.TEMP_PASS, "");
                    
                    String uri = DYSDK.URI_BIND_ACCOUNT;
                    HashMap<String, String> hmParam = new HashMap<String, String>();
                    hmParam.put("oldUsername", oldName);
                    hmParam.put("oldPassword", oldPass);
                    hmParam.put("newUsername", tName);
                    hmParam.put("newPassword", tPass);
                    hmParam.put("code", tVerify);
                    
                    DYHttpMgr.post(uri, hmParam, new DYHttpMgr.DYHttpHandler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // Cleared first, so every response path re-enables input.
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
                                            DYSdkHelper.getPrefs().edit().putBoolean(DYSDK.TEMP_IS_GUEST, false).commit();
                                            // Removing the guest pair makes a later guest tap on
                                            // the login dialog register a new guest instead of
                                            // reusing this account.
                                            DYSdkHelper.getPrefs().edit().remove(DYSDK.TEMP_GUEST_NAME).commit();
                                            DYSdkHelper.getPrefs().edit().remove(DYSDK.TEMP_GUEST_PASS).commit();
                                            
                                            // 2. 回调告诉SDK，登录成功
                                            DYSdkLoginResult ret = new DYSdkLoginResult(openId, token, "");
                                            
                                            DYSdkHelper.revokeLoginResult(true, ret);
                                            
                                            Toast.makeText(getContext(), R.string.dysdk_bind_ok, 
                                                    Toast.LENGTH_SHORT).show();            
                                            
                                            UserBindDlg.this.dismiss();
                                            return ;
                                        }
                                        
                                    } else {
                                        Toast.makeText(getContext(), errorMsg, 
                                                Toast.LENGTH_SHORT).show();
                                        
                                        // On a server error the dialog stays open with the
                                        // server's message, so the user can fix the fields.
                                        return ;
                                    }
                                    
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                
                                // A parse exception, or errorCode 0 without a data object, reports
                                // failure and closes the dialog.
                                DYSdkHelper.revokeLoginResult(false, null);
                                UserBindDlg.this.dismiss();
                            }
                        }
                    });
                }
            }
        }
    }
    
	@Override
	public void onBackPressed() {
		// The base call does not close a dialog that is not cancelable; the click below does the
		// navigation.
		super.onBackPressed();
		
		// Goes through onClick, so a back press while a bind is pending is ignored like a button
		// tap.
		this.onClick(mWidget.getView(R.id.btn_back));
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
        // Any edit in any of the three fields hides all three hints.
        mWidget.getView(R.id.invalid_username).setVisibility(View.INVISIBLE);
        mWidget.getView(R.id.invalid_passwd).setVisibility(View.INVISIBLE);
        mWidget.getView(R.id.invalid_verify_code).setVisibility(View.INVISIBLE);
    }
}
