/*
 * Keeps an icon marker and a separate text bubble marker in step on a Google map. The host hands
 * in the bubble marker first and then the icon marker. After that it drives both through keyed
 * setProperty calls that store a title, subtitle, text size, text colour, icon and bubble
 * background, and most of these rebuild the bubble. updateBubble inflates a layout, draws an
 * optional nine-patch background and the text views into one bitmap, and anchors that bitmap above
 * the icon. Validity, rotation, alpha and visibility act on the icon marker directly.
 */
package com.briroto.android.controls.map.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroto.android.controls.map.glympsemap.BrirotoMapCommon;
import com.briroto.android.controls.map.glympsemap.R;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.ui.GDrawableExt;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Owns two markers, one from setMarker and one from setBubbleMarker. The bubble marker must be set
 * first, because setMarker ends by calling updateBubble, which always touches the bubble marker.
 */
public class MapAnnotationUser
    extends
        MapAnnotation
{
    public MapAnnotationUser()
    {
        super(2);
    }

    @Override
    public void setMarker(Marker marker)
    {
        // Flat keeps the icon lying on the map surface so it turns with the map, and the centred
        // anchor puts the icon's middle on the position. updateBubble relies on that centring when
        // it offsets the bubble by half the icon height.
        marker.setFlat(true);
        marker.setAnchor(0.5f, 0.5f);

        this.marker = marker;

        updateBubble();
    }

    @Override
    public void remove()
    {
        if (marker != null) {
            marker.remove();
        }

        if (bubbleMarker != null) {
            bubbleMarker.remove();
        }
    }

    @Override
    public boolean isMarkerOwner(Marker oMarker)
    {
        // Only the icon marker counts as owned, so a tap on the bubble marker returns false here.
        return oMarker.equals(marker);
    }

    public void setBubbleMarker(Marker bubbleMarker)
    {
        this.bubbleMarker = bubbleMarker;
    }

    @Override
    public void setPosition(GLatLng pos)
    {
        super.setPosition(pos);

        if (marker != null) {
            bubbleMarker.setPosition(new LatLng(pos.getLatitude(), pos.getLongitude()));
        }
    }

    @Override
    public void setValid(boolean bIsValid)
    {
        // Acts only on a real change. The bubble also needs to be enabled and to have a title or
        // subtitle.
        if (bIsValid != valid) {
            valid = bIsValid;
            marker.setVisible(valid);
            bubbleMarker.setVisible(valid && bubbleEnabled && !(title.equals("") && subtitle.equals("")));
        }
    }

    @Override
    public void setProperty(int hashedName, long property)
    {
        if (12 == hashedName) {
            // Stored in pixels but not applied here, so the new size shows on the next bubble
            // rebuild, such as a title change.
            textSize = property;
        }
    }

    @Override
    public void setProperty(int hashedName, float property)
    {
        if (1 == hashedName) {
            // Key 1 rotates the icon marker and key 9 sets its alpha. The alpha is skipped while
            // no marker is attached.
            applyRotation(property);
        } else if (9 == hashedName) {
            if (null != marker) {
                marker.setAlpha(property);
            }
        }

        // Every key, whether handled above or not, also reaches the base class.
        super.setProperty(hashedName, property);
    }

    @Override
    public void setProperty(int hashedName, boolean property)
    {
        if (3 == hashedName) {
            // Key 3 shows or hides only the icon marker, apart from the valid flag. Key 11
            // rebuilds the bubble when it turns on, and turning it off only stores the flag that
            // later updateBubble and setValid calls read.
            marker.setVisible(property);
        } else if (11 == hashedName) {
            bubbleEnabled = property;
            if (bubbleEnabled) {
                updateBubble();
            }
        }

        super.setProperty(hashedName, property);
    }

    @Override
    public void setProperty(int hashedName, String property)
    {
        if (2 == hashedName) {
            // A null title is stored as an empty string, so the equals checks in updateBubble and
            // setValid never meet null.
            property = (null != property) ? property : "";
            if (property != title) {
                title = property;

                if (bubbleEnabled) {
                    updateBubble();
                }
            }
        }
        else if (10 == hashedName) {
            property = (null != property) ? property : "";
            if (property != subtitle) {
                subtitle = property;

                if (bubbleEnabled) {
                    updateBubble();
                }
            }
        } else if (13 == hashedName) {
            if (null != property) {
                textColor = Color.parseColor(property);
                // Color.parseColor throws IllegalArgumentException on an unknown format, before
                // textColor changes. The rebuild runs even when the bubble is disabled, and then
                // it only hides the bubble.
                updateBubble();
            }
        }

        super.setProperty(hashedName, property);
    }

    @Override
    public void setProperty(int hashedName, GCommon property)
    {
        if (7 == hashedName) {
            if (null != property) {
                GDrawable drawable = (GDrawable)property;
                // The drawable is cast down to GDrawableExt to reach its bitmap. The bitmap's
                // height becomes iconHeight, which sets how far above the position updateBubble
                // anchors the bubble.
                Bitmap bitmap = ((GDrawableExt)drawable).getImage().getBitmap();

                iconWidth = bitmap.getWidth();
                iconHeight = bitmap.getHeight();

                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

                updateBubble();
            }
        } else if (14 == hashedName) {
            if (null != property) {
                GDrawable drawable = (GDrawable)property;
                // Kept and stretched as a nine-patch behind the text on every later rebuild.
                backgroundImage = ((GDrawableExt)drawable).getImage().getBitmap();
                updateBubble();
            }
        }

        super.setProperty(hashedName, property);
    }

    private void applyRotation(float rotation)
    {
        if (Float.isNaN(rotation)) {
            // NaN shows as no rotation on the marker, but the field still stores NaN.
            marker.setRotation(0.f);
        } else {
            marker.setRotation(rotation);
        }

        this.rotation = rotation;
    }

    private void updateBubble()
    {
        // A disabled bubble, or one with neither title nor subtitle, is hidden here and no bitmap
        // is built.
        if (!bubbleEnabled || (title.equals("") && subtitle.equals("")))
        {
            bubbleMarker.setVisible(false);
            return;
        }

        // Builds a fresh view on each call from context, which this class does not declare, and
        // turns it into the bubble marker's bitmap.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View bubbleLayout = inflater.inflate(R.layout.google_bubble_user, null);

        // Prepare the title (if not empty); hide the view if empty
        TextView titleView = (TextView) bubbleLayout.findViewById(R.id.textViewUserTitle);
        if (title.equals("")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
        if (textSize > 0) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        titleView.setText(title);
        titleView.setTextColor(textColor);

        // Prepare a subtitle (if not empty); hide the view if empty
        TextView subtitleView = (TextView) bubbleLayout.findViewById(R.id.textViewUserSubtitle);
        if (subtitle.equals("")) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
        }
        if (textSize > 0) {
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(textColor);

        // create a layout parameter and set it to the the layout
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bubbleLayout.setLayoutParams(layoutParameters);

        // size the layout
        int spec = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED lets the wrap-content layout take its natural size, and the size 1 does not
        // limit it.
        bubbleLayout.measure(spec, spec);

        // build a bitmap and a canvas to draw sequentially a drawable (the background image)
        // and a view (the bubble layout)
        Bitmap b = Bitmap.createBitmap(bubbleLayout.getMeasuredWidth(), bubbleLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        if (backgroundImage != null) {
            // Create a NinePatchDrawable and write its content on the final bitmap
            int width = backgroundImage.getWidth();
            int height = backgroundImage.getHeight();

            // The cap insets sit just before the image centre. For a 41 by 30 background, top is
            // 14 and right is 20, and the spans passed after them are 16 and 21.
            int top = (int)Math.ceil(height/2.0)-1;
            int right = (int)Math.ceil(width/2.0)-1;

            NinePatchDrawable bubbleDrawable = BrirotoMapCommon.createNinePathWithCapInsets(context.getResources(), backgroundImage, top, right, height-top, width-right, null);
            // The nine-patch is stretched to the measured bubble size and drawn first, so the text
            // views drawn next sit on top of it.
            bubbleDrawable.setBounds(new Rect(0, 0, bubbleLayout.getMeasuredWidth(), bubbleLayout.getMeasuredHeight()));
            bubbleDrawable.draw(c);
        }

        // Layout the view and draw it on the final bitmap
        bubbleLayout.layout(0, 0, bubbleLayout.getMeasuredWidth(), bubbleLayout.getMeasuredHeight());
        bubbleLayout.draw(c);

        // Set the bitmap in the bubble marker and anchor the latter to the base of the icon marker
        bubbleMarker.setIcon(BitmapDescriptorFactory.fromBitmap(b));

        // An anchor y above 1 puts the anchor point below the bitmap, so the whole bubble sits
        // above the position. With iconHeight 40, a 60 px bubble and density 2, the anchor y is
        // 20/60 + 14/60 + 1, about 1.57. The bubble's bottom then sits 34 px up: 20 px to the
        // icon's top plus a 7 dp gap.
        float anchorMarkerY = ((float)iconHeight/2.0f)/bubbleLayout.getMeasuredHeight();
        float offsetY = 7.0f*context.getResources().getDisplayMetrics().density/bubbleLayout.getMeasuredHeight();
        bubbleMarker.setAnchor(0.5f, anchorMarkerY+(offsetY+1.0f));
        bubbleMarker.setVisible(valid);
    }

    private Marker bubbleMarker;
    private String title = "";
    private String subtitle = "";
    private float rotation;
    private long textSize = -1;   // -1 keeps the text size from the bubble layout
    private Bitmap backgroundImage;
    private int iconWidth = 0;
    private int iconHeight = 0;
    /**
     * Starts false, so no bubble shows until key 11 turns it on.
     */
    private boolean bubbleEnabled = false;
    private int textColor = Color.WHITE;
}
