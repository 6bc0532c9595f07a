package com.calmetra.wmc.components.ticker;

public class TickerView extends android.view.View {
}
