/*
 * A runnable look at the app rather than a check. With native graphics it runs the first-start
 * download, prints each alert shown before tapping Yes, and after the load prints the current tab
 * tag, the selected region and the info page. It then draws the decor view into an ARGB bitmap and
 * writes it as a PNG. Nothing is asserted, so it fails only on a Phone timeout or an I/O error.
 */
package org.obdabex.threedbrain;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;

import brainfiles.BrainServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on its host as a user would (mvn test -Dtest=Start): a mounted SD card, the
 * stand-in data server reached through the proxy setting, Yes on the download prompt. Prints what
 * the screen shows and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Phone.mountAndServe(BrainServer.archive());
        ThreeDBrain app = Phone.launch().get();
        // Prints every alert that launch has shown, dismissed ones included.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) System.out.println("Dialog: " + shadowOf((AlertDialog) d).getMessage());
        }
        System.out.println("Tapping Yes");
        Phone.tap("14 MB", AlertDialog.BUTTON_POSITIVE);
        Phone.waitForRegion(app, "Whole Brain");
        System.out.println("Tab: " + ((TabHost) app.findViewById(R.id.tabhost)).getCurrentTabTag());
        System.out.println("Region: " + ((Spinner) app.findViewById(R.id.spinner)).getSelectedItem());
        System.out.println("Info page: " + Phone.shown(app));
        View screen = app.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws on a width or height of
        // 0, so this relies on setup having laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
