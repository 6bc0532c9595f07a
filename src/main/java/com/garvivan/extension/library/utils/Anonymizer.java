/*
 * Replaces user identifiers, either plain strings or URIs, with hex digests of the value joined
 * with the publisher package, the consumer package and a salt, and remembers each mapping so it
 * can be reversed later. anonymize and findOriginalFromAnonymized both reduce the input to the
 * form UriParser.withoutQueryAndFragment returns, look it up in an in-memory LruCache of
 * per-publisher maps, then in the content provider at mProviderUri, and compute a new digest only
 * on a miss. For URIs the authority is hashed and the schema is prefixed, while the query is
 * walked by findUserInQueryStringAndApply. That walker hands each comma-separated value of the
 * configured nested parameters back to anonymize or findOriginalFromAnonymized recursively. New
 * mappings are written to memory and to the provider through cacheIfNewer.
 */
package com.garvivan.extension.library.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Anonymizer {
    /**
     * ANON_PARTS_SEPARATOR joins the parts fed to the digest and forms the schema "anonym:" when a
     * URI has no schema. ANON_SCHEMA_SEPARATOR joins the prefix to an existing schema, so "http"
     * becomes "anonym-http".
     */
    public static final char ANON_PARTS_SEPARATOR = ':';
    public static final char ANON_SCHEMA_SEPARATOR = '-';
    /**
     * Separates several users packed into one nested query parameter value, both when splitting
     * and when rejoining.
     */
    public static final char NESTED_URI_PARS_SEPARATOR = ',';
    public static final String NESTED_URI_PARS_SEPARATOR_STRING = Character.toString(NESTED_URI_PARS_SEPARATOR);

    /**
     * Because sizeOf counts map entries, this caps the total number of mappings across all
     * publishers, not the number of publishers.
     */
    public static final int CACHE_SIZE = 100;
    public static final String DEFAULT_DIGEST = "SHA1";
    public static final String SCHEMA_SUFFIX = "anonym";
    public static final Charset DEFAULT_CHARSET = CharsetHelper.getUtf8Charset();

    /**
     * Query parameter names whose values are treated as comma-separated user lists and rewritten
     * one user at a time.
     */
    private final Collection<String> mNestedUriParametersToAnonymize;
    /**
     * Keyed by publisher package; each map goes from the anonymization key of an original user to
     * the key of its anonymized form.
     */
    private final LruCache<String, HashMap<String, String>> mAnonymizerCache;
    /**
     * Appended last to the digest input, so a different salt yields different digests for the same
     * user.
     */
    private final String mSalt;
    private final String mConsumerPackagename;
    private final Context mContext;
    private final Uri mProviderUri;
    private final String mDigest;
    private boolean mLogsEnabled;

    public Anonymizer(final Context context, final Uri providerUri, final String salt,
                      final Collection<String> nestedUriParametersToAnonymize) {
        this(context, providerUri, salt,
             nestedUriParametersToAnonymize, DEFAULT_DIGEST, false);
    }

    public Anonymizer(final Context context, final Uri providerUri, final String salt,
                      final Collection<String> nestedUriParametersToAnonymize, final String digest, final boolean enableLogs) {
        mProviderUri = providerUri;
        // When the total exceeds CACHE_SIZE, the least recently used publisher's whole map is
        // evicted; the provider still holds its entries.
        mAnonymizerCache = new LruCache<String, HashMap<String, String>>(CACHE_SIZE) {
            @Override
            protected int sizeOf(final String key, final HashMap<String, String> value) {
                return (value == null) ? 0 : value.size();
            }
        };
        mConsumerPackagename = context.getPackageName();
        // A null or empty salt falls back to the consumer package name, so the digest stays
        // deterministic per app.
        mSalt = TextUtils.isEmpty(salt) ? mConsumerPackagename : salt;
        mContext = context;
        mNestedUriParametersToAnonymize = nestedUriParametersToAnonymize;
        // The name is not checked here; an unknown algorithm surfaces as NoSuchAlgorithmException
        // from anonymize.
        mDigest = (digest == null) ? DEFAULT_DIGEST : digest;
        mLogsEnabled = enableLogs;
    }

    /**
     * This method automatically applies the anonymization method on query string.
     *
     * @param uri                    the uri.
     * @param publisherPackageName   the package name of the publisher application.
     * @return the anonymized uri.
     * @throws UnsupportedEncodingException Unsupported Encoding Exception.
     * @throws NoSuchAlgorithmException     Unsupported Algorithm Exception.
     */
    private String anonymizeUri(final UriParser uri, final String publisherPackageName) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {

        if (mLogsEnabled) Log.v(Anonymizer.class.getName(), "Querystring for uri " + uri + " is " + uri.query);
        // Each nested user goes back through anonymize, so nested values are cached and reversible
        // on their own.
        if (!TextUtils.isEmpty(uri.query)) {
            uri.query = findUserInQueryStringAndApply(uri.query, publisherPackageName,
                    new OnUserFoundListener() {
                        @Override
                        public String onUserFound(String user, String publisherPackageName) throws UnsupportedEncodingException, NoSuchAlgorithmException {
                            return anonymize(user, publisherPackageName);
                        }
                    });
        }

        // The authority is replaced by its digest, while path and fragment are left as parsed.
        uri.authority = anonymizeString(uri.authority, publisherPackageName, mConsumerPackagename, mDigest, mSalt);

        // For example, schema "content" becomes "anonym-content", and an empty schema becomes
        // "anonym:".
        if (TextUtils.isEmpty(uri.schema))
            uri.schema = SCHEMA_SUFFIX + ANON_PARTS_SEPARATOR;
        else
            uri.schema = SCHEMA_SUFFIX + ANON_SCHEMA_SEPARATOR + uri.schema;

        return uri.toString();
    }

    /**
     * Lets one query walker either anonymize or de-anonymize nested values, depending on the
     * callback passed.
     */
    private interface OnUserFoundListener {
        String onUserFound(String user, String publisherPackageName) throws UnsupportedEncodingException, NoSuchAlgorithmException;
    }

    /**
     * Splits on UriParser.QUERY_PARS_SEPARATOR_STRING, cuts each part at its first '=', rewrites
     * only the listed nested parameters, and rejoins the parts with '&'. Other parameters are
     * copied verbatim.
     */
    private String findUserInQueryStringAndApply(final String queryString, final String publisherPackageName, final OnUserFoundListener listener) {
        String result = queryString;
        if (queryString != null) {
            LinkedList<Pair<String, String>> params = new LinkedList<Pair<String, String>>();
            String[] pars = queryString.split(UriParser.QUERY_PARS_SEPARATOR_STRING);
            for (String par : pars) {
                int idx = par.indexOf('=');
                // A part with no '=' or a leading '=' (for example "=x") is kept whole as a name
                // with a null value and is written back without '='.
                if (idx > 0)
                    params.add(new Pair<String, String>(par.substring(0, idx), par.substring(idx + 1)));
                else
                    params.add(new Pair<String, String>(par, null));
                if (mLogsEnabled)
                    Log.v(Anonymizer.class.getName(), "Parameter: " + params.getLast().first + " = " + params.getLast().second);
            }
            if (!params.isEmpty()) {
                StringBuilder newRawQuery = new StringBuilder();
                for (Pair<String, String> par : params) {
                    String valToWrite = par.second;

                    // Worked case: "a%2Cb" decodes to "a,b", each user maps to H1 and H2, and
                    // Uri.encode turns "H1,H2" into "H1%2CH2".
                    if (mNestedUriParametersToAnonymize.contains(par.first)) {
                        try {
                            valToWrite = Uri.decode(valToWrite);
                            String[] users = valToWrite.split(NESTED_URI_PARS_SEPARATOR_STRING);
                            if (mLogsEnabled)
                                Log.v(Anonymizer.class.getName(), "Splitting " + valToWrite + " found " + users.length + " user(s)");
                            StringBuilder usersResult = new StringBuilder();
                            for (String user : users) {
                                if (mLogsEnabled)
                                    Log.v(Anonymizer.class.getName(), "Single user " + user + " anonymized from " + par.second + " to " + valToWrite);
                                usersResult.append(listener.onUserFound(user, publisherPackageName));
                                usersResult.append(NESTED_URI_PARS_SEPARATOR);
                                if (mLogsEnabled)
                                    Log.v(Anonymizer.class.getName(), "Single user " + user + " anonymized to " + anonymize(user, publisherPackageName));
                            }
                            // Drops the trailing comma added after the last user.
                            usersResult.deleteCharAt(usersResult.length() - 1);
                            valToWrite = Uri.encode(usersResult.toString());
                            if (mLogsEnabled)
                                Log.v(Anonymizer.class.getName(), "Parameter " + par.first + " anonymized from " + par.second + " to " + valToWrite);
                        } catch (Throwable e) {
                            if (mLogsEnabled)
                                Log.d(Anonymizer.class.getName(), "Error while anonymizing recurrent parameter " + par.first + " from query " + queryString);
                        }
                    }
                    newRawQuery.append(par.first);
                    if (valToWrite != null) {
                        newRawQuery.append('=');
                        newRawQuery.append(valToWrite);
                    }
                    newRawQuery.append('&');
                }
                // Drops the trailing '&' added after the last parameter.
                newRawQuery.deleteCharAt(newRawQuery.length() - 1);
                result = newRawQuery.toString();
            }
        }
        return result;
    }

    /**
     * The digest input is "string:publisher:consumer:salt" in UTF-8, e.g. "alice:p:c:s". The same
     * inputs always give the same hex output, which keeps memory and provider entries consistent.
     */
    private static String anonymizeString(final String string, final String publisherPackageName, final String consumerPackageName, final String digestAlgorithm, final String salt)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
        byte[] bytes = (string + ANON_PARTS_SEPARATOR + publisherPackageName + ANON_PARTS_SEPARATOR + consumerPackageName
                + ANON_PARTS_SEPARATOR + salt).getBytes(DEFAULT_CHARSET);
        digest.update(bytes, 0, bytes.length);
        return HexUtils.bytesToHex(digest.digest());
    }

    /**
     * Anonymize user.
     *
     * @param user                    remote user
     * @param publisherPackageName    publisher pkg name.
     * @return the anonymized remote user.
     * @throws UnsupportedEncodingException Unsupported Encoding Exception.
     * @throws NoSuchAlgorithmException     Unsupported Algorithm Exception.
     */
    public final String anonymize(final String user, final String publisherPackageName) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Keying by the query-free form lets URIs that differ only in query or fragment share one
        // cached base.
        String result, anonymizationPart = getAnonymizationKey(user);
        String anonResult;
        Pair<String, String> anonymized = getFromCache(publisherPackageName, anonymizationPart, null);
        if (anonymized == null) {
            try {
                // Input that fails to parse or to anonymize as a URI drops to the catch, where the
                // key is hashed as a plain string.
                UriParser toAnon = UriParser.parse(user);
                result = anonymizeUri(toAnon, publisherPackageName);
                // The stored value is the anonymized URI reduced to its key, so later cache hits
                // must rebuild the query themselves.
                anonResult = getAnonymizationKey(result);
            } catch (Throwable th) {
                //Not an uri, consider just the string
                result = anonymizeString(anonymizationPart, publisherPackageName, mConsumerPackagename, mDigest, mSalt);
                anonResult = result;
            }
            if (result != null)
                cacheIfNewer(publisherPackageName, anonymizationPart, anonResult, true);
        } else {
            // A cache hit only carries the base. When the original has a query, that query is
            // re-walked, with nested users anonymized, and the fragment is copied from the
            // original. When it has no query, the cached value is returned as is.
            result = anonymized.second;
            //Query string and fragment need to be reassigned
            try {
                UriParser original = UriParser.parse(user);
                UriParser anon = UriParser.parse(result);
                if (original.query != null) {
                    anon.query = findUserInQueryStringAndApply(original.query, publisherPackageName, new OnUserFoundListener() {
                        @Override
                        public String onUserFound(String user, String publisherPackageName) throws UnsupportedEncodingException, NoSuchAlgorithmException {
                            return anonymize(user, publisherPackageName);
                        }
                    });
                    anon.fragment = original.fragment;
                    result = anon.toString();
                }
            } catch (Throwable th) {
            }
        }
        if (mLogsEnabled) Log.d(Anonymizer.class.getName(), "User " + user + " (" + publisherPackageName + ") anonymized to : " + result);
        return result;
    }

    /**
     * Removing and re-putting the map makes LruCache recompute its size through sizeOf and mark
     * the publisher as recently used. The method is synchronized with getFromCache, so the
     * remove–put pair is not interleaved.
     */
    private synchronized void cacheIfNewer(final String publisherPackageName, final String original, final String anonymized, final boolean cacheOnDiskAsWell) {
        String cached = null;
        HashMap<String, String> cache = mAnonymizerCache.remove(publisherPackageName);
        if (cache == null) {
            cache = new HashMap<String, String>();
        } else {
            cached = cache.get(original);
        }
        //Avoid Overwriting
        if (TextUtils.isEmpty(cached)) {
            // False when the entry came from the provider, so it is not written back.
            if (cacheOnDiskAsWell)
                saveOnDiskCache(publisherPackageName, original, anonymized);
            cache.put(original, anonymized);
        }
        mAnonymizerCache.put(publisherPackageName, cache);
    }

    /**
     * Retrieve a cached original/anonymized pair, looking in memory first and then in the DB.
     *
     * @param publisherPackageName publisher pkg name
     * @param original             the original string, or null to look up by anonymized string
     * @param anonymized           the anonymized string, used when original is null
     * @return the pair found or NULL if not found.
     */
    private synchronized Pair<String, String> getFromCache(final String publisherPackageName, final String original, final String anonymized) {
        Pair<String, String> result = null;
        HashMap<String, String> cache = mAnonymizerCache.get(publisherPackageName);
        if (cache != null) {
            if (original == null) {
                //Look for ORIGINAL from ANONYMOUS
                if (anonymized != null) {
                    for (Map.Entry<String, String> cur : cache.entrySet()) {
                        if (anonymized.equals(cur.getValue())) {
                            result = new Pair<String, String>(cur.getKey(), anonymized);
                            break;
                        }
                    }
                }
            } else {
                String value = cache.get(original);
                if (value != null) {
                    result = new Pair<String, String>(anonymized, value);
                }
            }
        }
        // On a memory miss the provider is consulted, and any hit is copied into memory only.
        if (result == null) {
            //Go through DB
            result = getFromDiskCache(publisherPackageName, original, anonymized);
            if (result != null)
                cacheIfNewer(publisherPackageName, result.first, result.second, false);
        }
        return result;
    }

    /**
     * Retrieve a original/anonymized pair from DB.
     *
     * @param publisherPackageName publisher pkg name
     * @param original             the original string, or null to look up by anonymized string
     * @param anonymized           the anonymized string, used when original is null
     * @return the pair found or NULL if not found.
     */

    private Pair<String, String> getFromDiskCache(final String publisherPackageName, final String original, final String anonymized) {
        Pair<String, String> result = null;
        Cursor cursor = null;
        String toLookfor = null;
        String ret = null;
        try {
            if (original == null) {
                //Look for ORIGINAL from ANONYMOUS
                cursor = mContext.getContentResolver().query(
                        mProviderUri,
                        null,
                        "anon_ext_package_name=? AND anon_result=?",
                        new String[]{publisherPackageName, anonymized}, null);
                toLookfor = "anon_user";
            } else {
                //Look for ANONYMOUS from ORIGINAL
                cursor = mContext.getContentResolver().query(
                        mProviderUri,
                        null,
                        "anon_ext_package_name=? AND anon_user=?",
                        new String[]{publisherPackageName, original}, null);
                toLookfor = "anon_result";
            }
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getString(cursor.getColumnIndex(toLookfor));
                if (ret != null) {
                    if (original != null) {
                        result = new Pair<String, String>(original, ret);
                    } else {
                        result = new Pair<String, String>(ret, anonymized);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (final Throwable ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Save user into cache db.
     *
     * @param publisherPackageName publisher pkg name
     * @param key                  Not anonymized user to be saved.
     * @param value                Anonymized user to be saved.
     */
    private void saveOnDiskCache(final String publisherPackageName, final String key, final String value) {
        final ContentValues values = new ContentValues();
        values.put("anon_result", value);

        int update = mContext.getContentResolver().update(mProviderUri, values, "anon_ext_package_name=? AND "
                + "anon_user=?", new String[]{publisherPackageName, key});

        if (update <= 0) {
            // The key columns are added only for the insert, because the update's selection
            // already fixes them.
            values.put("anon_ext_package_name", publisherPackageName);
            values.put("anon_user", key);
            mContext.getContentResolver().insert(mProviderUri, values);
        }
    }

    /**
     * Only IllegalArgumentException from parsing is treated as "not a URI" and returns the input
     * unchanged; other exceptions propagate.
     */
    private static String getAnonymizationKey(String uriString) {
        String result;
        try {
            UriParser original = UriParser.parse(uriString);
            result = original.withoutQueryAndFragment();
        } catch (IllegalArgumentException ex) {
            result = uriString;
        }
        return result;
    }

    /**
     * On a miss the anonymized input itself serves as the base. Its query is then walked with this
     * method as the callback, so nested users are reversed recursively, and its fragment is copied
     * over. Input that does not parse as a URI returns just the base.
     */
    public String findOriginalFromAnonymized(String anonymizedUser, final String publisherPackageName) {
        String result, anonymizationKey = getAnonymizationKey(anonymizedUser);
        Pair<String, String> original = getFromCache(publisherPackageName, null, anonymizationKey);
        if (original == null) {
            result = anonymizedUser;
        } else {
            result = original.first;
        }
        try {
            UriParser uriOriginal = UriParser.parse(result);
            UriParser uriAnon = UriParser.parse(anonymizedUser);
            if (uriAnon.query != null) {
                uriOriginal.query = findUserInQueryStringAndApply(uriAnon.query, publisherPackageName, new OnUserFoundListener() {
                    @Override
                    public String onUserFound(String user, String publisherPackageName) throws UnsupportedEncodingException, NoSuchAlgorithmException {
                        return findOriginalFromAnonymized(user, publisherPackageName);
                    }
                });
                uriOriginal.fragment = uriAnon.fragment;
                result = uriOriginal.toString();
            }
        } catch (Throwable th) {
            //Not an uri
        }
        if (mLogsEnabled) Log.d(Anonymizer.class.getName(), "Anonymized User " + anonymizedUser + " (" + publisherPackageName + ") deanonymized to : " + result);
        return result;
    }

    public boolean isLogsEnabled() {
        return mLogsEnabled;
    }

    public void setLogsEnabled(final boolean enabled) {
        this.mLogsEnabled = enabled;
    }
}
