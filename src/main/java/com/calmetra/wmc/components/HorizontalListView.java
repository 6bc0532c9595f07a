package com.calmetra.wmc.components;

public class HorizontalListView extends android.widget.AdapterView<android.widget.ListAdapter> {
}
