package com.calmetra.wmc.components.twowayview.widget;

public class StaggeredGridLayoutManager {
}
