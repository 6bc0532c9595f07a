package com.calmetra.wmc.components;

public class CustomLinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {
}
