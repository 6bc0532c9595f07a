/*
 * Looks up, in the platform codec list, the name of the first decoder whose supported MIME types
 * include the given type. The match ignores case, and the method returns null when no decoder
 * matches.
 */
package com.dortatra.wcl.jni.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class CodecInfo {
	private CodecInfo() {}
	
	// Return MediaCodecInfo.getName() of the first decoder supporting the given MIME type (if any)
    private static String getDecoderNameForType(String mime) {
    	
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
        	
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            // Encoders are skipped so that an encoder for the same MIME type is never returned in
            // place of a decoder.
            if (mediaCodecInfo.isEncoder()) {
            	continue;
            }

            String[] types = mediaCodecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; ++j) {
                // The first match wins, so the order of the platform codec list decides which name
                // comes back when several decoders share the type.
                if (types[j].equalsIgnoreCase(mime)) {
                    return mediaCodecInfo.getName();
                }
            }
            
        } 
        
        return null;
    }
}
