/*
 * Destination annotation that draws an icon marker plus a second bubble marker showing a title
 * above it. Title, title color and size, icon and bubble background arrive through setProperty ids
 * and are cached. renderBubble rebuilds the bubble bitmap from them by inflating a layout and
 * painting a nine-patch background and the text onto a canvas. setBubbleMarker must run before
 * setMarker, because setMarker renders at once. The bubble shows only while the annotation is
 * valid, the bubble is enabled and the title is non-empty.
 */
package com.briroto.android.controls.map.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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

public class MapAnnotationDestination extends MapAnnotation {
    private Marker bubbleMarker;
    private boolean bubbleEnabled = false;

    // State
    private String title;
    /**
     * -1 means no size is set and the layout's own text size is kept; values are pixels.
     */
    private long titleTextSize = -1;
    private Bitmap bubbleImage;
    private int titleColor = Color.WHITE;
    /**
     * Icon size in pixels, recorded from property 7; iconHeight lifts the bubble clear of the
     * icon.
     */
    private int iconWidth = 0;
    private int iconHeight = 0;

    public MapAnnotationDestination() {
        super(3);
    }

    @Override
    public void setMarker(Marker marker) {
        // Anchor at horizontal center, bottom
        marker.setAnchor(0.5f, 1.0f);
        super.setMarker(marker);
        // renderBubble dereferences bubbleMarker even when it only hides it, so setBubbleMarker
        // must come first.
        renderBubble();
    }

    @Override
    public void setPosition(GLatLng position) {
        super.setPosition(position);
        // The bubble follows the main marker; the check is on marker, so bubbleMarker must already
        // be set.
        if (marker != null) {
            bubbleMarker.setPosition(new LatLng(position.getLatitude(), position.getLongitude()));
        }
    }

    @Override
    public void setValid(boolean valid) {
        // Show or hide the marker when validity changes; the bubble also needs to be enabled and
        // to have a title
        if (valid != this.valid) {
            this.valid = valid;
            marker.setVisible(valid);
            bubbleMarker.setVisible(valid && bubbleEnabled && title != null && !title.equals(""));
        }
    }

    @Override
    public void setProperty(int id, String value) {
        // Title
        if (2 == id) {
            // Null is stored as an empty title, which hides the bubble on the next render.
            if (null == value) {
                value = "";
            }

            if (value != this.title) {
                this.title = value;
                // While the bubble is disabled the title is only cached; enabling it through id 11
                // renders with it.
                if (bubbleEnabled) {
                    renderBubble();
                }
            }
        } else if (13 == id) {
            if (null != value) {
                // Color.parseColor throws IllegalArgumentException for an unrecognised string. The
                // redraw runs even when the bubble is disabled, in which case renderBubble only
                // hides it.
                this.titleColor = Color.parseColor(value);
                renderBubble();
            }
        }

        super.setProperty(id, value);
    }

    @Override
    public void setProperty(int id, long value) {
        if (12 == id) {
            // Stored only; the new size takes effect at the next renderBubble.
            titleTextSize = value;
        }
    }

    @Override
    public void setProperty(int id, float value) {
        if (9 == id) {
            // Only the main marker's opacity changes; the bubble marker is untouched.
            marker.setAlpha(value);
        }

        super.setProperty(id, value);
    }

    @Override
    public void setProperty(int id, boolean value) {
        // Visible
        if (3 == id) {
            if (marker != null) {
                marker.setVisible(value);
            }
        } else if (11 == id) {
            // Bubble state modified
            bubbleEnabled = value;
            if (bubbleEnabled) {
                renderBubble();
            }
        }

        super.setProperty(id, value);
    }

