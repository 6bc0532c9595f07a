package com.calmetra.wmc.dialogs.share.animation;

public class RevealLayout extends android.widget.FrameLayout {
}
