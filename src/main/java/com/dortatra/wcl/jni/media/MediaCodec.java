/*
 * Wraps android.media.MediaCodec as a video encoder or decoder whose raw frames are handed to
 * native code as Image handles. A codec is picked by MIME type and by the most preferred entry of
 * SUPPORTED_COLOR_FORMATS it offers, then set up by configureVE or configureVD. Both configure and
 * a decoder's output-format change run updateFormat, which fills the width, stride, offset and
 * size fields that getImage later uses to cut plain buffers into Y, U and V planes. The calls run
 * in this order: create, configure, start, the input and output buffer calls, then stop and
 * release. Every member is private.
 */
package com.dortatra.wcl.jni.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.jni.Native;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class MediaCodec
{
    // MediaFormat values
    private static final String KEY_PROFILE         = "profile";
    private static final String KEY_PROFILE_LEVEL   = "level";
    private static final String KEY_COLOR_FORMAT    = "color-format";
    private static final String KEY_CSD_BUFFER_0    = "csd-0";
    private static final String KEY_CSD_BUFFER_1    = "csd-1";
    private static final String KEY_STRIDE          = "stride";
    private static final String KEY_SLICE_HEIGHT    = "slice-height";
    private static final String KEY_CROP_LEFT       = "crop-left";
    private static final String KEY_CROP_TOP        = "crop-top";
    private static final String KEY_CROP_RIGHT      = "crop-right";
    private static final String KEY_CROP_BOTTOM     = "crop-bottom";
    // COLOR_*
    private static final int COLOR_FormatYUV420Planar = 19;
    private static final int COLOR_FormatYUV420PackedPlanar = 20;
    private static final int COLOR_FormatYUV420SemiPlanar = 21;
    private static final int COLOR_FormatYUV420PackedSemiPlanar = 39;
    private static final int COLOR_FormatYCbYCr = 25;
    /**
     * Vendor-specific color format values, kept as given and only compared with what codecs
     * report.
     */
    private static final int COLOR_TI_FormatYUV420PackedSemiPlanar = 0x7f000100;
    private static final int COLOR_QCOM_FormatYUV420PackedSemiPlanar32m = 0x7fa30c04;
    private static final int COLOR_QCOM_FormatYUV420PackedSemiPlanar64x32Tile2m8ka = 0x7fa30c03;
    private static final int COLOR_QCOM_FormatYVU420SemiPlanar = 0x7fa30c00;
    private static final int COLOR_FormatYUV420Flexible = 0x7f420888;
    // supported color formats
    private static final int[] SUPPORTED_COLOR_FORMATS =
    {
        // ordered in order of preference
        COLOR_FormatYUV420Flexible,
        COLOR_FormatYUV420Planar,
        COLOR_FormatYUV420PackedPlanar,
        COLOR_FormatYUV420SemiPlanar,
        COLOR_FormatYUV420PackedSemiPlanar,
        COLOR_TI_FormatYUV420PackedSemiPlanar,
        COLOR_QCOM_FormatYVU420SemiPlanar,
        COLOR_QCOM_FormatYUV420PackedSemiPlanar32m,
        COLOR_QCOM_FormatYUV420PackedSemiPlanar64x32Tile2m8ka
    };
    // tags
    private static final String DTAG = "COMLib.Media.Decoder.Android";
    /**
     * One of the two tags is chosen from mIsEncoder in the constructor and prefixes every log line
     * this instance writes.
     */
    private static final String ETAG = "COMLib.Media.Encoder.Android";

    private android.media.MediaCodec mCodec;
    private boolean mIsEncoder;
    private int mCfgFormat;
    private String mName;
    private String mTag;
    /**
     * Reused by every dequeueOutputBuffer call; its fields are copied out to the caller's info
     * buffer each time.
     */
    private android.media.MediaCodec.BufferInfo mInfo = new android.media.MediaCodec.BufferInfo();
    /**
     * Used only below Lollipop, filled lazily by getInputBuffer/getOutputBuffer and reset to null
     * by start, release and a buffers-changed result.
     */
    private ByteBuffer[] mInputBuffers = null;
    private ByteBuffer[] mOutputBuffers = null;
    // update format vars
    private boolean mIsFlexible = false;
    /**
     * Frame layout state written by updateFormat and read by getImage and the image getters.
     * mOffsetY is the Y start in the buffer (-1 until known). mOffsetU and mOffsetV are relative
     * to it. mSizeY and mSizeUV span from a plane's first used byte to its last.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private int mFormat = 0;
    private int mStride = 0;
    private int mSliceH = 0;
    private int mStrideUV = 0;
    private int mOffsetY = 0;
    private int mOffsetU = 0;
    private int mOffsetV = 0;
    private int mSizeY = 0;
    private int mSizeUV = 0;
    private int mPixelUV = 0;

    /**
     * Native-backed frame description. Its pointer comes from the static jniCtor and is freed
     * through jniDtor by Native.release() or finalization.
     */
    private static class Image
        extends Native
    {
        private Object mData;

        public Image(Object data, int width, int height, int format,
                     ByteBuffer y, int pixelStrideY, int rowStrideY,
                     ByteBuffer u, int pixelStrideU, int rowStrideU,
                     ByteBuffer v, int pixelStrideV, int rowStrideV)
        {
            // Uses Native(long), so the pointer is built by the static native call before the
            // object exists, and the no-argument jniCtor() path is not taken.
            super(jniCtor(width, height, format,
                          y, pixelStrideY, rowStrideY,
                          u, pixelStrideU, rowStrideU,
                          v, pixelStrideV, rowStrideV));
            mData = data; // used to maintain lifetime
        }

        private static native long jniCtor(int width, int height, int format,
                                           ByteBuffer y, int pixelStrideY, int rowStrideY,
                                           ByteBuffer u, int pixelStrideU, int rowStrideU,
                                           ByteBuffer v, int pixelStrideV, int rowStrideV);

        /**
         * Overrides Native's hook, but the only constructor here passes a ready pointer, so this
         * is not reached from this class.
         */
        @Override
        protected native long jniCtor();

        @Override
        protected native void jniDtor(long ptr);
    }

    private MediaCodec(android.media.MediaCodec codec, String name, boolean encoder, int colorFormat)
    {
        mCodec = codec;
        mIsEncoder = encoder;
        mCfgFormat = colorFormat;
        mName = name;
        mTag = mIsEncoder ? ETAG : DTAG;
    }

    /**
     * The outer loop walks the preference list, so the result is the most preferred format the
     * codec offers, not the codec's first. For example, {21, 19} yields 19, because Planar is
     * listed before SemiPlanar. Returns 0 for an empty array or no overlap.
     */
    private static int getSupportedColorFormat(int[] colorFormats)
    {
        for (int scf : SUPPORTED_COLOR_FORMATS)
        {
            for (int cf : colorFormats)
            {
                if (scf == cf)
                    return cf;
            }
        }
        return 0;
    }

    /**
     * Returns "" when no usable codec is found.
     */
    private static String getCodecNameForType(String type, boolean encoder)
    {
        return getCodecNameAndColorFormatForType(type, encoder).first;
    }

    private static Pair<String, Integer> getCodecNameAndColorFormatForType(String type, boolean encoder)
    {
        MediaCodecInfo[] codecs;

        // Lollipop and later list only regular codecs; older versions enumerate every codec by
        // index.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        }
        else
        {
            int count = android.media.MediaCodecList.getCodecCount();
            codecs = new MediaCodecInfo[count];

            for (int i = 0; i < count; ++i)
                codecs[i] = android.media.MediaCodecList.getCodecInfoAt(i);
        }

        // The search stops at the first codec whose role matches and whose type matches
        // case-insensitively. If that codec offers no supported color format, the result is ("",
        // 0) and later codecs are not tried.
        for (MediaCodecInfo ci : codecs)
        {
            if (ci.isEncoder() == encoder)
            {
                for (String tp : ci.getSupportedTypes())
                {
                    if (type.equalsIgnoreCase(tp))
                    {
                        int[] colorFormats = ci.getCapabilitiesForType(tp).colorFormats;
                        int cf = getSupportedColorFormat(colorFormats);

                        ReportManagerAPI.info(encoder ? ETAG : DTAG, "codec=" + ci.getName() + " color-formats=" + Arrays.toString(colorFormats) +
                                                                     " supported-color-format=" + cf);
                        // An encoder whose best format is the tiled QCOM layout is rejected as
                        // ("", 0). Otherwise the name is returned only when a format was found.
                        return cf == COLOR_QCOM_FormatYUV420PackedSemiPlanar64x32Tile2m8ka && encoder ? Pair.create("", 0) :
                               Pair.create(cf != 0 ? ci.getName() : "", cf);
                    }
                }
            }
        }
        ReportManagerAPI.error(encoder ? ETAG : DTAG, "no supported " + (encoder ? "encoder" : "decoder") + " found for type=" + type);
        return Pair.create("", 0);
    }

    private static MediaCodec createByCodecType(String type, boolean encoder)
        throws IOException
    {
        Pair<String, Integer> codecInfo = getCodecNameAndColorFormatForType(type, encoder);

        // The chosen color format becomes mCfgFormat, which both configure paths put into the
        // MediaFormat.
        return new MediaCodec(android.media.MediaCodec.createByCodecName(codecInfo.first), codecInfo.first, encoder, codecInfo.second);
    }

    private void configureVE(String type, int width, int height, int bitrate, int framerate, int interval, int profile, int level)
    {
        MediaFormat format = new MediaFormat();

        format.setString(MediaFormat.KEY_MIME, type);
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        // The interval is given in frames and divided down with integer division. For example, 60
        // frames at 30 fps gives 2, while 20 frames at 30 fps gives 0.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, interval / framerate); // frames to seconds
        format.setInteger(KEY_PROFILE, profile);
        format.setInteger(KEY_PROFILE_LEVEL, level);
        format.setInteger(KEY_COLOR_FORMAT, mCfgFormat);

        configure(format, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    private void configureVD(String type, int width, int height, ByteBuffer csd0, ByteBuffer csd1)
    {
        MediaFormat format = new MediaFormat();

        format.setString(MediaFormat.KEY_MIME, type);
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
        format.setInteger(KEY_COLOR_FORMAT, mCfgFormat);

        // The codec-specific data buffers are optional; a null one is left out of the format.
        if (csd0 != null)
            format.setByteBuffer(KEY_CSD_BUFFER_0, csd0);
        if (csd1 != null)
            format.setByteBuffer(KEY_CSD_BUFFER_1, csd1);

        configure(format, 0);
    }

    /**
     * Must run after creation and before start. From Lollipop on, the layout is read from the
     * format the codec actually reports (input for an encoder, output for a decoder). Older
     * versions reuse the requested format, so stride and slice height fall back to width and
     * height.
     */
    private void configure(MediaFormat format, int flags)
    {
        mCodec.configure(format, null, null, flags);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (mIsEncoder)
                updateFormat(mCodec.getInputFormat());
            else
                updateFormat(mCodec.getOutputFormat());
        }
        else
            updateFormat(format);
    }

    private void setBitrate(int bitrate)
    {
        // Below KitKat this does nothing, and the bitrate set at configure time stays in effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Bundle bundle = new Bundle();
            bundle.putInt(android.media.MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            mCodec.setParameters(bundle);
        }
    }

    private void requestKeyFrame()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Bundle bundle = new Bundle();
            bundle.putInt(android.media.MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mCodec.setParameters(bundle);
        }
    }

    /**
     * Returns a buffer index, or a negative MediaCodec status when none is free within the delay
     * in microseconds.
     */
    private int dequeueInputBuffer(long delay)
    {
        return mCodec.dequeueInputBuffer(delay);
    }

    private ByteBuffer getInputBuffer(int index)
    {
        ByteBuffer buf;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            buf = mCodec.getInputBuffer(index);
        }
        else
        {
            // Older buffers keep their previous position and limit, so each one is cleared before
            // it is handed out.
            if (mInputBuffers == null)
                mInputBuffers = mCodec.getInputBuffers();
            ((Buffer) mInputBuffers[index]).clear();
            buf = mInputBuffers[index];
        }
        return buf;
    }

    private Image getInputImage(int index)
    {
        Image image;

        // From N on, the platform Image is always used. On Lollipop to M it is used only for the
        // flexible format. Otherwise the plane layout is derived from the raw buffer by getImage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mFormat == COLOR_FormatYUV420Flexible))
        {
            android.media.Image media = mCodec.getInputImage(index);
            assert media != null;

            android.media.Image.Plane[] planes = media.getPlanes();
            // Planes 0, 1 and 2 are passed as Y, U and V, and the format is always reported as
            // flexible. The platform Image is kept as data so its memory stays reachable.
            image = new Image(media, mWidth, mHeight, COLOR_FormatYUV420Flexible,
                              planes[0].getBuffer(), planes[0].getPixelStride(), planes[0].getRowStride(),
                              planes[1].getBuffer(), planes[1].getPixelStride(), planes[1].getRowStride(),
                              planes[2].getBuffer(), planes[2].getPixelStride(), planes[2].getRowStride());
        }
        else
            image = getImage(getInputBuffer(index));

        return image;
    }

    private void queueInputBuffer(int index, int offset, int size, long pts, int flags)
    {
        mCodec.queueInputBuffer(index, offset, size, pts, flags);
    }

    /**
     * On success, infoBuf receives 20 bytes at its current position in native order: a long
     * timestamp, then int offset, size and flags. Callers must check the returned index, because
     * this record is also written for other negative statuses.
     */
    private int dequeueOutputBuffer(ByteBuffer infoBuf, long delay)
    {
        int index = mCodec.dequeueOutputBuffer(mInfo, delay);

        if (index == android.media.MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
            // Drops the cached array so getOutputBuffer refetches it, then retries without
            // waiting.
            mOutputBuffers = null;
            index = dequeueOutputBuffer(infoBuf, 0);
        }
        else if (index == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            // Only a decoder re-reads the layout, because an encoder's output is compressed. The
            // -1 result is the same value as a try-again timeout.
            if (!mIsEncoder)
                updateFormat(mCodec.getOutputFormat());
            index = -1;
        }
        else
        {
            infoBuf.order(ByteOrder.nativeOrder());
            infoBuf.putLong(mInfo.presentationTimeUs);
            infoBuf.putInt(mInfo.offset);
            infoBuf.putInt(mInfo.size);
            infoBuf.putInt(mInfo.flags);
        }
        return index;
    }

    private ByteBuffer getOutputBuffer(int index)
    {
        ByteBuffer buf;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            buf = mCodec.getOutputBuffer(index);
        }
        else
        {
            if (mOutputBuffers == null)
                mOutputBuffers = mCodec.getOutputBuffers();
            ((Buffer) mOutputBuffers[index]).clear();
            buf = mOutputBuffers[index];
        }
        return buf;
    }

    private Image getOutputImage(int index)
    {
        Image image;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mFormat == COLOR_FormatYUV420Flexible))
        {
            android.media.Image media = mCodec.getOutputImage(index);
            assert media != null;

            android.media.Image.Plane[] planes = media.getPlanes();
            image = new Image(media, mWidth, mHeight, COLOR_FormatYUV420Flexible,
                              planes[0].getBuffer(), planes[0].getPixelStride(), planes[0].getRowStride(),
                              planes[1].getBuffer(), planes[1].getPixelStride(), planes[1].getRowStride(),
                              planes[2].getBuffer(), planes[2].getPixelStride(), planes[2].getRowStride());
        }
        else
            image = getImage(getOutputBuffer(index));

        return image;
    }

    private void releaseOutputBuffer(int index)
    {
        // False means the buffer is returned to the codec without rendering; configure never
        // attaches a surface.
        mCodec.releaseOutputBuffer(index, false);
    }

    private Image getImage(ByteBuffer buf)
    {
        Image image;

        // For layouts updateFormat does not recognize, the whole buffer becomes the only plane,
        // with mSliceH and mStride in the Y stride arguments and mFormat left for the native side
        // to interpret.
        if (!mIsFlexible)
            image = new Image(buf, mWidth, mHeight, mFormat, buf, mSliceH, mStride, null, 0, 0, null, 0, 0);
        else
        {
            // Without crop information, the Y start is taken once from the first buffer's position
            // and then kept.
            if (mOffsetY < 0)
                mOffsetY = buf.position();

            int totalSize = buf.limit() - mOffsetY;

            /* stride is padded and slice height equals height, but the buffer is too small for that stride:
               derive the real stride from the buffer size */
            if (mStride > mWidth && mSliceH == mHeight &&
                totalSize < mStride * mHeight * 3 / 2)
            {
                // This derives the stride from the buffer size. For example, with width 1280,
                // height 720, stride 1536 and totalSize 1382400: 1536*720*3/2 = 1658880 exceeds
                // the buffer, so the stride becomes 2*1382400/(3*720) = 1280. The corrected fields
                // persist, so the condition is false for later buffers.
                mStride = 2 * totalSize / (3 * mHeight);
                mStrideUV = mStride;
                // V lying one byte after U marks interleaved NV12 chroma. The chroma offsets are
                // rebuilt from the corrected stride.
                if (mOffsetU == mOffsetV - 1) // NV12
                {
                    mOffsetU = mStrideUV * mSliceH;
                    mOffsetV = mOffsetU + 1;
                }
                else if (mOffsetV == mOffsetU - 1) // NV21
                {
                    mOffsetV = mStrideUV * mSliceH;
                    mOffsetU = mOffsetV + 1;
                }
                else
                {
                    // planar U/V
                    mStrideUV = (mStride + 1) / 2;
                    // With the new stride, U follows the Y plane and V follows U's half-height
                    // plane.
                    mOffsetU = mStride * mSliceH;
                    mOffsetV = mOffsetU + mStrideUV * ((mSliceH + 1) / 2);
                }
                mSizeY = mStride * mHeight - (mStride - mWidth);
                mSizeUV = mStrideUV * ((mHeight + 1) / 2) - mStrideUV + ((mWidth + 1) / 2 - 1) * Math.max(1, mPixelUV) + 1;
            }

            ((Buffer) buf).clear();
            ((Buffer) buf).position(mOffsetY);
            ((Buffer) buf).limit(mOffsetY + mSizeY);
            // Each slice is preceded by clear() so the previous slice's limit cannot cut off the
            // next range. The three slices share buf's memory.
            ByteBuffer y = buf.slice();

            ((Buffer) buf).clear();
            ((Buffer) buf).position(mOffsetY + mOffsetU);
            ((Buffer) buf).limit(mOffsetY + mOffsetU + mSizeUV);
            ByteBuffer u = buf.slice();

            ((Buffer) buf).clear();
            ((Buffer) buf).position(mOffsetY + mOffsetV);
            ((Buffer) buf).limit(mOffsetY + mOffsetV + mSizeUV);
            ByteBuffer v = buf.slice();

            // buf is kept as data so the sliced memory stays reachable while the Image lives.
            image = new Image(buf, mWidth, mHeight, COLOR_FormatYUV420Flexible,
                              y, 1, mStride,
                              u, mPixelUV, mStrideUV,
                              v, mPixelUV, mStrideUV);
        }

        return image;
    }

    private void updateFormat(MediaFormat format)
    {
        // getInteger throws if width, height or color format is missing, so such a format fails
        // here.
        mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        mFormat = format.getInteger(KEY_COLOR_FORMAT);
        mStride = format.containsKey(KEY_STRIDE) ? format.getInteger(KEY_STRIDE) : mWidth;
        mSliceH = format.containsKey(KEY_SLICE_HEIGHT) ? format.getInteger(KEY_SLICE_HEIGHT) : mHeight;

        ReportManagerAPI.info(mTag, "update format: width=" + mWidth + " height=" + mHeight + " stride=" + mStride + " slice-height=" + mSliceH +
                                    " format=" + mFormat + " model=" + Build.MODEL);

        // The raw values are logged first and then raised to at least width and height. For
        // example, a reported stride of 0 becomes the width.
        mStride = Math.max(mWidth, mStride);
        mSliceH = Math.max(mHeight, mSliceH);

        try
        {
            int left   = format.getInteger(KEY_CROP_LEFT);
            int top    = format.getInteger(KEY_CROP_TOP);
            int right  = format.getInteger(KEY_CROP_RIGHT);
            int bottom = format.getInteger(KEY_CROP_BOTTOM);

            // Crop right and bottom are inclusive: left 0 and right 1279 give width 1280. mOffsetY
            // skips the top rows and left columns. For example, top 8 with stride 1536 gives
            // 12288.
            mWidth = right + 1 - left;
            mHeight = bottom + 1 - top;
            mOffsetY = mStride * top + left;

            ReportManagerAPI.info(mTag, "update format: crop x=" + left + " y=" + top + " right=" + right + " bottom=" + bottom);
        }
        catch (Exception ignore)
        {
            // A missing crop key makes getInteger throw. The Y start is then marked unknown and
            // resolved in getImage.
            mOffsetY = -1;
        }

        // Formats not matched below keep these defaults and take getImage's single-plane path;
        // this includes the tiled QCOM format.
        mIsFlexible = false;
        mStrideUV = mStride;
        mPixelUV = 0;
        mOffsetU = 0;
        mOffsetV = 0;

        switch (mFormat)
        {
            case COLOR_FormatYUV420Planar:
            case COLOR_FormatYUV420PackedPlanar:
                // planar: separate U and V planes after Y
                mIsFlexible = true;
                // Worked example: stride 1280 and slice height 720 give a chroma stride of 640, U
                // at 921600, and V at 921600 + 640*360 = 1152000.
                mStrideUV = (mStride + 1) / 2;
                mPixelUV = 1;
                mOffsetU = mStride * mSliceH;
                mOffsetV = mOffsetU + mStrideUV * ((mSliceH + 1) / 2);
                break;
            case COLOR_FormatYCbYCr:
                // Only the decoder with this exact name falls through to the NV12 case; for any
                // other codec this format stays single-plane.
                if (!mName.equals("OMX.k3.video.decoder.avc"))
                    break;
                /* treated as NV12 for this decoder */
            case COLOR_FormatYUV420SemiPlanar:
            case COLOR_FormatYUV420PackedSemiPlanar:
            case COLOR_TI_FormatYUV420PackedSemiPlanar:
            case COLOR_QCOM_FormatYUV420PackedSemiPlanar32m:
                /* NV12 */
                mIsFlexible = true;
                mStrideUV = mStride;
                // U and V samples alternate in one plane, so each has pixel stride 2, and V starts
                // one byte after U.
                mPixelUV = 2;
                mOffsetU = mStride * mSliceH;
                mOffsetV = mOffsetU + 1;
                break;
            case COLOR_QCOM_FormatYVU420SemiPlanar:
                /* NV21 */
                mIsFlexible = true;
                mStrideUV = mStride;
                mPixelUV = 2;
                // Same layout as NV12 with V first, so U is the byte after V.
                mOffsetV = mStride * mSliceH;
                mOffsetU = mOffsetV + 1;
                break;
        }

        // Each size stops at the last used byte, skipping the final row's padding. For NV12 at
        // 1280x720 with stride 1280: size-uv = 1280*360 - 1280 + 639*2 + 1 = 460799, so V's slice
        // at 921601 ends exactly at byte 1382400. Math.max covers mPixelUV 0 for single-plane
        // layouts.
        mSizeY = mStride * mHeight - (mStride - mWidth);
        mSizeUV = mStrideUV * ((mHeight + 1) / 2) - mStrideUV + ((mWidth + 1) / 2 - 1) * Math.max(1, mPixelUV) + 1;

        ReportManagerAPI.info(mTag, "update format: is-flexible=" + mIsFlexible + " size-y=" + mSizeY + " stride-uv=" + mStrideUV +
                                    " pixel-uv=" + mPixelUV + " size-uv=" + mSizeUV + " offset-u=" + mOffsetU + " offset-v=" + mOffsetV);
    }

    private void start()
    {
        // Buffer arrays are reset because pre-Lollipop arrays must be fetched after start.
        mCodec.start();
        mInputBuffers = null;
        mOutputBuffers = null;
    }

    private void stop()
    {
        mCodec.stop();
    }

    private void release()
    {
        // The codec reference is dropped, so this wrapper cannot be started again.
        mCodec.release();
        mCodec = null;
        mInputBuffers = null;
        mOutputBuffers = null;
    }
}
