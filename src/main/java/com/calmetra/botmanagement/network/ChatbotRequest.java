/*
 * Carries the parameters of one bot-directory request together with the callbacks for its result
 * as an immutable object. Callers fill a Builder with chained setters and call build, which copies
 * every builder field into the private constructor; after that the getters only read final fields.
 * The EndPoint code tells what kind of request it is, and each callback interface has its own
 * slot, while any parameter or slot left unset in the builder stays null, zero or false.
 */
package com.calmetra.botmanagement.network;

import android.support.annotation.IntDef;

import com.calmetra.botmanagement.cb.IChatbotRequestCallback;
import com.calmetra.botmanagement.cb.IChatbotsBaseCatalogCallback;
import com.calmetra.botmanagement.cb.IChatbotsCategoriesCallback;
import com.calmetra.botmanagement.cb.IChatbotsFromCategoryCallback;
import com.calmetra.botmanagement.cb.IChatbotsListRequestCallback;
import com.calmetra.botmanagement.cb.IChatbotsSearchByNickname;
import com.calmetra.botmanagement.cb.IChatbotsSearchCallback;
import com.calmetra.botmanagement.cb.IChatbotsSubscribedListCallback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Contains all info necessary to execute a request
 *
 */
public class ChatbotRequest {

    /**
     * An EndPoint code; 0 (BASE_CATALOG) when the builder never set one.
     */
    private final int mEndpoint;
    /**
     * mLimit and mOffset are stored as given; both are 0 if unset, and no sign or range check is
     * done here.
     */
    private final int mLimit;
    private final int mOffset;
    private final int mCategoryId;
    private final String mKeyword;
    private final String mServiceId;
    private final String mLabel;
    private final boolean mOnlyCallABot;
    private final String mEtag;

    /**
     * One slot per result-callback interface; build passes each builder slot straight through, so
     * any callback that was not set is null and must be checked before use.
     */
    private final IChatbotsSearchCallback mSearchRequestCallback;
    private final IChatbotsBaseCatalogCallback mChatbotsBaseCatalogCallback;
    private final IChatbotsCategoriesCallback mCategoriesCallback;
    private final IChatbotsListRequestCallback mListCallback;
    private final IChatbotsFromCategoryCallback mChatbotsFromCategoryCallback;
    private final IChatbotRequestCallback mChatbotRequestCallback;
    private final IChatbotsSubscribedListCallback mSubscribedListCallback;
    private final IChatbotsSearchByNickname mSearchByNicknameCallback;

    /**
     * Arguments are matched by position only, and keyword, serviceId, label and eTag are adjacent
     * Strings, so swapping two of them in build still compiles; the argument order in build must
     * follow this list.
     */
    private ChatbotRequest(int endpoint,
                           int limit,
                           int offset,
                           int categoryId,
                           String keyword,
                           String serviceId,
                           String label,
                           boolean onlyCallABot,
                           String eTag,
                           IChatbotsSearchCallback searchRequestCallback,
                           IChatbotsBaseCatalogCallback baseCatalogCallback,
                           IChatbotsCategoriesCallback categoriesCallback,
                           IChatbotsListRequestCallback listCallback,
                           IChatbotsFromCategoryCallback chatbotsFromCategoryCallback,
                           IChatbotRequestCallback chatbotRequestCallback,
                           IChatbotsSubscribedListCallback subscribedListCallback,
                           IChatbotsSearchByNickname searchByNicknameCallback) {
        mEndpoint = endpoint;
        mLimit = limit;
        mOffset = offset;
        mCategoryId = categoryId;
        mKeyword = keyword;
        mServiceId = serviceId;
        mLabel = label;
        mOnlyCallABot = onlyCallABot;
        mEtag = eTag;
        mSearchRequestCallback = searchRequestCallback;
        mChatbotsBaseCatalogCallback = baseCatalogCallback;
        mCategoriesCallback = categoriesCallback;
        mListCallback = listCallback;
        mChatbotsFromCategoryCallback = chatbotsFromCategoryCallback;
        mChatbotRequestCallback = chatbotRequestCallback;
        mSubscribedListCallback = subscribedListCallback;
        mSearchByNicknameCallback = searchByNicknameCallback;
    }

