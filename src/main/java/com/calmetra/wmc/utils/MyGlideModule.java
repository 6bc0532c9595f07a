package com.calmetra.wmc.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

/**
 * Module used by Glide to configure its memory cache
 */
public class MyGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    	// Memory cache size - 5% of the VM's max memory
    	final long maxKb = Math.round(0.05 * Runtime.getRuntime().maxMemory());

    	// maxMemory() returns bytes, so this is 5% of the heap in bytes. For example, a 256 MB
    	// heap gives 13421773 bytes.
    	final int kbAvatarSize = (int) maxKb;

    	builder.setMemoryCache(new LruResourceCache(kbAvatarSize));
    }
    
    @Override
    public void registerComponents(Context context, Glide glide) {
       
    }
}
