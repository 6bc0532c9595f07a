package com.ixvoza.lib.sec.utils;

import com.ixvoza.lib.sec.interfaces.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

/** Protocol trace utilities */
public final class ProtocolTraceUtils {

	private ProtocolTraceUtils() {
	}

	/**
	 * Trace HTTP request (disabled)
	 * 
	 * @param httpRequest
	 *            The HTTP request
	 * @param compressed
	 *            The flag indicating whether the content is compressed
	 */
	public static void traceRequest( HttpRequest httpRequest, boolean compressed ) {
	}

	/**
	 * Trace HTTP response
	 * 
	 * @param response
	 *            The HTTP response
	 */
	public static void traceResponse( Response response ) {

		// Log the end of trace
		LogUtils.d( "Request.traceResponse() ### end ###" );
	}

	/**
	 * Trace HTTP entity
	 * 
	 * @param entity
	 *            The HTTP entity
	 * @param compressed
	 *            The flag indicating whether the content is compressed
	 */
	private static void traceHttpEntity( HttpEntity entity, boolean compressed ) {

		if ( entity == null ) {

			LogUtils.d( "--- Payload: Empty" );
		}
		else {

			LogUtils.d( "--- Payload:" );

			InputStream inputStream = null;
			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedReader = null;

			try {

				// Reading the content consumes a stream that may not be repeatable, so tracing an
				// entity before it is sent can leave it empty.
				inputStream = entity.getContent();

				if ( inputStream != null ) {

					// Compressed content is not read; a placeholder line is logged instead.
					if ( compressed ) {

						LogUtils.d( "    [BASE64ENCODEDDATA]" );
					}
					else {

						inputStreamReader = new InputStreamReader( inputStream );
						bufferedReader = new BufferedReader( inputStreamReader );

						String line;

						while ( ( line = bufferedReader.readLine() ) != null ) {

							LogUtils.d( "    " + line );
						}
					}
				}
			}
			catch ( IOException ioe ) {

				LogUtils.e( "Ignoring IOException while printing the request payload" , ioe );
			}
			finally {

				// Each reader and stream is closed in turn; any that was never created is null and
				// skipped.
				CloseUtils.close( bufferedReader );
				CloseUtils.close( inputStreamReader );
				CloseUtils.close( inputStream );
			}
		}
	}

	/**
	 * Trace HTTP headers
	 * 
	 * @param headers
	 *            The HTTP headers
	 */
	public static void traceHeaders( Header[] headers ) {

		LogUtils.d( "--- Headers:" );

		// headers must not be null; an empty array logs only the heading.
		for ( Header header : headers ) {

			LogUtils.d( "    \"" + header.getName() + "\":\"" + header.getValue() + "\"" );
		}
	}
}
