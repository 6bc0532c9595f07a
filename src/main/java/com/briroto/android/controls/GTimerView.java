package com.briroto.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The share duration dial: a ring that fills clockwise from the top as the user drags round it,
 * with the duration written in the middle. A full turn is four hours, in five-minute steps.
 */
public class GTimerView extends View {

    public interface OnDurationChangedListener {
        void onDurationChanged(GTimerView view, int duration);
    }

    private static final int MAX_DURATION_MS = 4 * 60 * 60 * 1000;
    private static final int STEP_MS = 5 * 60 * 1000;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    private OnDurationChangedListener listener;
    private Drawable fillDrawable;
    private int duration;
    private boolean showZero;
    private int minuteRes, minutesRes, hourRes, hoursRes;

    public GTimerView(Context context) {
        this(context, null);
    }

    public GTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xFFDDDDDD);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setColor(0xFFE60000);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFF333333);
        setClickable(true);
    }

    public void setOnDurationChangedListener(OnDurationChangedListener listener) {
        this.listener = listener;
    }

    /** Shows this duration, in milliseconds (clamped to 0..4 hours). */
    public void setDurationMode(int millis) {
        duration = Math.max(0, Math.min(MAX_DURATION_MS, millis));
        invalidate();
    }

    /** Shows the time left until this expiry time (milliseconds since the epoch). */
    public void setModifyMode(long expireTime) {
        setDurationMode((int) Math.max(0L, Math.min(MAX_DURATION_MS, expireTime - System.currentTimeMillis())));
    }

    public int getDuration() {
        return duration;
    }

    /** When a share of the shown duration started now would end. */
    public long getExpireTime() {
        return System.currentTimeMillis() + duration;
    }

    public void setFillDrawable(int resId) {
        fillDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setTickColorPrimary(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setCenterTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setDrawTicksInBold(boolean bold) {
        textPaint.setFakeBoldText(bold);
        invalidate();
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
        invalidate();
    }

    public void setBrirotoTimerMinute(int resId) {
        minuteRes = resId;
    }

    public void setBrirotoTimerMinutes(int resId) {
        minutesRes = resId;
    }

    public void setBrirotoTimerHour(int resId) {
        hourRes = resId;
    }

    public void setBrirotoTimerHours(int resId) {
        hoursRes = resId;
    }

    /** The duration as the centre shows it, e.g. "1 h 30 min". */
    public String getDurationText() {
        int totalMinutes = duration / 60000;
        int hours = totalMinutes / 60, minutes = totalMinutes % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(' ').append(unit(hours == 1 ? hourRes : hoursRes, "h"));
        }
        if (minutes > 0 || (hours == 0 && showZero)) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(minutes).append(' ').append(unit(minutes == 1 ? minuteRes : minutesRes, "min"));
        }
        return sb.toString();
    }

    private String unit(int resId, String fallback) {
        return resId != 0 ? getResources().getString(resId) : fallback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        ringPaint.setStrokeWidth(stroke);
        fillPaint.setStrokeWidth(stroke);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f - stroke;
        ring.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawOval(ring, ringPaint);
        float sweep = 360f * duration / MAX_DURATION_MS;
        canvas.drawArc(ring, -90f, sweep, false, fillPaint);
        if (fillDrawable != null && duration > 0) {
            double a = Math.toRadians(sweep - 90f);
            int kx = (int) (cx + r * Math.cos(a)), ky = (int) (cy + r * Math.sin(a));
            int half = (int) stroke;
            fillDrawable.setBounds(kx - half, ky - half, kx + half, ky + half);
            fillDrawable.draw(canvas);
        }
        textPaint.setTextSize(size / 8f);
        canvas.drawText(getDurationText(), cx, cy + textPaint.getTextSize() / 3f, textPaint);
    }

    /** Dragging round the ring sets the duration from the angle, clockwise from the top. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable() || !isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
            if (angle < 0) angle += 360.0;
            int value = (int) Math.round(angle / 360.0 * MAX_DURATION_MS / STEP_MS) * STEP_MS;
            if (value != duration) {
                setDurationMode(value);
                if (listener != null) {
                    listener.onDurationChanged(this, duration);
                }
            }
            if (action == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