    @Override
    public void setProperty(int id, GCommon value) {
        if (7 == id) {
            if (null != value) {
                GDrawable d = (GDrawable) value;
                BitmapDrawable bd = ((GDrawableExt) d).getImage();
                Bitmap bitmap = bd.getBitmap();
                // The size is recorded before rendering so the bubble anchor uses the new icon
                // height.
                iconWidth = bitmap.getWidth();
                iconHeight = bitmap.getHeight();
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                renderBubble();
            }
        } else if (14 == id) {
            if (null != value) {
                GDrawable gd = (GDrawable) value;
                GDrawableExt gdExt = (GDrawableExt) gd;
                BitmapDrawable bd = gdExt.getImage();
                // Cached so every later render draws this image behind the title.
                bubbleImage = bd.getBitmap();
                renderBubble();
            }
        }

        super.setProperty(id, value);
    }

    @Override
    public void remove() {
        if (marker != null) {
            marker.remove();
        }
        if (bubbleMarker != null) {
            bubbleMarker.remove();
        }
    }

    @Override
    public boolean isMarkerOwner(Marker marker) {
        return marker.equals(this.marker);
    }

    public void setBubbleMarker(Marker marker) {
        bubbleMarker = marker;
    }

    private void renderBubble() {
        // A disabled or untitled bubble is hidden and no bitmap is built.
        if (!bubbleEnabled || title == null || title.equals("")) {
            bubbleMarker.setVisible(false);
            return;
        }
        Bitmap bubbleBitmap;

        // Inflate bubble layout and find the title view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View bubbleContainer = inflater.inflate(R.layout.google_bubble_destination, null);
        TextView tvTitle = (TextView) bubbleContainer.findViewById(R.id.textViewDestinationTitle);

        // Only a positive size is applied, and it is in pixels.
        if (titleTextSize > 0) {
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        }
        tvTitle.setText(title);
        tvTitle.setTextColor(titleColor);

        // Wrap content in both directions
        bubbleContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Measure bubble for create Bitmap
        bubbleContainer.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));

        // Create bitmap
        bubbleBitmap = Bitmap.createBitmap(bubbleContainer.getMeasuredWidth(), bubbleContainer.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap takes the layout's natural measured size, since the UNSPECIFIED specs impose
        // no limit.
        Canvas canvas = new Canvas(bubbleBitmap);

        // Draw background
        if (bubbleImage != null) {
            int width = bubbleImage.getWidth();
            int height = bubbleImage.getHeight();

            // Guess the capInsets from the image size
            int left = (int) Math.ceil(width / 2.0) - 1;
            int top = (int) Math.ceil(height / 2.0) - 1;
            int right = width - left;
            int bottom = height - top;
            NinePatchDrawable drawable = BrirotoMapCommon.createNinePathWithCapInsets(context.getResources(), bubbleImage, top, left, bottom, right, null);

            // Set bounds
            drawable.setBounds(new Rect(0, 0, bubbleContainer.getMeasuredWidth(), bubbleContainer.getMeasuredHeight()));

            // Draw to canvas
            drawable.draw(canvas);
        }

        // Layout and draw TextView onto background
        bubbleContainer.layout(0, 0, bubbleContainer.getMeasuredWidth(), bubbleContainer.getMeasuredHeight());
        // Drawn after the background so the text appears on top of it.
        bubbleContainer.draw(canvas);

        // Set bitmap as bubble icon
        bubbleMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bubbleBitmap));

        // Manually calculate anchor so that bubble floats above the icon
        float anchor = iconHeight / (float) (bubbleContainer.getMeasuredHeight());

        // 7dp distance between icon and bubble
        float offset = (7 * context.getResources().getDisplayMetrics().density) / (float) bubbleContainer.getMeasuredHeight();

        // An anchor y above 1 lifts the bubble above the position. Example: with a 60 px bubble, a
        // 40 px icon and density 2, 40/60 + 14/60 + 1 = 1.9, so the bubble's bottom sits 54 px
        // above the position. Because the main marker is bottom-anchored, that is 14 px above the
        // icon's top.
        bubbleMarker.setAnchor(0.5f, anchor + (offset + 1.0f));

        // Set bubble marker visible while the annotation is valid
        bubbleMarker.setVisible(valid);
    }
}
