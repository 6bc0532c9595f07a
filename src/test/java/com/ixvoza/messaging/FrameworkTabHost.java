/*
 * Host (Robolectric): its own TabHost shadow keeps the tabs to itself and puts their indicators
 * beside the TabWidget instead of in it, so the contacts pager's tab colouring finds no tab view.
 * Listed in robolectric.properties, these let the framework's own TabHost and TabSpec run.
 */
package com.ixvoza.messaging;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

    /** The framework's own TabSpec, which makes the indicator view that the TabHost adds to its TabWidget. */
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }
}
