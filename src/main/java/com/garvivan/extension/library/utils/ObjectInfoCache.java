package com.garvivan.extension.library.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.garvivan.extension.library.broadcast.MessageBroadcast;
import com.garvivan.extension.library.broadcast.ObjectBroadcast;

import java.util.Set;

/**
 * Object info memory cache. This object avoids constantly reading object metadata from the
 * provider db. It also helps identifying objects already handled
 */
public class ObjectInfoCache {

    /**
     * LOG_TAG.
     */
    private static final String LOGTAG = ObjectInfoCache.class.getName();

    /**
     * LRU cache of object info
     */
    private ObjectLRUCache mObjectLRUCache;

    /**
     * Object mappings provider Uri
     */
    private final Uri mProviderUri;

    /**
     * Hit on cache. Migt try to load from provider if needed
     *
     * @param context the activity context
     * @param id      object id
     * @param action  action
     * @return the object bundle if found in the cache or in the provider, <code>null</code> otherwise
     */
    public Bundle get(Context context, String id, String action) {
        Bundle result = null;
        if (id != null && action != null) {
            // CacheKey takes the consumer id first and the mimetype second; the query below binds
            // them in the opposite order to match its selection.
            CacheKey key = new CacheKey(id, action);
            ObjectInfo objectInfo = mObjectLRUCache.get(key);
            // Double-checked lookup: the second get under the lock keeps two threads that miss at
            // the same time from both querying the provider for the same key.
            if (objectInfo == null) {
                synchronized (this) {
                    objectInfo = mObjectLRUCache.get(key);
                    if (objectInfo == null) {
                        Cursor c = context.getContentResolver().query(mProviderUri,
                                null,
                                "message_mimetype=? and consumer_id=?",
                                new String[]{key.mMimetype, key.mConsumerId},
                                null);
                        if (c != null && c.moveToFirst()) {
                            objectInfo = new ObjectInfo();
                            objectInfo.mBundle = new Bundle();
                            // Only the first matching row is used. The provider's extension_id
                            // column is exposed as "object_id".
                            objectInfo.mBundle.putString("object_id", c.getString(c.getColumnIndex("extension_id")));
                            objectInfo.mBundle.putString("action_extra_title", c.getString(c.getColumnIndex("message_title")));
                            objectInfo.mBundle.putString("action_extra_text", c.getString(c.getColumnIndex("message_text")));
                            objectInfo.mError = false;
                        } else {
                            // Misses are cached too, with mError set, so an absent row is not
                            // queried again until this entry is evicted; get returns null for it
                            // meanwhile.
                            objectInfo = new ObjectInfo();
                            objectInfo.mBundle = null;
                            objectInfo.mError = true;
                            Log.w(LOGTAG, "Object not cached in extension " + key.mMimetype + ": " + key.mConsumerId);
                        }
                        mObjectLRUCache.put(key, objectInfo);
                        try {
                            c.close();
                        } catch (Throwable th) {
                        }
                    }
                }
            }
            result = (objectInfo != null && !objectInfo.mError ? objectInfo.mBundle : null);
        }
        return result;
    }

    /**
     * Save in cache.
     * If extensionId is null, maps object to the default plugin
     * If extensionId is set, then sets that plugin to handle the object, and the corresponding plugin must
     * be implemented.
     *
     * @param context the activity context
     * @param action  action
     * @param id      object to save
     * @return uri of the inserted row
     */
    public Uri save(Context context, String id, Uri uri, String action, String extensionId, Bundle objectBundle) {
        // Writes to the provider and drops the memory cache entry for the same key, so the next
        // get reads the saved row.
        ContentValues values = new ContentValues();
        values.put("consumer_id", id);
        if (uri != null) {
            values.put("consumer_uri", uri.toString());
        }
        values.put("message_mimetype", action);
        String title = null;
        if (objectBundle != null && (title = objectBundle.getString("action_extra_title")) != null) {
            values.put("message_title", title);
        }
        String text = null;
        if (objectBundle != null && (text = objectBundle.getString("action_extra_text")) != null) {
            values.put("message_text", text);
        }
        String user = null;
        // Without an extensionId the sender is taken, with one the receiver; when that key is
        // missing, action_extra_user_id is used instead. With no bundle, no user is stored.
        if (objectBundle != null && (user = objectBundle.getString(extensionId == null ? "action_extra_sender" : "action_extra_receiver")) == null) {
            user = objectBundle.getString("action_extra_user_id");
        }
        if (user != null) {
            values.put("message_user", user);
        }
        if (extensionId != null) {
            values.put("extension_id", extensionId);
        }
        Uri result = context.getContentResolver().insert(mProviderUri, values);
        mObjectLRUCache.remove(new CacheKey(id, action));
        return result;
    }

