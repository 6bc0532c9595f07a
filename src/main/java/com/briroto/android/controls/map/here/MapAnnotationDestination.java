package com.briroto.android.controls.map.here;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroto.android.controls.map.glympsemap.BrirotoMapCommon;
import com.briroto.android.controls.map.glympsemap.R;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;
import com.briroto.android.ui.GDrawableExt;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;

/**
 * A subclass of MapAnnotation that supports a simple info bubble label.
 */
public class MapAnnotationDestination extends MapAnnotation
{
    public MapAnnotationDestination()
    {
        // Type 3. The bubble's Z index of 3 keeps it above the destination marker at Z 2.
        super(3);
        this.bubbleMarker.setZIndex(3);
    }

    @Override
    public void setPosition(GLatLng position)
    {
        // The bubble is a separate marker at the same coordinate, so it must be moved together
        // with the main marker.
        super.setPosition(position);

        if (bubbleMarker != null)
        {
            this.bubbleMarker.setCoordinate(new GeoCoordinate(position.getLatitude(), position.getLongitude()));
        }
    }

    @Override
    public void setValid(boolean valid)
    {
        if (valid != this.valid)
        {
            // The flag is known to differ here, so flipping it is the same as assigning valid.
            // The main marker follows the new value; the bubble also needs the info bubble flag
            // and a non-empty title.
            this.valid = !this.valid;
            this.marker.setVisible(this.valid);
            this.bubbleMarker.setVisible(this.valid && infoBubbleVisible && (title != null) && !title.equals(""));
        }
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value New value for specified property.
     */
    @Override
    public void setProperty(int propId, long value)
    {
        if (12 == propId)
        {
            // The size is only stored. It takes effect on the next updateBubble, which runs on a
            // change to title, colour, icon, background or bubble visibility.
            textSize = value;
        }
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value New value for specified property.
     */
    @Override
    public void setProperty(int propId, boolean value)
    {
        if (11 == propId)
        {
            // The flag is set before updateBubble so the rebuild sees the new state. super then
            // also shows or hides the marker's own info bubble.
            this.infoBubbleVisible = value;
            updateBubble();
        }

        super.setProperty(propId, value);
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value New value for specified property.
     */
    @Override
    public void setProperty(int propId, String value)
    {
        if (2 == propId)
        {
            if (null == value)
            {
                // A null title becomes empty, and updateBubble then hides the bubble.
                value = "";
            }

            // This compares references. Only the same String instance skips the rebuild; an equal
            // string from another instance still rebuilds the bubble.
            if (value != title)
            {
                this.title = value;
                updateBubble();
            }
        }
        else if (13 == propId)
        {
            if (null != value)
            {
                // Color.parseColor throws IllegalArgumentException on an unknown format. In that
                // case textColor keeps its old value.
                textColor = Color.parseColor(value);
                updateBubble();
            }
        }

        super.setProperty(propId, value);
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value New value for specified property.
     */
    @Override
    public void setProperty(int propId, GCommon value)
    {
        if (7 == propId)
        {
            if (null != value)
            {
                // The value must be a GDrawableExt; any other GCommon throws ClassCastException.
                GDrawableExt drawable = (GDrawableExt)value;
                Bitmap bitmap = drawable.getImage().getBitmap();
                this.iconWidth = bitmap.getWidth();
                // The height is kept because updateBubble places the bubble above the icon using
                // it.
                this.iconHeight = bitmap.getHeight();
                icon = bitmap;
                // The icon is applied before the bubble is rebuilt so the bubble anchor uses the
                // new iconHeight.
                updateIcon();
                updateBubble();
            }
        }
        else if (14 == propId)
        {
            if (null != value)
            {
                GDrawableExt d = (GDrawableExt)value;
                bubbleBackground = d.getImage().getBitmap();
                updateBubble();
            }
        }

        super.setProperty(propId, value);
    }

    private void applyIcon(Bitmap bitmap)
    {
        if (null != bitmap)
        {
            Image image = new Image();
            image.setBitmap(bitmap);
            marker.setIcon(image);

            // The anchor is bottom-centre, so the icon's bottom edge sits on the coordinate. For
            // example, a 41x60 icon gets anchor (20, 60) through integer division.
            PointF anchor = new PointF(image.getWidth()/2, image.getHeight());
            marker.setAnchorPoint(anchor);
        }
    }

    private void updateIcon()
    {
        applyIcon(icon);
    }

    @Override
    public void addToMap(Map map)
    {
        super.addToMap(map);
        // The bubble marker is added and removed together with the main marker.
        map.addMapObject(bubbleMarker);
    }

    @Override
    public void removeFromMap(Map map)
    {
        super.removeFromMap(map);
        map.removeMapObject(bubbleMarker);
    }

    private void updateBubble()
    {
        //  Check if we have something to show
        if (infoBubbleVisible && (title != null) && !title.equals(""))
        {
            //  Inflate layout from the XML
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated without a parent, so the layout params below are what size it.
            View view = inflater.inflate(R.layout.here_bubble_destination, null);

            //  Set label
            TextView displayName = (TextView)view.findViewById(R.id.textViewHereDestinationTitle);
            if (textSize > 0)
            {
                // textSize is in pixels. The default of -1 keeps the size from the layout XML.
                displayName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            displayName.setText(title);
            displayName.setTextColor(textColor);

            //  Calculate view size
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            // With UNSPECIFIED the view takes its natural content size; the size of 1 passed here
            // is ignored.
            view.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));

            //  Create bitmap for the bubble
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            // Bitmap.createBitmap rejects a zero width or height, so the measured view must have
            // some content.
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), conf);
            Canvas canvas = new Canvas(bitmap);

            //  Draw background
            if (null != bubbleBackground)
            {
                //  Stretch drawable with 9 patches to the view size
                int width = bubbleBackground.getWidth();
                int height = bubbleBackground.getHeight();
                // The stretch insets sit at the middle pixel. For example, a 21x15 background
                // gives left 10 and top 7, with width - left = 11 and height - top = 8.
                int left = (int)Math.ceil(width/2.0) - 1;
                int top = (int)Math.ceil(height/2.0) - 1;
                NinePatchDrawable drawable = BrirotoMapCommon.createNinePathWithCapInsets(context.getResources(), bubbleBackground, top, left, height - top, width - left, null);
                drawable.setBounds(new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()));
                drawable.draw(canvas);
            }

            //  Draw the view
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);

            //  Set bitmap on the marker
            Image image = new Image();
            image.setBitmap(bitmap);
            bubbleMarker.setIcon(image);

            //  Set anchor point
            float anchorY = (float)(iconHeight + view.getMeasuredHeight());
            float anchorX = image.getWidth()/2;
            float density = context.getResources().getDisplayMetrics().density;
            PointF anchor = new PointF(anchorX, anchorY + 7 * density);
            bubbleMarker.setAnchorPoint(anchor);

            //  Set marker visible while the annotation is valid
            bubbleMarker.setVisible(this.valid);
        }
        else
        {
            //  Nothing to show - hide the marker
            bubbleMarker.setVisible(false);
        }
    }

    /**
     * Info bubble.
     */
    protected MapMarker bubbleMarker = new MapMarker();

    private String title;

    /**
     * -1 means the size from the layout XML is used.
     */
    private long textSize = -1;

    /**
     * Opaque white.
     */
    private int textColor = 0xFFFFFFFF;

    private Bitmap icon;
    private int iconWidth = 0;
    private int iconHeight = 0;

    private Bitmap bubbleBackground;
}
