/*
 * Keeps contact photos in memory in six LRU caches. They hold small avatars, high-resolution
 * avatars, background-removed avatars, default avatars rendered per background color, initials
 * images keyed by username, and Namek avatars. Each cache is bounded by a share of the app's
 * memory class and measured by bitmap size, and onLowMemory empties all six. A set of contact ids
 * known to have no avatar is shared by add, get and contains, so those contacts resolve to the
 * default photo without another load. Default and initials images are rendered on first request
 * and then served from their caches.
 */
package com.calmetra.wmc.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.TypedValue;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.LowMemoryListener;
import com.calmetra.wmc.namek.NamekContactsManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.AppUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactPhotoManager implements LowMemoryListener {

    private static final String TAG = "ContactPhotoManager";

    // Memory cache, used to cache contact avatars
    private LruCache<Long, ContactPhotoBitmap> memoryCache;
    // HighRes memory cache
    private LruCache<Long, ContactPhotoBitmap> highResCache;
    private LruCache<Long, ContactPhotoBitmap> bannerCache;
    /**
     * Keyed by background color. Each entry is the default avatar rendered on that color.
     */
    private LruCache<Integer, ContactPhotoBitmap> defaultCache;

    /**
     * Keyed by the username taken from a URI. Holds rendered initials images.
     */
    private LruCache<String, ContactPhotoBitmap> initialsCache;

    // Cache used to store namek avatars
    private LruCache<String, ContactPhotoBitmap> namekCache;

    // Default photo for contacts without avatar
    private Bitmap defaultAvatar;
    private Bitmap highResDefaultPhoto;
    /**
     * Resource id of the last decoded default avatar. Starting at -1 makes the first
     * refreshDefaultPhotos call decode the theme's drawable.
     */
    private int defaultAvatarResId = -1;
    private int attributeResId = -1;

    // Set of ContactIds without avatar
    private Set<Long> missingIds;

    public ContactPhotoManager(Context context) {
        // Registered here so that onLowMemory can empty every cache when memory runs short.
        WmcCommonApplication.getWmcApplication().subscribeMemoryStateListener(this);

        int maxMemory = AppUtils.getMemClass(context);

        // Limits are in bytes, with the memory class treated as megabytes. For example, a class of
        // 64 gives 8,388,608 bytes (8 MB) for the avatar and initials caches and 4,194,304 bytes
        // (4 MB) for each of the other four.
        int cacheSize = 1024 * 1024 * maxMemory / 8;
        int gigaCacheSize = 1024 * 1024 * maxMemory / 16;
        int sparkCacheSize = 1024 * 1024 * maxMemory / 16;
        int defaultCacheSize = 1024 * 1024 * maxMemory / 16;

        Logger.info(TAG, "Initializing photo caches. Avatar cache: " + cacheSize + " bytes; HighRes cache: " + gigaCacheSize + " bytes");

        // sizeOf counts each entry by its bitmap size, so each limit is a total of those sizes,
        // not a number of entries.
        memoryCache = new LruCache<Long, ContactPhotoBitmap>(cacheSize) {
            @Override
            protected int sizeOf(final Long key, final ContactPhotoBitmap bitmap) {
                return bitmap.getBitmapSize();
            }
        };

        highResCache = new LruCache<Long, ContactPhotoBitmap>(gigaCacheSize) {
            @Override
            protected int sizeOf(final Long key, final ContactPhotoBitmap bitmap) {
                return bitmap.getBitmapSize();
            }
        };

        bannerCache = new LruCache<Long, ContactPhotoBitmap>(sparkCacheSize) {
            @Override
            protected int sizeOf(final Long key, final ContactPhotoBitmap bitmap) {
                return bitmap.getBitmapSize();
            }
        };

        defaultCache = new LruCache<Integer, ContactPhotoBitmap>(defaultCacheSize) {
            @Override
            protected int sizeOf(final Integer key, final ContactPhotoBitmap bitmap) {
                return bitmap.getBitmapSize();
            }
        };

        initialsCache = new LruCache<String, ContactPhotoBitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, ContactPhotoBitmap value) {
                return value.getBitmapSize();
            }
        };

        namekCache = new LruCache<String, ContactPhotoBitmap>(defaultCacheSize) {
            @Override
            protected int sizeOf(String key, ContactPhotoBitmap value) {
                return value.getBitmapSize();
            }
        };

        // Decoded once here from the attribute's resource. refreshDefaultPhotos replaces it when
        // the theme points to a different drawable.
        defaultAvatar = BitmapFactory.decodeResource(context.getResources(),
                WmcApplication.getAttributeId(R.attr.drawableDefaultContactAvatar));

        missingIds = new HashSet<>();
    }

    public void addDefaultPhoto(int backgroundColor, Bitmap bitmap) {
        // Keeps the first image stored for each color; later calls for the same color are ignored
        // while that entry stays cached. A null bitmap is never stored.
        if (bitmap != null && defaultCache.get(backgroundColor) == null) {
            defaultCache.put(backgroundColor, new ContactPhotoBitmap(bitmap, true));
        }
    }

    public void addInitialPhoto(String key, Bitmap bitmap) {
        if (bitmap != null && initialsCache.get(key) == null) {
            initialsCache.put(key, new ContactPhotoBitmap(bitmap, true));
        }
    }

    public ContactPhotoBitmap getDefaultRenderedPhoto(int backgroundColor) {
        ContactPhotoBitmap image = defaultCache.get(backgroundColor);

        if (image == null) {
            // Not in cache, gather again and put in cache
            addDefaultPhoto(backgroundColor, ChatUtils.getRenderedDefaultPhoto(defaultAvatar, backgroundColor));
            image = defaultCache.get(backgroundColor);
        }

        return image;
    }

    public ContactPhotoBitmap getInitialsPhotoRendered(URI number, int backgroundColor) {
        ContactPhotoBitmap photoBitmap = null;
        // Check the number
        if (number != null) {
            String key = number.getUsername();

            // Keyed by username only, so a number keeps the image first rendered for it, whatever
            // backgroundColor a later call passes.
            photoBitmap = initialsCache.get(key);

            if (photoBitmap == null) {
                // Launch initials load
                // If not in cache load it
                loadInitialsPhoto(key, backgroundColor);
                // The bitmap is now stored on cache
                photoBitmap = initialsCache.get(key);
            }
        }

        // Null when number is null or when loadInitialsPhoto stored nothing, e.g. for a valid
        // phone number with no matching cached contact.
        return photoBitmap;
    }

    /**
     * If the contact photo does not exist in cache, it will generate an initials photo
     * on the given background color.
     *
     * @param key The key that identifies the photo.
     */
    private void loadInitialsPhoto(String key, int backgroundColor) {
        List<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(key);

        if (contacts != null && contacts.size() > 0) {
            // When several cached contacts share the number, only the first one is used. For a key
            // with no contact that is not a valid number, the else branch renders its first
            // character instead, e.g. "alice" becomes "A".
            Contact contact = contacts.get(0);
            String initials = ContactUtils.getContactInitials(contact.getFirstName(), contact.getSurname());

            if (!TextUtils.isEmpty(initials)) {
                // Initials are upper-cased before rendering. Empty initials store nothing.
                addInitialPhoto(key, ChatUtils.getRenderedInitialsPhoto(initials.toUpperCase(), backgroundColor));
            }
        } else if (!TextUtils.isEmpty(key) && !PhoneNumberUtils.isValidNumber(key)) {
            // Contact was not found and it isn't something like a phone-number
            // So generate just like android does.
            addInitialPhoto(key, ChatUtils
                    .getRenderedInitialsPhoto(("" + key.charAt(0)).toUpperCase(), backgroundColor));
        }
    }


    public void add(final long contactID, final ContactPhotoBitmap image,
                    final boolean highRes, final boolean removeBackground) {
        // A null avatar means the contact has none, so the id is recorded in missingIds. Only the
        // cache chosen by the flags loses its entry, and only when that entry holds a real avatar.
        if (image.getAvatar() == null) {
            // If the contact does not have avatar we won't save it
            missingIds.add(contactID);
            if (removeBackground) {
                final ContactPhotoBitmap image2 = bannerCache.get(contactID);
                if (image2 != null && image2.getAvatar() != null) {
                    bannerCache.remove(contactID);
                }
            } else if (!highRes) {
                final ContactPhotoBitmap image2 = memoryCache.get(contactID);
                if (image2 != null && image2.getAvatar() != null) {
                    memoryCache.remove(contactID);
                }
            } else {
                final ContactPhotoBitmap image2 = highResCache.get(contactID);
                if (image2 != null && image2.getAvatar() != null) {
                    highResCache.remove(contactID);
                }
            }
        } else {
            // A real avatar clears the no-avatar mark, so get and contains consult the caches
            // again for this id.
            missingIds.remove(contactID);

            // The background-removed entry is dropped for every new avatar, whichever cache
            // receives it. removeBackground takes precedence over highRes, so removeBackground
            // true with highRes true stores into bannerCache.
            bannerCache.remove(contactID);
            if (removeBackground) {
                bannerCache.put(contactID, image);
            } else if (!highRes) {
                memoryCache.put(contactID, image);
            } else {
                highResCache.put(contactID, image);
            }
        }
    }

    public ContactPhotoBitmap get(final long contactID, final boolean highRes,
                                  final boolean removeBackground) {
        ContactPhotoBitmap image = null;
        // The no-avatar mark is checked first. A marked id gets a new default wrapper at the
        // requested resolution even if a cache entry remains.
        if (missingIds.contains(contactID)) {
            // If the contact does not have avatar, we will use default photo
            image = getDefaultPhoto(highRes);
        } else if (removeBackground) {
            if (bannerCache.get(contactID) != null) {
                image = bannerCache.get(contactID);
            }
        } else if (!highRes) {
            if (memoryCache.get(contactID) != null) {
                image = memoryCache.get(contactID);
            }
        } else {
            if (highResCache.get(contactID) != null) {
                image = highResCache.get(contactID);
            }
        }

        return image;
    }

    public void refreshDefaultPhotos(Context context) {
        TypedValue typedValue = new TypedValue();
        // Retrieve photo resource id only if different from last one
        context.getTheme().resolveAttribute(R.attr.drawableDefaultContactAvatar, typedValue, true);

        // Decodes only when the theme's resource id differs from the last one decoded, so repeated
        // calls under one theme reuse the bitmap.
        if (typedValue.resourceId != defaultAvatarResId) {
            defaultAvatarResId = typedValue.resourceId;
            defaultAvatar = BitmapFactory.decodeResource(context.getResources(), typedValue.resourceId);
        }
    }

    public ContactPhotoBitmap getDefaultPhoto(boolean highRes) {
        // Builds a new wrapper on each call; the wrapper is not cached.
        return new ContactPhotoBitmap(highRes ? highResDefaultPhoto : defaultAvatar, true);
    }

    public boolean contains(long contactID, final boolean highRes, final boolean removeBackground) {
        // Starts true because an id marked as having no avatar counts as cached; get then answers
        // it with the default photo.
        boolean inCache = true;
        // Check if the contact is not missing from memory
        try {
            if (missingIds.contains(contactID)) {
                return inCache;
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Unable to check key (contains)");
        }

        ContactPhotoBitmap image;
        if (removeBackground) {
            image = bannerCache.get(contactID);
        } else if (highRes) {
            image = highResCache.get(contactID);
        } else {
            image = memoryCache.get(contactID);
        }

        // There is cache entry with id=contactID
        if (image == null || image.getAvatar() == null) {
            inCache = false;
        }

        return inCache;
    }

    public void reloadInitialsPhotosCache() {
        // Only the initials cache is cleared. The next getInitialsPhotoRendered call renders and
        // stores the image again.
        if (initialsCache != null)
            initialsCache.evictAll();
    }

    @Override
    public void onLowMemory() {
        // Cleaning caches
        if (initialsCache != null) {
            // The logged figure is size() before eviction, which here is the sum of the sizeOf
            // values. Each cache is emptied in full.
            Logger.info(TAG, "Cleaning contact photos (initials) cache: " + initialsCache.size() + " bytes will be released");
            initialsCache.evictAll();
            Logger.debug(TAG, "onLowMemory: " + initialsCache.toString());
        }

        if (memoryCache != null) {
            Logger.info(TAG, "Cleaning contact photos (memory) cache: " + memoryCache.size() + " bytes will be released");
            memoryCache.evictAll();
            Logger.debug(TAG, "onLowMemory: " + memoryCache.toString());
        }

        if (highResCache != null) {
            Logger.info(TAG, "Cleaning contact photos (high res) cache: " + highResCache.size() + " bytes will be released");
            highResCache.evictAll();
            Logger.debug(TAG, "onLowMemory: " + highResCache.toString());
        }

        if (bannerCache != null) {
            Logger.info(TAG, "Cleaning contact photos (banner) cache: " + bannerCache.size() + " bytes will be released");
            bannerCache.evictAll();
            Logger.debug(TAG, "onLowMemory: " + bannerCache.toString());
        }

        if (defaultCache != null) {
            Logger.info(TAG, "Cleaning contact photos (default) cache: " + defaultCache.size() + " bytes will be released");
            defaultCache.evictAll();
            Logger.debug(TAG, "onLowMemory: " + defaultCache.toString());
        }

        if (namekCache != null) {
            Logger.info(TAG, "Cleaning contact photos (namek) cache: " + namekCache.size() + " bytes will be released");
            namekCache.evictAll();
            Logger.debug(TAG, "onLowMemory: " + namekCache.toString());
        }
    }

    /**
     * Set the provided Namek's avatar bitmap for the provided URI.
     *
     * @param uri    The Namek number of the contact.
     * @param avatar The avatar Bitmap.
     */
    public synchronized void setNamekContactPhoto(String uri, Bitmap avatar) {
        // A null avatar is ignored and nothing is notified. Otherwise the image replaces any
        // cached one for that uri, and address-book subscribers are notified.
        if (avatar != null) {
            namekCache.put(uri, new ContactPhotoBitmap(avatar, true));
            Logger.debug(TAG, "setNamekContactPhoto notify update, contact: " + uri);
            ContactManager.getInstanceInternal().notifyAddressBookUpdate();
        }
    }

    /**
     * Method to retrieve the Namek contact avatar. If the avatar isn't on cache it is reloaded
     * through the Namek contacts manager.
     *
     * @param uri the Namek uri of the contact
     * @return The contact avatar
     */
    public synchronized ContactPhotoBitmap getNamekAvatar(URI uri) {
        ContactPhotoBitmap photoBitmap = namekCache.get(uri.getUsername());

        if (photoBitmap == null) {
            // Not in cache, gather from namek and put in cache
            NamekContactsManager.getInstance().reloadContactAvatarAndSaveInCache(uri);
            photoBitmap = namekCache.get(uri.getUsername());

            // If after loading the contact avatar it isn't in cache, use the default rendered photo
            if (photoBitmap == null) {
                // The fallback is cached in defaultCache under the contact's background color, not
                // in namekCache, so the next call for this uri tries the reload again.
                photoBitmap = getDefaultRenderedPhoto(ChatUtils.getContactBackgroundColor(uri));
            }
        }

        return photoBitmap;
    }
}
