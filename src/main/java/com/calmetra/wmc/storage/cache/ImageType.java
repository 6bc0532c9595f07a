package com.calmetra.wmc.storage.cache;

public enum ImageType {
}
