package com.belbevo.dysdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import accountserver.AccountServer;

// Each test talks to its own account server stand-in, on a free port of this machine.
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer(0);
        DYSDK.SERVER = "http://127.0.0.1:" + server.http.getAddress().getPort();
        DYSDK.TICK_GET_VERIFY = 0;
        DYSDK.CACHE_NAME = "";
        DYSDK.CACHE_PASS = "";
        DYHttpMgr.mKey = null;
    }

    // no password may stand in a URL, where the server's and proxies' logs keep it
    @After
    public void stopServer() {
        server.http.stop(0);
        for (String uri : server.uris) {
            assertFalse(uri, uri.toLowerCase().contains("password"));
        }
    }

    // runs the main looper until the condition holds (answers from the server arrive there)
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void waitForKey() throws InterruptedException {
        waitFor(() -> DYHttpMgr.mKey != null);
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Dialog> T shown(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("showing: " + dialog, type.isInstance(dialog) && dialog.isShowing());
        return type.cast(dialog);
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    // asks for a verify code in a register, reset or bind dialog, and reads it as the SMS would bring it
    protected String requestCode(Dialog dialog, String mobile) throws InterruptedException {
        type(dialog, R.id.email_input, mobile);
        click(dialog, R.id.btn_get_verify_code_bg);
        waitForToast("验证码已发送");
        return server.codes.get(mobile);
    }
}
