package com.calmetra.botcommunication.entities;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Common type for suggestion entries; ChatbotReply returns REPLY. SuggestionType has source
 * retention, so lint checks its values but nothing checks them at runtime.
 */
public interface IChatbotSuggestion {

    /**
     * Gets the suggestion type.
     *
     * @return The suggestion type.
     * @see SuggestionType
     */
    @SuggestionType
    int getSuggestionType();

    /**
     * Interface used to define the different types of suggestions.
     * @see IntDef
     */
    @IntDef({SuggestionType.REPLY, SuggestionType.ACTION})
    @Retention(RetentionPolicy.SOURCE)
    @interface SuggestionType {
        /**
         * Indicates that the suggestion is a reply.
         */
        int REPLY = 0;
        /**
         * Indicates that the suggestion is an action.
         */
        int ACTION = 1;
    }
}
