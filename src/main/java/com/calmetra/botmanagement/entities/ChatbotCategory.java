package com.calmetra.botmanagement.entities;

/**
 * Chatbot category class definition.
 */
public class ChatbotCategory {

    // Attributes
    private final int mId;
    /**
     * All fields are final, so an instance is immutable after construction.
     */
    private final String mIcon;
    private final String mDescription;
    private final int mNumberOfAccounts;

    /**
     * Class Constructor.
     *
     * @param id                Chatbot category id.
     * @param icon              Chatbot category icon.
     * @param description       Chatbot category description.
     * @param numberOfAccounts  Chatbot category number of accounts.
     */
    public ChatbotCategory(int id, String icon, String description, int numberOfAccounts) {
        mId = id;
        mIcon = icon;
        mDescription = description;
        mNumberOfAccounts = numberOfAccounts;
    }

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

    /**
     * equals and hashCode are not overridden, so two categories with the same id are unequal and
     * hash differently in collections.
     */
    @Override
    public String toString() {
        return "ChatbotCategory{" +
                "mId=" + mId +
                ", mIcon='" + mIcon + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mNumberOfAccounts=" + mNumberOfAccounts +
                '}';
    }
}
