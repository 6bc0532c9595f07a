package com.calmetra.wmc.settings.entities;

/**
 * A key/value pair whose value may embed a bracketed descriptor
 * "[name|position|type|default|help]". For example, the value "x[Speed|2|integer|5]" gives display
 * name "Speed", position 2, type INTEGER and default "5".
 */
public class ParamEntry {

    public static enum Type {
        STRING, INTEGER, BOOLEAN, INVALID
    }

    /**
     * Param key - [key=value].
     */
    private String mParam;
    /**
     * Value of param - [key=value].
     */
    private String mValue;
    /**
     * Value given to the constructor, with its bracketed descriptor.
     */
    private String mTemplate;
    private String regex;
    /**
     * Param display name - [0] - regex.
     */
    private String displayName;
    /**
     * Position - [1] - regex..
     */
    private int position;
    /**
     * True only when the descriptor has 3 to 5 fields, a numeric position and a known type name.
     */
    private boolean hasValidRegex;
    /**
     * Param type - [2] - regex.
     */
    private Type type;
    /**
     * Param default value - [3] - regex.
     */
    private String mDefaultConfigValue;
    /**
     * Param help text - [4] - regex.
     */
    private String mParamHelpText;

    public ParamEntry(String param, String value) {
        this.mParam = param;
        this.mValue = value;
        this.mTemplate = value;

        // processRegex must run first because everything below parses the regex field it fills.
        // The value must not be null here, since processRegex reads its characters.
        this.processRegex();
        if (!regex.equalsIgnoreCase("")) {
            final String[] splitedRegex = regex.split("\\|");
            // Only 3 to 5 fields count as valid. String.split drops trailing empty fields, so
            // "a|1|string||" gives 3 fields.
            if (splitedRegex.length > 2 && splitedRegex.length < 6) {
                this.hasValidRegex = true;
                this.displayName = splitedRegex[0];
                try {
                    // A non-numeric position marks the descriptor invalid, but parsing goes on, so
                    // type, default and help text are still filled in.
                    this.position = Integer.parseInt(splitedRegex[1]);
                } catch (Exception e) {
                    this.hasValidRegex = false;
                    e.printStackTrace();
                }

                // Type names compare ignoring case, and boolean is spelled "bool".
                if (splitedRegex[2].equalsIgnoreCase("string")) {
                    this.type = Type.STRING;
                } else if (splitedRegex[2].equalsIgnoreCase("integer")) {
                    this.type = Type.INTEGER;
                } else if (splitedRegex[2].equalsIgnoreCase("bool")) {
                    this.type = Type.BOOLEAN;
                } else {
                    this.type = Type.INVALID;
                    this.hasValidRegex = false;
                }

                if (splitedRegex.length >= 4) {
                    this.mDefaultConfigValue = splitedRegex[3];
                } else {
                    this.mDefaultConfigValue = null;
                }

                if (splitedRegex.length >= 5) {
                    this.mParamHelpText = splitedRegex[4];
                } else {
                    this.mParamHelpText = null;
                }
            } else {
                this.hasValidRegex = false;
            }
        } else {
            this.hasValidRegex = false;
        }
    }

    public String getParam() {
        return this.mParam;
    }

    public String getValue() {
        return this.mValue;
    }

    /**
     * Copies the characters that appear between '[' and ']', leaving out the brackets themselves.
     * Several bracket groups are joined together, so "[a|1]x[string]" yields "a|1string". With no
     * '[' the result is empty.
     */
    private void processRegex() {
        this.regex = "";

        boolean canAdd = false;
        for (int i = 0; i < this.mValue.length(); i++) {
            final char element = this.mValue.charAt(i);
            switch (element) {
                case '[':
                    canAdd = true;
                    break;
                case ']':
                    canAdd = false;
                    break;
                default:
                    if (canAdd) {
                        this.regex += element;
                    }
            }
        }
    }

    /**
     * Gets if param has valid regex.
     *
     * @return True when has valid regex or false otherwise.
     */
    public boolean hasValidRegex() {
        return this.hasValidRegex;
    }

    /**
     * Gets position.
     *
     * @return Position.
     */
    public int getPosition() {
        return this.position;
    }

    /**
     * Gets type.
     *
     * @return Type.
     */
    public Type getType() {
        return this.type;
    }

    /**
     * Gets display name.
     *
     * @return Display name.
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Sets new value.
     *
     * @param newValue New value.
     */
    public void setValue(String newValue) {
        // Keeps the text outside brackets and puts newValue in place of each bracketed group, so
        // "x[Speed|2|integer]y" with "7" becomes "x7y". Each call starts from the value given to
        // the constructor, so a later call replaces the earlier new value.
        // The regex field keeps the original descriptor.
        String valueToStore = "";
        boolean canAdd = true;
        for (int i = 0; i < this.mTemplate.length(); i++) {
            final char element = this.mTemplate.charAt(i);
            switch (element) {
                case '[':
                    canAdd = false;
                    valueToStore += newValue;
                    break;
                case ']':
                    canAdd = true;
                    break;
                default:
                    if (canAdd) {
                        valueToStore += element;
                    }
            }
        }
        this.mValue = valueToStore;
    }

    /**
     * Gets regex.
     *
     * @return Regex.
     */
    public String getRegex() {
        return this.regex;
    }

    /**
     * Gets default value.
     *
     * @return Default value.
     */
    public String getDefaultValue() {
        return this.mDefaultConfigValue;
    }

    /**
     * Sets default value.
     *
     * @param defaultValue Default value.
     */
    public void setDefaultValue(String defaultValue) {
        this.mDefaultConfigValue = defaultValue;
    }

    /**
     * Gets param help text.
     *
     * @return Param help text.
     */
    public String getParamHelpText() {
        return this.mParamHelpText;
    }

    @Override
    public String toString() {
        final StringBuilder toString = new StringBuilder();
        toString.append("Param: ");
        toString.append(this.mParam);
        toString.append(" | Value: ");
        toString.append(this.mValue);
        toString.append("\n");
        return toString.toString();
    }
}
