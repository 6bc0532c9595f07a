package com.ixvoza.lib.sec.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helper class
 *
 */
public final class JsonUtils
{
    /**
     * Constructor
     */
    private JsonUtils()
    {
        // Utility class, not instantiable.
    }

    /**
     * Map of key/value pairs to JSON string of key/value pairs
     *
     * @param keyValues key/value to convert to JSON string
     * @return the JSON string
     */
    public static String mapToJsonString(final Map<String, String> keyValues)
    {
        // Unlike mapToJsonObject, this method has no null check on keyValues.
        final JSONObject json = new JSONObject(keyValues);
        return json.toString();
    }

    /**
     * Get a map from a JSON string of key/value pairs
     *
     * @param jsonString JSON string to convert to a map
     * @return the map containing the key/value pairs
     */
    public static Map<String, String> jsonStringToMap(final String jsonString)
    {
        Map<String, String> map;
        try
        {
            final JSONObject object = new JSONObject(jsonString);
            final Iterator<?> iterator = object.keys();
            map = new HashMap<>();
            while (iterator.hasNext())
            {
                // JSONObject keys are strings, so this cast holds.
                final String key = (String)iterator.next();
                // getString returns non-string values, such as numbers or booleans, as their text
                // form.
                final String value = object.getString(key);
                map.put(key, value);
            }
        }
        catch (JSONException exception)
        {
            LogUtils.e("Failed to parse JSON string [" + jsonString + "]", exception);
            // On a parse failure the method returns an empty map, never null, and discards any
            // entries already read.
            map = new HashMap<>();
        }

        return map;
    }

    /**
     * Map of key/value pairs to JSONObject string of key/value pairs
     *
     * @param keyValues key/value to convert to JSONObject
     * @return the JSON object
     */
    public static JSONObject mapToJsonObject(final Map<String, String> keyValues)
    {
        if (keyValues == null)
        {
            throw new IllegalArgumentException("Key/value must not be NULL");
        }
        else
        {
            return new JSONObject(keyValues);
        }
    }

    /**
     * Return the value of the HREF field in the links JSON object for the key specified. If the key isn't found return
     * null
     *
     * @param links links JSON objects containing the keys listed in the JSON format described in the API
     * @param key key identifying the link the HREF of which we want to retrieve
     * @return the href for the key, or null if the key isn't found in the JSON object
     */
    public static String getHref(final JSONObject links, final String key)
    {
        String href = null;
        try
        {
            // A missing key, a key that does not hold an object, and a missing "href" field all
            // throw JSONException and end as null. A blank href is also treated as not found.
            href = links.getJSONObject(key).getString("href");
            if (href == null || href.trim().equals(""))
            {
                href = null;
            }
        }
        catch (JSONException e)
        {
            LogUtils.i("Unable to find the HREF of key [" + key + "]");
        }

        return href;
    }
}
