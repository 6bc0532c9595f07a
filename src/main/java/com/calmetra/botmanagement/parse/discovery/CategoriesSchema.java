/*
 * Gson target for a paged categories response; ChatbotDiscoveryParser.parseCategories walks
 * getItems and turns each CategorySchema into a ChatbotCategory, returning an empty list when the
 * items are null or empty.
 */
package com.calmetra.botmanagement.parse.discovery;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoriesSchema {

    @SerializedName("items")
    private List<CategorySchema> mItems;
    
    /**
     * Boxed Integer fields stay null when their key is absent, so callers must check before
     * unboxing.
     */
    @SerializedName("itemsReturned")
    private Integer mItemsReturned;
    
    @SerializedName("offset")
    private Integer mOffset;
    
    @SerializedName("totalItems")
    private Integer mTotalItems;

    public List<CategorySchema> getItems() {
        return mItems;
    }

    public Integer getItemsReturned() {
        return mItemsReturned;
    }

    public Integer getOffset() {
        return mOffset;
    }

    public Integer getTotalItems() {
        return mTotalItems;
    }

    /**
     * The primitive fields default to 0 when "id" or "accountsNumber" is missing, so an absent id
     * cannot be told apart from id 0.
     */
    public static class CategorySchema {
        @SerializedName("id")
        private int mId;

        @SerializedName("icon")
        private String mIcon;

        @SerializedName("description")
        private String mDescription;

        @SerializedName("accountsNumber")
        private int mNumberOfAccounts;

        public int getId() {
            return mId;
        }

        public String getIcon() {
            return mIcon;
        }

        public String getDescription() {
            return mDescription;
        }

        public int getNumberOfAccounts() {
            return mNumberOfAccounts;
        }
    }
}
