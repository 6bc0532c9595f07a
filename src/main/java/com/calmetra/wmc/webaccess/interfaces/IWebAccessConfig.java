package com.calmetra.wmc.webaccess.interfaces;

import com.calmetra.wmc.webaccess.listeners.WebAccessConfigEventsListener;

/**
 * Read access to account configuration and capability flags. All getters here answer
 * synchronously; getGcmToken is the only request answered through a callback. getMaxGroupChatSize
 * returns -1 when the value is absent, and the FT HTTP getters return null in that case, so check
 * both before use. SMS and IM variants of the same feature are reported separately, so check the
 * flag that matches the transport actually used. Values can change after onUpdatedConfig, so read
 * them again after that event rather than keeping copies.
 */
public interface IWebAccessConfig
{
    /**
     * Subscribe to the web access config component for event notification.
     *
     * @param listener see {@link WebAccessConfigEventsListener}.
     */
    void subscribe(WebAccessConfigEventsListener listener);

    /**
     * Unsubscribe to the web access config component for event notification.
     */
    void unsubscribe();

    /**
     * Check if the client is registered.
     *
     * @return true if the client is logged in.
     */
    boolean isRegistered();

    /**
     * Check if the client is capable of accepting IP voice calls.
     *
     * @return true if possible.
     */
    boolean canAcceptIPCalls();

    /**
     * Check if the client is capable of hanging up IP voice calls.
     *
     * @return true if possible.
     */
    boolean canHangUpIPCalls();

    /**
     * Check if the client is capable of accepting GSM voice calls.
     *
     * @return true if possible.
     */
    boolean canAcceptGSMCalls();

    /**
     * Check if the client is capable of hanging up GSM voice calls.
     *
     * @return true if possible.
     */
    boolean canHangUpGSMCalls();

    /**
     * Get the maximum participants allowed by the group chat.
     *
     * @return received value or -1 if not found.
     */
    int getMaxGroupChatSize();

    /**
     * Get the ftHttp capability server URI.
     *
     * @return received value or null if not available.
     */
    String getFTHTTTPUri();

    /**
     * Get the ftHttp capability username.
     *
     * @return received value or null if not available.
     */
    String getFTHTTTPUsername();

    /**
     * Get the ftHttp capability password.
     *
     * @return received value or null if not available.
     */
    String getFTHTTTPPassword();

    /**
     * Check if GSM Voice calls are supported.
     *
     * @return true if possible.
     */
    boolean supportsGSMVoiceCalls();

    /**
     * Check if GSM Video calls are supported.
     *
     * @return true if possible.
     */
    boolean supportsGSMVideoCalls();

    /**
     * Check if IP Voice calls are supported.
     *
     * @return true if possible.
     */
    boolean supportsIPVoiceCalls();

    /**
     * Check if IP Video calls are supported.
     *
     * @return true if possible.
     */
    boolean supportsIPVideoCalls();

    /**
     * Check if SMS is supported.
     *
     * @return value from account info.
     */
    boolean supportsSMS();

    /**
     * Check if 1-1 location share is supported.
     *
     * @return value from account info.
     */
    boolean supportsLocationSMS();

    /**
     * Check if 1-1 file transfer is supported.
     *
     * @return value from account info.
     */
    boolean supportsFileTransferSMS();

    /**
     * Check if 1-1 stickers are supported.
     *
     * @return value from account info.
     */
    boolean supportsStickersSMS();

    /**
     * Check if Pre-Call is supported through SMS.
     *
     * @return true if supported (false if not).
     */
    boolean supportsPreCallSMS();

    /**
     * Check if Post-Call is supported through SMS.
     *
     * @return true if supported (false if not).
     */
    boolean supportsPostCallSMS();

    /**
     * Check if 1-1 chat is supported.
     *
     * @return value from account info.
     */
    boolean supportsIM();

    /**
     * Check if 1-1 location share is supported.
     *
     * @return value from account info.
     */
    boolean supportsLocationIM();

    /**
     * Check if 1-1 file transfer is supported.
     *
     * @return value from account info.
     */
    boolean supportsFileTransferIM();

    /**
     * Check if 1-1 stickers are supported.
     *
     * @return value from account info.
     */
    boolean supportsStickersIM();

    /**
     * Check if group chat is supported.
     *
     * @return value from account info.
     */
    boolean supportsGroupChat();

    /**
     * Check if group chat location share is supported.
     *
     * @return value from account info.
     */
    boolean supportsLocationGroupChat();

    /**
     * Check if group chat file transfer is supported.
     *
     * @return value from account info.
     */
    boolean supportsFileTransferGroupChat();

    /**
     * Check if group chat stickers are supported.
     *
     * @return value from account info.
     */
    boolean supportsStickersGroupChat();

    /**
     * Check if Pre-Call is supported through IP.
     *
     * @return true if supported (false if not).
     */
    boolean supportsPreCall();

    /**
     * Check if Post-Call is supported through IP.
     *
     * @return true if supported (false if not).
     */
    boolean supportsPostCall();

    /**
     * Check if IM capability is on for automatic file transfer.
     *
     * @return true if capability is on (false if not).
     */
    boolean imCapAlwaysOn();

    /**
     * Check if FT capability is on for automatic file transfer.
     *
     * @return true if capability is on (false if not).
     */
    boolean ftCapAlwaysOn();

    /**
     * Get the threshold in bytes for file transfer warnings.
     *
     * @return received value.
     */
    int getFileTransferWarningSize();

    /**
     * Get the threshold in bytes for max file transfer size.
     *
     * @return received value.
     */
    int getFileTransferMaxSize();

    /**
     * Get group chat max message size (in characters).
     *
     * @return received value.
     */
    int getGroupChatMessageMaxSize();

    /**
     * Get chat max message size (in characters).
     *
     * @return received value.
     */
    int getChatMessageMaxSize();

    /**
     * Get version for chatbots.
     *
     * @return received value.
     */
    String getApplicationVersion();

    /**
     * Get order type for chatbots.
     *
     * @return received value.
     */
    String getOrderType();

    /**
     * Get content type for chatbots.
     *
     * @return received value.
     */
    String getBotContentType();

    /**
     * Get internal content type for chatbots.
     *
     * @return received value.
     */
    String getBotInternalContentType();

    /**
     * Get the URL of the chatbot GWP search server.
     *
     * @return received value.
     */
    String getBotGwUrl();

    /**
     * Get the default country iso code of the client.
     *
     * @return received value.
     */
    String getDefaultCountryCode();

    /**
     * Get the latest GCM token.
     *
     * @param callback result callback, see {@link GcmTokenCallback}.
     */
    void getGcmToken(GcmTokenCallback callback);

    /**
     * Enable SMS with download link.
     */
    void enableSmsWithLink();

    /**
     * Check if SMS with download link is enabled.
     *
     * @return true if enabled.
     */
    boolean isSmsWithDownloadLinkEnabled();

    /**
     * Callback used to get the GCM token.
     */
    interface GcmTokenCallback
    {
        /**
         * Called after the GCM token is loaded.
         *
         * @param success true if obtained.
         * @param token   result.
         */
        void onGcmToken(boolean success, String token);
    }

    /*
     * Permissions
     */

    boolean hasContactsPermission();

    boolean hasStoragePermission();

    boolean hasPhonePermission();

    boolean hasSmsPermission();

    /**
     * Being the default SMS or phone app is a separate check from holding the SMS or phone
     * permission above; either can be true without the other.
     */
    boolean isDefaultSmsApp();

    boolean isDefaultPhoneApp();

    boolean hasFileAuth();
}
