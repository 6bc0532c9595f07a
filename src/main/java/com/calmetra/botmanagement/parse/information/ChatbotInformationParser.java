/*
 * Turns server-side chatbot schemas into Chatbot entities and persistent-menu options. Each
 * element of a simple list maps directly onto a Chatbot marked with information status 1. A
 * detailed schema is walked from the contact card down to the organisation details, and every
 * helper writes into one shared Chatbot.Builder before build() runs, giving status 2.
 * Persistent-menu JSON is read with Gson into a tree of options, recursing through nested menus.
 * Missing parts are logged and skipped, so callers get an empty list, a null Chatbot, or a partly
 * filled one rather than an exception from this code.
 */
package com.calmetra.botmanagement.parse.information;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calmetra.botcommunication.ChatbotFactory;
import com.calmetra.botcommunication.entities.ChatbotActionBase;
import com.calmetra.botcommunication.entities.ChatbotReply;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.botmanagement.entities.ChatbotPersistentOption;
import com.calmetra.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatbotInformationParser {
    /**
     * Labels are matched exactly and case-sensitively by the switch statements below; an entry
     * whose label is not one of these is logged and ignored.
     */
    private static final String URI_ENTRY_LABEL_SERVICE_ID = "ServiceID";
    private static final String URI_ENTRY_LABEL_SMS = "SMS";
    private static final String URI_ENTRY_LABEL_EMAIL = "Email";
    private static final String WEB_ENTRY_LABEL_WEBSITE = "Website";
    private static final String WEB_ENTRY_LABEL_TERMS_CONDITIONS = "TCPage";
    private static final String MEDIA_LABEL_BACKGROUND_IMAGE = "Background Image";
    private static final String MEDIA_LABEL_COLOUR = "Colour";
    private static final String MEDIA_LABEL_ICON = "Icon";

    private static final String TAG = "ChatbotInformationParser";

    /**
     * Never returns null: a null input list yields an empty list, and null elements are dropped,
     * so the result can be shorter than the input, for example [a, null, b] gives two Chatbots.
     */
    @NonNull
    public static List<Chatbot> parseChatbotSimpleList(List<ChatbotSimpleSchema> listSchema) {
        List<Chatbot> chatbotList;
        if (listSchema == null) {
            Logger.get().e(TAG, "parseChatbotSimpleList", "list is null");
            chatbotList = new ArrayList<>();
        } else {
            chatbotList = new ArrayList<>();
            Chatbot chatbot;
            for (ChatbotSimpleSchema simpleSchema : listSchema) {
                chatbot = parseChatbotSimple(simpleSchema);
                if (chatbot != null) {
                    chatbotList.add(chatbot);
                }
            }
        }
        return chatbotList;
    }

    @Nullable
    private static Chatbot parseChatbotSimple(ChatbotSimpleSchema schema) {
        Chatbot chatbot = null;
        if (schema == null) {
            Logger.get().e(TAG, "parseChatbotSimple", "Invalid ChatbotSimpleSchema schema");
        } else {
            // Only the fields carried by the simple schema are set here; contact details, theme
            // media and the persistent menu are left unset on the builder. Status 1 marks this
            // limited form, as against the 2 set by parseChatbotDetailed.
            chatbot = new Chatbot.Builder()
                    .setServiceId(schema.getServiceId())
                    .setName(schema.getName())
                    .setIcon(schema.getIcon())
                    .setNickname(schema.getNickname())
                    .setFeaturedImage(schema.getFeatureImage())
                    .setVerified(schema.isVerified())
                    .setFeatured(schema.isFeatured())
                    .setNew(schema.isNew())
                    .setShortMessage(schema.getShortMessage())
                    .setSubscribed(schema.isSubscribed())
                    .setAllowSubscribers(schema.allowSubscribers())
                    .setAllowOperatorMessaging(schema.allowOperatorMessaging())
                    // limited information
                    .setInformationStatus(1)
                    .build();
        }

        return chatbot;
    }

    @NonNull
    public static List<ChatbotPersistentOption> parsePersistentMenu(final String chatbotJson) {
        // Gson returns null for a null or empty string, which lands in the logged branch below;
        // syntax errors are not caught here and reach the caller.
        Gson gson = new Gson();
        ChatbotPersistentMenuSchema persistentMenuSchema =
                gson.fromJson(chatbotJson, ChatbotPersistentMenuSchema.class);

        List<ChatbotPersistentOption> options = new ArrayList<>();
        if (persistentMenuSchema == null) {
            Logger.get().e(TAG, "parsePersistentMenu",
                    "Invalid ChatbotPersistentMenuSchema object");
        } else {
            // A menu without an "entries" key still yields an empty list, because
            // parsePersistentEntries logs and returns an empty list for null.
            options.addAll(parsePersistentEntries(persistentMenuSchema.getEntries()));
        }

        return options;
    }

    /**
     * Recurses with parseNestedOptions: each "nested" block becomes a type 0 option whose children
     * come from calling this method again, so the depth of the result follows the depth of the
     * JSON.
     */
    private static List<ChatbotPersistentOption> parsePersistentEntries(List<ChatbotPersistentMenuSchema.EntriesSchema> schemas) {
        List<ChatbotPersistentOption> options = new ArrayList<>();
        if (schemas == null) {
            Logger.get().e(TAG, "parsePersistentEntries", "Invalid EntriesSchema list object");
        } else {
            ChatbotPersistentOption option;
            ChatbotReply reply;
            ChatbotActionBase action;
            Pair<String, List<ChatbotPersistentOption>> nestedOption;
            for (ChatbotPersistentMenuSchema.EntriesSchema schema : schemas) {
                option = new ChatbotPersistentOption();

                // An entry is an action, a reply or a nested menu, checked in that order
                action = ChatbotFactory.parseAction(schema.getAction());
                // Because the action is tried first, an entry holding both an action and a reply
                // becomes a type 2 action option and its reply is ignored; an entry where none of
                // the three parses is dropped.
                if (action != null) {
                    option.setType(2);
                    option.setAction(action);
                    options.add(option);
                } else {
                    reply = ChatbotFactory.parseReply(schema.getReply());
                    if (reply != null) {
                        option.setType(1);
                        option.setReply(reply);
                        options.add(option);
                    } else {
                        // A nested block is accepted whenever it is present, even with a null
                        // title or no entries, so an empty submenu still appears as a type 0
                        // option.
                        nestedOption = parseNestedOptions(schema.getNested());
                        if (nestedOption != null) {
                            option.setType(0);
                            option.setTitle(nestedOption.first);
                            option.setNested(nestedOption.second);
                            options.add(option);
                        }
                    }
                }
            }
        }

        return options;
    }

    @Nullable
    private static Pair<String, List<ChatbotPersistentOption>> parseNestedOptions(ChatbotPersistentMenuSchema.NestedSchema schema) {
        String title;
        List<ChatbotPersistentOption> options;
        // Null is returned only when the nested block is absent; the title may still be null and
        // the child list may be empty.
        if (schema == null) {
            return null;
        }
        title = schema.getDisplayText();
        options = parsePersistentEntries(schema.getEntries());
        return new Pair<>(title, options);
    }

    @Nullable
    public static Chatbot parseChatbotDetailed(ChatbotDetailedSchema schema) {
        Chatbot chatbot;
        if (schema == null) {
            Logger.get().e(TAG, "parseChatbotDetailed", "Invalid ChatbotDetailedSchema object");
            chatbot = null;
        } else {
            final Chatbot.Builder chatbotBuilder = new Chatbot.Builder();
            // full information
            chatbotBuilder.setInformationStatus(2);
            // The builder is passed by reference down the whole chain, so every field the helpers
            // set ends up in the single build() call on the next line.
            parsePcc(schema.getPersonalContactCardSchema(), chatbotBuilder);
            chatbot = chatbotBuilder.build();
        }

        return chatbot;
    }

    private static void parsePcc(ChatbotDetailedSchema.PersonalContactCardSchema schema,
                                 final Chatbot.Builder builder) {
        if (schema == null) {
            Logger.get().e(TAG, "parsePcc", "Invalid PersonalContactCardSchema object");
        } else {
            builder.setType(schema.getPccType());
            parseOrganizationDetails(schema.getOrganizationDetailsSchema(), builder);
        }
    }

    private static void parseOrganizationDetails(ChatbotDetailedSchema.OrgDetailsSchema schema,
                                                 final Chatbot.Builder builder) {
        if (schema == null) {
            Logger.get().e(TAG, "parseOrganizationDetails", "Invalid OrgDetailsSchema object");
        } else {
            // None of these helpers set the same builder field, so their order does not change the
            // result, and a missing part in one does not stop the others; the description is set
            // even when all of them logged errors.
            parseName(schema.getNameSchema(), builder);
            parseMedia(schema.getMediaListSchema(), builder);
            parseCommAddr(schema.getCommAddrSchema(), builder);
            parseWebResources(schema.getWebResourcesSchema(), builder);
            parseExternalProperties(schema.getExternalProperties(), builder);
            builder.setDescription(schema.getOrgDescription());
        }
    }

    private static void parseName(ChatbotDetailedSchema.NameSchema schema,
                                  final Chatbot.Builder builder) {
        if (schema == null) {
            Logger.get().e(TAG, "parseName", "Invalid NameEntrySchema object");
        } else {
            // Both null levels log the same message, so the log alone does not tell which level
            // was absent.
            final ChatbotDetailedSchema.NameEntrySchema nameEntrySchema =
                    schema.getNameEntrySchema();
            if (nameEntrySchema == null) {
                Logger.get().e(TAG, "parseName", "Invalid NameEntrySchema object");
            } else {
                builder.setName(nameEntrySchema.getDisplayName());
            }
        }
    }

    private static void parseMedia(final ChatbotDetailedSchema.MediaListSchema schema,
                                   final Chatbot.Builder builder) {
        if (schema == null) {
            Logger.get().e(TAG, "parseMedia", "Invalid MediaListSchema object");
        } else {
            final List<ChatbotDetailedSchema.MediaEntrySchema> mediaEntrySchemaList =
                    schema.getMediaEntrySchemaList();
            // A null or empty media list is passed over without a log entry, unlike the URI and
            // web lists, which log when empty.
            if (!isListEmpty(mediaEntrySchemaList)) {
                for (ChatbotDetailedSchema.MediaEntrySchema mediaEntrySchema : mediaEntrySchemaList) {
                    if (mediaEntrySchema == null) {
                        Logger.get().e(TAG, "parseMedia", "Invalid MediaEntrySchema object");
                        continue;
                    }

                    ChatbotDetailedSchema.MediaSchema mediaSchema = mediaEntrySchema.getMediaSchema();
                    if (mediaSchema == null) {
                        Logger.get().e(TAG, "parseMedia", "Invalid MediaSchema object");
                        continue;
                    }

                    final String label = mediaEntrySchema.getLabel();
                    // A null label is mapped to "" because switching on a null String throws
                    // NullPointerException; "" matches no case and falls to the default branch.
                    switch (label == null ? "" : label) {
                        // Colour takes the media content, while Icon and Background Image take the
                        // media URL. If a label repeats, the setter is called again with the later
                        // entry's value.
                        case MEDIA_LABEL_COLOUR:
                            builder.setThemeColor(mediaSchema.getContent());
                            break;
                        case MEDIA_LABEL_ICON:
                            builder.setIcon(mediaSchema.getUrl());
                            break;
                        case MEDIA_LABEL_BACKGROUND_IMAGE:
                            builder.setThemeBackgroundImage(mediaSchema.getUrl());
                            break;
                        default:
                            Logger.get().e(TAG, "parseMedia", "Invalid MediaEntrySchema label");
                            break;
                    }
                }
            }
        }
    }

    private static void parseCommAddr(final ChatbotDetailedSchema.ComAddrSchema schema,
                                      final Chatbot.Builder builder) {
        if (schema == null) {
            Logger.get().e(TAG, "parseCommAddr", "Invalid ComAddrSchema object");
        } else {
            parseTel(schema.getTelSchema(), builder);
            parseUriEntries(schema.getUriEntrySchemaList(), builder);
        }
    }

    private static void parseTel(ChatbotDetailedSchema.TelSchema schema, Chatbot.Builder builder) {
        if (schema == null) {
            Logger.get().e(TAG, "parseTel", "Invalid TelNbSchema object");
        } else {
            final ChatbotDetailedSchema.TelNbSchema telNbSchema = schema.getTelNbSchema();
            if (telNbSchema == null) {
                Logger.get().e(TAG, "parseTel", "Invalid TelNbSchema object");
            } else {
                // Only the telephone string is taken; nothing here checks or reformats it.
                builder.setPhoneNumber(telNbSchema.getTelStr());
            }
        }
    }

    /**
     * In the detailed path the service id comes from the URI entry labelled ServiceID, while in
     * the simple path it comes from the schema's "id" field.
     */
    private static void parseUriEntries(final List<ChatbotDetailedSchema.UriEntrySchema> schemas,
                                        final Chatbot.Builder builder) {
        if (isListEmpty(schemas)) {
            Logger.get().e(TAG, "parseUriEntries", "No list of UriEntrySchema found");
        } else {
            for (ChatbotDetailedSchema.UriEntrySchema schema : schemas) {
                if (schema == null) {
                    Logger.get().e(TAG, "parseUriEntries", "Invalid UriEntrySchema object");
                    continue;
                }

                final String label = schema.getLabel();
                // Same null-label guard as in parseMedia: an unlabelled entry is logged as invalid
                // instead of throwing.
                switch (label == null ? "" : label) {
                    case URI_ENTRY_LABEL_EMAIL:
                        builder.setEmailAddress(schema.getUri());
                        break;
                    case URI_ENTRY_LABEL_SMS:
                        builder.setSmsNumber(schema.getUri());
                        break;
                    case URI_ENTRY_LABEL_SERVICE_ID:
                        builder.setServiceId(schema.getUri());
                        break;
                    default:
                        Logger.get().e(TAG, "parseUriEntries", "Invalid UriEntrySchema label");
                        break;
                }
            }
        }
    }

    private static void parseWebResources(final ChatbotDetailedSchema.WebResourcesSchema schema,
                                          final Chatbot.Builder builder) {
        if (schema == null) {
            Logger.get().e(TAG, "parseWebResources", "Invalid WebResourcesSchema object");
        } else {
            final List<ChatbotDetailedSchema.WebEntrySchema> webEntries =
                    schema.getWebEntrySchemaList();
            if (isListEmpty(webEntries)) {
                Logger.get().e(TAG, "parseWebResources", "No list of WebEntrySchema found");
            } else {
                for (ChatbotDetailedSchema.WebEntrySchema entrySchema : webEntries) {
                    // A null entry is logged and the loop moves to the next one through the else
                    // branch rather than a continue.
                    if (entrySchema == null) {
                        Logger.get().e(TAG, "parseWebResources", "Invalid WebEntrySchema object");
                    } else {
                        final String label = entrySchema.getLabel();
                        switch (label == null ? "" : label) {
                            case WEB_ENTRY_LABEL_WEBSITE:
                                builder.setWebsite(entrySchema.getUrl());
                                break;
                            case WEB_ENTRY_LABEL_TERMS_CONDITIONS:
                                builder.setTermsAndConditionsUrl(entrySchema.getUrl());
                                break;
                            default:
                                Logger.get().e(TAG, "parseWebResources", "Invalid WebEntrySchema label");
                                break;
                        }
                    }
                }
            }
        }
    }

    private static void parseExternalProperties(final ChatbotDetailedSchema.ExternalPropertiesSchema schema,
                                                final Chatbot.Builder builder) {
        if (schema == null) {
            // A missing external-properties block is logged at info level, not as an error like
            // the other missing parts, and the Chatbot is still built without these fields.
            Logger.get().i(TAG, "parseExternalProperties", "No external properties found");
        } else {
            builder.setNickname(schema.getNickName());
            builder.setFeaturedImage(schema.getFeatureImage());
            builder.setVerified(schema.isVerified());
            builder.setFeatured(schema.isFeatured());
            builder.setWelcomeImage(schema.getWelcomeImage());
            builder.setShortMessage(schema.getShortMessage());
            builder.setFirstMessage(schema.getFirstMessage());
            builder.setAddress(schema.getAddress());
            builder.setAddressCoordinates(schema.getAddressCoordinates());
            builder.setNew(schema.isNew());
            builder.setSubscribed(schema.isSubscribed());
            builder.setAllowCallABot(schema.allowCallABot());
            builder.setNumberOfSubscribers(schema.getNumberOfSubscribers());
            builder.setAllowSubscribers(schema.allowSubscribers());
            builder.setAllowOperatorMessaging(schema.allowOperatorMessaging());
            // The menu object is written back out as a JSON string, the form parsePersistentMenu
            // accepts; when it is absent the builder's persistent menu is left unset.
            if (schema.getPersistentMenu() != null) {
                Gson gson = new GsonBuilder().create();
                String persistentMenuStr = gson.toJson(schema.getPersistentMenu());
                builder.setPersistentMenu(persistentMenuStr);
            }
        }
    }

    /**
     * True for a null list or one with no elements, so callers can treat both cases alike.
     */
    private static boolean isListEmpty(final List<?> list) {
        return (list == null) || list.isEmpty();
    }
}