    /**
     * Save in cache.
     *
     * @param context the activity context
     * @param id      object to save
     * @return uri of the inserted row
     */
    public Uri save(Context context, String id, ObjectBroadcast objectBroadcast) {
        ContentValues values = new ContentValues();
        values.put("consumer_id", id);
        values.put("message_mimetype", objectBroadcast.mimetype);
        if (objectBroadcast.title != null) {
            values.put("message_title", objectBroadcast.title);
        }
        if (objectBroadcast.preview != null) {
            values.put("message_text", objectBroadcast.preview);
        }
        if (objectBroadcast.iconId != null) {
            values.put("message_icon", objectBroadcast.iconId);
        }
        // The sender takes precedence; the receiver is stored only when the sender is empty.
        if (objectBroadcast instanceof MessageBroadcast) {
            if (TextUtils.isEmpty(((MessageBroadcast) objectBroadcast).msgSender)) {
                if (!TextUtils.isEmpty(((MessageBroadcast) objectBroadcast).msgReceiver)) {
                    values.put("message_user", ((MessageBroadcast) objectBroadcast).msgReceiver);
                }
            } else {
                values.put("message_user", ((MessageBroadcast) objectBroadcast).msgSender);
            }
        }
        // Exactly one extension id is accepted. The check runs before the insert, so nothing is
        // written when it throws.
        if (objectBroadcast.ids == null || objectBroadcast.ids.length != 1) {
            throw new IllegalArgumentException("Object mapping save cannot handle multiple ids in object broadcast (yet)");
        }
        values.put("extension_id", objectBroadcast.ids[0]);
        Uri result = context.getContentResolver().insert(mProviderUri, values);
        mObjectLRUCache.remove(new CacheKey(id, objectBroadcast.mimetype));
        return result;
    }

    /**
     * Returns the number of provider rows updated. The memory cache entry for the key is dropped,
     * so the next get reads the new object_id.
     */
    public int updateExtensionId(Context context, String id, String action, String extensionId) {
        ContentValues values = new ContentValues();
        values.put("extension_id", extensionId);
        int nb = context.getContentResolver().update(mProviderUri,
                values,
                "consumer_id=? and message_mimetype=?",
                new String[]{id, action});
        mObjectLRUCache.remove(new CacheKey(id, action));
        return nb;
    }

    /**
     * Creates an instance of object info cache.
     *
     * @param size        cache size
     * @param providerUri uri to access
     */
    public ObjectInfoCache(int size, Uri providerUri) {
        // size is a budget in the estimated bytes returned by sizeOf, not an entry count.
        mObjectLRUCache = new ObjectLRUCache(size);
        mProviderUri = providerUri;
    }

    /**
     * Internal LRU cache
     */
    private static class ObjectLRUCache extends LruCache<CacheKey, ObjectInfo> {

        /**
         * Creates an instance of the cache with the given max size
         */
        public ObjectLRUCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(CacheKey key, ObjectInfo objectInfo) {
            // An entry weighs the estimated bytes of its key strings plus its bundle values; a
            // cached miss counts only its key.
            int size = key.sizeOf();
            return (size += (objectInfo == null ? 0 : objectInfo.getSize()));
        }
    }

    private static class CacheKey {
        /**
         * consumer id
         */
        private final String mConsumerId;

