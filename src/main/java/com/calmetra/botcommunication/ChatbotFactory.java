/*
 * Converts between chatbot entity objects and Gson-mapped schema trees in both directions.
 * Outgoing messages are built by getResponse and getSharedDataMessage. They copy entity fields
 * into a nested schema tree and serialize it. Incoming JSON goes to parseMessage, parseSuggestions
 * or parseResponse, which deserialize it and walk the tree down to contents, suggestions and typed
 * actions. Most null nodes are logged and skipped. parseMessage and parseSuggestions catch every
 * exception and return a fixed error card or error suggestion, so they never return null, while
 * parseResponse returns null on failure. The class keeps no mutable state, and all its work is
 * done by static methods.
 */
package com.calmetra.botcommunication;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calmetra.botcommunication.entities.ChatbotActionBase;
import com.calmetra.botcommunication.entities.ChatbotCalendarAction;
import com.calmetra.botcommunication.entities.ChatbotComposeAction;
import com.calmetra.botcommunication.entities.ChatbotContent;
import com.calmetra.botcommunication.entities.ChatbotDeviceAction;
import com.calmetra.botcommunication.entities.ChatbotDialerAction;
import com.calmetra.botcommunication.entities.ChatbotGeneralCard;
import com.calmetra.botcommunication.entities.ChatbotGeneralCardCarousel;
import com.calmetra.botcommunication.entities.ChatbotGeneralCardSingle;
import com.calmetra.botcommunication.entities.ChatbotMapAction;
import com.calmetra.botcommunication.entities.ChatbotReply;
import com.calmetra.botcommunication.entities.ChatbotSettingsAction;
import com.calmetra.botcommunication.entities.ChatbotSharedData;
import com.calmetra.botcommunication.entities.ChatbotSuggestions;
import com.calmetra.botcommunication.entities.ChatbotUrlAction;
import com.calmetra.botcommunication.entities.IChatbotSuggestion;
import com.calmetra.botcommunication.schemas.ActionSchema;
import com.calmetra.botcommunication.schemas.ContentSchema;
import com.calmetra.botcommunication.schemas.GeneralPurposeCardCarouselSchema;
import com.calmetra.botcommunication.schemas.GeneralPurposeCardSchema;
import com.calmetra.botcommunication.schemas.MessageSchema;
import com.calmetra.botcommunication.schemas.PostbackSchema;
import com.calmetra.botcommunication.schemas.ReplySchema;
import com.calmetra.botcommunication.schemas.RootMessageSchema;
import com.calmetra.botcommunication.schemas.RootResponseSchema;
import com.calmetra.botcommunication.schemas.RootSharedDataSchema;
import com.calmetra.botcommunication.schemas.RootSuggestions;
import com.calmetra.botcommunication.schemas.SuggestionSchema;
import com.calmetra.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Factory class containing all the functionalities needed to handle Chatbot response parse from Json to Object and vice-versa.
 */
public final class ChatbotFactory {

    /**
     * Log tag passed to every Logger call in this class, together with the method name as a second
     * label.
     */
    private static final String TAG = "ChatbotFactory";

    // Content Constants
    private static final String CARD_WIDTH_SMALL = "SMALL_WIDTH";
    /**
     * Carousel width strings: parseGeneralCardCarouselLayout maps SMALL_WIDTH to code 0 and
     * MEDIUM_WIDTH to code 1. Switching on a String uses equals, so matching is case-sensitive.
     */
    private static final String CARD_WIDTH_MEDIUM = "MEDIUM_WIDTH";
    /**
     * Orientation strings map to code 0 for horizontal and 1 for vertical. The vertical value also
     * decides whether the image alignment field is read at all.
     */
    private static final String CARD_ORIENTATION_HORIZONTAL = "HORIZONTAL";
    private static final String CARD_ORIENTATION_VERTICAL = "VERTICAL";
    /**
     * Alignment strings for horizontal cards: LEFT maps to code 1 and RIGHT to code 2. Anything
     * else falls back to code 0.
     */
    private static final String IMAGE_ALIGNMENT_LEFT = "LEFT";
    private static final String IMAGE_ALIGNMENT_RIGHT = "RIGHT";
    /**
     * Media and location heights: SHORT maps to 0, MEDIUM to 1 and TALL to 2 in parseHeight.
     */
    private static final String HEIGHT_MEDIUM = "MEDIUM_HEIGHT";
    private static final String HEIGHT_TALL = "TALL_HEIGHT";
    private static final String HEIGHT_SHORT = "SHORT_HEIGHT";

    // Recording Message Constants
    private static final String RECORDING_TYPE_AUDIO = "AUDIO";
    /**
     * Recording types for compose actions: AUDIO becomes type 1 and VIDEO type 2. Type 0 is taken
     * by plain text messages.
     */
    private static final String RECORDING_TYPE_VIDEO = "VIDEO";

    /**
     * The title is shared by the error card and the single error suggestion. The description
     * appears only on the error card.
     */
    private static final String GENERAL_ERROR_TITLE = "Error";
    private static final String GENERAL_ERROR_DESCRIPTION = "This general card is not supported";

    /**
     * The private constructor blocks instantiation, because every member is static.
     */
    private ChatbotFactory() {
    }

