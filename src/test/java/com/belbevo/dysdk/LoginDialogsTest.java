/*
 * Drives the SDK's dialogs the way a user would, by typing into fields and clicking views, against
 * a test account server started for each test. Before each test a bare activity is created, the
 * SDK is initialised and the signing key is awaited. login() starts DYSdkHelper.login with a
 * listener that appends "succ <openId>", "fail" or "logout" to results, so tests compare entries
 * to see that the same account came back. Helpers chain the dialogs and wait for the toast that
 * follows each server answer.
 */
package com.belbevo.dysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Login, guest, auto login, register, reset, bind and signed requests, through the dialogs as DYSdkHelper opens them, against the account server stand-in.
public class LoginDialogsTest extends SdkTestBase {
    /**
     * A mobile number and password that pass the dialogs' checks;
     * badFieldsAreMarkedAndNothingIsSent shows shorter forms being refused.
     */
    static final String MOBILE = "13812345678";
    static final String PASS = "abc123";

    Activity activity;
    final List<String> results = new ArrayList<String>();

    @Before
    public void initSdk() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DYSdkHelper.init(activity);
        // Tests rely on the key being held, so their requests are signed;
        // requestsAreSignedWithFetchedKey alters it on purpose.
        waitForKey();
    }

    void login() {
        DYSdkHelper.login(activity, new DYSdkLoginListener() {
            @Override
            public void onLoginSuccess(DYSdkLoginResult result) {
                // Each success must carry a token, but only the open id is recorded, so two logins
                // of one account give equal entries.
                assertFalse(result.getToken().isEmpty());
                results.add("succ " + result.getOpenId());
            }

            @Override
            public void onLoginFailed() {
                results.add("fail");
            }

            @Override
            public void onLogout() {
                results.add("logout");
            }
        });
    }

    static SharedPreferences prefs() {
        return DYSdkHelper.getPrefs();
    }

    static boolean visible(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // registers through the register dialog: the SDK then remembers the new account
    UserRegDlg register(String mobile, String pass) throws Exception {
        login();
        click(shown(LoginInputDlg.class), R.id.tv_others_register);
        UserRegDlg reg = shown(UserRegDlg.class);
        submit(reg, mobile, pass);
        // The toast shows that the server's answer was handled on the main looper; the dialog is
        // returned so callers can inspect it after it has closed.
        waitForToast("注册成功");
        return reg;
    }

    // a register, reset or bind dialog, filled in with the verify code that the server sends
    void submit(Dialog dlg, String mobile, String pass) throws Exception {
        String code = requestCode(dlg, mobile);
        type(dlg, R.id.password_input, pass);
        type(dlg, R.id.verify_code_input, code);
        // The register, reset and bind dialogs share this button id and the field ids, which is
        // why one helper fills in all three.
        click(dlg, R.id.btn_reigster_immediately);
    }

    String guestLogin() throws Exception {
        login();
        click(shown(LoginInputDlg.class), R.id.btn_guest_login);
        waitForToast("游客登录成功");
        // Returns the newest entry, the one this guest login added.
        return results.get(results.size() - 1);
    }

    /**
     * Back from the register dialog returns to the login input; registering then logs the new
     * account in.
     */
    @Test
    public void registerCountsDownAndLogsIn() throws Exception {
        login();
        click(shown(LoginInputDlg.class), R.id.tv_others_register);
        click(shown(UserRegDlg.class), R.id.btn_back);
        shown(LoginInputDlg.class);

        UserRegDlg reg = register(MOBILE, PASS);
        Button verify = (Button) reg.findViewById(R.id.btn_get_verify_code_bg);
        // After a code request the button stays disabled while the countdown runs.
        assertFalse(verify.isEnabled());
        assertFalse(reg.isShowing());
        assertEquals(MOBILE, prefs().getString(DYSDK.TEMP_NAME, ""));
        assertEquals(PASS, prefs().getString(DYSDK.TEMP_PASS, ""));
        assertFalse(DYSdkHelper.isGuest());
        // Registering logs in once, as a non-guest, with an open id beginning with dy, and stores
        // the account and password.
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("succ dy"));
    }

    @Test
    public void accountLoginIsCheckedByServerAndRemembered() throws Exception {
        register(MOBILE, PASS);
        // Clearing the prefs means the account and password checked below must come from this
        // login, not from registering.
        prefs().edit().clear().commit();

        DYSdkHelper.showLoginDlg(activity);
        LoginInputDlg dlg = shown(LoginInputDlg.class);
        type(dlg, R.id.account_input, MOBILE);
        type(dlg, R.id.password_input, "wrong1");
        click(dlg, R.id.btn_account_login);
        // A wrong password is refused by the server and leaves the dialog open for another try.
        waitForToast("帐号或密码错误");
        assertTrue(dlg.isShowing());

        type(dlg, R.id.password_input, PASS);
        click(dlg, R.id.btn_account_login);
        waitForToast("登录成功");
        assertFalse(dlg.isShowing());
        assertEquals(MOBILE, prefs().getString(DYSDK.TEMP_NAME, ""));
        assertEquals(PASS, prefs().getString(DYSDK.TEMP_PASS, ""));
        // Same entry as the register's login, so the server matched the same account.
        assertEquals(results.get(0), results.get(1));

        // the login fields show the last account again
        DYSdkHelper.showLoginDlg(activity);
        dlg = shown(LoginInputDlg.class);
        assertEquals(MOBILE, ((EditText) dlg.findViewById(R.id.account_input)).getText().toString());
        assertEquals(PASS, ((EditText) dlg.findViewById(R.id.password_input)).getText().toString());
    }

    @Test
    public void guestLoginMakesGuestOnceThenAutoLogsIn() throws Exception {
        String first = guestLogin();
        assertTrue(DYSdkHelper.isGuest());
        // The guest account is stored twice: as the guest pair and as the current account.
        String guestName = prefs().getString(DYSDK.TEMP_GUEST_NAME, "");
        assertTrue(guestName.startsWith("guest"));
        assertEquals(guestName, prefs().getString(DYSDK.TEMP_NAME, ""));

        DYSdkHelper.showLoginDlg(activity);
        // A second guest click, with a guest already stored, goes to auto login instead of
        // creating another guest.
        click(shown(LoginInputDlg.class), R.id.btn_guest_login);
        shown(AutoLoginDlg.class);
        // Auto login waits two seconds of looper time before it logs in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> results.size() == 2);
        // Equal to the first guest login's entry, so the stored guest was reused.
        assertEquals(first, results.get(1));
    }

    @Test
    public void autoLoginLogsInAfterTwoSecondsOrSwitches() throws Exception {
        register(MOBILE, PASS);
        login();
        AutoLoginDlg auto = shown(AutoLoginDlg.class);
        // At 1.9 s the dialog is still up; the last 100 ms reach the two-second mark and start the
        // login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(auto.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> !auto.isShowing());
        assertEquals(results.get(0), results.get(1));

        // a user switches to the login dialog, and is forgotten
        login();
        click(shown(AutoLoginDlg.class), R.id.change_accout);
        shown(LoginInputDlg.class);
        // Switching clears the remembered name, and idling 3 s shows that the cancelled auto login
        // never reports.
        assertEquals("", prefs().getString(DYSDK.TEMP_NAME, ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, results.size());

        // a guest switches to binding, or logs out to the login dialog
        guestLogin();
        login();
        // For a guest, the same switch link opens the bind dialog instead of the login input.
        click(shown(AutoLoginDlg.class), R.id.change_accout);
        shown(UserBindDlg.class);
        login();
        click(shown(AutoLoginDlg.class), R.id.logout_accout);
        shown(LoginInputDlg.class);
    }

    @Test
    public void resetPasswordSavesNewPasswordAndLogsIn() throws Exception {
        register(MOBILE, PASS);
        // Clears the countdown that registering started, so the reset dialog may ask for a code at
        // once.
        DYSDK.TICK_GET_VERIFY = 0;
        DYSdkHelper.showLoginDlg(activity);
        click(shown(LoginInputDlg.class), R.id.tv_forgot_passwd);
        ForgetPassDlg dlg = shown(ForgetPassDlg.class);
        submit(dlg, MOBILE, "newpass9");
        waitForToast("密码重置成功");
        // The new password replaces the stored one, and the reset logs in the same account.
        assertEquals("newpass9", prefs().getString(DYSDK.TEMP_PASS, ""));
        assertEquals(results.get(0), results.get(1));
    }

    @Test
    public void bindTurnsGuestIntoMobileAccount() throws Exception {
        String guest = guestLogin();
        login();
        click(shown(AutoLoginDlg.class), R.id.change_accout);
        // Back from the bind dialog returns to auto login, where switching opens binding again.
        click(shown(UserBindDlg.class), R.id.btn_back);
        click(shown(AutoLoginDlg.class), R.id.change_accout);
        UserBindDlg dlg = shown(UserBindDlg.class);
        submit(dlg, MOBILE, PASS);
        waitForToast("绑定成功");
        assertFalse(DYSdkHelper.isGuest());
        assertEquals(MOBILE, prefs().getString(DYSDK.TEMP_NAME, ""));
        // Binding removes the guest pair from prefs, while the last entry shows the open id is
        // still the guest's.
        assertFalse(prefs().contains(DYSDK.TEMP_GUEST_NAME));
        assertFalse(prefs().contains(DYSDK.TEMP_GUEST_PASS));
        assertEquals(guest, results.get(results.size() - 1));
    }

    @Test
    public void displayPasswordShowsPlainText() {
        DYSdkHelper.showRigisterDlg(activity);
        Dialog reg = shown(UserRegDlg.class);
        DYSdkHelper.showResetDlg(activity);
        Dialog reset = shown(ForgetPassDlg.class);
        DYSdkHelper.showBindDlg(activity);
        Dialog bind = shown(UserBindDlg.class);
        for (Dialog dlg : new Dialog[] {reg, reset, bind}) {
            EditText pass = (EditText) dlg.findViewById(R.id.password_input);
            // The checkbox toggles: the first click shows plain text and the second hides it
            // again.
            click(dlg, R.id.cb_display_passwd);
            assertTrue(pass.getTransformationMethod() instanceof HideReturnsTransformationMethod);
            click(dlg, R.id.cb_display_passwd);
            assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    @Test
    public void requestsAreSignedWithFetchedKey() throws Exception {
        String key = DYHttpMgr.mKey;
        // A changed key makes the sign mismatch, and the server answers with a signature error;
        // the login dialog stays up, so restoring the key lets the same click succeed.
        DYHttpMgr.mKey = key + "0";
        login();
        click(shown(LoginInputDlg.class), R.id.btn_guest_login);
        waitForToast("签名错误");

        DYHttpMgr.mKey = key;
        click(shown(LoginInputDlg.class), R.id.btn_guest_login);
        waitForToast("游客登录成功");
    }

    @Test
    public void badFieldsAreMarkedAndNothingIsSent() {
        login();
        LoginInputDlg login = shown(LoginInputDlg.class);
        // Eleven digits that the account check refuses; the error view appears without any
        // request.
        type(login, R.id.account_input, "12345678901");
        click(login, R.id.btn_account_login);
        assertTrue(visible(login, R.id.invalid_username));
        type(login, R.id.account_input, MOBILE);
        type(login, R.id.password_input, "abc");
        click(login, R.id.btn_account_login);
        assertTrue(visible(login, R.id.invalid_password));

        DYSdkHelper.showRigisterDlg(activity);
        UserRegDlg reg = shown(UserRegDlg.class);
        // Ten digits are refused before any code is asked for; the other two fields are then
        // checked in turn.
        type(reg, R.id.email_input, "1381234567");
        click(reg, R.id.btn_get_verify_code_bg);
        assertTrue(visible(reg, R.id.invalid_username));
        type(reg, R.id.email_input, MOBILE);
        click(reg, R.id.btn_reigster_immediately);
        assertTrue(visible(reg, R.id.invalid_passwd));
        type(reg, R.id.password_input, PASS);
        click(reg, R.id.btn_reigster_immediately);
        assertTrue(visible(reg, R.id.invalid_verify_code));
        // The server holds no verify codes, so none of the refused clicks reached it.
        assertTrue(server.codes.isEmpty());
    }

    @Test
    public void unreachableServerShowsNetworkError() throws Exception {
        // Binding, then closing, a socket on port 0 yields a port with no listener, so connecting
        // to it fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            DYSDK.SERVER = "http://127.0.0.1:" + closed.getLocalPort();
        }
        login();
        LoginInputDlg dlg = shown(LoginInputDlg.class);
        type(dlg, R.id.account_input, MOBILE);
        type(dlg, R.id.password_input, PASS);
        click(dlg, R.id.btn_account_login);
        waitForToast("网络连接异常，请稍后再试");
        assertTrue(dlg.isShowing());
        // The failure shows a network error toast, reports nothing to the listener and leaves the
        // dialog up for a retry.
        assertTrue(results.isEmpty());
    }

    @Test
    public void secondCodeRequestWithinCountdownIsRefused() throws Exception {
        DYSdkHelper.showRigisterDlg(activity);
        UserRegDlg reg = shown(UserRegDlg.class);
        String code = requestCode(reg, MOBILE);
        // A second request inside the countdown must not reach the server; the 200 ms sleep and
        // idle give any request time to arrive.
        reg.onClickGetVerify();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame: the server still holds the very string read before, so its code was not
        // replaced.
        assertSame(code, server.codes.get(MOBILE));

        // half a second after a request, the button still counts 60 s
        DYSDK.TICK_GET_VERIFY = System.currentTimeMillis() - 500;
        DYSdkHelper.showRigisterDlg(activity);
        Button verify = (Button) shown(UserRegDlg.class).findViewById(R.id.btn_get_verify_code_bg);
        assertFalse(verify.isEnabled());
        // 59.5 s remaining shows as 60 seconds on the disabled button.
        assertEquals("60秒后重新获取", verify.getText().toString());
    }
}
