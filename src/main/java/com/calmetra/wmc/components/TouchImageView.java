package com.calmetra.wmc.components;

public class TouchImageView extends android.widget.ImageView {
}
