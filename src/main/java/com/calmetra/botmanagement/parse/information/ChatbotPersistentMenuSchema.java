/*
 * Gson mapping for a persistent menu: a top-level "entries" array whose items may each hold an
 * "action", a "reply" or a "nested" block. A nested block carries its own "displayText" and
 * "entries", so menus can nest to any depth. Gson fills the fields reflectively, and absent keys
 * stay null.
 */
package com.calmetra.botmanagement.parse.information;

import com.google.gson.annotations.SerializedName;
import com.calmetra.botcommunication.schemas.ActionSchema;
import com.calmetra.botcommunication.schemas.ReplySchema;

import java.util.List;

class ChatbotPersistentMenuSchema {

    @SerializedName("entries")
    private List<EntriesSchema> mEntries;

    public List<EntriesSchema> getEntries() {
        return mEntries;
    }

    /**
     * The three keys are read independently here; which one wins when several are present is
     * decided by the order of checks in ChatbotInformationParser.
     */
    public static class EntriesSchema {

        @SerializedName("action")
        private ActionSchema mActionSchema;
        @SerializedName("reply")
        private ReplySchema mReplySchema;
        @SerializedName("nested")
        private NestedSchema mNestedSchema;

        ReplySchema getReply() {
            return mReplySchema;
        }

        public ActionSchema getAction() {
            return mActionSchema;
        }

        public NestedSchema getNested() {
            return mNestedSchema;
        }

    }

    public static class NestedSchema {

        /**
         * The submenu title, which becomes the title of the type 0 option built from this block.
         */
        @SerializedName("displayText")
        private String mDisplayText;
        @SerializedName("entries")
        private List<EntriesSchema> mEntries;

        public String getDisplayText() {
            return mDisplayText;
        }

        public List<EntriesSchema> getEntries() {
            return mEntries;
        }

    }

}
