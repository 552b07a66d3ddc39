/*
 * Registration dialog that collects a mobile number, password and SMS verify code, requests the
 * code with a GET and submits registration with a POST through DYHttpMgr. A Handler polls the
 * helper's verify cooldown every 500 ms and keeps the verify button disabled with a countdown
 * until the cooldown runs out. mLoading blocks every click while the register request is pending.
 * On success the returned account is stored as non-guest temporary credentials, a login result is
 * handed to DYSdkHelper, and the dialog closes. The back key and the back button both return to
 * the login dialog.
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

// 快速注册弹出框
public class UserRegDlg extends Dialog implements DYUnit.Target, View.OnClickListener, TextWatcher {

	// -----------------------------------------------------------------------------
	// viewable world
	// -----------------------------------------------------------------------------
	protected DYWidgetUnit mWidget = null;
	/**
	 * Drives the verify-button countdown; each message re-reads the remaining cooldown, and the
	 * handler reposts itself only while time is left.
	 */
	protected Handler mHandlerCheck = null;
	protected Button mBtnVerify = null;

	// -----------------------------------------------------------------------------
	// runtime data
	// -----------------------------------------------------------------------------
	protected boolean mLoading = false;

	// -----------------------------------------------------------------------------
	// methods
	// -----------------------------------------------------------------------------

	public UserRegDlg(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dysdk_user_reg_dialog2);
		// The dialog is not cancelable, so the back key only triggers onBackPressed, which routes
		// it through the back-button logic instead of simply closing the dialog.
		setCancelable(false);

		// Must run after setContentView, since the widget unit resolves views through findView,
		// which calls findViewById on this dialog's content.
		initWidgets();
	}

	protected void initWidgets() {
		// init widgets
		mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);
		// One listener, this dialog, serves every button, and onClick tells them apart by view id.
		mWidget.getView(R.id.btn_back).setOnClickListener(this);
		mWidget.getView(R.id.btn_reigster_immediately).setOnClickListener(this);
		mWidget.getView(R.id.cb_display_passwd).setOnClickListener(this);
		((TextView) mWidget.getView(R.id.tv_reg_title))
				.setText(R.string.dysdk_reg_title);
		((Button) mWidget.getView(R.id.btn_reigster_immediately))
				.setText(R.string.dysdk_reigster_immediately);

		// The verify button gets no click listener here; the countdown handler attaches or removes
		// it depending on the cooldown.
		mBtnVerify = (Button) mWidget.getView(R.id.btn_get_verify_code_bg);
		EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);
		EditText etVerify = (EditText) mWidget.getView(R.id.verify_code_input);
		// All three inputs share one watcher, so an edit in any of them clears every error label.
		etAccount.addTextChangedListener(this);
		etPass.addTextChangedListener(this);
		etVerify.addTextChangedListener(this);

		// check verifycode button
		mHandlerCheck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				long left = DYSdkHelper.leftTickForGetVerify();
				if (left > 0) {
					mBtnVerify.setOnClickListener(null);
					mBtnVerify
							.setBackgroundResource(R.drawable.dysdk_btn_code_02);
					mBtnVerify.setTextColor(getContext().getResources()
							.getColor(R.color.dysdk_verify_disable));
					String str = getContext().getResources().getString(
							R.string.dysdk_get_verify_again);
					// The remaining time is divided by 1000 and rounded up, so 1500 left shows 2
					// and 1 left shows 1; the label never reads 0 while the button is disabled.
					str = String.format(str, (int) Math.ceil(left / 1000.0));
					mBtnVerify.setText(str);
					// Polls twice a second; the loop ends on the first message that finds no time
					// left, which leaves the button enabled.
					sendEmptyMessageDelayed(0, 500);
					mBtnVerify.setEnabled(false);
				} else {
					mBtnVerify.setOnClickListener(UserRegDlg.this);
					mBtnVerify
							.setBackgroundResource(R.drawable.dysdk_btn_code_01);
					mBtnVerify.setTextColor(getContext().getResources()
							.getColor(R.color.dysdk_verify_enable));
					mBtnVerify.setText(R.string.dysdk_get_verify);
					mBtnVerify.setEnabled(true);
				}
			}
		};
		// The first check runs at once, so a cooldown the helper still reports is shown as a
		// countdown as soon as the dialog opens.
		mHandlerCheck.sendEmptyMessage(0);
	}

	// -----------------------------------------------------------------------------
	// implements Target
	// -----------------------------------------------------------------------------

	@Override
	public View findView(int id) {
		// Lets units such as mWidget look up views in this dialog's layout.
		return findViewById(id);
	}

	// -----------------------------------------------------------------------------
	// overrides
	// -----------------------------------------------------------------------------

	@Override
	public void dismiss() {
		super.dismiss();

		// Removes the units added in initWidgets once the dialog has closed.
		DYUnit.removeAllUnits(this);
	}

	// -----------------------------------------------------------------------------
	// implements: android.view.View.OnClickListener
	// -----------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		// While a register request is in flight every click is ignored, including the back path,
		// until the response handler clears the flag.
		if (mLoading)
			return;

		int id = v.getId();
		if (id == R.id.btn_back) { // 返回到登陆界面
			// The login dialog is shown before this dialog is dismissed.
			DYSdkHelper.showLoginDlg(getContext());
			dismiss();
		} else if (id == R.id.btn_reigster_immediately) { // 点击注册
			onClickRegister();
		} else if (id == R.id.btn_get_verify_code_bg) { // 获取验证码
			onClickGetVerify();
		} else if (id == R.id.cb_display_passwd) { // 显示/隐藏密码
			onCheckDisplayPasswd();
		}
	}

	public void onCheckDisplayPasswd() {

		CheckBox cbCheck = (CheckBox) mWidget.getView(R.id.cb_display_passwd);
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);
		// Checked shows the password as plain text; unchecked masks it again.
		if (cbCheck.isChecked()) {
			etPass.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		} else {
			etPass.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
	}

	public void onClickGetVerify() {
		// Also guards against a request during the cooldown, even though the button has no
		// listener then.
		if (DYSdkHelper.leftTickForGetVerify() > 0)
			return;

		EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
		String tName = etAccount.getEditableText().toString();

		// 检查帐号合法性
		if (!DYSdkHelper.isValidMobile(tName)) {
			// Only the error label is shown; the next text change in any field hides it again.
			mWidget.getView(R.id.invalid_username).setVisibility(View.VISIBLE);
			return;
		}

		// 进行验证码请求
		DYSdkHelper.saveTickForGetVerify();
		// The cooldown tick is saved before the request is sent, so the cooldown starts even if
		// the request fails.
		String uri = DYSDK.URI_GEN_VERIFY;
		HashMap<String, String> hmParam = new HashMap<String, String>();
		hmParam.put("telephone", tName);
		DYHttpMgr.get(uri, hmParam, new DYHttpMgr.DYHttpHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Any path other than success falls through to the failure toast: transport
				// failure, unparsable JSON, or a nonzero errorCode.
				if (msg.what == DYHttpMgr.ON_RESP_SUCC) {
					String respData = getRespData();
					try {
						JSONObject jObj = new JSONObject(respData);
						int errorCode = jObj.optInt("errorCode");
						// optInt yields 0 when errorCode is missing, so a reply without that field
						// is treated as success.
						if(errorCode ==0){
							Toast.makeText(getContext(),
								R.string.dysdk_send_verify_code_succ,
								Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(getContext(),
						R.string.dysdk_send_verify_code_fail,
						Toast.LENGTH_SHORT).show();
			}
		});
		// Refreshes the button right away, so it turns disabled with the countdown without waiting
		// for a poll.
		mHandlerCheck.sendEmptyMessage(0);

	}

	public void onClickRegister() {

		EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);
		EditText etVerify = (EditText) mWidget.getView(R.id.verify_code_input);
		String tName = etAccount.getEditableText().toString();
		// The checks run in order: mobile, then password, then verify code; only the first failing
		// field's label is shown.
		if (!DYSdkHelper.isValidMobile(tName)) {
			mWidget.getView(R.id.invalid_username).setVisibility(View.VISIBLE);
			return;
		}
		String tPass = etPass.getEditableText().toString();
		if (!DYSdkHelper.isValidPasswd(tPass)) {
			mWidget.getView(R.id.invalid_passwd).setVisibility(View.VISIBLE);
			return;
		}

		// 检查验证码合法性
		String tVerify = etVerify.getEditableText().toString();
		// A code made only of whitespace counts as empty, but the untrimmed text is what gets
		// sent.
		if (tVerify.trim().length() <= 0) {
			mWidget.getView(R.id.invalid_verify_code).setVisibility(
					View.VISIBLE);
			return;
		}

		// request
		mLoading = true;
		// mLoading, set just above, is cleared first thing in the response handler on every
		// outcome.
		final String uri = DYSDK.URI_REGISTER;
		HashMap<String, String> hmParam = new HashMap<String, String>();
		hmParam.put("username", tName);
		hmParam.put("password", tPass);
		hmParam.put("code", tVerify);
		DYHttpMgr.post(uri, hmParam, new DYHttpMgr.DYHttpHandler() {
			@Override
			public void handleMessage(Message msg) {
				mLoading = false;
				// A transport failure only shows a toast; the dialog stays open and the user can
				// retry.
				if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
					Toast.makeText(getContext(), R.string.dysdk_network_error,
							Toast.LENGTH_SHORT).show();
					return;
				}

				String respData = getRespData();
				try {
					// 解析应答JSON数据
					JSONObject jObj = new JSONObject(respData);
					int errorCode = jObj.optInt("errorCode");
					String errorMsg = jObj.optString("errorMsg");
					// A nonzero errorCode shows the server's errorMsg and keeps the dialog open
					// for another try.
					if (errorCode != 0) {
						Toast.makeText(getContext(), errorMsg,
								Toast.LENGTH_SHORT).show();
						return;
					}
					JSONObject jData = jObj.optJSONObject("data");
					// A success reply without a data object, or a parse error, falls to the path
					// below, which reports a failed login and closes the dialog.
					if (jData != null) {
						String token = jData.optString("token");
						String name = jData.optString("name");
						String password = jData.optString("password");
						String openId = jData.optString("openId");

						// 保存临时帐号信息
						DYSdkHelper.getPrefs().edit()
								.putString(DYSDK.TEMP_NAME, name).commit();
						DYSdkHelper.getPrefs().edit()
								.putString(DYSDK.TEMP_PASS, password).commit();
						DYSdkHelper.getPrefs().edit()
								.putBoolean(DYSDK.TEMP_IS_GUEST, false)
								.commit();

						// 调用SDK账号接口
						DYSdkLoginResult ret = new DYSdkLoginResult(openId,
								token, "");
						// openId and token from the reply form the login result; its third field
						// is empty.
						DYSdkHelper.revokeLoginResult(true, ret);

						Toast.makeText(getContext(), R.string.dysdk_register_ok,
								Toast.LENGTH_SHORT).show();
						UserRegDlg.this.dismiss();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 大致能请求到数据，但是应答数据有问题
				DYSdkHelper.revokeLoginResult(false, null);
				UserRegDlg.this.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Because the dialog is not cancelable, the super call does not close it; closing is left
		// to the btn_back path, which also respects mLoading.
		super.onBackPressed();
		onClick(mWidget.getView(R.id.btn_back));
	}

	// -----------------------------------------------------------------------------
	// implements: android.text.TextWatcher
	// -----------------------------------------------------------------------------

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Any edit to any of the three fields hides all the error labels, not just the label for
		// the edited field.
		mWidget.getView(R.id.invalid_username).setVisibility(View.INVISIBLE);
		mWidget.getView(R.id.invalid_passwd).setVisibility(View.INVISIBLE);
		mWidget.getView(R.id.invalid_verify_code).setVisibility(View.INVISIBLE);
	}
}
