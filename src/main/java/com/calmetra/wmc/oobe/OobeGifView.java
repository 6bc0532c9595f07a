/*
 * Draws a Movie-based animated image inside an ImageView, scaled by scale, shifted by
 * offsetX/offsetY and sized to movieWidth by movieHeight. While playing, each onDraw works out the
 * frame time from the uptime elapsed between startTime and endTime. It pushes that time into the
 * movie through setMovieCurrentTime and invalidates until the end time is reached. setMovieTime
 * jumps to a fixed frame and stops playback, and setImageBitmap drops the movie so drawing falls
 * back to the plain ImageView.
 */
package com.calmetra.wmc.oobe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

public class OobeGifView extends ImageView {

	protected Movie movie;

	protected int movieWidth;

	protected int movieHeight;

	protected float scale;

	protected int offsetX;

	protected int offsetY;

	private int startTime;

	private int endTime;

	private boolean playing;

	private long startUptime;

	private int currentTime;

	private HashMap bitmapCache = new HashMap();

	private GifBitmapTask renderTask;

	protected OobeGifView() {
		super(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.movie == null) {
			super.onDraw(canvas);
			return;
		}

		if (playing) {
			// Calculate current time
			long time = SystemClock.uptimeMillis();
			if (startUptime == 0) {
				startUptime = time;
			}
			// Playback runs backwards when endTime is before startTime: with startTime 2000,
			// endTime 0 and 500 ms elapsed the frame is 1500, while forwards from 0 to 2000 it is
			// 500.
			int diff = (int) (time - startUptime);
			int currentTime = startTime + (endTime < startTime ? -diff : diff);

			// Set movie current time
			setMovieCurrentTime(currentTime);

			// Verify if is time to stop the animation
			if ((currentTime >= endTime && endTime > startTime)
					|| (currentTime <= endTime && endTime < startTime)) {
				// Snaps to the exact end frame and clears startUptime, so the next playback starts
				// its clock afresh.
				setMovieCurrentTime(endTime);
				playing = false;
				startUptime = 0;
			}

			invalidate();
		}

		// Uses the field currentTime, which setMovieCurrentTime has just updated, not the local of
		// the same name in the block above.
		Bitmap bitmap = (Bitmap) bitmapCache.get(currentTime);

		if (bitmap == null) {
			drawScaledMovie(canvas);
		} else {
			// Stop previous rendering task
			if (renderTask != null) {
				renderTask.cancel(true);
			}

			// Render next frame
			renderTask = new GifBitmapTask(this);
			renderTask.execute();

			// Draw last rendered frame
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}

	/**
	 * Synchronized on the view, so movie drawing from any other thread is serialized with drawing
	 * here.
	 */
	synchronized final void drawMovie(Canvas canvas, float left, float top) {
		this.movie.draw(canvas, left, top);
	}

	private void drawScaledMovie(Canvas canvas) {
		canvas.save();
		canvas.scale(this.scale, this.scale);
		drawMovie(canvas, this.offsetX, this.offsetY);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces the size the measure specs allowed with the movie dimensions.
		this.setMeasuredDimension(this.movieWidth, this.movieHeight);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		this.movie = null;

		// Set hardware acceleration
		if (android.os.Build.VERSION.SDK_INT > 10) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		super.setImageBitmap(bm);
	}

	public int getMWidth() {
		return movieWidth;
	}

	public int getMHeight() {
		return movieHeight;
	}

	public void setMWidth(int aW) {
		movieWidth = aW;
	}

	public void setMHeight(int aH) {
		movieHeight = aH;
	}

	public void setMovieTime(int time) {
		setMovieCurrentTime(time);
		playing = false;
		invalidate();
	}

	private void setMovieCurrentTime(int time) {
		currentTime = time;
		if (movie != null) {
			// Current time must be within the duration
			if (movie.duration() > 0 && currentTime > movie.duration()) {
				// A time past the duration wraps: with a 1000 ms movie, 2500 becomes 500, and a
				// zero duration skips the wrap.
				currentTime %= movie.duration();
			}
			movie.setTime(currentTime);
		}
	}

	public int getMovieTime() {
		return currentTime;
	}
}
