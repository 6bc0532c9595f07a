package com.zalvono.smilintegration;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.mms.ui.SlideViewV2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plays an MMS (intent data: content://mms/ID) as a slideshow: each picture or video starts a
 * slide, with the text and sound that follow it. Slides advance every SLIDE_DURATION_MS; a tap
 * on the counter goes to the next one.
 */
public class SlideshowActivity extends FragmentActivity {

    private static final String TAG = SlideshowActivity.class.getSimpleName();
    static final long SLIDE_DURATION_MS = 5000;

    /** One slide: its media part, text and sound (any may be missing). */
    static class Slide {
        String text;
        Uri image;
        String imageName;
        Uri video;
        String videoName;
        Uri audio;
        String audioName;
    }

    private final List<Slide> mSlides = new ArrayList<>();
    private final Handler mHandler = new Handler();
    private SlideViewV2 mSlideView;
    private TextView mCounter;
    private int mCurrent = -1;

    private final Runnable mNextSlide = new Runnable() {
        @Override
        public void run() {
            showSlide(mCurrent + 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calling_slideshow_activity);
        mSlideView = (SlideViewV2) findViewById(R.id.calling_slide_view);
        mCounter = (TextView) findViewById(R.id.calling_slide_counter);
        mCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(mNextSlide);
                showSlide(mCurrent + 1);
            }
        });
        Uri message = getIntent().getData();
        if (message != null) {
            mSlides.addAll(readSlides(message));
        }
        if (mSlides.isEmpty()) {
            mCounter.setText("0/0");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSlide(mCurrent < 0 ? 0 : mCurrent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mNextSlide);
        mSlideView.reset();
    }

    /** The slides of the message, from its parts in order (the SMIL part itself is skipped). */
    List<Slide> readSlides(Uri message) {
        List<Slide> slides = new ArrayList<>();
        String id = message.getLastPathSegment();
        Uri parts = Uri.parse("content://mms/part");
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(parts, new String[] {"_id", "ct", "name", "cl", "text"},
                    "mid = ?", new String[] {id}, "_id");
            Slide slide = null;
            while (cursor != null && cursor.moveToNext()) {
                String type = cursor.getString(1);
                String name = cursor.getString(2) != null ? cursor.getString(2) : cursor.getString(3);
                Uri part = Uri.withAppendedPath(parts, cursor.getString(0));
                if (type == null || type.equals("application/smil")) {
                    continue;
                }
                if (type.startsWith("image/") || type.startsWith("video/") || slide == null) {
                    slide = new Slide();
                    slides.add(slide);
                }
                if (type.startsWith("image/")) {
                    slide.image = part;
                    slide.imageName = name;
                } else if (type.startsWith("video/")) {
                    slide.video = part;
                    slide.videoName = name;
                } else if (type.startsWith("audio/")) {
                    slide.audio = part;
                    slide.audioName = name;
                } else if (type.startsWith("text/")) {
                    String text = cursor.getString(4);
                    slide.text = TextUtils.isEmpty(slide.text) ? text : slide.text + "\n" + text;
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read " + message, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return slides;
    }

    private void showSlide(int index) {
        if (index >= mSlides.size()) {
            return;
        }
        mCurrent = index;
        Slide slide = mSlides.get(index);
        mSlideView.reset();
        if (slide.image != null) {
            mSlideView.setImage(slide.imageName, loadBitmap(slide.image));
        }
        if (slide.video != null) {
            mSlideView.setVideo(slide.videoName, slide.video);
            mSlideView.startVideo();
        }
        if (slide.audio != null) {
            mSlideView.setAudio(slide.audio, slide.audioName, new HashMap<String, Object>());
            mSlideView.startAudio();
        }
        if (slide.text != null) {
            mSlideView.setText(null, slide.text);
        }
        mCounter.setText((index + 1) + "/" + mSlides.size());
        mHandler.removeCallbacks(mNextSlide);
        if (index + 1 < mSlides.size()) {
            mHandler.postDelayed(mNextSlide, SLIDE_DURATION_MS);
        }
    }

    private Bitmap loadBitmap(Uri image) {
        try (InputStream in = getContentResolver().openInputStream(image)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + image, e);
            return null;
        }
    }
}
