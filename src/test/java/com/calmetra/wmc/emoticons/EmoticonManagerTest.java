package com.calmetra.wmc.emoticons;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.ContextThemeWrapper;

import com.calmetra.wmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Emoticons typed in a message become images when they stand as words of their own (":)" in
 * "hi :) there"), not inside other text ("hi:)"), and not while the typed word is still being
 * written at the end of the composer.
 */
@RunWith(RobolectricTestRunner.class)
public class EmoticonManagerTest {

    private static int images(SpannableString text) {
        return text.getSpans(0, text.length(), ImageSpan.class).length;
    }

    @Test
    public void emoticonWordsBecomeImages() {
        // The gallery composer's theme carries the emoticon set.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Dark);
        EmoticonManager manager = EmoticonManager.getInstance(context);

        SpannableString balloon = manager.replaceEmoticonsWithImages(context, "hi :) there ;-)", R.dimen.emoticon_chat_balloon, false);
        assertEquals(2, images(balloon));
        assertEquals(3, balloon.getSpanStart(balloon.getSpans(0, 5, ImageSpan.class)[0]));

        assertEquals(0, images(manager.replaceEmoticonsWithImages(context, "hi:) there", R.dimen.emoticon_chat_balloon, false)));
        assertEquals(0, images(manager.replaceEmoticonsWithImages(context, "hi :)", R.dimen.emoticon_chat_balloon, true)));
    }
}