    /**
     * Method responsible for generating the json of a chatbot reply
     *
     * @param chatbotReply Chatbot Reply object
     * @return Json containing the chatbot reply object
     */
    @NonNull
    public static String getResponse(@NonNull ChatbotReply chatbotReply) {
        // A default GsonBuilder gives the same settings as new Gson(), and a fresh instance is
        // created on each call. By Gson's default, null fields are left out of the output, so a
        // reply with no postback data produces no data key.
        Gson gson = new GsonBuilder().create();

        // Builds the tree from the inside out: postback into reply, reply into response, response
        // into root. Only the display text and the postback string are copied from the reply.
        PostbackSchema postbackSchema = new PostbackSchema();
        postbackSchema.setData(chatbotReply.getPostback());

        ReplySchema replySchema = new ReplySchema();
        replySchema.setDisplayText(chatbotReply.getDisplayText());
        replySchema.setPostbackSchema(postbackSchema);

        RootResponseSchema.ResponseSchema responseSchema = new RootResponseSchema.ResponseSchema();
        responseSchema.setReply(replySchema);

        RootResponseSchema rootResponseSchema = new RootResponseSchema();
        rootResponseSchema.setResponse(responseSchema);

        // The whole payload is logged at debug level before it is returned.
        String json = gson.toJson(rootResponseSchema);
        Logger.get().d(TAG, "getResponse", "generated json: " + json);

        return json;
    }

    /**
     * Same shape as the reply overload, but the schema goes into the response's action slot. Only
     * the display text and the postback are set, so calendar, dialer, map and similar details are
     * not serialized back. Java picks the overload by the argument's static type, so a caller
     * holding an IChatbotSuggestion must cast to reach this one.
     */
    @NonNull
    public static String getResponse(@NonNull ChatbotActionBase chatbotAction) {
        Gson gson = new GsonBuilder().create();

        PostbackSchema postbackSchema = new PostbackSchema();
        postbackSchema.setData(chatbotAction.getPostback());

        ActionSchema actionSchema = new ActionSchema();
        actionSchema.setDisplayText(chatbotAction.getDisplayText());
        actionSchema.setPostbackSchema(postbackSchema);

        RootResponseSchema.ResponseSchema responseSchema = new RootResponseSchema.ResponseSchema();
        responseSchema.setAction(actionSchema);

        RootResponseSchema rootResponseSchema = new RootResponseSchema();
        rootResponseSchema.setResponse(responseSchema);

        String json = gson.toJson(rootResponseSchema);
        Logger.get().d(TAG, "getResponse", "generated json: " + json);

        return json;
    }

    /**
     * Method responsible for generating the Json of the chatbot shared data
     *
     * @param chatbotSharedData Chatbot Shared object
     * @return Json containing the chatbot shared object
     */
    @NonNull
    public static String getSharedDataMessage(@NonNull ChatbotSharedData chatbotSharedData) {
        // Copies the five device fields into device-specifics, wraps that in shared-data and then
        // in the root, and serializes the root. The values are copied as they are, with no
        // formatting or range checks.
        Gson gson = new GsonBuilder().create();

        RootSharedDataSchema.DeviceSpecificsSchema deviceSpecificsSchema = new RootSharedDataSchema.DeviceSpecificsSchema();
        deviceSpecificsSchema.setDeviceModel(chatbotSharedData.getDeviceModel());
        deviceSpecificsSchema.setPlatformVersion(chatbotSharedData.getPlatformVersion());
        deviceSpecificsSchema.setBatteryRemainingMinutes(chatbotSharedData.getBatteryRemainingMinutes());
        deviceSpecificsSchema.setClientVendor(chatbotSharedData.getClientVendor());
        deviceSpecificsSchema.setClientVersion(chatbotSharedData.getClientVersion());

        RootSharedDataSchema.SharedDataSchema sharedDataSchema = new RootSharedDataSchema.SharedDataSchema();
        sharedDataSchema.setDeviceSpecifics(deviceSpecificsSchema);

        RootSharedDataSchema rootSharedDataSchema = new RootSharedDataSchema();
        rootSharedDataSchema.setSharedDataSchema(sharedDataSchema);

        String json = gson.toJson(rootSharedDataSchema);
        Logger.get().d(TAG, "getSharedDataMessage", "generated json: " + json);

        return json;
    }

    /**
     * Main method responsible for converting Json message to a {@link ChatbotGeneralCard}
     * object, that contains the content to be presented on the client
     *
     * @param jsonContent Json content extracted from the message portion of the Json received
     * @return A {@link ChatbotGeneralCard} object
     */
    @NonNull
    public static ChatbotGeneralCard parseMessage(@NonNull String jsonContent) {
        ChatbotGeneralCard chatbotGeneralCard;
        // Malformed JSON throws inside fromJson and is caught below. A null root returned by Gson
        // is handled by the private overload, which turns it into the error card.
        Gson gson = new Gson();

        try {
            RootMessageSchema rootMessage = gson.fromJson(jsonContent, RootMessageSchema.class);
            // The argument is a RootMessageSchema, so this resolves to the private overload rather
            // than recursing into this method.
            chatbotGeneralCard = parseMessage(rootMessage);
        } catch (Exception e) {
            // The catch block also covers runtime failures deeper in the parse. For example,
            // switching on a null orientation or height string throws NullPointerException, so the
            // whole message becomes the error card instead of a partly filled card.
            Logger.get().e(TAG, "parseMessage", "Exception e: " + e.getMessage());
            chatbotGeneralCard = getErrorGeneralCard();
        }

        return chatbotGeneralCard;
    }

