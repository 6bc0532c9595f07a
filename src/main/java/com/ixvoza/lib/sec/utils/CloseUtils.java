package com.ixvoza.lib.sec.utils;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/** Closing utilities */
public final class CloseUtils {

	private CloseUtils() {
	}

	/**
	 * Closes the cursor
	 * 
	 * @param cursor
	 *            The cursor to close
	 */
	public static void close( Cursor cursor ) {

		// Each overload accepts null, so callers can close in a finally block without checking
		// whether the resource was ever opened.
		if ( cursor != null ) {

			cursor.close();
		}
	}

	/**
	 * Closes the print writer
	 * 
	 * @param writer
	 *            The print writer to close
	 */
	public static void close( PrintWriter writer ) {

		if ( writer != null ) {

			writer.close();
		}
	}

	/**
	 * Closes the buffered reader
	 * 
	 * @param reader
	 *            The buffered reader to close
	 */
	public static void close( BufferedReader reader ) {

		if ( reader != null ) {

			// An IOException on close is swallowed, so the caller gets no signal that closing
			// failed.
			try {

				reader.close();
			}
			catch ( IOException ioe ) {

			}
		}
	}

	/**
	 * Closes the input stream
	 * 
	 * @param stream
	 *            The input stream to close
	 */
	public static void close( InputStream stream ) {

		if ( stream != null ) {

			try {

				stream.close();
			}
			catch ( IOException ioe ) {

			}
		}
	}

	/**
	 * Closes the input stream reader
	 * 
	 * @param streamReader
	 *            The input stream reader to close
	 */
	public static void close( InputStreamReader streamReader ) {

		if ( streamReader != null ) {

			try {

				streamReader.close();
			}
			catch ( IOException ioe ) {

			}
		}
	}
}
