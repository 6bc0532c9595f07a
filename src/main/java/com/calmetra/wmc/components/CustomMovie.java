/*
 * Wraps an Android Movie so every query and draw first checks for a missing movie, giving -1 for
 * size, duration and time, false for opacity and setTime, and drawing nothing. The decode
 * factories return null when the platform decoder yields no movie, so callers must check their
 * result.
 */
package com.calmetra.wmc.components;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import java.io.InputStream;

/**
 * Null-safe wrapper around <code>Movie</code>
 *
 */
public class CustomMovie {

	private Movie mMovie;
	/**
	 * Last value given to setTime, starting at 0.
	 */
	private int mCurrentTime;

	private CustomMovie(Movie movie) {
		mMovie = movie;
	}

	public int width() {
		return (mMovie == null) ? -1 : mMovie.width();
	}

	public int height() {
		return (mMovie == null) ? -1 : mMovie.height();
	}

	public boolean isOpaque() {
		return (mMovie == null) ? false : mMovie.isOpaque();
	}

	public int duration() {
		return (mMovie == null) ? -1 : mMovie.duration();
	}

	public boolean setTime(int relativeMilliseconds) {
		if (mMovie == null) {
			return false;
		}
		// Stored before delegating, so setTime(1500) makes getTime return 1500 even when
		// Movie.setTime returns false.
		mCurrentTime = relativeMilliseconds;
		return mMovie.setTime(relativeMilliseconds);
	}

	public int getTime() {
		return (mMovie == null) ? -1 : mCurrentTime;
	}

	public void draw(Canvas canvas, float x, float y, Paint paint) {
		if (mMovie != null) {
			mMovie.draw(canvas, x, y, paint);
		}
	}

	public void draw(Canvas canvas, float x, float y) {
		if (mMovie != null) {
			mMovie.draw(canvas, x, y);
		}
	}

	public static CustomMovie decodeStream(InputStream is) {
		Movie movie = Movie.decodeStream(is);
		return (movie != null) ? new CustomMovie(movie) : null;
	}

	public static CustomMovie decodeByteArray(byte[] data, int offset, int length) {
		Movie movie = Movie.decodeByteArray(data, offset, length);
		return (movie != null) ? new CustomMovie(movie) : null;
	}

	public static CustomMovie decodeFile(String pathName) {
		Movie movie = Movie.decodeFile(pathName);
		return (movie != null) ? new CustomMovie(movie) : null;
	}
}
