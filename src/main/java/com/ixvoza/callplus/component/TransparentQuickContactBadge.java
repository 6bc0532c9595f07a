/*
 * A contact badge that draws nothing and opens a contact when tapped. assignContactUri keeps its
 * own copy of the URI. onClick uses that URI to send an ACTION_VIEW intent directly on devices
 * matched by the Utility device check. Other devices, or a badge with no URI yet, fall back to the
 * standard QuickContactBadge click handling.
 */
package com.ixvoza.callplus.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.QuickContactBadge;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;

/**
 * A {@link QuickContactBadge} with a transparent background that ignores all draw requests.
 */
public class TransparentQuickContactBadge extends QuickContactBadge {

    /**
     * The last URI passed to assignContactUri; it is null until one is assigned, or when null was
     * assigned.
     */
    private Uri mContactUri;

    private String mPhoneNumber;

    public TransparentQuickContactBadge(
            final Context context) {
        super(context);
    }

    public TransparentQuickContactBadge(
            final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentQuickContactBadge(
            final Context context,
            final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View v) {
        // The direct intent path needs both the device check to pass and a contact URI; otherwise
        // the superclass handles the click.
        if (Utility.isHuaweiDevice() && mContactUri != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(mContactUri);
                // Starts the activity from the clicked view's context; any failure, such as no
                // activity handling the URI, is logged and the tap does nothing else.
                v.getContext().startActivity(intent);
            } catch (Throwable e) {
                Logger.e(TransparentQuickContactBadge.class.getName(), "Cannot launch Contact Card activity!!!", e);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * We do not need to draw anything, we are transparent!
     *
     * @param canvas The canvas with which to draw
     */
    @Override
    protected void onDraw(Canvas canvas) {
    }

    @Override
    public void assignContactUri(Uri contactUri) {
        mContactUri = contactUri;
        // Still hands the URI to the superclass so the default click path has it as well.
        super.assignContactUri(contactUri);
    }
}
