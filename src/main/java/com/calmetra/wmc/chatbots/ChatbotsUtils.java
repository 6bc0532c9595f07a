package com.calmetra.wmc.chatbots;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.calmetra.botcommunication.entities.ChatbotContent;
import com.calmetra.botmanagement.cb.IGetChatbotInformationCallback;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.config.Base642;
import com.calmetra.wmc.contacts.ui.ContactAvatarDrawable;

/**
 * Static helpers for resolving URIs and service ids to chatbots and for checking chatbot card
 * content.
 */
public final class ChatbotsUtils {
    public static boolean isChatbotURI(@Nullable URI uri) {
        // Walks URI to service id to URI to Chatbot, touching capabilities, ChatbotCache and the
        // chatbot library.
        return uri != null && getChatbot(uri) != null;
    }

    /**
     * Gets the chatbot for this URI, resolving its service id first.
     * <p>
     * If this has bot capability, or if the chatbot lib has this as a cached chatbot,
     * or if the ChatbotCache has a valid URI for this ServiceId, return the chatbot for this service id.
     */
    @Nullable
    public static Chatbot getChatbot(@Nullable URI uri) {
        Chatbot chatbot = null;
        if (uri == null) {
            Logger.warn("ChatbotsUtils", "getChatbot. Invalid uri");
        } else {
            // getServiceId may give "" or null; both end as null in getChatbot(String).
            chatbot = getChatbot(ChatbotCache.getInstance().getServiceId(uri));
        }
        return chatbot;
    }

    /**
     * Gets the chatbot associated with a service id.
     *
     * @return Chatbot associated to the service id or null if there's none.
     */
    @Nullable
    public static Chatbot getChatbot(@Nullable String serviceId) {
        // Always goes through getURI, so a service id that does not build a non-group SIP URI
        // yields null and the library is never asked.
        return TextUtils.isEmpty(serviceId) ? null : getChatbotForServiceId(ChatbotCache.getInstance().getURI(serviceId), serviceId);
    }

    /**
     * Checks if this URI has bot capabilities or not.
     * <p>
     * If this has bot capability, or if the chatbot lib has this as a cached chatbot,
     * or if the ChatbotCache has a valid URI for this ServiceId, return the chatbot for this service id.
     */
    private static Chatbot getChatbotForServiceId(@Nullable URI uri, @Nullable String serviceId) {
        Chatbot chatbot = null;
        if ((uri == null) || TextUtils.isEmpty(serviceId)) {
            Logger.error("ChatbotsUtils", "getChatbot. invalid uri or service id");
        } else {
            if (!isChatbotCapable(uri, serviceId)) {
                Logger.warn("ChatbotsUtils", "getChatbot. uri = " + uri.toString()
                        + " does not have chatbot capability, and is not on chatbot lib cache, not a chatbot");
            } else {
                Logger.debug("ChatbotsUtils", "getChatbot. uri = " + uri.toString() + "; service id = " + serviceId);
                chatbot = ChatbotsManagerProvider.getInstance().getBotAPI().getChatbot(serviceId);
            }
        }
        return chatbot;
    }

    /**
     * Asynchronous version of the sync method {@link #getChatbotForServiceId(URI, String)}
     */
    public static void getChatbot(@Nullable URI uri, @Nullable String serviceId, @NonNull IGetChatbotInformationCallback callback) {
        // Failures are reported through the callback on the calling thread. On success the
        // callback is handed to the library unchanged.
        if (uri == null || TextUtils.isEmpty(serviceId)) {
            Logger.error("ChatbotsUtils", "getChatbot. invalid uri or service id");
            callback.onGetChatbotInformationFailed(serviceId);
        } else {
            if (!isChatbotCapable(uri, serviceId)) {
                Logger.warn("ChatbotsUtils", "getChatbot. uri = " + uri.toString()
                        + " does not have chatbot capability, and is not on chatbot lib cache, not a chatbot");
                callback.onGetChatbotInformationFailed(serviceId);
            } else {
                Logger.debug("ChatbotsUtils", "getChatbot. uri = " + uri.toString() + "; service id = " + serviceId);
                ChatbotsManagerProvider.getInstance().getBotAPI().getChatbot(serviceId, callback);
            }
        }
    }

    /**
     * Check if the service Id can be associated to a bot
     *
     * @return true if we are sure this service id can be associated to bots
     */
    private static boolean isChatbotCapable(@NonNull URI uri, @NonNull String serviceId) {
        // Capabilities are looked up by the full URI here, whereas getServiceId looks them up by
        // username.
        final Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities
                (uri, false, null);
        // When uri came from ChatbotCache.getURI(serviceId), as in getChatbot(String), the last
        // condition already holds.
        return (capabilities != null && capabilities.isBot()) || ChatbotsManagerProvider.getInstance().getBotAPI().isCachedChatbot(serviceId) || ChatbotCache.getInstance().getURI(serviceId) != null;
    }

    /**
     * Get a bot contact drawable for bot small placeholder
     */
    public static ContactAvatarDrawable getChatBotPlaceholderSmall(URI uri) {
        ContactAvatarDrawable botAvatarDrawable = new ContactAvatarDrawable(AppContextHolder.getContext().getResources());
        botAvatarDrawable.setContactDetails("", "", uri);
        botAvatarDrawable.setBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext().getResources(), AppContextHolder.getAttributeId(R.attr.imageChatbotAvatarPlaceholder)));
        return botAvatarDrawable;
    }

    /**
     * Check if the number is a valid phone number
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        // Only the username part of the built URI is validated.
        return PhoneNumberUtils.isValidNumber(COMLibApp.uri().builder(phoneNumber).build().getUsername());
    }

    /**
     * Check if the existing data is enough to show a media card.
     * The media url is mandatory.
     *
     * @param content The chatbot content.
     * @return True if the media url is present, false otherwise.
     */
    public static boolean isValidCardMedia(@NonNull ChatbotContent content) {
        // A null or empty media URL fails.
        return !TextUtils.isEmpty(content.getMediaUrl());
    }

    /**
     * Check if the existing data is enough to show a location card.
     * To show a location card we need the latitude, and the longitude has to be present.
     *
     * @param content The chatbot content.
     * @return True if the latitude, and the longitude is present, false otherwise.
     */
    public static boolean isValidCardLocation(@NonNull ChatbotContent content) {
        // Only null counts as missing, so a coordinate of 0 passes.
        return !(content.getLatitude() == null || content.getLongitude() == null);
    }

    /**
     * Gets the chatbot theme color.
     * <p>
     * If the color can't be parsed return white.
     *
     * @param chatbot
     * @return parsed chatbot theme color, or white if the parsing fails.
     */
    public static int getChatbotThemeColor(Chatbot chatbot) {
        // A null chatbot throws here, before the try.
        if (!TextUtils.isEmpty(chatbot.getThemeColor())) {
            try {
                // Values starting with '#' are parsed directly, e.g. "#FF0000" gives red. Any
                // other value is decoded with Base642 first and the resulting text parsed, and any
                // failure falls back to white.
                return chatbot.getThemeColor().startsWith("#") ? Color.parseColor(chatbot.getThemeColor())
                        : Color.parseColor(new String(Base642.decode(chatbot.getThemeColor())));
            } catch (Exception e) {
                Logger.warn("ChatbotsUtils", "Error parsing chatbot theme color: " + e.getMessage());
            }
        }
        return Color.WHITE;
    }

    public static String convertUriToServiceId(URI uri) {
        return uri.getScheme() + ":" + uri.getUsername() + "@" + uri.getHost();
    }
}
