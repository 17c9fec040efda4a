/*
 * Drives ThreeDBrain's first and later starts through the Phone helpers. Each test sets the card
 * state and what the server answers, launches the activity, and taps the alert whose message holds
 * a given text. It then checks either the archive written to the card and the images shown, or
 * that the activity is finishing. The card field is the path the app downloads to and reads on
 * later starts, and Phone.laterStart writes the same path.
 */
package org.obdabex.threedbrain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ImageView;

import brainfiles.BrainServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 1 and 2: the first start with its download, its failures, and later starts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final File card = new File(Environment.getExternalStorageDirectory(), "3DBrain/brain.zip");

    @Test
    public void firstStartDownloadsTheArchiveAndShowsTheWholeBrain() throws Exception {
        Phone.mountAndServe(BrainServer.archive());
        ThreeDBrain app = Phone.launch().get();
        // Yes starts the download on a background thread; waitForRegion then runs the main looper
        // until the frames are loaded and the info page names the region.
        Phone.tap("This app requires 14 MB of data files", AlertDialog.BUTTON_POSITIVE);
        Phone.waitForRegion(app, "Whole Brain");
        assertArrayEquals(BrainServer.archive(), Files.readAllBytes(card.toPath()));
        // After loading, the brain view shows the second drawable, index 1, not the first.
        assertSame(app.getDrawables()[1], ((ImageView) app.findViewById(R.id.mycontent)).getDrawable());
        assertNotNull(((ImageView) app.findViewById(R.id.mycontent3)).getDrawable());
    }

    @Test
    public void firstStartEndsOnNoOnAMissingCardOrNetworkAndOnAFailedDownload() throws Exception {
        // With a null archive every request gets 404, so both of the next two launches reach the
        // download prompt; the first answer of No ends the app without any request.
        Phone.mountAndServe(null);
        ThreeDBrain app = Phone.launch().get();
        Phone.tap("Do you want to download the files now?", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(app.isFinishing());

        app = Phone.launch().get();
        Phone.tap("14 MB", AlertDialog.BUTTON_POSITIVE);
        // The error alert carries the server's status line, here 404 Not Found, and its only
        // button ends the app.
        Phone.tap("Download Error:\n404: Not Found", AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.isFinishing());

        Context context = app.getApplicationContext();
        // With no active network and the card still mounted, the launch shows the internet prompt
        // instead of the download prompt.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app = Phone.launch().get();
        Phone.tap("requires an internet connection", AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        app = Phone.launch().get();
        Phone.tap("This app requires an SD card to run.", AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.isFinishing());
        // Blocks until no thread is still running downloadBrainTask code, so a download thread
        // from an earlier launch does not run on into the next test.
        Phone.waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().equals(downloadBrainTask.class.getName())));
    }

    @Test
    public void laterStartsUseOnlyAnArchiveWithTheMarkerAndSayWhatItLacks() throws Exception {
        Phone.laterStart();
        // With the archive already on the card, no download prompt is shown.
        assertNull(Phone.dialog("14 MB"));

        // An archive without the 25FEB marker entry is treated as missing: the prompt comes back,
        // and No deletes the file.
        try (ZipOutputStream old = new ZipOutputStream(new FileOutputStream(card))) {
            old.putNextEntry(new ZipEntry("wholebrain.html"));
        }
        Phone.launch();
        Phone.tap("14 MB", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(card.exists());

        // An archive with only the marker is accepted, and loading then reports the first frame it
        // lacks.
        try (ZipOutputStream broken = new ZipOutputStream(new FileOutputStream(card))) {
            broken.putNextEntry(new ZipEntry("25FEB"));
        }
        Phone.launch();
        Phone.waitUntil(() -> Phone.dialog("Error loading wholebrain01.jpg") != null);
    }
}
