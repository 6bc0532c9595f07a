/*
 * Shows one slide of a slideshow as text, an image or a video, plus an audio clip, by inflating a
 * fixed layout into itself and switching the visibility of its parts. Image and video exclude each
 * other: showing one hides the other's container, and a tap on the container switches the element
 * between filling its parent and wrapping its content. A long press on an image opens
 * SaveImageDialog. Audio uses a MediaPlayer prepared asynchronously, so start, stop and seek
 * requests made before preparation are stored in flags and applied by the prepared listener. reset
 * hides every element and stops playback so the view can be reused for the next slide.
 */
package com.android.mms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvono.smilintegration.R;
import com.zalvono.smilintegration.SlideshowActivity;

import java.io.IOException;
import java.util.Map;

/**
 * This class provides a view over a slide.
 */
public class SlideViewV2 extends LinearLayout implements AdaptableSlideViewInterface {
    private static final String TAG = "SlideViewV2";
    private static final boolean LOCAL_LOGV = false;
    private static final boolean DEBUG = false;
    private TextView mTextElement;
    private ImageView mImageElement;
    private VideoView mVideoElement;
    private MediaPlayer mAudioPlayer;
    /**
     * True only after the current MediaPlayer reports prepared; every audio control checks it
     * before touching the player.
     */
    private boolean mIsPrepared;
    /**
     * The three WhenPrepared fields hold requests made before preparation; setAudio clears them so
     * a request for the previous clip never reaches the new one.
     */
    private boolean mStartWhenPrepared;
    private boolean mStopWhenPrepared;
    private int mSeekWhenPrepared;
    private View mViewContainer;
    private LayoutInflater mFactory;
    private LinearLayout mVideoContainer;
    private LinearLayout mImageContainer;
    private TextView mAudioTextElement;
    private Context mContext;
    /**
     * Both constructors keep the context, which is later used as the MediaPlayer data source
     * context and to reach the activity for the save dialog. They inflate at once, so the element
     * fields are set before any setter runs.
     */
    public SlideViewV2(Context context) {
        super(context);
        mContext=context;
        mFactory = LayoutInflater.from(context);
        factoryInflate();
    }

