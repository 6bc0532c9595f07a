package com.calmetra.botmanagement.parse.discovery;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.botmanagement.entities.ChatbotBaseCatalog;
import com.calmetra.botmanagement.entities.ChatbotCategory;
import com.calmetra.botmanagement.parse.information.ChatbotInformationParser;
import com.calmetra.botmanagement.parse.information.ChatbotSimpleSchema;
import com.calmetra.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for the Chatbot Discovery JSON
 */
public class ChatbotDiscoveryParser {

    private static final String TAG = "ChatbotDiscoveryParser";

    /**
     * Method that parses a chatbots overview json and convert it to an object
     *
     * @param jsonString with the overview content in json format
     *
     * @return ChatbotBaseCatalog with the chatbots overview parsed
     */
    public static ChatbotBaseCatalog parseOverview(String jsonString) {
        Gson gson = new Gson();
        // Gson returns null for null or empty input, which the branch below handles; malformed
        // JSON throws JsonSyntaxException, which is not caught here.
        OverviewSchema overviewSchema = gson.fromJson(jsonString, OverviewSchema.class);
        // A catalog is always returned, even when parsing fails; any section missing from the JSON
        // keeps the catalog's default value.
        ChatbotBaseCatalog overview = new ChatbotBaseCatalog();

        if (overviewSchema == null) {
            Logger.get().e(TAG, "parseOverview", "Invalid OverviewSchema object");
        } else {
            BotsListSchema featuredSchema = overviewSchema.getFeatured();
            if (featuredSchema != null) {
                // This may be null when "bots" is absent, and it is passed on as is; how null is
                // handled is up to parseChatbotSimpleList.
                List<ChatbotSimpleSchema> featuredList = featuredSchema.getChatbots();
                List<Chatbot> featured = ChatbotInformationParser.parseChatbotSimpleList(featuredList);
                overview.setFeatured(featured);
            }

            BotsListSchema recommendedSchema = overviewSchema.getRecommended();
            if (recommendedSchema != null) {
                List<ChatbotSimpleSchema> recommendedList = recommendedSchema.getChatbots();
                List<Chatbot> recommended = ChatbotInformationParser.parseChatbotSimpleList(recommendedList);
                overview.setRecommended(recommended);
            }

            BotsListSchema topSchema = overviewSchema.getTop();
            if (topSchema != null) {
                List<ChatbotSimpleSchema> topList = topSchema.getChatbots();
                List<Chatbot> top = ChatbotInformationParser.parseChatbotSimpleList(topList);
                overview.setTop(top);
            }

            BotsListSchema newSchema = overviewSchema.getNew();
            if (newSchema != null) {
                List<ChatbotSimpleSchema> newList = newSchema.getChatbots();
                List<Chatbot> newBots = ChatbotInformationParser.parseChatbotSimpleList(newList);
                overview.setNew(newBots);
            }
        }
        return overview;
    }

    /**
     * Method that parses a categories json and convert it to a {@link List<ChatbotCategory>}
     *
     * @param categories the json with a list of categories
     *
     * @return list of {@link ChatbotCategory} if parsed or an empty list if error
     */
    @NonNull
    public static List<ChatbotCategory> parseCategories(CategoriesSchema categories) {
        // The result is always a fresh mutable list, never null, which matches @NonNull.
        List<ChatbotCategory> categoryList;
        if (categories == null) {
            Logger.get().e(TAG, "parseCategories", "Invalid CategoriesSchema object");
            categoryList = new ArrayList<>();
        } else {
            List<CategoriesSchema.CategorySchema> categoriesList = categories.getItems();
            // A missing "items" key and an empty array both end here, logged as an error, with an
            // empty list returned.
            if (isListEmpty(categoriesList)) {
                Logger.get().e(TAG, "parseCategories", "no categories found");
                categoryList = new ArrayList<>();
            } else {
                categoryList = new ArrayList<>();
                for (CategoriesSchema.CategorySchema category : categoriesList) {
                    ChatbotCategory chatbotCategory = parseCategory(category);
                    // Null entries in the JSON array are dropped, so the result may be shorter
                    // than itemsReturned.
                    if (chatbotCategory != null) {
                        categoryList.add(parseCategory(category));
                    }
                }
            }
        }
        return categoryList;
    }

    /**
     * Method that parses a category object and convert it to a {@link ChatbotCategory}
     *
     * @param category object to be parsed
     *
     * @return the {@link ChatbotCategory} if parsed or null otherwise
     */
    @Nullable
    private static ChatbotCategory parseCategory(CategoriesSchema.CategorySchema category) {
        ChatbotCategory result;
        if (category == null) {
            Logger.get().e(TAG, "parseCategory", "Invalid CategorySchema object");
            result = null;
        } else {
            // No values are checked: a key absent from the JSON arrives as 0 for the ints and null
            // for the strings.
            result = new ChatbotCategory(category.getId(),
                                         category.getIcon(),
                                         category.getDescription(),
                                         category.getNumberOfAccounts());
        }
        return result;
    }

    /**
     * Method that parses a list of chatbots json and convert it to a List<Chatbot>
     *
     * @param schema the json with a list of chatbots
     *
     * @return list of {@link Chatbot} if parsed or an empty list if error
     */
    @NonNull
    public static List<Chatbot> parseChatbotsList(BotsListSchema schema) {
        List<Chatbot> chatbotList;
        if (schema == null) {
            Logger.get().e(TAG, "parseChatbotsList", "Invalid BotsListSchema object");
            chatbotList = new ArrayList<>();
        } else {
            List<ChatbotSimpleSchema> list = schema.getChatbots();
            // A null or empty "bots" list gives an empty list; otherwise the result is whatever
            // parseChatbotSimpleList returns.
            if (isListEmpty(list)) {
                Logger.get().e(TAG, "parseChatbotsList", "no chatbots found");
                chatbotList = new ArrayList<>();
            } else {
                chatbotList = ChatbotInformationParser.parseChatbotSimpleList(list);
            }
        }
        return chatbotList;
    }

    /**
     * Method to assert if a list is empty or not
     *
     * @param list to be checked
     *
     * @return true if is empty or false otherwise
     */
    private static boolean isListEmpty(List<?> list) {
        // Null counts as empty, so callers need only this one check.
        return list == null || list.isEmpty();
    }
}
