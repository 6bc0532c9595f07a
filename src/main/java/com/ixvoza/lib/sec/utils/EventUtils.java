package com.ixvoza.lib.sec.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers for decoding queries and building event data maps.
 */
public final class EventUtils {

	private EventUtils() {
	}

	/**
	 * Decode the provided URL encoded query string into a map containing the key/value pairs
	 * 
	 * @param query
	 *            The URL encoded query
	 * @return The map containing the decoded key/value pairs
	 */
	public static Map<String, String> decodeQuery( String query ) {

		final Map<String, String> map = new HashMap<String, String>();

		// Process query if defined
		if ( ( query != null ) && ( query.length() != 0 ) ) {

			// Example: "a=1&b=&c=x=y" gives only {a=1}, because "b=" splits into one part and
			// "c=x=y" into three, and both are dropped.
			final String[] split = query.split( "&" );

			for ( String s : split ) {

				final String[] pair = s.split( "=" );

				// Should only contain a pair
				if ( pair.length == 2 ) {

					try {

						// Decode key and value
						final String key = URLDecoder.decode( pair[0] , "UTF-8" );
						// Malformed percent escapes raise IllegalArgumentException, which is not
						// caught here; a '+' decodes to a space.
						final String value = URLDecoder.decode( pair[1] , "UTF-8" );

						// Only add if defined
						if ( ( key != null ) && ( key.length() > 0 ) && ( value != null ) && ( value.length() > 0 ) ) {

							// If a key repeats, the later pair overwrites the earlier one.
							map.put( key , value );
						}
						else {

							LogUtils.i( "Suppressing invalid query pair [" + key + "][" + value + "] in query [" + query
									+ "]" );
						}
					}
					catch ( UnsupportedEncodingException uee ) {

						LogUtils.i( "Invalid query format [" + query + "]" );
					}
				}
			}
		}

		return map;
	}

	/**
	 * Generate an unique correlation identifier
	 * 
	 * @return The unique correlation id
	 */
	public static String generateCorrelationId() {

		return UUID.randomUUID().toString();
	}

	/**
	 * Add value to data map with given key if value not null
	 * 
	 * @param data
	 *            Data map
	 * @param key
	 *            Key
	 * @param value
	 *            Value
	 */
	public static void add( Map<String, String> data, String key, String value ) {

		if ( value != null ) {

			data.put( key , value );
		}
	}

	/**
	 * Add value to data map with given key if value is not -1L, i.e. value is available
	 * 
	 * @param data
	 *            Data map
	 * @param key
	 *            Key
	 * @param value
	 *            Value
	 */
	public static void add( Map<String, String> data, String key, long value ) {

		// Only -1L marks an unavailable value; 0 and other negative values are still added.
		if ( value != -1L ) {

			data.put( key , String.valueOf( value ) );
		}
	}

	/**
	 * Append data from source into destination map
	 * 
	 * @param dest
	 *            Destination data map
	 * @param prefix
	 *            A prefix string that may be required for keys in source map
	 * @param source
	 *            Data map to append from
	 */
	public static void add( Map<String, String> dest, String prefix, Map<String, String> source ) {

		if ( source != null ) {

			for ( String key : source.keySet() ) {

				// Existing destination keys are overwritten, and a null prefix becomes the text
				// "null" in front of each key.
				dest.put( prefix + key , source.get( key ) );
			}
		}
	}
}
