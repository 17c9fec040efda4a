/*
 * Each nested class only names the framework class it shadows and inherits everything from its
 * base shadow, adding no behaviour of its own.
 */
package org.obdabex.threedbrain;

import android.widget.AbsSpinner;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows, named in robolectric.properties, that replace Robolectric's fakes of these
 * widgets so that Android's own code runs: tab indicators and hidden tab content, and a spinner
 * whose setSelection calls its listener on layout, not inside the call.
 */
public class HostShadows {
    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    /**
     * The type argument matches AbsSpinner's adapter type, SpinnerAdapter.
     */
    @Implements(AbsSpinner.class)
    public static class AbsSpinnerShadow extends ShadowAdapterView<android.widget.SpinnerAdapter> {
    }
}
