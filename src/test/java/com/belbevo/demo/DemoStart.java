/*
 * Runs DemoActivity through create, start and resume under Robolectric and lets the main looper
 * run posted work. It then draws the latest dialog's decor view into a bitmap of that view's size
 * and saves it as a PNG at quality 100.
 */
package com.belbevo.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

// Starts the demo as a launcher would, and writes a screenshot of the window that opens:
//   mvn -q test -Dtest=DemoStart   ->   target/demo.png
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoStart {
    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(DemoActivity.class).setup();
        // Idling runs what the activity posted to the main thread, so a dialog shown from a posted
        // task exists before getLatestDialog is called.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/demo.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("DemoActivity opened " + dialog.getClass().getSimpleName() + ": target/demo.png");
    }
}
