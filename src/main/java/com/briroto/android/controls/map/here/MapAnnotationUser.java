package com.briroto.android.controls.map.here;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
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
public class MapAnnotationUser extends MapAnnotation
{
    public MapAnnotationUser()
    {
        // Type 2. The bubble's Z index of 3 keeps it above the user marker at Z 2.
        super(2);
        this.bubbleMarker.setZIndex(3);
    }

    @Override
    public void setPosition(GLatLng position)
    {
        super.setPosition(position);

        if (bubbleMarker != null)
        {
            // The bubble is a separate marker at the same coordinate, so it must be moved together
            // with the main marker.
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
            // and a non-empty title or subtitle.
            this.valid = !this.valid;
            this.marker.setVisible(this.valid);
            this.bubbleMarker.setVisible(this.valid && infoBubbleVisible && !(title.equals("") && subtitle.equals("")));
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
            // The size is only stored. It takes effect on the next updateBubble.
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
    public void setProperty(int propId, float value)
    {
        if (1 == propId)
        {
            // ID 1 is the heading. super still runs so ID 9 (transparency) keeps working.
            setHeading(value);
        }

        super.setProperty(propId, value);
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value  New value for specified property.
     */
    @Override
    public void setProperty(int propId, boolean value)
    {
        if (11 == propId)
        {
            // The flag is set before updateBubble so the rebuild sees the new state. super then
            // also toggles the marker's own info bubble.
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
                value = "";
            }

            // This compares references. Only the same String instance skips the rebuild.
            if (value != title)
            {
                this.title = value;
                updateBubble();
            }
        }
        else if (10 == propId)
        {
            if (null == value)
            {
                // A null subtitle becomes empty, so updateBubble can call equals on it directly.
                value = "";
            }

            if (value != subtitle)
            {
                this.subtitle = value;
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
                // The height of the unrotated bitmap is kept for the bubble anchor, even though
                // the marker shows a rotated copy.
                this.iconHeight = bitmap.getHeight();
                icon = bitmap;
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

    public void setMapRotation(float m)
    {
        // The map rotation is subtracted from the heading in updateIcon, so the icon keeps its
        // world direction while the map turns.
        mapRotation = m;
        updateIcon();
    }

    private void setHeading(float h)
    {
        heading = h;
        updateIcon();
    }

    private Bitmap rotateBitmap(Bitmap bitmapToBeRotated, float angle)
    {
        if ((bitmapToBeRotated != null) && (bitmapToBeRotated.getWidth() > 0) && (bitmapToBeRotated.getHeight() > 0))
        {
            Matrix mtx = new Matrix();
            // The rotation is about the centre. With a matrix, createBitmap returns the bounds of
            // the rotated image, so the size changes; a 40x40 icon at 45 degrees becomes about
            // 57x57. The final true enables filtering.
            mtx.postRotate(angle, bitmapToBeRotated.getWidth() / 2, bitmapToBeRotated.getHeight() / 2);
            return Bitmap.createBitmap(bitmapToBeRotated, 0, 0, bitmapToBeRotated.getWidth(), bitmapToBeRotated.getHeight(), mtx, true);
        }
        // A missing or empty icon gives null, and applyIcon then leaves the marker icon unchanged.
        return null;
    }

    private void applyIcon(Bitmap bitmap)
    {
        if (null != bitmap)
        {
            Image image = new Image();
            image.setBitmap(bitmap);
            // Unlike the destination icon, no anchor point is set here.
            marker.setIcon(image);
        }
    }

    private void updateIcon()
    {
        // An unknown (NaN) heading counts as 0. For example, heading 90 and map rotation 30 give
        // 60. Java % keeps the sign, so heading 10 and rotation 30 give -20, which the matrix
        // rotates counter-clockwise.
        float h = (!Float.isNaN(heading)) ? heading : 0;
        h = (h - mapRotation) % 360;
        applyIcon(rotateBitmap(icon, h));
    }

    @Override
    public void addToMap(Map map)
    {
        super.addToMap(map);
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
        boolean bEmpty = ((title == null) || title.equals("")) && ((subtitle == null) || subtitle.equals(""));
        // The bubble is shown when either the title or the subtitle is non-empty.
        if (infoBubbleVisible && !bEmpty)
        {
            //  Inflate layout from the XML
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.here_bubble_user, null);

            //  Set labels
            TextView displayName = (TextView)view.findViewById(R.id.textViewHereUserTitle);
            // title is never null here because it starts empty and null is stored as empty. An
            // empty label is GONE so it takes no space when measured.
            if (title.equals(""))
            {
                displayName.setVisibility(View.GONE);
            }
            else
            {
                displayName.setVisibility(View.VISIBLE);
            }
            if (textSize > 0)
            {
                displayName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            displayName.setText(title);
            displayName.setTextColor(textColor);
            TextView displayDesc = (TextView)view.findViewById(R.id.textViewHereUserSubtitle);
            if (subtitle.equals(""))
            {
                displayDesc.setVisibility(View.GONE);
            }
            else
            {
                displayDesc.setVisibility(View.VISIBLE);
            }
            if (textSize > 0)
            {
                displayDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            displayDesc.setText(subtitle);
            displayDesc.setTextColor(textColor);

            //  Calculate view size
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            view.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));

            //  Create bitmap for the bubble
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), conf);
            Canvas canvas = new Canvas(bitmap);

            //  Draw background
            if (null != bubbleBackground)
            {
                //  Stretch drawable with 9 patches to the view size
                int width = bubbleBackground.getWidth();
                int height = bubbleBackground.getHeight();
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
            float anchorY = (float)(iconHeight/2 + view.getMeasuredHeight());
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

    /**
     * Starts empty so updateBubble can call equals without a null check.
     */
    private String title = "";

    private String subtitle = "";

    private long textSize = -1;

    private int textColor = 0xFFFFFFFF;

    private Bitmap icon;
    private int iconWidth = 0;
    private int iconHeight = 0;

    private Bitmap bubbleBackground;

    /**
     * Defaults to 0, which is north-up before any heading arrives.
     */
    private float heading;

    private float mapRotation = 0;
}
