/*
 * Checks search from both ends. One test starts the viewer from the card, stops it, sends a search
 * intent as the system would, taps the Hippocampus row and checks that the resumed viewer shows
 * the highlighted page on the info tab. The other checks that the first search copies brain.db
 * into the files directory and that DatabaseHelper puts the best match first. Result rows are maps
 * with the title under line1 and a snippet under line2.
 */
package org.obdabex.threedbrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TabHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 8: SearchInfo lists the matching pages; a tap shows the region with the query highlighted. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /** What the system's search dialog hands on: ACTION_SEARCH to the activity that the manifest names. */
    private SearchInfo search(Context app, String query) {
        // setPackage limits resolution to the app, so the assert fails if ACTION_SEARCH does not
        // reach SearchInfo through the manifest.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
        assertEquals(SearchInfo.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        intent.putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchInfo.class, intent).setup().get();
    }

    @Test
    public void tappingAResultShowsTheRegionHighlightedAndTheHighlightStays() throws Exception {
        ActivityController<ThreeDBrain> main = Phone.laterStart();
        ThreeDBrain app = main.get();
        shadowOf(app).clickMenuItem(1);
        // The viewer is stopped before the search activity opens, so coming back goes through
        // restart, as it does on a device.
        main.pause().stop();
        SearchInfo results = search(app, "memory");
        assertEquals("Search Results: memory", results.getTitle().toString());
        ListAdapter rows = results.getListAdapter();
        int row = 0;
        while (!((Map<?, ?>) rows.getItem(row)).get("line1").toString().equals("Hippocampus")) row++;
        assertTrue(((Map<?, ?>) rows.getItem(row)).get("line2").toString().contains("memory"));
        results.getListView().performItemClick(null, row, row);
        assertTrue(results.isFinishing());

        main.restart().start().resume();
        Phone.waitUntil(() -> app.getDrawables() != null);
        String highlight = "<span style='background: white; color: black; font-weight: bold'>memory</span>";
        assertTrue(Phone.shown(app).contains("Hippocampus") && Phone.shown(app).contains(highlight));
        assertEquals("info", ((TabHost) app.findViewById(R.id.tabhost)).getCurrentTabTag());
        // Position 11 of the region spinner is Hippocampus, as the viewer tests also use.
        assertEquals(11, ((Spinner) app.findViewById(R.id.spinner2)).getSelectedItemPosition());
        // Switching back to tab 0 must start no new load and must keep the highlighted page.
        long loads = Phone.loads();
        app.setTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loads, Phone.loads());
        assertTrue(Phone.shown(app).contains(highlight));
    }

    @Test
    public void theIndexIsCopiedOnFirstUseAndGivesMostHitsFirstOrNothing() {
        // The activity is built but not set up, so it serves only as a Context and no download
        // prompt runs.
        Context app = Robolectric.buildActivity(ThreeDBrain.class).get();
        // A query with no hits still copies the database, as the next line checks.
        assertEquals(0, search(app, "zebra").getListAdapter().getCount());
        assertTrue(new File(app.getFilesDir(), "brain.db").exists());
        DatabaseHelper db = new DatabaseHelper(app);
        db.openDatabase();
        // A row is the title, a snippet with the match in bold, and the view name.
        ArrayList<String> first = db.search("lobe").get(0);
        assertEquals("Parietal Lobe", first.get(0));
        assertTrue(first.get(1).contains("<b>lobe</b>"));
        assertEquals("parietalLobe", first.get(2));
    }
}