    @NonNull
    public static ChatbotSuggestions parseSuggestions(@NonNull String jsonContent) {
        // The private parseSuggestions writes into a ChatbotContent, so a throwaway content is
        // used to collect the suggestions, and its list is then wrapped. If Gson yields a null
        // root, getSuggestions throws, which is caught and gives the error suggestion.
        ChatbotSuggestions chatbotSuggestions;
        Gson gson = new Gson();

        try {
            RootSuggestions rootSuggestions = gson.fromJson(jsonContent, RootSuggestions.class);
            ChatbotContent chatbotContent = new ChatbotContent();
            parseSuggestions(rootSuggestions.getSuggestions(), chatbotContent);
            // A null or empty suggestion list only logs in the private method, so the result wraps
            // a content with no suggestions added rather than the error suggestion.
            chatbotSuggestions = new ChatbotSuggestions(chatbotContent.getSuggestions());
        } catch (Exception e) {
            Logger.get().e(TAG, "parseSuggestions", "Exception e: " + e.getMessage());
            chatbotSuggestions = getErrorSuggestions();
        }

        return chatbotSuggestions;
    }

    /**
     * Main method responsible for converting json message to a {@link ChatbotReply}
     * object, that contains the content to be presented on the client
     *
     * @param jsonContent Json content received
     * @return A {@link ChatbotReply} object
     */
    @Nullable
    public static ChatbotReply parseResponse(@NonNull String jsonContent) {
        // Starts as null and stays null when the JSON fails to parse or when any of root, response
        // or reply is missing.
        ChatbotReply chatbotReply = null;
        Gson gson = new Gson();

        try {
            RootResponseSchema response = gson.fromJson(jsonContent, RootResponseSchema.class);
            if (response != null) {
                RootResponseSchema.ResponseSchema responseSchema = response.getResponse();
                if (responseSchema != null) {
                    // Only the reply slot is read, so a response that carries an action instead of
                    // a reply ends with parseReply(null) and returns null.
                    ReplySchema replySchema = responseSchema.getReply();
                    chatbotReply = parseReply(replySchema);
                }
            }
        } catch (Exception e) {
            Logger.get().e(TAG, "parseResponse", "Exception e: " + e.getMessage());
        }

        return chatbotReply;
    }

    @NonNull
    public static String getOutgoingChatbotMessage(@NonNull String jsonMessage) {
        // Unlike the parse methods, this has no try/catch, so a Gson syntax exception from
        // malformed JSON propagates to the caller.
        String message = "";
        Gson gson = new Gson();
        RootResponseSchema response = gson.fromJson(jsonMessage, RootResponseSchema.class);
        if (response != null) {
            RootResponseSchema.ResponseSchema responseSchema = response.getResponse();
            if (responseSchema != null) {
                // The reply's display text is preferred. The action's text is used only when no
                // reply exists, and the initial empty string is returned when neither exists or
                // the root or response is missing.
                if (responseSchema.getReply() != null) {
                    message = responseSchema.getReply().getDisplayText();
                } else if (responseSchema.getAction() != null) {
                    message = responseSchema.getAction().getDisplayText();
                }
            }
        }
        return message;
    }

    /**
     * Sub-method responsible for converting Json message to a {@link ChatbotGeneralCard}
     * object, that contains the content to be presented on the client
     *
     * @param rootMessageSchema Root Json object
     * @return A {@link ChatbotGeneralCard} object
     */
    @NonNull
    private static ChatbotGeneralCard parseMessage(RootMessageSchema rootMessageSchema) {
        ChatbotGeneralCard chatbotGeneralCard;
        // Validation runs top-down: a missing root or message gives the error card. When a message
        // holds both a single card and a carousel, the single card wins because it is checked
        // first. A message with neither also gives the error card.
        if (isInvalidSchema(rootMessageSchema)) {
            Logger.get().e(TAG, "parseMessage", "Invalid RootMessageSchema object");
            chatbotGeneralCard = getErrorGeneralCard();

        } else {
            MessageSchema messageSchema = rootMessageSchema.getMessage();
            if (isInvalidSchema(messageSchema)) {
                Logger.get().e(TAG, "parseMessage", "Invalid MessageSchema object");
                chatbotGeneralCard = getErrorGeneralCard();

            } else if (messageSchema.getChatbotGeneralPurposeCard() != null) {
                GeneralPurposeCardSchema generalPurposeCardSchema = messageSchema.getChatbotGeneralPurposeCard();
                chatbotGeneralCard = parseGeneralCard(generalPurposeCardSchema);

            } else if (messageSchema.getChatbotGeneralPurposeCardCarousel() != null) {
                GeneralPurposeCardCarouselSchema carouselCardSchema = messageSchema.getChatbotGeneralPurposeCardCarousel();
                chatbotGeneralCard = parseGeneralCardCarousel(carouselCardSchema);

            } else {
                Logger.get().e(TAG, "parseMessage", "Invalid MessageSchema does not contain a general purpose card");
                chatbotGeneralCard = getErrorGeneralCard();
            }

        }
        return chatbotGeneralCard;
    }

