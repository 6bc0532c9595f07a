package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.calmetra.wmc.R;

/**
 * Custom Font Button (i.e. button with a specific font). The font can be defined using a tag
 * named "textTypeface" when specified in a xml file
 */
public class FontButton extends Button {

    public FontButton(Context context) {
        this(context, null, android.R.attr.buttonStyle);
    }

    public FontButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Skipped in the layout editor preview, so the preview keeps the XML text size and default
        // typeface. The font size ratio is applied once, at construction, so later ratio changes
        // leave existing buttons unchanged.
        if (!isInEditMode()) {
            // Update text size taking into consideration the current font size ratio
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * FontUtils.getCurrentFontSizeRatio(context));
            // Change button font
            FontUtils.setCustomFont(this, context, attrs,
                    R.styleable.com_calmetra_wmc_components_FontTextView,
                    R.styleable.com_calmetra_wmc_components_FontTextView_textTypeface);
        }
    }
}
