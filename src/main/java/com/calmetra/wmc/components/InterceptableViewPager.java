package com.calmetra.wmc.components;

public class InterceptableViewPager extends android.support.v4.view.ViewPager {
}
