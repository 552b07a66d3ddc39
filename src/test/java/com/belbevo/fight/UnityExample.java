package com.belbevo.fight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.belbevo.dysdk.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// Does Unity's part, and no more: starts Dayu, then calls login and pay on it as the game's script
// would. What the game hears is printed by the UnityPlayer stand-in. Needs the account server
// stand-in running at DYSDK.SERVER:   mvn -q test -Dtest=UnityExample
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        Dayu dayu = Robolectric.buildActivity(Dayu.class).setup().get();
        System.out.println("Unity started " + UnityPlayer.currentActivity.getClass().getName());
        idle(1000);

        // the game's script: login("") through JNI, which checks no access
        java.lang.reflect.Method login = Dayu.class.getDeclaredMethod("login", String.class);
        login.setAccessible(true);
        login.invoke(dayu, "");
        idle(500);
        System.out.println("player taps 游客登录 in " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_guest_login).performClick();
        idle(1000);

        // the game's script: pay(order, price in fen, param)
        dayu.pay("order-1", 600, "{\"title\":\"元宝\",\"content\":\"60元宝\"}");
        idle(500);
        AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("pay dialog: " + shadowOf(pay).getTitle() + " / " + shadowOf(pay).getMessage() + "; player taps 支付");
        pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
    }
}
