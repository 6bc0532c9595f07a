package com.calmetra.wmc.components;

public class NoSwipeRecyclerView extends android.support.v7.widget.RecyclerView {
}