    /**
     * Sub-method responsible for converting a Json message to a {@link ChatbotGeneralCardSingle}
     * object, that contains the content to be presented on the client
     *
     * @param generalPurposeCardSchema General Purpose Card Schema object
     * @return A {@link ChatbotGeneralCardSingle} object
     */
    @NonNull
    private static ChatbotGeneralCardSingle parseGeneralCard(@NonNull GeneralPurposeCardSchema generalPurposeCardSchema) {
        // Orientation is parsed before alignment, and both read the same layout. The single
        // content is wrapped in a one-element list so the carousel content code can be reused.
        ChatbotGeneralCardSingle chatbotGeneralCardSingle = new ChatbotGeneralCardSingle();

        // Parse Card information
        parseGeneralCardOrientation(generalPurposeCardSchema.getLayout(), chatbotGeneralCardSingle);
        parseGeneralCardImageAlignment(generalPurposeCardSchema.getLayout(), chatbotGeneralCardSingle);

        // Parse Card contents
        parseGeneralCardContent(Collections.singletonList(generalPurposeCardSchema.getContent()),
                chatbotGeneralCardSingle);

        return chatbotGeneralCardSingle;
    }

    /**
     * A null layout is only logged, leaving the card's orientation at whatever the entity defaults
     * to. An unknown string is also only logged.
     */
    private static void parseGeneralCardOrientation(GeneralPurposeCardSchema.LayoutSchema layoutSchema,
                                                    ChatbotGeneralCardSingle chatbotGeneralCardSingle) {
        if (isInvalidSchema(layoutSchema)) {
            Logger.get().e(TAG, "parseGeneralCardOrientation", "Invalid LayoutSchema object");

        } else {
            // A null orientation string makes this String switch throw NullPointerException. That
            // exception escapes to the public parseMessage.
            switch (layoutSchema.getCardOrientation()) {
                case CARD_ORIENTATION_HORIZONTAL:
                    chatbotGeneralCardSingle.setCardOrientation(0);
                    break;
                case CARD_ORIENTATION_VERTICAL:
                    chatbotGeneralCardSingle.setCardOrientation(1);
                    break;
                default:
                    Logger.get().e(TAG, "parseGeneralCardOrientation", "Invalid card orientation" + layoutSchema.getCardOrientation());
                    break;
            }
        }
    }

    /**
     * Both branches always set an alignment, except when the layout is null: that case is only
     * logged and leaves the alignment untouched.
     */
    private static void parseGeneralCardImageAlignment(GeneralPurposeCardSchema.LayoutSchema layoutSchema,
                                                       ChatbotGeneralCardSingle chatbotGeneralCardSingle) {
        if (isInvalidSchema(layoutSchema)) {
            Logger.get().e(TAG, "parseGeneralCardImageAlignment", "Invalid LayoutSchema object");

        } else {
            // Vertical cards skip the alignment field entirely. For example, VERTICAL with RIGHT
            // gives 0, while HORIZONTAL with RIGHT gives 2.
            if (CARD_ORIENTATION_VERTICAL.equals(layoutSchema.getCardOrientation())) {
                // Vertical cards always use the default alignment
                chatbotGeneralCardSingle.setImageAlignment(0);

            } else {
                // Reached for horizontal cards and for orientation strings the orientation parser
                // rejected. A null alignment string throws here.
                switch (layoutSchema.getImageAlignment()) {
                    case IMAGE_ALIGNMENT_LEFT:
                        chatbotGeneralCardSingle.setImageAlignment(1);
                        break;
                    case IMAGE_ALIGNMENT_RIGHT:
                        chatbotGeneralCardSingle.setImageAlignment(2);
                        break;
                    default:
                        Logger.get().e(TAG, "parseGeneralCardImageAlignment", "Invalid card image alignment:" + layoutSchema.getImageAlignment());
                        chatbotGeneralCardSingle.setImageAlignment(0);
                        break;
                }
            }
        }
    }

    /**
     * Sub-method responsible for converting Json message to a {@link ChatbotGeneralCardCarousel}
     * object, that contains the content to be presented on the client
     *
     * @param carouselCardSchema General Purpose Card Carousel Schema object
     * @return A {@link ChatbotGeneralCardCarousel} object
     */
    @NonNull
    private static ChatbotGeneralCardCarousel parseGeneralCardCarousel(@NonNull GeneralPurposeCardCarouselSchema carouselCardSchema) {
        // The width is parsed before the contents, but the two steps are independent and only
        // write to the carousel object.
        ChatbotGeneralCardCarousel chatbotGeneralCardCarousel = new ChatbotGeneralCardCarousel();

        // Parse Card information
        parseGeneralCardCarouselLayout(carouselCardSchema.getCarouselLayout(), chatbotGeneralCardCarousel);

        // Parse Card Contents
        parseGeneralCardContent(carouselCardSchema.getContentList(), chatbotGeneralCardCarousel);

        return chatbotGeneralCardCarousel;
    }

    private static void parseGeneralCardCarouselLayout(GeneralPurposeCardCarouselSchema.CarouselLayoutSchema carouselLayoutSchema,
                                                       ChatbotGeneralCardCarousel chatbotGeneralCardCarousel) {
        if (isInvalidSchema(carouselLayoutSchema)) {
            Logger.get().e(TAG, "parseGeneralCardCarouselLayout", "Invalid CarouselLayoutSchema object");
        } else {
            // An unknown width is logged without its value and leaves the width unset. A null
            // width throws NullPointerException, which escapes to the public parseMessage.
            switch (carouselLayoutSchema.getCardWidth()) {
                case CARD_WIDTH_SMALL:
                    chatbotGeneralCardCarousel.setCardWidth(0);
                    break;
                case CARD_WIDTH_MEDIUM:
                    chatbotGeneralCardCarousel.setCardWidth(1);
                    break;
                default:
                    Logger.get().e(TAG, "parseGeneralCardCarouselLayout", "Invalid CardWith object");
                    break;
            }
        }
    }

