package com.dortatra.wcl;

import com.dortatra.wcl.VideoShareDefinitions.VideoShareType;

/**
 * The VideoShare class represents a Video Share session and inherits from {@link Call} class.
 */
public class VideoShare extends Call {
    private VideoShareType mVsType = VideoShareType.VIDEOSHARETYPE_INSIDECALL;
    /**
     * Creates a VideoShare instance object with the specified type.
     * @param vsType Video Share type, one of VIDEOSHARETYPE_INSIDECALL, VIDEOSHARETYPE_OUTSIDECALL, VIDEOSHARETYPE_OUTSIDECALL2WAY
     */
    public VideoShare(VideoShareType vsType) {
        // vsType is stored as given, null included, and getVideoShareType returns that same value.
        mVsType = vsType;
    }

    /**
     * Returns the type of Video Share this session represents
     * @return a value of the VideoShareType enumeration
     */
    public VideoShareType getVideoShareType() {
        return mVsType;
    }

}
