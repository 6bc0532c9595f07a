package com.calmetra.wmc.dialogs;

public class CustomStickerGridAdapter {
}