    /**
     * Sub-method responsible for parsing the Json content into {@link ChatbotContent} objects
     *
     * @param contentSchemaList Json object containing the Chatbot contents
     * @param chatbotGeneralCard Object to be populated with the content
     */
    private static void parseGeneralCardContent(List<ContentSchema> contentSchemaList,
                                                ChatbotGeneralCard chatbotGeneralCard) {
        // For a null or empty list, setContents is never called. A carousel with no contents is
        // returned as a normal carousel, not as the error card.
        if (isListEmpty(contentSchemaList)) {
            Logger.get().e(TAG, "parseGeneralCardContent", "No content found");
        } else {
            List<ChatbotContent> contents = new ArrayList<>();
            parseContents(contentSchemaList, contents);
            chatbotGeneralCard.setContents(contents);
        }
    }

    private static void parseContents(List<ContentSchema> contentSchemaList,
                                      List<ChatbotContent> contentList) {
        // Builds one ChatbotContent per schema, in list order. Media and location both call
        // parseHeight, so when both are present the location's height overwrites the media's,
        // because location runs second.
        for (ContentSchema contentSchema : contentSchemaList) {
            ChatbotContent tempContent = new ChatbotContent();

            parseCardMedia(contentSchema.getCardMedia(), tempContent);
            parseCardLocation(contentSchema.getCardLocation(), tempContent);
            // Suggestions are appended to the content before the title and description are set.
            // The order does not matter, since each step writes different fields.
            parseSuggestions(contentSchema.getSuggestions(), tempContent);

            tempContent.setTitle(contentSchema.getTitle());
            tempContent.setDescription(contentSchema.getDescription());

            contentList.add(tempContent);
        }
    }

    /**
     * A missing media block is skipped without logging. The content then has no media fields set
     * and no height from media.
     */
    private static void parseCardMedia(ContentSchema.CardMediaSchema cardMediaSchema, ChatbotContent chatbotContent) {
        if (!isInvalidSchema(cardMediaSchema)) {
            chatbotContent.setMediaUrl(cardMediaSchema.getMediaUrl());
            chatbotContent.setMediaContentType(cardMediaSchema.getMediaContentType());
            chatbotContent.setThumbnailContentType(cardMediaSchema.getThumbnailContentType());
            chatbotContent.setThumbnailUrl(cardMediaSchema.getThumbnailUrl());
            chatbotContent.setMediaFileSize(cardMediaSchema.getMediaFileSize());
            // The height string comes from the media block. An absent height string throws inside
            // parseHeight.
            parseHeight(cardMediaSchema.getHeight(), chatbotContent);
        }
    }

    /**
     * A missing location block is skipped silently, as with media. The coordinates and fallback
     * URL are copied unchanged.
     */
    private static void parseCardLocation(ContentSchema.CardLocationSchema cardLocationSchema, ChatbotContent chatbotContent) {
        if (!isInvalidSchema(cardLocationSchema)) {
            chatbotContent.setLatitude(cardLocationSchema.getLatitude());
            chatbotContent.setLongitude(cardLocationSchema.getLongitude());
            chatbotContent.setLocationFallbackUrl(cardLocationSchema.getFallbackUrl());
            parseHeight(cardLocationSchema.getHeight(), chatbotContent);
        }
    }

    /**
     * Maps height strings to codes 0, 1 and 2. An unknown string is logged and leaves the height
     * unchanged, while a null string throws from the String switch and aborts the whole message
     * parse.
     */
    private static void parseHeight(String heightSchema, ChatbotContent chatbotContent) {
        switch (heightSchema) {
            case HEIGHT_SHORT:
                chatbotContent.setHeight(0);
                break;
            case HEIGHT_MEDIUM:
                chatbotContent.setHeight(1);
                break;
            case HEIGHT_TALL:
                chatbotContent.setHeight(2);
                break;
            default:
                Logger.get().e(TAG, "parseHeight", "Invalid Height type");
                break;
        }
    }

    /**
     * A single suggestion entry can add both a reply and an action, with the reply added first. An
     * entry with neither adds nothing, and an entry whose action variant is unrecognised adds
     * nothing for that action.
     */
    private static void parseSuggestions(List<SuggestionSchema> suggestionSchema,
                                         ChatbotContent chatbotContent) {
        if (isListEmpty(suggestionSchema)) {
            Logger.get().e(TAG, "parseSuggestions", "Invalid SuggestionSchema type");
        } else {
            // A null element in the list is dereferenced here and throws. That exception is caught
            // by whichever public parse method started the walk.
            for (SuggestionSchema suggInfo : suggestionSchema) {
                IChatbotSuggestion reply = parseReply(suggInfo.getReply());
                if (reply != null) {
                    chatbotContent.addSuggestion(reply);
                }
                IChatbotSuggestion action = parseAction(suggInfo.getAction());
                if (action != null) {
                    chatbotContent.addSuggestion(action);
                }
            }
        }
    }

