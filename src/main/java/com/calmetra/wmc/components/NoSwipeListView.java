package com.calmetra.wmc.components;

public class NoSwipeListView extends android.widget.ListView {
}
