package com.calmetra.wmc.components.twowayview.widget;

public class TwoWayView extends android.support.v7.widget.RecyclerView {
}
