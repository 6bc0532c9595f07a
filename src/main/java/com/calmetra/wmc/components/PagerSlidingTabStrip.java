package com.calmetra.wmc.components;

public class PagerSlidingTabStrip extends android.widget.HorizontalScrollView {
}
