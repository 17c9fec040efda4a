/*
 * Checks the viewer after a later start. The before method puts the archive on the card and waits
 * until the whole brain shows. Each test then drives the brain ImageView by touch events or by
 * calling the gesture callbacks directly, moving the main looper clock by hand. frame() reports
 * which of the loaded drawables is shown, so every frame assertion depends on them being present.
 */
package org.obdabex.threedbrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 to 7 and 9 on the placeholder archive, from a start with the archive on the card. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private ActivityController<ThreeDBrain> controller;
    private ThreeDBrain app;
    private ImageView brain;

    @Before
    public void start() throws Exception {
        controller = Phone.laterStart();
        app = controller.get();
        brain = (ImageView) app.findViewById(R.id.mycontent);
    }

    private int frame() {
        // Gives -1 if the view shows none of the drawables; it throws if getDrawables is null,
        // because Arrays.asList rejects a null array.
        return Arrays.asList(app.getDrawables()).indexOf(brain.getDrawable());
    }

    private void touch(int action, long time, float x) {
        // Down time 0, a fixed y of 100 and meta state 0, so only x and the event time vary
        // between events.
        brain.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 100, 0));
    }

    private void run(int millis) {
        // Moves only the fake clock and runs what falls due on the main looper; background threads
        // are not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void scrollTurnsAFramePerEventAndAFlingSpinsInSlowingSteps() {
        touch(MotionEvent.ACTION_DOWN, 0, 100);
        touch(MotionEvent.ACTION_MOVE, 10, 150);
        touch(MotionEvent.ACTION_MOVE, 20, 160);
        assertEquals(2, frame());
        touch(MotionEvent.ACTION_MOVE, 30, 150);
        assertEquals(1, frame());
        touch(MotionEvent.ACTION_MOVE, 40, 250);
        touch(MotionEvent.ACTION_UP, 50, 350);
        // step starts at 36 as an upper bound, and each 20 ms step is measured forward modulo 36.
        // For example, going from frame 34 to frame 2 counts (2 - 34 + 36) % 36 = 4 frames.
        int first = -1, step = 36;
        for (int before = frame(), i = 0; i < 100; i++, before = frame()) {
            run(20);
            int now = (frame() - before + 36) % 36;
            if (first < 0) first = now;
            assertTrue("steps slow down", now <= step);
            step = now;
        }
        assertTrue("the fling spins", first > 1);
        // After 100 steps of 20 ms, two seconds in all, the last step must turn no frame.
        assertEquals("the spin has stopped", 0, step);
    }

    @Test
    public void framesWrapModulo36BothWays() {
        app.onScroll(null, null, -10, 0);
        app.onScroll(null, null, 10, 0);
        assertEquals("backward from 1 reaches 0", 0, frame());
        app.onScroll(null, null, 10, 0);
        assertEquals(35, frame());
        app.onScroll(null, null, -10, 0);
        assertEquals(0, frame());
        app.onScroll(null, null, 5, 0);
        assertEquals("5 or less does not turn", 0, frame());
        // From frame 0, two scrolls of -10 each turn one frame forward and reach 2.
        app.onScroll(null, null, -10, 0);
        app.onScroll(null, null, -10, 0);
        // A negative velocity spins backward: the first 20 ms step turns 3 frames, so (2 - 3 + 36)
        // % 36 = 35.
        app.onFling(null, null, -1500, 0);
        run(20);
        assertEquals("2 minus 3 gives 35", 35, frame());
        run(1000);
        assertEquals(20, frame());
        // A velocity of 500 is below what starts a spin, unlike 1500 and 3000.
        app.onFling(null, null, 500, 0);
        run(1000);
        assertEquals("a fling of 500 does not spin", 20, frame());
    }

    @Test
    public void pickingARegionTurnsBothSpinnersAndLoadsItsFramesLabelsAndPage() throws Exception {
        TabHost tabs = (TabHost) app.findViewById(R.id.tabhost);
        ImageView labels = (ImageView) app.findViewById(R.id.mycontent3);
        Drawable oldFrame = brain.getDrawable(), oldLabels = labels.getDrawable();
        long loads = Phone.loads();
        app.setTab(1);
        ((Spinner) app.findViewById(R.id.spinner2)).setSelection(11);
        Phone.waitForRegion(app, "Hippocampus");
        assertEquals(11, ((Spinner) app.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertSame(app.getDrawables()[1], brain.getDrawable());
        assertNotSame(oldFrame, brain.getDrawable());
        // After the load, the labels tab stays the one in front.
        assertSame(app.findViewById(R.id.labelarea), tabs.getCurrentView());
        assertNotSame(oldLabels, labels.getDrawable());
        app.setTab(2);
        assertSame(app.findViewById(R.id.mycontent2), tabs.getCurrentView());
        // The info page is wrapped in the app's dark style.
        assertTrue(Phone.shown(app).contains("body { background: #4d4d4d; color: white; }"));
        app.setTab(0);
        run(100);
        assertEquals("one load, none for the other spinner", loads + 1, Phone.loads());
    }

    private String dialogText() {
        // Help and About show a ScrollView whose first child is the TextView holding the text.
        ScrollView page = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return ((TextView) page.getChildAt(0)).getText().toString();
    }

    @Test
    public void menuShowsHelpAndAboutAndAMissingPageSaysSo() {
        shadowOf(app).clickMenuItem(2);
        assertTrue(dialogText().contains("slide a finger across the brain"));
        shadowOf(app).clickMenuItem(3);
        assertTrue(dialogText().contains("29 regions"));
        // A missing entry gives a fixed error string rather than an exception.
        assertEquals("Error loading file", app.getTextFile("nothing.html"));
    }

    @Test
    public void framesAreDroppedOnStopAndLoadedOnStartOrByAGesture() throws Exception {
        app.onFling(null, null, 3000, 0);
        // Stopping while the fling is still spinning drops the drawables.
        controller.pause().stop();
        assertNull(app.getDrawables());
        // Running a second of the spin's pending steps with no drawables must not throw.
        run(1000);
        controller.restart().start().resume();
        Phone.waitUntil(() -> app.getDrawables() != null);
        controller.pause().stop();
        // A gesture while stopped loads the frames again without a restart.
        app.onScroll(null, null, -10, 0);
        Phone.waitUntil(() -> app.getDrawables() != null);
    }
}
