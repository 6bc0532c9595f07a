package com.calmetra.wmc.chatheads;

import android.content.res.TypedArray;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;

import java.io.Serializable;
import java.util.Random;

/**
 * Defines the corresponding attributes for a chat head.
 */
public class ChatHead implements Serializable {

    private URI contactUri;
    private int messageCount;
    private String message;
    private String name;
    private boolean closeShowing = false;
    private int resourceId;

    /**
     * Creates an empty chat head.
     */
    public ChatHead() {
        // This head has no contact URI, so equals never matches it and generateResource cannot be
        // used on it.
        this.messageCount = 0;
        this.message = "";
        this.name = "";
    }

    /**
     * Creates a chat head for a contact.
     *
     * @param contactUri The contact URI.
     */
    public ChatHead(URI contactUri) {
        this.contactUri = contactUri;
        this.message = "";
        this.name = "";
    }

    /**
     * Creates a chat head for a contact.
     *
     * @param contactUri The contact URI.
     * @param name       The contact name.
     * @param message    The message to be shown at the top of the chat head.
     */
    public ChatHead(URI contactUri, String name, String message) {
        this.message = message;
        this.contactUri = contactUri;
        this.name = name;
    }

    /**
     * Creates a chat head for a contact.
     *
     * @param contactUri   The contact URI.
     * @param name         The contact name.
     * @param message      The message to be shown at the top of the chat head.
     * @param messageCount The chat head message count.
     */
    public ChatHead(URI contactUri, String name, String message, int messageCount) {
        this.messageCount = messageCount;
        this.message = message;
        this.contactUri = contactUri;
        this.name = name;
    }

    /**
     * Get the contact URI.
     *
     * @return The contact URI.
     */
    public URI getContactUri() {
        return contactUri;
    }

    /**
     * Get the contact name.
     *
     * @return The contact name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the contact name.
     *
     * @param name The contact name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the message count.
     *
     * @return The message count.
     */
    public int getMessageCount() {
        return messageCount;
    }

    /**
     * Set the message count.
     *
     * @param messageCount The message count.
     */
    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    /**
     * Get the last message.
     *
     * @return The last message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Set the last message.
     *
     * @param message The last message.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Clear the message count attribute.
     */
    public void clearMessageCount() {
        this.messageCount = 0;
    }

    /**
     * Checks if the objects contact URI's are the same.
     *
     * @param chatHead The chat head to be compared.
     * @return True if they are the same or false otherwise.
     */
    @Override
    public boolean equals(Object chatHead) {
        // Two heads are equal when both have a contact URI and either their usernames match or
        // URIUtils.compare accepts the URIs. A head without a URI equals nothing. A non-null
        // argument must be a ChatHead.
        return contactUri != null && chatHead != null &&
                ((ChatHead) chatHead).getContactUri() != null &&
                (((ChatHead) chatHead).getContactUri().getUsername().equals(contactUri
                        .getUsername()) ||
                        URIUtils.compare(((ChatHead) chatHead).getContactUri(), contactUri));
    }

    /**
     * Return the chat head resource id.
     *
     * @return The chat head resource id.
     */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * Set the chat head resource id.
     *
     * @param resourceId The chat head resource id.
     */
    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Set if the close should be shown.
     *
     * @param closeShowing If the close should be shown.
     */
    public void setCloseShowing(boolean closeShowing) {
        this.closeShowing = closeShowing;
    }


    /**
     * Generate a resource for the chat head.
     */
    public void generateResource() {

        // Seeding with the hash of the reversed username gives the same contact the same
        // background on every run. For example, "abc" is hashed as "cba".
        int seed = new StringBuilder(contactUri.getUsername()).reverse().toString().hashCode();
        Random rand = new Random(seed);

        // Select an integer between 0 and 6 seeded by the reversed username
        int value = 7;
        while (value == 7) {
            // nextInt(7) returns 0 to 6, so the loop body runs exactly once.
            value = rand.nextInt(7);
        }

        // The themed array needs at least 7 entries. A missing index yields resource id 0, which
        // addChatHead treats as not yet generated.
        int attributeId = AppContextHolder.getAttributeId(R.attr.arrayChatHeadBackgrounds);
        TypedArray drawables = AppContextHolder.getContext().getResources().obtainTypedArray
                (attributeId);

        resourceId = drawables.getResourceId(value, 0);
        // The TypedArray is recycled right after reading and must not be used afterwards.
        drawables.recycle();
    }
}
