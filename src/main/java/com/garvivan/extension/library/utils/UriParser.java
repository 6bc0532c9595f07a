package com.garvivan.extension.library.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * {@link Uri} alternative in case {@link Uri} is not accepted.
 */
final class UriParser {

    /**
     * Separator character for the schema part.
     */
    public static final char SCHEMA_SEPARATOR = ':';

    /**
     * Separator character for the query part.
     */
    public static final char QUERY_SEPARATOR = '?';

    /**
     * Separator character for the query pars part.
     */
    public static final char QUERY_PARS_SEPARATOR = '&';

    /**
     * Separator character for the query pars part.
     */
    public static final String QUERY_PARS_SEPARATOR_STRING = Character.toString(QUERY_PARS_SEPARATOR);

    /**
     * Separator character between a query parameter and its value.
     */
    public static final char QUERY_PARS_VALUE_SEPARATOR = '=';

    /**
     * Separator character for the fragment part.
     */
    public static final char FRAGMENT_SEPARATOR = '#';

    /**
     * Schema of the uri
     */
    public String schema;

    /**
     * Authority part of the uri (everything between the schema and the query)
     */
    public String authority;

    /**
     * Query string of the uri
     */
    public String query;

    /**
     * Fragment string of the uri
     */
    public String fragment;

    /**
     * Creates and empty instance
     */
    public UriParser() {
    }

    /**
     * Creates an instance with the received parameters
     *
     * @param schema    the schema
     * @param authority the authority part
     * @param query     the query string
     * @param fragment  the fragment string
     */
    public UriParser(String schema, String authority, String query, String fragment) {
        this.schema = schema;
        this.authority = authority;
        this.query = query;
        this.fragment = fragment;
    }

    /**
     * @return {@code true} when the class is "empty"
     */
    public boolean isNull() {
        return schema == null && authority == null && query == null && fragment == null;
    }

    /**
     * @return Uri without query and fragment parts, <code>null</code> if none
     */
    public String withoutQueryAndFragment() {
        if (isNull())
            return null;
        StringBuilder builder = new StringBuilder();
        withoutQueryAndFragment(builder);
        return builder.toString();
    }

    /**
     * @param builder to concatenate schema and authority
     */
    public void withoutQueryAndFragment(StringBuilder builder) {
        if (schema != null) {
            builder.append(schema);
            builder.append(SCHEMA_SEPARATOR);
        }
        if (authority != null) {
            builder.append(authority);
        }
    }

    /**
     * @return Query and fragment, <code>null</code> if none
     */
    public String onlyQueryAndFragment() {
        if (isNull())
            return null;
        StringBuilder builder = new StringBuilder();
        onlyQueryAndFragment(builder);
        return builder.toString();
    }

    /**
     * @param builder to concatenate query and fragment if found
     */
    public void onlyQueryAndFragment(StringBuilder builder) {
        // The query is appended with its '?', as in toString.
        if (query != null) {
            builder.append(QUERY_SEPARATOR);
            builder.append(query);
        }
        if (fragment != null) {
            builder.append(FRAGMENT_SEPARATOR);
            builder.append(fragment);
        }
    }

    @Override
    public String toString() {
        // Returns null, not an empty string, for an empty instance.
        if (isNull())
            return null;
        StringBuilder builder = new StringBuilder();
        withoutQueryAndFragment(builder);
        if (query != null) {
            builder.append(QUERY_SEPARATOR);
            builder.append(query);
        }
        if (fragment != null) {
            builder.append(FRAGMENT_SEPARATOR);
            builder.append(fragment);
        }
        return builder.toString();
    }

    /**
     * Transforms the received string into an {@link UriParser} instance
     *
     * @param uriString String to transform into {@link UriParser}
     * @return the corresponding uri parser instance
     */
    public static UriParser parse(String uriString) {
        UriParser uri;
        // uriString must be non-null.
        int pos = uriString.indexOf(UriParser.SCHEMA_SEPARATOR);
        // A missing, leading or trailing colon is rejected unless URL-decoding changes the string;
        // the decoded form is then parsed again, e.g. "tel%3A123" becomes "tel:123". Decoding
        // repeats for as long as it keeps changing the string.
        if (pos <= 0 || pos >= uriString.length() - 1) {
            String decoded = Uri.decode(uriString);
            if (decoded.equalsIgnoreCase(uriString)) {
                throw new IllegalArgumentException("Invalid uri " + uriString);
            }
            uri = UriParser.parse(decoded);
        } else {
            uri = new UriParser();
            String parcial = uriString.substring(pos + 1);
            uri.schema = uriString.substring(0, pos);
            // The fragment is split off before the query, so "a:b?c#d" yields authority b, query c
            // and fragment d.
            pos = parcial.indexOf(UriParser.FRAGMENT_SEPARATOR);
            // pos > 0 means a '#' or '?' right after the colon is not taken as a separator; "a:?x"
            // gives authority "?x".
            if (pos > 0) {
                uri.fragment = parcial.substring(pos + 1);
                parcial = parcial.substring(0, pos);
            }
            pos = parcial.indexOf(UriParser.QUERY_SEPARATOR);
            if (pos > 0) {
                uri.query = parcial.substring(pos + 1);
                uri.authority = parcial.substring(0, pos);
            } else {
                uri.authority = parcial;
            }
            if (TextUtils.isEmpty(uri.authority)) {
                throw new IllegalArgumentException("Invalid uri " + uriString);
            }
        }
        return uri;
    }
}
