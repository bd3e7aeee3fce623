package de.teldatix.android.eyeguidecf.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** As RealTabHostShadow: a tab spec keeps its real indicator and content (see there). */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
