package com.calmetra.wmc.storage.cache;

public class CacheUtils {
}