    public SlideViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        mFactory = LayoutInflater.from(context);
        factoryInflate();
    }

    private void factoryInflate() {
        // With attachToRoot true, inflate returns this view itself, so searching mViewContainer
        // and calling findViewById on this look in the same tree.
        mViewContainer = mFactory.inflate(R.layout.slideview, this, true);
        mImageContainer = (LinearLayout) findViewById(R.id.image_container);
        mVideoContainer = (LinearLayout) findViewById(R.id.video_container);
        mTextElement = (TextView) mViewContainer.findViewById(R.id.text);
        mImageElement = (ImageView) mViewContainer.findViewById(R.id.image);
        mVideoElement = (VideoView) mViewContainer.findViewById(R.id.video);
        mAudioTextElement= (TextView) mViewContainer.findViewById(R.id.audio_text);

    }

    /**
     * Written only by enableMMSConformanceMode.
     */
    private int imageRegionWidth = 0;
    private int imageRegionHeight = 0;
    /**
     * Becomes true once setVideo has run with a video element present; reset does not clear it.
     */
    private boolean isVideoEnable = false;

    public void setImage(String name, Bitmap bitmap) {
        if (mImageContainer != null) {
            mImageContainer.setVisibility(View.VISIBLE);
        }
        if (mVideoContainer != null) {
            mVideoContainer.setVisibility(View.GONE);
        }
        // The container is shown even when bitmap is null, but sizing, the bitmap and both
        // listeners are applied only for a non-null bitmap.
        if (mImageElement != null && bitmap != null) {
            if (isExpandImage) {
                setMatchParentSize(mImageElement);
            } else {
                setRegionSize(mImageElement);
            }
            mImageElement.setVisibility(View.VISIBLE);
            mImageElement.setImageBitmap(bitmap);
            // The listeners are installed again on every call, replacing the previous slide's.
            // isExpandImage is a field, so the size chosen by the last tap carries over to later
            // images.
            mImageContainer.setOnClickListener (new View.OnClickListener () {
                public void onClick (View v) {
                    if (isExpandImage) {
                        isExpandImage=false;
                        setRegionSize(mImageElement);
                    } else {
                        isExpandImage=true;
                        setMatchParentSize(mImageElement);
                    }
                }
            });
            mImageContainer.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    saveImage();
                    // Returning false leaves the long press unconsumed, so on release the
                    // framework can still deliver a click, which also toggles the image size.
                    return false;
                }
            });
        }
    }
    private void saveImage(){
        // The dialog needs a support FragmentManager, so outside a SlideshowActivity a long press
        // does nothing.
        if(mContext instanceof SlideshowActivity){
            SlideshowActivity activity=(SlideshowActivity)mContext;
            SaveImageDialog saveDl= new SaveImageDialog();
            saveDl.show(activity.getSupportFragmentManager(), SaveImageDialog.class.getName());
        }
    }
    private void setRegionSize (View v) {
        // Changes the existing layout params in place, so the view must already have params;
        // inflation into this layout gives them.
        ViewGroup.LayoutParams vl = v.getLayoutParams();
        vl.height = LayoutParams.WRAP_CONTENT;
        vl.width = LayoutParams.WRAP_CONTENT;
        v.setLayoutParams(vl);
    }

    private void setMatchParentSize(View v) {
        ViewGroup.LayoutParams vl = v.getLayoutParams();
        vl.height = LayoutParams.MATCH_PARENT;
        vl.width = LayoutParams.MATCH_PARENT;
        v.setLayoutParams(vl);
    }
    /**
     * Both default to true, so the first image or video fills its parent until a tap shrinks it.
     */
    private boolean isExpandImage = true;
    private boolean isExpandVideo = true;

    public void setImageRegion(int left, int top, int width, int height) {

    }

    public void setImageRegionFit(String fit) {

    }

    /**
     * Affects only the ImageView; the container's visibility set by setImage or setVideo is left
     * unchanged.
     */
    public void setImageVisibility(boolean visible) {
        if (mImageElement != null) {
            mImageElement.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Mirrors setImage for video. Setting the URI does not start playback; startVideo must be
     * called for that.
     */
    public void setVideo(String name, Uri video) {
        if (mImageContainer != null) {
            mImageContainer.setVisibility(View.GONE);
        }
        if (mVideoContainer != null) {
            mVideoContainer.setVisibility(View.VISIBLE);
        }
        if (mVideoElement != null) {

            // isExpandVideo, like isExpandImage, keeps the last tap's choice across slides.
            if (isExpandVideo) {
                setMatchParentSize(mVideoElement);
            } else {
                setRegionSize(mVideoElement);
            }
            mVideoElement.setVisibility(View.VISIBLE);
            mVideoElement.setVideoURI(video);
            mVideoContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isExpandVideo) {
                        isExpandVideo = false;
                        setRegionSize(mVideoElement);
                    } else {
                        isExpandVideo = true;
                        setMatchParentSize(mVideoElement);
                    }
                }

            });
            isVideoEnable = true;
        }

    }

    public void setVideoRegion(int left, int top, int width, int height) {

    }

    @Override
    public void setVideoVisibility(boolean visible) {
        if (mVideoElement != null) {
            mVideoElement.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isVideoEnable() {
        return isVideoEnable;
    }

    @Override
    public void startVideo() {
        if (mVideoElement != null) {
           mVideoElement.start();
        }
    }

    @Override
    public void stopVideo() {
        if (mVideoElement != null) {
            mVideoElement.stopPlayback();
         }
    }

    @Override
    public void pauseVideo() {
        if (mVideoElement != null) {
            mVideoElement.pause();
         }
    }

    public boolean isPlayingVideo() {
        if (mVideoElement != null) {
            return mVideoElement.isPlaying();
         }
        return false;
    }

    public void seekVideo(int time) {
        // Non-positive times are ignored; seekVideo(0) leaves the position unchanged.
        if (mVideoElement != null && time > 0) {
            mVideoElement.seekTo(time);
         }
    }

    public void setOnSizeChangedListener(
            OnSizeChangedListener l) {

    }

    @Override
    public void setAudio(Uri audio, String name, Map<String, ?> extras) {
        if (audio == null) {
            throw new IllegalArgumentException("Audio URI may not be null.");
        }

        // Any earlier player is reset and released before a new one is created, so at most one
        // player exists per view.
        if (mAudioPlayer != null) {
            mAudioPlayer.reset();
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        mIsPrepared = false;
        mStartWhenPrepared = false;
        mSeekWhenPrepared = 0;
        mStopWhenPrepared = false;

        try {
            mAudioPlayer = new MediaPlayer();
            mAudioPlayer.setOnPreparedListener(mPreparedListener);
            mAudioPlayer.setDataSource(mContext, audio);
            // Preparation finishes later on mPreparedListener. Until then mIsPrepared stays false
            // and the controls below only record requests.
            mAudioPlayer.prepareAsync();
        } catch (IOException e) {
            // After an IOException the player is null. Later start and seek calls only set flags,
            // because no prepare callback will arrive.
            Log.e(TAG, "Unexpected IOException.", e);
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        // The audio name is shown even if the data source failed.
        initAudioInfoView(name);
    }
    private void initAudioInfoView(String name){
        if(mAudioTextElement!=null){
            mAudioTextElement.setVisibility(View.VISIBLE);
            mAudioTextElement.setText(name);
        }
    }
    private void displayAudioInfo(){
        if(mAudioTextElement!=null){
            mAudioTextElement.setVisibility(View.VISIBLE);
        }
    }
    private void hideAudioInfo(){
        if(mAudioTextElement!=null){
            mAudioTextElement.setVisibility(View.GONE);
        }
    }

    @Override
    public void startAudio() {
        // Before preparation, the start is queued and onPrepared starts playback and shows the
        // audio info.
        if (mAudioPlayer != null && mIsPrepared) {
            mAudioPlayer.start();
            mStartWhenPrepared = false;
                displayAudioInfo();
        } else {
            mStartWhenPrepared = true;
        }
    }

    @Override
    public void stopAudio() {
        // A stop before preparation is queued. The prepared player is then stopped, released and
        // nulled in onPrepared, which also hides the info. mIsPrepared stays true after a stop,
        // but the null check keeps later calls off the released player.
        if (mAudioPlayer != null && mIsPrepared) {
            mAudioPlayer.stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
            hideAudioInfo();
        } else {
            mStopWhenPrepared = true;
        }
    }

    @Override
    public void pauseAudio() {
        if (mAudioPlayer != null && mIsPrepared) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.pause();
            }
        }
        // Clears a queued start even when not yet prepared, so a pause cancels an earlier
        // startAudio that was still waiting.
        mStartWhenPrepared = false;
    }

    @Override
    public void seekAudio(int time) {
        if (mAudioPlayer != null && mIsPrepared) {
            mAudioPlayer.seekTo(time);
        } else {
            // Keeps only the latest time. onPrepared applies it only when it is positive, so
            // seekAudio(0) before preparation does nothing.
            mSeekWhenPrepared = time;
        }
    }

    /**
     * Uses the field mAudioPlayer rather than mp, which works because setAudio replaces the field
     * whenever it installs a new player.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            mIsPrepared = true;

            // The order is seek, then start, then stop. With seekAudio(5000) and startAudio()
            // queued, playback begins at 5000 ms. If a stop is also queued, the clip starts and is
            // then stopped and released at once, and the info is shown and then hidden.
            if (mSeekWhenPrepared > 0) {
                mAudioPlayer.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }
            if (mStartWhenPrepared) {
                mAudioPlayer.start();
                mStartWhenPrepared = false;
                displayAudioInfo();
            }
            if (mStopWhenPrepared) {
                mAudioPlayer.stop();
                mAudioPlayer.release();
                mAudioPlayer = null;
                mStopWhenPrepared = false;
                hideAudioInfo();
            }
        }
    };

    @Override
    public void setText(String name, String text) {
        if (mTextElement != null) {
            mTextElement.setVisibility(View.VISIBLE);
            mTextElement.setText(text);
        }
    }

    @Override
    public void setTextRegion(int left, int top, int width, int height) {

    }

    @Override
    public void setTextVisibility(boolean visible) {
        if (mTextElement != null) {
            mTextElement.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void reset() {
        if (mTextElement != null) {
            mTextElement.setVisibility(View.GONE);
        }
        if (mImageElement != null) {
            mImageElement.setVisibility(View.GONE);
        }
        if (mVideoElement != null) {
            stopVideo();
            mVideoElement.setVisibility(View.GONE);
        }
        if (mAudioTextElement!= null) {
            mAudioTextElement.setVisibility(View.GONE);
        }

        // If the audio is not yet prepared, stopAudio only queues the stop, and the player is
        // released later in onPrepared.
        if (mAudioPlayer != null) {
            stopAudio();
        }
    }

    @Override
    public void setVisibility(boolean visible) {

    }

    public void enableMMSConformanceMode(int textLeft,
            int textTop, int imageLeft,
            int imageTop, int imageWidth, int imageHeight) {
        // The constructors already inflate, so this branch runs only if mViewContainer is null.
        // Only the image width and height are stored; the text and image offsets are not kept.
        if (null == mViewContainer) {
            factoryInflate();
        }
        this.imageRegionWidth = imageWidth;
        this.imageRegionHeight = imageHeight;
    }

}
