/*
 * Static helpers the tests share to act as the device around the app. mountAndServe or laterStart
 * set up the card and the server before launch, and launch builds and sets up the activity.
 * waitUntil drives the main looper in 20 ms steps while background tasks run on real threads; tap,
 * waitForRegion and the callers' own waits all rest on it. dialog and shown read what the screen
 * holds, and loads counts progress dialogs so a test can compare before and after.
 */
package org.obdabex.threedbrain;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import brainfiles.BrainServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The phone's part around the app: the SD card, the network to the data server, the looper, taps. */
class Phone {
    /**
     * Static so it outlives one test; the next mountAndServe stops it first, which frees its port.
     */
    static HttpServer server;

    /** Mounts the SD card and serves the given archive (null: every request gets 404). */
    static void mountAndServe(byte[] archive) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (server != null) server.stop(0);
        server = BrainServer.start(archive);
        BrainServer.useAsProxy(server);
    }

    /**
     * Starts ThreeDBrain as the home screen would. Like Android, and unlike Robolectric, it runs
     * the AsyncTasks of an app that targets SDK 12 or lower side by side.
     */
    static ActivityController<ThreeDBrain> launch() {
        // The executor setting is process-wide, so it stays in force for every later launch in the
        // same run.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= 12) {
            AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return Robolectric.buildActivity(ThreeDBrain.class).setup();
    }

    /** A later start: the archive is already on the card; waits until the whole brain shows. */
    static ActivityController<ThreeDBrain> laterStart() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = new File(Environment.getExternalStorageDirectory(), "3DBrain/brain.zip");
        // On a fresh card the 3DBrain folder does not exist, and Files.write would throw without
        // it.
        card.getParentFile().mkdirs();
        Files.write(card.toPath(), BrainServer.archive());
        ActivityController<ThreeDBrain> app = launch();
        waitForRegion(app.get(), "Whole Brain");
        return app;
    }

    /** Runs the main looper, moving its clock, until done holds; the AsyncTasks run on real threads. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // A 30-second wall-clock limit turns a hang into a failure.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
            // Each pass moves the looper clock 20 ms and runs what is due, then sleeps 5 ms of
            // real time so background threads can post their results. For example, a message
            // delayed by 1000 ms runs after about 50 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** How many loads have shown their "Loading..." dialog. */
    static long loads() {
        // Counts every progress dialog ever shown, including dismissed ones, so the number only
        // grows.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    /** The showing alert whose message holds text, or null. */
    static AlertDialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // isShowing skips dismissed alerts that are still in the shown list; String.valueOf
            // turns a null message into "null" instead of throwing.
            if (d instanceof AlertDialog && d.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) return (AlertDialog) d;
        }
        return null;
    }

    /** Taps a button of the alert whose message holds text. */
    static void tap(String text, int button) throws InterruptedException {
        waitUntil(() -> dialog(text) != null);
        // The dialog is looked up again because the wait keeps no result.
        dialog(text).getButton(button).performClick();
        // Runs the work the click posted before returning, so the next check sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the region's frames, labels image and info page are shown. */
    static void waitForRegion(ThreeDBrain app, String title) throws InterruptedException {
        waitUntil(() -> app.getDrawables() != null && shown(app).contains(title));
    }

    /** The page the Info tab shows. */
    static String shown(ThreeDBrain app) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) app.findViewById(R.id.mycontent2)).getLastLoadDataWithBaseURL();
        // An empty string when nothing has been loaded yet lets callers use contains without a
        // null check.
        return page == null ? "" : page.data;
    }
}
