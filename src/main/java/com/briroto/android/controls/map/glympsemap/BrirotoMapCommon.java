package com.briroto.android.controls.map.glympsemap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.ui.GDrawableExt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Drawing helpers shared by the map views: the stock marker images, their recolouring, and
 * stretchable bubble backgrounds.
 */
public class BrirotoMapCommon {

    /**
     * The stock marker named by the map layers (marker_dot_plain, marker_arrow_plain,
     * marker_inflight_plain, marker_destination_plain, bubble_default), drawn as one plain shape
     * each, sized for the screen's density. Null for an unknown name.
     */
    public static GDrawable getStockDrawable(Context context, String name) {
        if (name == null) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.max(1, Math.round(24 * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        float c = size / 2f;
        switch (name) {
            case "marker_dot_plain":
                canvas.drawCircle(c, c, size * 0.4f, paint);
                break;
            case "marker_arrow_plain":
            case "marker_inflight_plain": {
                Path arrow = new Path();
                arrow.moveTo(c, size * 0.05f);
                arrow.lineTo(size * 0.85f, size * 0.95f);
                arrow.lineTo(c, size * 0.7f);
                arrow.lineTo(size * 0.15f, size * 0.95f);
                arrow.close();
                canvas.drawPath(arrow, paint);
                break;
            }
            case "marker_destination_plain": {
                canvas.drawCircle(c, size * 0.35f, size * 0.3f, paint);
                Path stem = new Path();
                stem.moveTo(size * 0.25f, size * 0.5f);
                stem.lineTo(size * 0.75f, size * 0.5f);
                stem.lineTo(c, size);
                stem.close();
                canvas.drawPath(stem, paint);
                break;
            }
            case "bubble_default":
                canvas.drawRoundRect(new RectF(0, 0, size, size), size / 4f, size / 4f, paint);
                break;
            default:
                return null;
        }
        return CoreFactory.createDrawable(bitmap);
    }

    /**
     * A copy of the drawable painted in one colour ("#RRGGBB" or "#AARRGGBB"); the drawable itself
     * when the colour can't be read.
     */
    public static GDrawable recolorDrawable(Context context, GDrawable drawable, String colorHex) {
        if (!(drawable instanceof GDrawableExt) || colorHex == null) {
            return drawable;
        }
        int color;
        try {
            color = Color.parseColor(colorHex.startsWith("#") ? colorHex : "#" + colorHex);
        } catch (IllegalArgumentException e) {
            return drawable;
        }
        Bitmap source = ((GDrawableExt) drawable).getImage().getBitmap();
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return CoreFactory.createDrawable(result);
    }

    /**
     * A nine-patch of the bitmap that stretches between the given insets: columns left to right
     * and rows top to bottom stretch, the rest keeps its size.
     */
    public static NinePatchDrawable createNinePathWithCapInsets(Resources res, Bitmap bitmap, int top, int left,
                                                                int bottom, int right, String srcName) {
        ByteBuffer chunk = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        chunk.put((byte) 1);   // serialized
        chunk.put((byte) 2);   // x divisions
        chunk.put((byte) 2);   // y divisions
        chunk.put((byte) 9);   // colours
        chunk.putInt(0);       // x divisions offset (unused when serialized)
        chunk.putInt(0);       // y divisions offset
        chunk.putInt(0);       // padding left
        chunk.putInt(0);       // padding right
        chunk.putInt(0);       // padding top
        chunk.putInt(0);       // padding bottom
        chunk.putInt(0);       // colours offset
        chunk.putInt(left);
        chunk.putInt(right);
        chunk.putInt(top);
        chunk.putInt(bottom);
        for (int i = 0; i < 9; i++) {
            chunk.putInt(1);   // no fixed colour
        }
        return new NinePatchDrawable(res, bitmap, chunk.array(), new Rect(), srcName);
    }
}
