package com.dortatra.wcl;

import java.util.ArrayList;

/**
 * Helper class for mail URIs
 */
public final class MailURIUtils
{
    /**
     * Reads a mailto URI from a string and returns a collection of URI builders.
     * @return Collection of URI builders, or null if parsing gave no result
     */
    public static ArrayList<URI.Builder> parse(String str)
    {
        // parseStr returns URIBuilder items, and each is wrapped in a URI.Builder. A null result
        // is passed on as null, and an empty list gives an empty list.
        ArrayList<URIBuilder> builders = parseStr(str);
        if (builders == null)
            return null;
        ArrayList<URI.Builder> result = new ArrayList<>();
        for(URIBuilder builder : builders)
            result.add(new URI.Builder(builder));
        return result;
    }

    /**
     * Checks if specified URI follows mail URI scheme
     * @return True if mail scheme otherwise false
     */
    public native static boolean isMailURI(
        URI uri
    );

    /**
     * Helper method to check if string is a valid mailto URI
     * @return True if string is a valid mailto URI otherwise false
     */
    public native static boolean isValidMailURI(String str);

    /**
     * Quotes the alias according to Mail rules
     * @return Quoted alias
     */
    public native static String quoteAlias(String str);

    private native static ArrayList<URIBuilder> parseStr(
        String str
    );
}