    /**
     * Returns null only for a null schema. A reply whose postback is missing is still built, with
     * null data.
     */
    @Nullable
    public static ChatbotReply parseReply(ReplySchema replySchema) {
        ChatbotReply chatbotReply = null;
        if (replySchema != null) {
            String data = parsePostback(replySchema.getPostback());

            chatbotReply = new ChatbotReply(replySchema.getDisplayText(), data);
        }
        return chatbotReply;
    }

    @Nullable
    public static ChatbotActionBase parseAction(ActionSchema actionSchema) {
        ChatbotActionBase chatbotAction = null;
        if (actionSchema != null) {
            String displayText = actionSchema.getDisplayText();
            String postback = parsePostback(actionSchema.getPostback());

            if (actionSchema.getCalendarAction() != null) {
                chatbotAction = parseCalendarAction(displayText, postback, actionSchema.getCalendarAction());

            } else if (actionSchema.getComposeAction() != null) {
                chatbotAction = parseComposeAction(displayText, postback, actionSchema.getComposeAction());

            } else if (actionSchema.getDialerAction() != null) {
                chatbotAction = parseDialerAction(displayText, postback, actionSchema.getDialerAction());

            } else if (actionSchema.getDeviceAction() != null) {
                chatbotAction = parseDeviceAction(displayText, postback, actionSchema.getDeviceAction());

            } else if (actionSchema.getMapAction() != null) {
                chatbotAction = parseMapAction(displayText, postback, actionSchema.getMapAction());

            } else if (actionSchema.getSettingsAction() != null) {
                chatbotAction = parseSettingsAction(displayText, postback, actionSchema.getSettingsAction());

            } else if (actionSchema.getUrlAction() != null) {
                chatbotAction = parseUrlAction(displayText, postback, actionSchema.getUrlAction());
            }
        }
        return chatbotAction;
    }

    /**
     * Function responsible for creating a {@link ChatbotCalendarAction} object
     *
     * @param displayText Text displayed on the client
     * @param postback Data transmitted to the server
     * @param calendarActionSchema Json object for calendar action
     * @return {@link ChatbotCalendarAction} object
     */
    @Nullable
    private static ChatbotActionBase parseCalendarAction(String displayText, String postback,
                                                         ActionSchema.CalendarActionSchema calendarActionSchema) {
        // Requires both the calendar wrapper and its create-event object, otherwise the result is
        // null. Start time, end time and the other fields are passed through as they are, with no
        // parsing here.
        ChatbotActionBase chatbotCalendarAction = null;
        if (isInvalidSchema(calendarActionSchema)) {
            Logger.get().e(TAG, "parseCalendarAction", "Invalid CalendarActionSchema object");

        } else {
            ActionSchema.CreateCalendarEventSchema createCalendarEventSchema = calendarActionSchema.getCreateCalendarEvent();
            if (isInvalidSchema(createCalendarEventSchema)) {
                Logger.get().e(TAG, "parseCalendarAction", "Invalid CreateCalendarEventSchema object");

            } else {
                chatbotCalendarAction = new ChatbotCalendarAction(displayText, postback, createCalendarEventSchema.getStartTime(),
                        createCalendarEventSchema.getEndTime(), createCalendarEventSchema.getTitle(),
                        createCalendarEventSchema.getDescription(), createCalendarEventSchema.getFallbackUrl());
            }
        }
        return chatbotCalendarAction;
    }

    /**
     * Function responsible for creating a {@link ChatbotComposeAction} object
     *
     * @param displayText Text displayed on the client
     * @param postback Data transmitted to the server
     * @param composeActionSchema Json object for compose action
     * @return {@link ChatbotComposeAction} object
     */
    @Nullable
    private static ChatbotActionBase parseComposeAction(String displayText, String postback,
                                                        ActionSchema.ComposeActionSchema composeActionSchema) {
        // A text message takes precedence over a recording message. Text gives type 0 and carries
        // the text. A recording gives type 1 or 2 and leaves the text null.
        ChatbotComposeAction chatbotComposeAction = null;
        if (isInvalidSchema(composeActionSchema)) {
            Logger.get().e(TAG, "parseComposeAction", "Invalid ComposeActionSchema object");

        } else {
            // phoneNumber and type are assigned on every path that reaches the constructor. Every
            // other path returns null early.
            String phoneNumber;
            String text = null;
            int type;

            if (composeActionSchema.getComposeTextMessage() != null) {
                phoneNumber = composeActionSchema.getComposeTextMessage().getPhoneNumber();
                text = composeActionSchema.getComposeTextMessage().getText();
                type = 0;

            } else if (composeActionSchema.getComposeRecordingMessage() != null) {
                phoneNumber = composeActionSchema.getComposeRecordingMessage().getPhoneNumber();

                // An unknown recording type returns null. A null type string throws
                // NullPointerException from the String switch.
                switch (composeActionSchema.getComposeRecordingMessage().getType()) {
                    case RECORDING_TYPE_AUDIO:
                        type = 1;
                        break;
                    case RECORDING_TYPE_VIDEO:
                        type = 2;
                        break;
                    default:
                        Logger.get().e(TAG, "parseComposeAction", "Invalid Recording Message type");
                        return chatbotComposeAction;
                }

            } else {
                Logger.get().e(TAG, "parseComposeAction", "No valid action found on the ComposeActionSchema");
                return chatbotComposeAction;
            }

            // Action created with success
            //noinspection ConstantConditions
            chatbotComposeAction = new ChatbotComposeAction(displayText, postback, phoneNumber, text, type);
        }

        return chatbotComposeAction;
    }