    /**
     * The return value is marked with EndPoint so lint can check how callers use it.
     */
    @EndPoint
    public int getEndpoint() {
        return mEndpoint;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getLimit() {
        return mLimit;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public String getLabel() {
        return mLabel;
    }

    public boolean isOnlyCallABot() {
        return mOnlyCallABot;
    }

    public String getEtag() {
        return mEtag;
    }

    /**
     * Each getter returns the stored reference itself, so callers share the same callback object
     * that was handed to the builder.
     */
    public IChatbotsSearchCallback getSearchRequestCallback() {
        return mSearchRequestCallback;
    }

    public IChatbotsBaseCatalogCallback getBaseCatalogRequestCallback() {
        return mChatbotsBaseCatalogCallback;
    }

    public IChatbotsCategoriesCallback getCategoriesCallback() {
        return mCategoriesCallback;
    }

    public IChatbotsListRequestCallback getListCallback() {
        return mListCallback;
    }

    public IChatbotsFromCategoryCallback getChatbotsFromCategoryCallback() {
        return mChatbotsFromCategoryCallback;
    }

    public IChatbotRequestCallback getChatbotRequestCallback() {
        return mChatbotRequestCallback;
    }

    public IChatbotsSubscribedListCallback getSubscribedListCallback() {
        return mSubscribedListCallback;
    }

    public IChatbotsSearchByNickname getSearchByNicknameCallback() {
        return mSearchByNicknameCallback;
    }

    /**
     * Mutable collector for a ChatbotRequest; every setter returns this so calls chain, and build
     * can be called more than once, each time making a new request from the current values.
     */
    public static class Builder {
        private int mEndpoint;
        private int mLimit;
        private int mOffset;
        private int mCategoryId;
        private String mKeyword;
        /**
         * Declared in a different order from the constructor parameters; build reorders them, so a
         * new field has to be added here, to the constructor and to build.
         */
        private String mLabel;
        private String mEtag;
        private String mServiceId;
        private boolean mOnlyCallABot;

        private IChatbotsSearchCallback mSearchRequestCallback;
        private IChatbotsBaseCatalogCallback mBaseCatalogCallback;
        private IChatbotsCategoriesCallback mCategoriesCallback;
        private IChatbotsListRequestCallback mListCallback;
        private IChatbotsFromCategoryCallback mChatbotsFromCategoryCallback;
        private IChatbotRequestCallback mChatbotRequestCallback;
        private IChatbotsSubscribedListCallback mSubscribedListCallback;
        private IChatbotsSearchByNickname mSearchByNicknameCallback;

        /**
         * Starts with every field at its Java default: ints 0, the boolean false and all
         * references null.
         */
        public Builder() {
        }

        /**
         * The annotation is only a lint hint; any int is stored.
         */
        public Builder setEndpoint(@EndPoint int endpoint) {
            mEndpoint = endpoint;
            return this;
        }

        public Builder setOffset(int offset) {
            mOffset = offset;
            return this;
        }

        public Builder setLimit(int limit) {
            mLimit = limit;
            return this;
        }

        /**
         * Stored as mCategoryId and read back through getCategoryId.
         */
        public Builder setCategory(int category) {
            mCategoryId = category;
            return this;
        }

        public Builder setKeyword(String keyword) {
            mKeyword = keyword;
            return this;
        }

        public Builder setServiceId(String serviceId) {
            mServiceId = serviceId;
            return this;
        }

        public Builder setLabel(String label) {
            mLabel = label;
            return this;
        }

        public Builder setOnlyCallABot(boolean onlyCallABot) {
            mOnlyCallABot = onlyCallABot;
            return this;
        }

        /**
         * Stored as given, so passing null clears a tag set earlier.
         */
        public Builder setEtag(String eTag) {
            mEtag = eTag;
            return this;
        }

        public Builder setSearchCallback(IChatbotsSearchCallback searchCallback) {
            mSearchRequestCallback = searchCallback;
            return this;
        }

        public Builder setSearchByNicknameCallback(IChatbotsSearchByNickname searchByNicknameCallback) {
            mSearchByNicknameCallback = searchByNicknameCallback;
            return this;
        }

        public Builder setBaseCatalogCallback(IChatbotsBaseCatalogCallback baseCatalogCallback) {
            mBaseCatalogCallback = baseCatalogCallback;
            return this;
        }

        public Builder setCategoriesCallback(IChatbotsCategoriesCallback categoriesCallback) {
            mCategoriesCallback = categoriesCallback;
            return this;
        }

        public Builder setListCallback(IChatbotsListRequestCallback listCallback) {
            mListCallback = listCallback;
            return this;
        }

        public Builder setChatbotsFromCategoryCallback(IChatbotsFromCategoryCallback chatbotsFromCategoryCallback) {
            mChatbotsFromCategoryCallback = chatbotsFromCategoryCallback;
            return this;
        }

        /**
         * Despite its name, this fills the slot read back by getChatbotRequestCallback.
         */
        public Builder setAccountCallback(IChatbotRequestCallback accountCallback) {
            mChatbotRequestCallback = accountCallback;
            return this;
        }

        public Builder setSubscribedCallback(IChatbotsSubscribedListCallback subscribedCallback) {
            mSubscribedListCallback = subscribedCallback;
            return this;
        }

        /**
         * Copies the current builder values into a new request without validation; for example, a
         * builder where only setEndpoint(EndPoint.SEARCH) was called yields endpoint 4, limit 0,
         * offset 0, category 0, onlyCallABot false and all strings and callbacks null.
         */
        public ChatbotRequest build() {
            return new ChatbotRequest(mEndpoint,
                    mLimit,
                    mOffset,
                    mCategoryId,
                    mKeyword,
                    mServiceId,
                    mLabel,
                    mOnlyCallABot,
                    mEtag,
                    mSearchRequestCallback,
                    mBaseCatalogCallback,
                    mCategoriesCallback,
                    mListCallback,
                    mChatbotsFromCategoryCallback,
                    mChatbotRequestCallback,
                    mSubscribedListCallback,
                    mSearchByNicknameCallback);
        }
    }

    /**
     * SOURCE retention: these names exist only for lint and compilation, so the endpoint travels
     * as a bare int from 0 to 7.
     */
    @IntDef({EndPoint.BASE_CATALOG,
             EndPoint.CATEGORIES,
             EndPoint.SUBSCRIBED_ACCOUNTS,
             EndPoint.LABEL,
             EndPoint.SEARCH,
             EndPoint.SEARCH_BY_NICKNAME,
             EndPoint.ACCOUNT,
             EndPoint.ACCOUNTS_FROM_CATEGORY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface EndPoint {
        // Values run consecutively from 0; a new endpoint needs a fresh constant here and in the
        // IntDef list above, or lint will flag it as an argument.
        int BASE_CATALOG = 0;
        int CATEGORIES = 1;
        int SUBSCRIBED_ACCOUNTS = 2;
        int LABEL = 3;
        int SEARCH = 4;
        int SEARCH_BY_NICKNAME = 5;
        int ACCOUNT = 6;
        int ACCOUNTS_FROM_CATEGORY = 7;
    }

}
