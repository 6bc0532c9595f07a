/*
 * Classifies file paths and MediaType values as video, audio, image, vCard, MMS, sticker, chatbot
 * or web content, and maps between extensions and MIME types through MimeTypeMap. The video and
 * audio checks try, in order, a given MediaType, a fixed extension list, and a type looked up from
 * the extension. At each typed step probeVideo settles 3gp/3gpp video types by reading the file's
 * metadata. Probe results are shared across calls through a static LRU cache keyed by path.
 */
package com.calmetra.wmc.utils;

import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import com.dortatra.wcl.MediaType;

public class MediaTypeUtils {

    /**
     * Holds up to 50 probe results keyed by the exact path string: 1 when the file has a video
     * track, 0 when it has none.
     */
    private static LruCache<String, Integer> videoValidityCache = new LruCache<String, Integer>(50);

    public static boolean isVideoMediaType(final String filePath) {
        return isVideoMediaType(filePath, null);
    }

    public static boolean isVideoMediaType(final String filePath, final MediaType mediaType) {

        // Null or empty paths are never video.
        if (TextUtils.isEmpty(filePath))
            return false;

        // if the media type is already known, use it.
        if (mediaType != null && mediaType.getMajortype() != null) {
            // A -1 from the probe means it did not run or failed, so the major type decides; any
            // other major type falls through to the extension checks.
            int state = probeVideo(filePath, mediaType);
            if (state != -1) {
                return state == 1;
            } else if ("video".equalsIgnoreCase(mediaType.getMajortype())) {
                return true;
            } else if ("audio".equalsIgnoreCase(mediaType.getMajortype())) {
                return false;
            }
        }

        final String filePathLowerCase = filePath.toLowerCase();

        // Matching is case-insensitive, e.g. "CLIP.MOV" counts as video without the file being
        // opened.
        if (filePathLowerCase.endsWith(".mp4") || filePathLowerCase.endsWith(".avi")
                || filePathLowerCase.endsWith(".rmvb") || filePathLowerCase.endsWith(".wmv")
                || filePathLowerCase.endsWith(".mpeg") || filePathLowerCase.endsWith(".mov")) {
            return true;
        }

        // not a known type, probe
        final MediaType mt = getMediaType(filePathLowerCase);
        // getMediaType never returns null. The probe here runs on the original path, so it
        // shares its cache entry with the probe above.
        int state = probeVideo(filePath, mt);
        // Example: "clip.3gp" is not in the list; if its looked-up type is video/3gpp the probe
        // reads the file, and a file with no video track yields 0, so this returns false.
        if (state != -1) {
            return state == 1;
        } else if (mt != null && mt.getMajortype() != null) {
            return ("video".equalsIgnoreCase(mt.getMajortype()));
        }
        return false;

    }

    public static boolean isAudioMediaType(final String filePath) {
        return isAudioMediaType(filePath, null);
    }

    public static boolean isAudioMediaType(final String filePath, final MediaType mediaType) {

        if (TextUtils.isEmpty(filePath))
            return false;

        // if the media type is already known, use it.
        if (mediaType != null && mediaType.getMajortype() != null) {
            // The video probe also serves the audio check: a 3gp/3gpp file whose metadata shows no
            // video track (state 0) counts as audio, and one with a video track does not.
            int state = probeVideo(filePath, mediaType);
            if (state != -1) {
                return state == 0;
            } else if ("audio".equalsIgnoreCase(mediaType.getMajortype())) {
                return true;
            } else if ("video".equalsIgnoreCase(mediaType.getMajortype())) {
                return false;
            }
        }

        final String filePathLowerCase = filePath.toLowerCase();

        // These extensions count as audio without probing; "clip.3gp" is not among them, so it
        // goes on to the lookup and probe below and can still count as audio if it has no video
        // track.
        if (filePathLowerCase.endsWith(".mp3") || filePathLowerCase.endsWith(".ogg") || filePathLowerCase.endsWith(".flac") ||
                filePathLowerCase.endsWith(".wav") || filePathLowerCase.endsWith(".mid") || filePathLowerCase.endsWith(".m4a") || filePathLowerCase.endsWith(".amr"))
            return true;

        // not a known type, probe
        final MediaType mt = getMediaType(filePathLowerCase);
        int state = probeVideo(filePath, mt);
        if (state != -1) {
            return state == 0;
        } else if (mt != null && mt.getMajortype() != null) {
            return ("audio".equalsIgnoreCase(mt.getMajortype()));
        }
        return false;
    }

    public static boolean isImageMediaType(final String filePath) {
        return isImageMediaType(filePath, null);
    }