    /**
     * Function responsible for creating a {@link ChatbotDialerAction} object
     *
     * @param displayText Text displayed on the client
     * @param postback Data transmitted to the server
     * @param dialerActionSchema Json object for dialer action
     * @return {@link ChatbotDialerAction} object
     */
    @Nullable
    private static ChatbotActionBase parseDialerAction(String displayText, String postback,
                                                       ActionSchema.DialerActionSchema dialerActionSchema) {
        // Checks the variants in the order phone number (type 0), enriched call (type 1) and video
        // call (type 2). Only the enriched call supplies a subject, so the other two pass null.
        // Having none of them gives null.
        ChatbotActionBase chatbotDialerAction = null;
        if (isInvalidSchema(dialerActionSchema)) {
            Logger.get().e(TAG, "parseDialerAction", "Invalid DialerActionSchema object");

        } else {
            String phoneNumber;
            String fallbackUrl;
            String subject = null;
            int type;

            if (dialerActionSchema.getDialPhoneNumber() != null) {
                phoneNumber = dialerActionSchema.getDialPhoneNumber().getPhoneNumber();
                fallbackUrl = dialerActionSchema.getDialPhoneNumber().getFallbackUrl();
                type = 0;

            } else if (dialerActionSchema.getDialEnrichedCall() != null) {
                phoneNumber = dialerActionSchema.getDialEnrichedCall().getPhoneNumber();
                fallbackUrl = dialerActionSchema.getDialEnrichedCall().getFallbackUrl();
                subject = dialerActionSchema.getDialEnrichedCall().getSubject();
                type = 1;

            } else if (dialerActionSchema.getDialVideoCall() != null) {
                phoneNumber = dialerActionSchema.getDialVideoCall().getPhoneNumber();
                fallbackUrl = dialerActionSchema.getDialVideoCall().getFallbackUrl();
                type = 2;

            } else {
                Logger.get().e(TAG, "parseDialerAction", "No valid action found on the DialerActionSchema");
                return chatbotDialerAction;
            }

            // Action created with success
            //noinspection ConstantConditions
            chatbotDialerAction = new ChatbotDialerAction(displayText, postback, phoneNumber, fallbackUrl,
                    subject, type);
        }

        return chatbotDialerAction;
    }

    /**
     * Function responsible for creating a {@link ChatbotDeviceAction} object
     *
     * @param displayText Text displayed on the client
     * @param postback Data transmitted to the server
     * @param deviceActionSchema Json object for device action
     * @return {@link ChatbotDeviceAction} object
     */
    @Nullable
    private static ChatbotActionBase parseDeviceAction(String displayText, String postback,
                                                       ActionSchema.DeviceActionSchema deviceActionSchema) {
        // Always builds an action when the wrapper is non-null. The flag records only whether the
        // request object exists, and its contents are ignored; an empty device action gives false.
        ChatbotActionBase chatbotDeviceAction = null;
        if (isInvalidSchema(deviceActionSchema)) {
            Logger.get().e(TAG, "parseDeviceAction", "Invalid DeviceActionSchema object");

        } else {
            boolean requestDeviceSpecifics = deviceActionSchema.getRequestDeviceSpecifics() != null;
            chatbotDeviceAction = new ChatbotDeviceAction(displayText, postback, requestDeviceSpecifics);
        }

        return chatbotDeviceAction;
    }

    /**
     * Function responsible for creating a {@link ChatbotMapAction} object
     *
     * @param displayText Text displayed on the client
     * @param postback Data transmitted to the server
     * @param mapActionSchema Json object for map action
     * @return {@link ChatbotMapAction} object
     */
    @Nullable
    private static ChatbotActionBase parseMapAction(String displayText, String postback,
                                                    ActionSchema.MapActionSchema mapActionSchema) {
        // Showing a location takes precedence. It gives type 0 with the coordinates and label from
        // the nested location, the fallback URL from the outer object, and requestLocation false.
        // A location request gives type 1 with null coordinates and requestLocation true. Boxed
        // Doubles let absent coordinates stay null.
        ChatbotActionBase chatbotMapAction = null;
        if (isInvalidSchema(mapActionSchema)) {
            Logger.get().e(TAG, "parseMapAction", "Invalid MapActionSchema object");

        } else {
            Double latitude = null;
            Double longitude = null;
            String label = null;
            String fallbackUrl = null;
            boolean requestLocation = false;
            int type;

            if (mapActionSchema.getShowLocation() != null) {
                ActionSchema.ShowLocationSchema showLocationSchema = mapActionSchema.getShowLocation();

                // Both the show-location object and its nested location must be present. If either
                // is missing, the whole action is null rather than an action without coordinates.
                if (isInvalidSchema(showLocationSchema)) {
                    Logger.get().e(TAG, "parseMapAction", "Invalid ShowLocationSchema object");
                    return chatbotMapAction;
                }

                ActionSchema.LocationSchema locationSchema = showLocationSchema.getLocation();

                if (isInvalidSchema(locationSchema)) {
                    Logger.get().e(TAG, "parseMapAction", "Invalid LocationSchema object");
                    return chatbotMapAction;
                }

                latitude = locationSchema.getLatitude();
                longitude = locationSchema.getLongitude();
                label = locationSchema.getLabel();
                fallbackUrl = showLocationSchema.getFallbackUrl();
                type = 0;

            } else if (mapActionSchema.getRequestLocationPush() != null) {
                requestLocation = true;
                type = 1;

            } else {
                Logger.get().e(TAG, "parseMapAction", "No valid action found on the MapActionSchema");
                return chatbotMapAction;
            }

            // Action created with success
            //noinspection ConstantConditions
            chatbotMapAction = new ChatbotMapAction(displayText, postback, latitude, longitude,
                    label, fallbackUrl, requestLocation, type);
        }

        return chatbotMapAction;
    }

