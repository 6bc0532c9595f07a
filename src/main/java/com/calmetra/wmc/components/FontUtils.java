package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom Font implementation. Responsible for getting the custom font defined in a string and apply
 * it into a {@link android.widget.TextView}
 */
public class FontUtils {

    public static final String TAG = "FontUtils";

    /**
     * Soft references let the garbage collector drop typefaces under memory pressure; entries are
     * keyed by font file name.
     */
    public static Map<String, SoftReference<Typeface>> fontCache = new HashMap<>();
    private static final Object mCacheLock = new Object();
    /**
     * Null means not loaded yet. Once read, the ratio stays until invalidateCurrentFontSizeRatio
     * is called.
     */
    private static Float currentFontSizeRatio = null;

    /**
     * Set a custom font
     * @param textView Textview
     * @param context Context
     * @param attrs Attributes
     * @param configurationAttr Configuration
     * @param textTypefaceIndex Index
     */
    public static void setCustomFont(View textView, Context context, AttributeSet attrs,
                                     int[] configurationAttr, int textTypefaceIndex) {
        // The typed array is recycled after the name is read; it must not be touched afterwards.
        TypedArray textViewAttrsArray = context.obtainStyledAttributes(attrs, configurationAttr);
        String fontStyleFile = textViewAttrsArray.getString(textTypefaceIndex);
        setCustomFont(textView, context, fontStyleFile);
        textViewAttrsArray.recycle();
    }

    /**
     * Set custom font
     * @param textView Textview
     * @param context Context
     * @param fontStyleFile Font name file
     * @return True if font has been set, False otherwise
     */
    private static boolean setCustomFont(View textView, Context context, String fontStyleFile) {
        boolean isFontSet = false;
        // A null or empty name leaves the current typeface and returns false.
        if (!TextUtils.isEmpty(fontStyleFile)) {
            // Any failure, such as a missing asset, is logged. The view keeps its previous
            // typeface and false is returned.
            try {
                // Get typeface
                Typeface tf = getFont(context, fontStyleFile);
                // Set custom font
                if (textView instanceof TextView) {
                    ((TextView) textView).setTypeface(tf);
                } else {
                    ((Button) textView).setTypeface(tf);
                }
                // return true
                isFontSet = true;
            } catch (Exception e) {
                Logger.error(TAG, "Impossible to access typeface: " + fontStyleFile +
                        ". Error: " + e.getMessage());
            }
        }

        return isFontSet;
    }

    /**
     * Get a font data provided from local
     * @param context Context
     * @param fontName Font name
     * @return Font
     */
    public static Typeface getFont(Context context, String fontName) {
        synchronized (mCacheLock) {
            // A cleared reference falls through to reload from assets, and the new entry replaces
            // it.
            if (fontCache.get(fontName) != null) {
                SoftReference<Typeface> reference = fontCache.get(fontName);
                if (reference.get() != null) {
                    return reference.get();
                }
            }

            // Fonts are loaded from the assets "fonts" folder, so "Example.ttf" becomes
            // "fonts/Example.ttf".
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts" + '/' + fontName);
            fontCache.put(fontName, new SoftReference<>(typeface));
            return typeface;
        }
    }

    public static Float getCurrentFontSizeRatio(Context context) {
        if (currentFontSizeRatio == null) {
            // With no stored preference the ratio is 1, so text sizes are unchanged.
            currentFontSizeRatio = PreferencesHelper.getFloat(context, "font_size", 1f);
        }

        return currentFontSizeRatio;
    }

    /**
     * The next getCurrentFontSizeRatio call reads the preference again. Views already built keep
     * their scaled size.
     */
    public static void invalidateCurrentFontSizeRatio() {
        currentFontSizeRatio = null;
    }
}
