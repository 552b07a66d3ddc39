/*
 * Non-cancelable password-reset dialog built on the registration layout, with its title and button
 * relabeled. The user enters a phone number, a new password and a verification code. The get-code
 * button runs a cooldown countdown, driven by a self-reposting Handler and the shared timestamp in
 * DYSdkHelper. A successful reset saves the returned credentials, reports a login success and
 * closes the dialog. Back, whether the button or the system key, returns to the login input
 * dialog.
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
import android.util.Log;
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

public class ForgetPassDlg extends Dialog implements DYUnit.Target,
		View.OnClickListener, TextWatcher {
	protected DYWidgetUnit mWidget = null;
	protected Handler mHandlerCheck = null;
	protected Button mBtnVerify = null;
	/**
	 * True while the reset request is in flight; onClick ignores every click, including back,
	 * until the reply arrives.
	 */
	protected boolean mLoading = false;

	public ForgetPassDlg(Context context, int theme) {
		super(context, theme);

		// Reuses the registration layout, so its view ids keep registration names, such as
		// btn_reigster_immediately, which serves here as the reset button.
		setContentView(R.layout.dysdk_user_reg_dialog2);
		setCancelable(false);

		initWidgets();
	}

	protected void initWidgets() {
		mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);

		// btn
		mWidget.getView(R.id.btn_back).setOnClickListener(this);
		mWidget.getView(R.id.btn_reigster_immediately)
				.setOnClickListener(this);
		mWidget.getView(R.id.cb_display_passwd).setOnClickListener(this);

		TextView tv = (TextView) mWidget.getView(R.id.tv_reg_title);
		tv.setText(R.string.dysdk_reset_passwd_title);

		Button btn = (Button) mWidget.getView(R.id.btn_reigster_immediately);
		btn.setText(R.string.dysdk_reset_immediately);

		// listeners
		mBtnVerify = (Button) mWidget.getView(R.id.btn_get_verify_code_bg);
		EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);
		EditText etVerify = (EditText) mWidget.getView(R.id.verify_code_input);

		etAccount.addTextChangedListener(this);
		etPass.addTextChangedListener(this);
		etVerify.addTextChangedListener(this);

		// loop for get verify btn
		mHandlerCheck = new Handler() {
			// While cooldown time remains, the button is disabled, shows the remaining seconds,
			// and the message re-posts itself every 500 ms. Once the time reaches 0, the button is
			// re-enabled and wired to this dialog, and the loop stops.
			public void handleMessage(Message msg) {
				long left = DYSdkHelper.leftTickForGetVerify();
				if (left > 0) {
					mBtnVerify.setOnClickListener(null);
					mBtnVerify.setBackgroundResource(R.drawable.dysdk_btn_code_02);
					mBtnVerify.setTextColor(getContext().getResources()
							.getColor(R.color.dysdk_verify_disable));

					String str = getContext().getResources().getString(
							R.string.dysdk_get_verify_again);
					// Rounds up to whole seconds: 45000 ms shows 45, 44500 ms still shows 45, and
					// 1 ms shows 1.
					str = String.format(str, (int) Math.ceil(left / 1000.0));

					mBtnVerify.setText(str);

					sendEmptyMessageDelayed(0, 500);

					mBtnVerify.setEnabled(false);
				} else {
					mBtnVerify.setOnClickListener(ForgetPassDlg.this);
					mBtnVerify.setBackgroundResource(R.drawable.dysdk_btn_code_01);
					mBtnVerify.setTextColor(getContext().getResources()
							.getColor(R.color.dysdk_verify_enable));
					mBtnVerify.setText(R.string.dysdk_get_verify);

					mBtnVerify.setEnabled(true);
				}
			}
		};

		// The first check is queued rather than run now, and it is also what first attaches the
		// click listener to the verify button.
		mHandlerCheck.sendEmptyMessage(0);
	}

	@Override
	public View findView(int resId) {
		return findViewById(resId);
	}

	@Override
	public void dismiss() {
		super.dismiss();

		DYUnit.removeAllUnits(this);
	}

	@Override
	public void onClick(View view) {
		if (mLoading) {
			return;
		}

		int resId = view.getId();
		if (resId == R.id.btn_back) {
			Log.d("BelbeVo", "btn_back");
			// back to login input
			DYSdkHelper.showLoginDlg(getContext());
			dismiss();
		} else if (resId == R.id.btn_reigster_immediately) {
			onClickReset();
		} else if (resId == R.id.btn_get_verify_code_bg) {
			onClickGetVerify();
		} else if (resId == R.id.cb_display_passwd) {
			onCheckDisplayPasswd();
		}
	}

	/**
	 * Shows the password in plain text while the box is checked and masks it otherwise. The click
	 * handler reads the state after the toggle.
	 */
	public void onCheckDisplayPasswd() {
		CheckBox cbCheck = (CheckBox) mWidget.getView(R.id.cb_display_passwd);
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);

		if (cbCheck.isChecked()) {
			etPass.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		} else {
			etPass.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
	}

	public void onClickGetVerify() {
		// Clicks during the cooldown do nothing, and an invalid phone number only reveals its
		// error label.
		if (DYSdkHelper.leftTickForGetVerify() <= 0) {
			EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
			String tName = etAccount.getEditableText().toString();

			if (!DYSdkHelper.isValidMobile(tName)) {
				// 用户名非法
				mWidget.getView(R.id.invalid_username).setVisibility(View.VISIBLE);
			} else {
				// request a verification code
				DYSdkHelper.saveTickForGetVerify();

				// The cooldown starts before the request is sent, so a failed request still blocks
				// another try until it expires.
				String uri = DYSDK.URI_GEN_VERIFY;
				HashMap<String, String> hmParam = new HashMap<String, String>();
				hmParam.put("telephone", tName);

				DYHttpMgr.get(uri, hmParam, new DYHttpMgr.DYHttpHandler() {
					@Override
					public void handleMessage(Message msg) {
						// Only a success message with errorCode 0 shows the sent toast, and a
						// missing code counts as 0 because optInt reads it that way. Everything
						// else shows the failure toast.
						if (msg.what == DYHttpMgr.ON_RESP_SUCC) {
							String respData = getRespData();
							try {
								JSONObject jObj = new JSONObject(respData);
								int errorCode = jObj.optInt("errorCode");

								if (errorCode == 0) {
									Toast.makeText(ForgetPassDlg.this.getContext(), R.string.dysdk_send_verify_code_succ, Toast.LENGTH_SHORT).show();
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						Toast.makeText(ForgetPassDlg.this.getContext(), R.string.dysdk_send_verify_code_fail, Toast.LENGTH_SHORT).show();
					}
				});

				// Restarts the countdown loop now that a fresh timestamp is saved.
				mHandlerCheck.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Checks run in order: phone, then password, then code. The first failure reveals its label
	 * and stops, and later fields are not checked.
	 */
	public void onClickReset() {
        EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
        EditText etPass = (EditText) mWidget.getView(R.id.password_input);
        EditText etVerify = (EditText) mWidget.getView(R.id.verify_code_input);

        String tName = etAccount.getEditableText().toString();
        if (!DYSdkHelper.isValidMobile(tName)) {
            // 用户名非法
            mWidget.getView(R.id.invalid_username).setVisibility(View.VISIBLE);
            return;
        }
        
        String tPass = etPass.getEditableText().toString();
        if (!DYSdkHelper.isValidPasswd(tPass)) {
            // 密码非法
            mWidget.getView(R.id.invalid_passwd).setVisibility(View.VISIBLE);
            return;
        }

        String tVerify = etVerify.getEditableText().toString();
        // Any non-blank code is sent as is.
        if (tVerify.trim().length() <= 0) {
            // 验证码非法
            mWidget.getView(R.id.invalid_verify_code).setVisibility(View.VISIBLE);
            return;
        }
        
        // Set only after validation passes, so invalid input never locks the dialog.
        mLoading = true;

        String uri = DYSDK.URI_RESET;
        HashMap<String, String> hmParam = new HashMap<String, String>();
        hmParam.put("username", tName);
        hmParam.put("password", tPass);
        hmParam.put("code", tVerify);

        DYHttpMgr.post(uri, hmParam, new DYHttpMgr.DYHttpHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared first so the dialog responds to clicks again whatever the reply.
                mLoading = false;

                // Network failure and a nonzero errorCode both keep the dialog open for another
                // try, and neither reports to the login listener.
                if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
                    Toast.makeText(ForgetPassDlg.this.getContext(), R.string.dysdk_network_error, Toast.LENGTH_SHORT).show();
                } else {
                    String respData = getRespData();
                    try {
                        JSONObject jObj = new JSONObject(respData);
                        int errorCode = jObj.optInt("errorCode");
                        String errorMsg = jObj.optString("errorMsg");

                        if (errorCode != 0) {
                            Toast.makeText(ForgetPassDlg.this.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The reply's name and password replace the saved credentials and clear
                        // the guest flag, so the next login() auto-logs in with them.
                        JSONObject jData = jObj.optJSONObject("data");
                        if (jData != null) {
                            String token = jData.optString("token");
                            String name = jData.optString("name");
                            String password = jData.optString("password");
                            String openId = jData.optString("openId");

                            // write back to prefs
                            DYSdkHelper.getPrefs().edit().putString(DYSDK.TEMP_NAME, name).commit();
                            DYSdkHelper.getPrefs().edit().putString(DYSDK.TEMP_PASS, password).commit();
                            DYSdkHelper.getPrefs().edit().putBoolean(DYSDK.TEMP_IS_GUEST, false).commit();

                            DYSdkLoginResult ret = new DYSdkLoginResult(openId, token, "");
                            DYSdkHelper.revokeLoginResult(true, ret);

                            Toast.makeText(ForgetPassDlg.this.getContext(), R.string.dysdk_reset_ok, Toast.LENGTH_SHORT).show();

                            ForgetPassDlg.this.dismiss();

                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A reply without data, or one that fails to parse, reports a login failure
                    // and closes the dialog.
                    DYSdkHelper.revokeLoginResult(false, null);

                    ForgetPassDlg.this.dismiss();
                }
            }
        });
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Any edit to any of the three fields hides all the error labels.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// hide all exception info
		mWidget.getView(R.id.invalid_username).setVisibility(View.INVISIBLE);
		mWidget.getView(R.id.invalid_passwd).setVisibility(View.INVISIBLE);
		mWidget.getView(R.id.invalid_verify_code).setVisibility(View.INVISIBLE);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Because the dialog is not cancelable, the default back handling leaves it open, so the
		// key is routed through onClick as the back button. While loading, it does nothing.
		onClick(mWidget.getView(R.id.btn_back));
	}
}