        /**
         * mimetype
         */
        private final String mMimetype;

        /**
         * hash code precalculated on creation
         */
        private final int mHashcode;

        /**
         * Creates an instance
         *
         * @param consumerId the consumer id
         * @param mimetype   the mimetype
         */
        public CacheKey(String consumerId, String mimetype) {
            mConsumerId = consumerId;
            mMimetype = mimetype;
            // The hash is taken over the concatenation, so ("ab","c") and ("a","bc") hash alike; a
            // null part contributes "null".
            mHashcode = (mConsumerId + mMimetype).hashCode();
        }

        @Override
        public int hashCode() {
            return mHashcode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CacheKey)) {
                return false;
            }
            CacheKey other = (CacheKey) o;
            return TextUtils.equals(mConsumerId, other.mConsumerId)
                    && TextUtils.equals(mMimetype, other.mMimetype);
        }

        public int sizeOf() {
            int size = (mConsumerId == null ? 0 : ObjectInfo.getSize(mConsumerId));
            size += (mMimetype != null ? ObjectInfo.getSize(mMimetype) : 0);
            return size;
        }
    }

    /**
     * Cached object info
     */
    public static class ObjectInfo {
        /**
         * Object bundle
         */
        public Bundle mBundle;

        /**
         * <code>true</code> when the object was not found in the provider
         */
        public boolean mError;

        /**
         * @return number of bytes retained
         */
        public int getSize() {
            return getSize(mBundle);
        }

        /**
         * Rough byte estimate: two bytes per character of text, four per int, boolean or float,
         * eight per double, two per char, and a flat 100 for any other type. Bundles and arrays
         * are summed recursively; null counts 0. E.g. a bundle with title "Hi" and text "Hello"
         * counts 4 + 10 = 14.
         */
        private static int getSize(Object parameter) {
            int size = 0;
            if (parameter != null) {
                if (parameter instanceof Bundle) {
                    Set<String> names = ((Bundle) parameter).keySet();
                    for (String name : names) {
                        size += getSize(((Bundle) parameter).get(name));
                    }
                } else if (parameter instanceof String) {
                    size += ((String) parameter).length() << 1;
                } else if (parameter instanceof String[]) {
                    for (String value : ((String[]) parameter)) {
                        size += getSize(value);
                    }
                } else if (parameter instanceof CharSequence) {
                    size += ((CharSequence) parameter).length() << 1;
                } else if (parameter instanceof CharSequence[]) {
                    for (CharSequence value : ((CharSequence[]) parameter)) {
                        size += getSize(value);
                    }
                } else if (parameter instanceof Integer) {
                    size += Integer.SIZE / 8;
                } else if (parameter instanceof int[]) {
                    // Each element is boxed and counted by the single-value branch, e.g. an int[3]
                    // counts 12.
                    for (int value : ((int[]) parameter)) {
                        size += getSize(value);
                    }
                } else if (parameter instanceof Boolean) {
                    size += Integer.SIZE / 8;
                } else if (parameter instanceof boolean[]) {
                    for (boolean value : ((boolean[]) parameter)) {
                        size += getSize(value);
                    }
                } else if (parameter instanceof Float) {
                    size += Float.SIZE / 8;
                } else if (parameter instanceof float[]) {
                    for (float value : ((float[]) parameter)) {
                        size += getSize(value);
                    }
                } else if (parameter instanceof Double) {
                    size += Double.SIZE / 8;
                } else if (parameter instanceof double[]) {
                    for (double value : ((double[]) parameter)) {
                        size += getSize(value);
                    }
                } else if (parameter instanceof Character) {
                    size += Character.SIZE / 8;
                } else if (parameter instanceof char[]) {
                    for (char value : ((char[]) parameter)) {
                        size += getSize(value);
                    }
                } else {
                    size += 100;
                    Log.d(LOGTAG, "ObjectInfo size determination found unknown " + parameter.getClass().getName());
                }
            }
            return size;
        }
    }
}
