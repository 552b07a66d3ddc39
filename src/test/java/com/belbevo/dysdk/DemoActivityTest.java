/*
 * Checks which dialog DemoActivity opens at start. With no remembered account it shows the login
 * input dialog and the key fetch must complete. With a name stored under DYSDK.TEMP_NAME it shows
 * the auto login dialog naming that account.
 */
package com.belbevo.dysdk;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.belbevo.demo.DemoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.preference.PreferenceManager;

public class DemoActivityTest extends SdkTestBase {
    @Test
    public void demoFetchesKeyAndOpensLoginDialog() throws Exception {
        Robolectric.buildActivity(DemoActivity.class).setup();
        shown(LoginInputDlg.class);
        waitForKey();
    }

    @Test
    public void rememberedAccountOpensAutoLoginDialog() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DYSDK.TEMP_NAME, "13800000000").commit();
        Robolectric.buildActivity(DemoActivity.class).setup();
        AutoLoginDlg dlg = shown(AutoLoginDlg.class);
        // The account field shows the stored name followed by the auto-login message.
        assertEquals("13800000000，正在为您自动登录中…",
                ((TextView) dlg.findViewById(R.id.user_account)).getText().toString());
    }
}
