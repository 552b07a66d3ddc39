/*
 * Runs Dayu as a Robolectric activity and checks what the game would hear. System.out is
 * redirected into heard, and hear waits until a line "UnitySendMessage SDKProxy.<method>("
 * appears, then returns its argument up to the closing ")\n". Tests log in through the SDK
 * dialogs, pay through the dialog Dayu shows, and replace the server's /pay handler to get a paid
 * answer.
 */
package com.belbevo.fight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belbevo.dysdk.DYSDK;
import com.belbevo.dysdk.DYSdkHelper;
import com.belbevo.dysdk.LoginInputDlg;
import com.belbevo.dysdk.R;
import com.belbevo.dysdk.SdkTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

// Game login and pay: Dayu called as Unity calls it; the game hears UnityPlayer.UnitySendMessage, printed by its stand-in.
public class DayuTest extends SdkTestBase {
    final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    PrintStream console;
    Dayu dayu;

    @Before
    public void startGame() throws Exception {
        console = System.out;
        // Autoflush with UTF-8, so printed calls reach heard at once and decode back intact.
        System.setOut(new PrintStream(heard, true, "UTF-8"));
        dayu = Robolectric.buildActivity(Dayu.class).setup().get();
        // Waits for the key fetch that starting Dayu sets off, so the requests that follow are
        // signed.
        waitForKey();
    }

    @After
    public void restoreConsole() {
        // Restores the real console even when a test fails, so later tests print normally.
        System.setOut(console);
    }

    String heard() {
        return new String(heard.toByteArray(), StandardCharsets.UTF_8);
    }

    // what SDKProxy.<method> heard, once it has
    String hear(String method) throws InterruptedException {
        String call = "UnitySendMessage SDKProxy." + method + "(";
        waitFor(() -> heard().contains(call));
        // Takes the first occurrence only: a method heard twice returns its first argument.
        String rest = heard().substring(heard().indexOf(call) + call.length());
        return rest.substring(0, rest.indexOf(")\n"));
    }

    // Unity calls the private login(String) through JNI
    void unityLogin() throws Exception {
        // Reflection because login(String) is private; it is called with an empty string.
        java.lang.reflect.Method login = Dayu.class.getDeclaredMethod("login", String.class);
        login.setAccessible(true);
        login.invoke(dayu, "");
    }

    AlertDialog payDialog() {
        // The amount 600 appears as 6 in the dialog message, as
        // payShowsOrderAndBillingAnswersUnpaid asserts.
        dayu.pay("order-1", 600, "{\"title\":\"元宝\",\"content\":\"60元宝\"}");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loginThroughSdkDialogsIsHeardAsLoginSucc() throws Exception {
        unityLogin();
        click(shown(LoginInputDlg.class), R.id.btn_guest_login);
        JSONObject json = new JSONObject(hear("LoginSucc"));
        // Guest login is heard with a name beginning with dy, a non-empty token and an empty
        // param.
        assertTrue(json.getString("name").startsWith("dy"));
        assertFalse(json.getString("token").isEmpty());
        assertEquals("", json.getString("param"));
    }

    @Test
    public void payShowsOrderAndBillingAnswersUnpaid() throws Exception {
        AlertDialog dlg = payDialog();
        assertEquals("元宝", shadowOf(dlg).getTitle().toString());
        assertEquals("60元宝\n价格：6元", shadowOf(dlg).getMessage().toString());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test server answers the billing as unpaid, so confirming ends in PayFailed with
        // argument 0, and the printed output carries the order id.
        assertEquals("0", hear("PayFailed"));
        assertTrue(heard().contains("\"orderId\":\"order-1\""));
    }

    @Test
    public void paidBillingIsHeardAsPaySucc() throws Exception {
        // Swaps /pay for a handler that answers status 200 with errorCode 0, which must be heard
        // as PaySucc.
        server.http.removeContext("/pay");
        server.http.createContext("/pay", exchange -> {
            byte[] body = "{\"errorCode\":0,\"errorMsg\":\"\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        payDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        hear("PaySucc");
    }

    @Test
    public void cancelledPayFailedLoginAndLogoutAreHeard() throws Exception {
        payDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        hear("PayFailed");

        // a remembered account that the server doesn't know fails to log in
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DYSDK.TEMP_NAME, "13800000000").putString(DYSDK.TEMP_PASS, "gone12").commit();
        unityLogin();
        // Auto login sends the remembered account after two seconds, and the server doesn't know
        // it, so LoginFail is heard with argument 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0", hear("LoginFail"));

        // A logout result passed to revokeLogoutResult(true) is heard as LoginOut with argument
        // Out.
        DYSdkHelper.revokeLogoutResult(true);
        assertEquals("Out", hear("LoginOut"));
    }
}
