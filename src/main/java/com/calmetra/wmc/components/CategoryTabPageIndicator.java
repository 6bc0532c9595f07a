package com.calmetra.wmc.components;

public class CategoryTabPageIndicator extends android.widget.HorizontalScrollView {
}
