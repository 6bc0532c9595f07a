package com.calmetra.wmc.components;

import java.io.Serializable;

/**
 * An emoticon is represented by its textual codes and the resource data.
 */
public class Emoticon implements Serializable {

    private int resourceId;
    /**
     * The value -1 means no keyboard resource. Only the four-argument constructor sets it.
     */
    private int keyboardResourceId = -1;
    private boolean displayable;
    private boolean isEmoji;

    private String[] expressions;

    public Emoticon() {
        resourceId = 0;
        displayable = true;
    }

    /**
     * @param codeString the single code for the emoticon (sample ":-)")
     */
    public Emoticon(String codeString) {

        // Built with a single code and no drawable, so resourceId stays 0.
        expressions = new String[1];
        expressions[0] = codeString;
        resourceId = 0;
        displayable = true;
    }

    /**
     * @param expressions array of strings with codes for the emoticon (sample ":-)","
     *                    :)")
     * @param id          the drawable id for the emoticon
     */
    public Emoticon(String[] expressions, int id) {

        this.expressions = expressions;
        this.resourceId = id;
        this.displayable = true;
        this.isEmoji = false;
    }

    /**
     * @param expressions array of strings with codes for the emoticon (sample ":-)", :)")
     * @param id          the drawable id for the emoticon
     * @param origId      the keyboard resource id for the emoticon
     * @param displayable Boolean that defines if this emoticon will be displayed
     */
    public Emoticon(String[] expressions, int id, int origId, boolean displayable) {

        this.expressions = expressions;
        this.resourceId = id;
        this.keyboardResourceId = origId;
        this.displayable = displayable;
        this.isEmoji = false;
    }

    public Emoticon(String[] expressions, int id, boolean displayable, boolean isEmoji) {

        this.expressions = expressions;
        this.resourceId = id;
        this.displayable = displayable;
        this.isEmoji = isEmoji;
    }

    public String[] getExpressions() {
        return expressions;
    }

    public void setExpressions(String[] expressions) {
        this.expressions = expressions;
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getKeyboardResourceId() {
        return keyboardResourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public boolean isEmoji() {
        return isEmoji;
    }

    public void setDisplayable(boolean displayable) {
        this.displayable = displayable;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Emoticon emoticon = (Emoticon) o;

        // Equality and hash use resourceId alone, so emoticons with different expressions but the
        // same drawable are equal. Instances built with the code-only constructors all have id 0
        // and compare equal.
        return resourceId == emoticon.resourceId;
    }

    @Override
    public int hashCode() {
        return resourceId;
    }

    /**
     * Get the assigned expression string with more length
     */
    public String getGreaterExpression() {

        // expressions must be non-null and non-empty, otherwise this throws. Ties keep the
        // earliest entry; for example, {":)", ":-)"} returns ":-)".
        String returnExpression = expressions[0];

        for (int i = 0; i < expressions.length; i++) {
            if (returnExpression.length() < expressions[i].length()) {
                returnExpression = expressions[i];
            }
        }

        return returnExpression;
    }
}
