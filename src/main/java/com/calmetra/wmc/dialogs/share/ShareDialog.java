package com.calmetra.wmc.dialogs.share;

public class ShareDialog {
}