    /**
     * Function responsible for creating a {@link ChatbotSettingsAction} object
     *
     * @param displayText Text displayed on the client
     * @param postback Data transmitted to the server
     * @param settingsActionSchema Json object for settings action
     * @return {@link ChatbotSettingsAction} object
     */
    @Nullable
    private static ChatbotActionBase parseSettingsAction(String displayText, String postback,
                                                         ActionSchema.SettingsActionSchema settingsActionSchema) {
        // When both settings are present, disabling anonymisation wins with code 0. Enabling
        // displayed notifications gives code 1 only when the first is absent. Having neither gives
        // null.
        ChatbotActionBase chatbotSettingsAction = null;
        if (isInvalidSchema(settingsActionSchema)) {
            Logger.get().e(TAG, "parseSettingsAction", "Invalid SettingsActionSchema object");

        } else {
            int settingsType;
            if (settingsActionSchema.getDisableAnonymization() != null) {
                settingsType = 0;

            } else if (settingsActionSchema.getEnableDisplayedNotifications() != null) {
                settingsType = 1;

            } else {
                Logger.get().e(TAG, "parseSettingsAction", "Both settings actions are invalid");
                return chatbotSettingsAction;
            }

            // Action created with success
            chatbotSettingsAction = new ChatbotSettingsAction(displayText, postback, settingsType);
        }

        return chatbotSettingsAction;
    }

    /**
     * Function responsible for creating a {@link ChatbotUrlAction} object
     *
     * @param displayText Text displayed on the client
     * @param postback Data transmitted to the server
     * @param urlActionSchema Json object for url action
     * @return {@link ChatbotUrlAction} object
     */
    @Nullable
    private static ChatbotActionBase parseUrlAction(String displayText, String postback,
                                                    ActionSchema.UrlActionSchema urlActionSchema) {
        // urlActionSchema is dereferenced without a check. parseAction only calls this after
        // confirming it is non-null. Only the open-URL object is validated, and a null URL inside
        // it is passed through.
        ActionSchema.OpenUrlSchema openUrlSchema = urlActionSchema.getOpenUrl();
        ChatbotUrlAction chatbotUrlAction = null;
        if (isInvalidSchema(openUrlSchema)) {
            Logger.get().e(TAG, "parseUrlAction", "Invalid UrlActionSchema object");

        } else {
            chatbotUrlAction = new ChatbotUrlAction(displayText, postback, openUrlSchema.getUrl());
        }
        return chatbotUrlAction;
    }

    @Nullable
    private static String parsePostback(PostbackSchema postBackSchema) {
        // A missing postback is logged and gives null data. Callers still build their reply or
        // action with that null.
        String data = null;
        if (isInvalidSchema(postBackSchema)) {
            Logger.get().e(TAG, "parsePostback", "Invalid PostbackSchema object");
        } else {
            data = postBackSchema.getData();
        }
        return data;
    }

    /**
     * The fallback card uses the same codes a valid horizontal single card would get: orientation
     * 0 and alignment 0. Its single content carries only the error title and description, with no
     * media, location or suggestions.
     */
    @NonNull
    private static ChatbotGeneralCard getErrorGeneralCard() {
        // Card information by default
        ChatbotGeneralCardSingle generalCard = new ChatbotGeneralCardSingle();
        generalCard.setCardOrientation(0);
        generalCard.setImageAlignment(0);

        // Set 1 content Entry -> Error
        List<ChatbotContent> contents = new ArrayList<>();
        ChatbotContent errorContent = new ChatbotContent();
        errorContent.setTitle(GENERAL_ERROR_TITLE);
        errorContent.setDescription(GENERAL_ERROR_DESCRIPTION);
        contents.add(errorContent);
        generalCard.setContents(contents);
        return generalCard;
    }

    @NonNull
    private static ChatbotSuggestions getErrorSuggestions() {
        ChatbotContent chatbotContent = new ChatbotContent();
        // One reply suggestion shows the error title and has an empty postback string, giving the
        // caller a non-empty list.
        IChatbotSuggestion errorSugg = new ChatbotReply(GENERAL_ERROR_TITLE, "");
        chatbotContent.addSuggestion(errorSugg);
        return new ChatbotSuggestions(chatbotContent.getSuggestions());
    }

    /**
     * Treats null and zero-size lists the same, so callers need no separate null check.
     */
    private static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Only checks for null. A non-null schema whose fields are all missing still counts as valid,
     * and its null fields are handled, or fail, further down.
     */
    private static boolean isInvalidSchema(Object object) {
        return object == null;
    }
}