    public static boolean isImageMediaType(final String filePath, final MediaType mediaType) {

        if (!TextUtils.isEmpty(filePath)) {

            // A given image major type wins outright; any other given type is ignored and only the
            // extension decides.
            if (mediaType != null && mediaType.getMajortype() != null && "image".equalsIgnoreCase(mediaType.getMajortype())) {
                // Do not check for more, the file can have no extension
                return true;
            }

            final String filePathLowerCase = filePath.toLowerCase();

            if (filePathLowerCase.endsWith(".png") || filePathLowerCase.endsWith(".bmp") ||
                    filePathLowerCase.endsWith(".jpg") || filePathLowerCase.endsWith(".jpeg") ||
                    filePathLowerCase.endsWith(".gif")) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean isVCardType(final String filePath) {

        if (!TextUtils.isEmpty(filePath)) {

            final String filePathLowerCase = filePath.toLowerCase();

            // The "vcard" suffix has no dot, so any path ending in those letters, such as
            // "contact.vcard" or "myvcard", matches.
            if (filePathLowerCase.endsWith("vcard") || filePathLowerCase.endsWith(".vcf")) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean isStickerType(MediaType mimeType) {
        // Only the subtype is compared, so the major type can be anything.
        return mimeType != null && "basic-sticker".equals(mimeType.getSubtype());
    }

    public static boolean isDropboxType(MediaType mimeType) {
        // Compares the whole string form of the type, unlike the other checks, which look at
        // single parts.
        return mimeType != null && "com.ixvoza.share-extension/dropbox-v1".equals(mimeType.toString());
    }

    public static boolean isChatbotGeneralCardMimeType(MediaType mimeType) {
        // Both parts are compared case-sensitively, unlike the path and major-type checks above.
        return mimeType != null && "application".equals(mimeType.getMajortype()) &&
                "vnd.gsma.botmessage.v1.0+json".equals(mimeType.getMinortype());
    }

    /**
     * Verifies if the file name corresponds to an MMS message.
     *
     * @param fileExtension file name.
     * @return true if it is an MMS message. False otherwise.
     */
    public static boolean isMmsType(String fileExtension) {
        if (TextUtils.isEmpty(fileExtension)) {
            return false;
        }

        return fileExtension.toLowerCase().endsWith(".mms");
    }

    public static MediaType getMediaType(final String fileName) {
        MediaType mimeType = null;
        String mimeTypeString = null;
        String fileExt = getFileExtensionFromUrl(fileName);
        // ogg and m4a are mapped here before MimeTypeMap is consulted, so their types do not
        // depend on the map's table.
        if ("ogg".equalsIgnoreCase(fileExt)) {
            mimeTypeString = "audio/ogg";
        } else if ("m4a".equalsIgnoreCase(fileExt)) {
            mimeTypeString = "audio/m4a";
        } else if (fileExt != null) {
            mimeTypeString = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
        }

        if (mimeTypeString != null) {
            mimeType = new MediaType(mimeTypeString);
        } else {
            // Unknown extensions yield an empty MediaType instead of null.
            mimeType = new MediaType();
        }
        return mimeType;
    }

    /**
     * Obtains a file extension from a URL. The URL can be both a local URL (file://) as
     * well as a web URL.
     *
     * @param url input URL.
     * @return extension.
     */
    public static String getFileExtensionFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        // find last . extension
        int idx = url.lastIndexOf('.');
        if (idx != -1) {
            // Only the text from the last dot onward is handed to MimeTypeMap, e.g. "/sdcard/My
            // Clip.mp4" passes ".mp4"; without a dot the whole string is passed.
            return MimeTypeMap.getFileExtensionFromUrl(url.substring(idx));
        } else {
            return MimeTypeMap.getFileExtensionFromUrl(url);
        }

    }

    /**
     * Obtains a file extension from a MediaType.
     *
     * @param mimeType input MediaType.
     * @return extension.
     */
    public static String getExtensionFromMimeType(MediaType mimeType) {
        if (mimeType == null) {
            return "";
        }

        // audio/ogg is answered directly, matching the mapping in getMediaType.
        if (mimeType.toString().equals("audio/ogg")) {
            return "ogg";
        }
        // MimeTypeMap returns null for a type it does not know, unlike the empty string returned
        // for a null argument.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toString());
    }

    /**
     * Returns 1 or 0 for a probed file, and -1 when no probe applies or the probe fails; callers
     * treat -1 as unknown.
     */
    private static int probeVideo(final String filePath, final MediaType mediaType) {
        // Try to check if path is a video if it has the 3gp minor type (audio and video can have that minor type)
        if ("video".equalsIgnoreCase(mediaType.getMajortype()) &&
                ("3gp".equalsIgnoreCase(mediaType.getMinortype()) || "3gpp".equalsIgnoreCase(mediaType.getMinortype()))) {
            // check if in cache
            Integer cachedState = videoValidityCache.get(filePath);
            if (cachedState != null) {
                return cachedState;
            }

            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(filePath);
                // METADATA_KEY_HAS_VIDEO is null when the file has no video track, so 0 is cached.
                if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null) {
                    // Store in cache
                    videoValidityCache.put(filePath, 0);
                    return 0;
                } else {
                    // Store in cache
                    videoValidityCache.put(filePath, 1);
                    return 1;
                }
            } catch (Exception e) {
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached for unprobed types and for probes that threw; failures are not cached, so the
        // same path is probed again on the next call.
        return -1;

    }

    @NonNull
    public static MediaType getChatbotSuggestionsMimeType() {
        // A new instance is built on each call, so callers may change it without affecting others.
        MediaType mimeType = new MediaType();
        mimeType.setMajortype("application");
        mimeType.setMinortype("vnd.gsma.botsuggestion.response.v1.0+json");
        return mimeType;
    }

    @NonNull
    public static MediaType getChatbotSharedDataMimeType() {
        MediaType mimeType = new MediaType();
        mimeType.setMajortype("application");
        mimeType.setMinortype("vnd.gsma.botsharedclientdata.v1.0+json");
        return mimeType;
    }

    public static boolean isWebContentMediaType(MediaType mimeType) {
        // Any major type counts, as long as the minor type is html.
        return mimeType != null && "html".equals(mimeType.getMinortype());
    }
}
