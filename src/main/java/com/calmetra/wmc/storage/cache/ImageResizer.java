package com.calmetra.wmc.storage.cache;

public class ImageResizer {
}
