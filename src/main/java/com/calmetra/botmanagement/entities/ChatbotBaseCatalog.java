/*
 * Groups chatbots into four separate lists (featured, recommended, top and new), each created
 * empty with the catalog and never replaced.
 */
package com.calmetra.botmanagement.entities;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Chatbot Base Catalog Class implementation.
 */
public class ChatbotBaseCatalog {

    // Entity fields
    private final List<Chatbot> mFeatured = new ArrayList<>();
    private final List<Chatbot> mRecommended = new ArrayList<>();
    private final List<Chatbot> mTop = new ArrayList<>();
    private final List<Chatbot> mNew = new ArrayList<>();

    /**
     * Appends rather than replaces, as the other three setters do: calling it with [a] and then
     * [b] leaves [a, b]. The getters return the live list itself.
     */
    public void setFeatured(@NonNull List<Chatbot> featured) {
        mFeatured.addAll(featured);
    }

    @NonNull
    public List<Chatbot> getFeatured() {
        return mFeatured;
    }

    public void setRecommended(@NonNull List<Chatbot> recommended) {
        mRecommended.addAll(recommended);
    }

    @NonNull
    public List<Chatbot> getRecommended() {
        return mRecommended;
    }

    public void setTop(@NonNull List<Chatbot> top) {
        mTop.addAll(top);
    }

    @NonNull
    public List<Chatbot> getTop() {
        return mTop;
    }

    public void setNew(@NonNull List<Chatbot> aNew) {
        mNew.addAll(aNew);
    }

    @NonNull
    public List<Chatbot> getNew() {
        return mNew;
    }
}
