/*
 * Converts between the Chatbot entity and the DbChatbot record in both directions by copying all
 * thirty-one values one at a time. Both methods are static and hold no state, and neither adds,
 * drops or alters a value on its way through.
 */
package com.calmetra.botmanagement.db;

import com.calmetra.botmanagement.entities.Chatbot;

public class DbChatbotFactory {

    /**
     * Reads each getter of the record and feeds its value to the matching builder setter, then
     * builds; the getIsX values go to setX, for example getIsFeatured to setFeatured, and
     * getAddresCoordinates goes to setAddressCoordinates. A null dbChatbot throws
     * NullPointerException at the first getter, and a field added to DbChatbot must be added here
     * too or it is lost in the conversion.
     */
    public static Chatbot makeChatbot(DbChatbot dbChatbot) {
        return new Chatbot.Builder()
                .setServiceId(dbChatbot.getServiceId())
                .setName(dbChatbot.getName())
                .setTermsAndConditionsUrl(dbChatbot.getTermsAndConditionsUrl())
                .setIcon(dbChatbot.getIcon())
                .setPhoneNumber(dbChatbot.getPhoneNumber())
                .setDescription(dbChatbot.getDescription())
                .setThemeBackgroundImage(dbChatbot.getThemeBackgroundImage())
                .setThemeColor(dbChatbot.getThemeColor())
                .setWebsite(dbChatbot.getWebsite())
                .setEmailAddress(dbChatbot.getEmailAddress())
                .setType(dbChatbot.getType())
                .setSmsNumber(dbChatbot.getSmsNumber())
                .setFeatured(dbChatbot.getIsFeatured())
                .setNew(dbChatbot.getIsNew())
                .setNickname(dbChatbot.getNickname())
                .setVerified(dbChatbot.getIsVerified())
                .setNumberOfSubscribers(dbChatbot.getNumberOfSubscribers())
                .setFeaturedImage(dbChatbot.getFeaturedImage())
                .setPersistentMenu(dbChatbot.getPersistentMenu())
                .setAddress(dbChatbot.getAddress())
                .setAddressCoordinates(dbChatbot.getAddresCoordinates())
                .setWelcomeImage(dbChatbot.getWelcomeImage())
                .setShortMessage(dbChatbot.getShortMessage())
                .setFirstMessage(dbChatbot.getFirstMessage())
                .setSubscribed(dbChatbot.getIsSubscribed())
                .setAllowCallABot(dbChatbot.getAllowCallABot())
                .setInformationStatus(dbChatbot.getInformationStatus())
                .setEtag(dbChatbot.getEtag())
                .setExpirationDate(dbChatbot.getExpirationDate())
                .setAllowSubscribers(dbChatbot.getAllowSubscribers())
                .setAllowOperatorMessaging(dbChatbot.getAllowOperatorMessaging())
                .build();
    }

    /**
     * Passes the Chatbot's values by position to the thirty-one-argument DbChatbot constructor, so
     * their order must match its parameters exactly; because many neighbours are Strings, a
     * misplaced argument still compiles and stores data in the wrong field. A null chatbot throws
     * NullPointerException at getServiceId.
     */
    public static DbChatbot makeDbChatbot(Chatbot chatbot) {
        return new DbChatbot(
                chatbot.getServiceId(),
                chatbot.getName(),
                chatbot.getTermsAndConditionsUrl(),
                chatbot.getIcon(),
                chatbot.getPhoneNumber(),
                chatbot.getDescription(),
                chatbot.getThemeBackgroundImage(),
                chatbot.getThemeColor(),
                chatbot.getWebsite(),
                chatbot.getEmailAddress(),
                chatbot.getType(),
                chatbot.getSmsNumber(),
                chatbot.isFeatured(),
                chatbot.isNew(),
                chatbot.getNickname(),
                chatbot.isVerified(),
                chatbot.getNumberOfSubscribers(),
                chatbot.getFeaturedImage(),
                chatbot.getPersistentMenu(),
                chatbot.getAddress(),
                chatbot.getAddressCoordinates(),
                chatbot.getWelcomeImage(),
                chatbot.getShortMessage(),
                chatbot.getFirstMessage(),
                chatbot.isSubscribed(),
                chatbot.allowCallABot(),
                chatbot.getInformationStatus(),
                chatbot.getEtag(),
                chatbot.getExpirationDate(),
                chatbot.allowSubscribers(),
                chatbot.allowOperatorMessaging()
        );
    }
}
