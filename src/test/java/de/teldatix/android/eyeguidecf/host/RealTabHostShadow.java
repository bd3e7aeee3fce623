package de.teldatix.android.eyeguidecf.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and adds no indicator views, while the main
 * screen sets up its tab bar through those views. This shadow implements nothing, so TabHost runs
 * its real code (registered in robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
