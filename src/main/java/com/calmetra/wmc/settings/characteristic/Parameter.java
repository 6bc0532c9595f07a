package com.calmetra.wmc.settings.characteristic;

/**
 * A name/value pair whose value may embed a bracketed descriptor of the form
 * displayName|position|type[|default[|extra]].
 */
public class Parameter
{

    /**
     * Parameter name
     */
    private String param;

    /**
     * Parameter value
     */
    private String value;

    /**
     * Value given to the constructor, with its bracketed sections
     */
    private String template;

    /**
     * Parameter regex (Regular Expression)
     */
    private String regex;
    /**
     * Set only in the constructor. setValue does not re-parse, so valid and regex keep describing
     * the original value.
     */
    private boolean valid;

    /**
     * Parameter UI displayName
     */
    private String displayName;

    /**
     * Parameter UI position
     */
    private int position;

    /**
     * Parameter UI type
     */
    private int type;

    /**
     * Parameter default value
     */
    private String defaultValue;

    /**
     * Parameter extra information
     */
    private String extra;

    /**
     * Creates a new {@link Parameter}
     *
     * @param param parameter name
     * @param value parameter value
     */
    public Parameter(String param, String value)
    {
        this.param = param;
        this.value = value;
        this.template = value;
        // Must run before the split below. It reads value, so a null value fails here.
        parseRegex();
        if (!regex.equalsIgnoreCase(""))
        {
            // Example: "x[Name|3|bool|true]" gives regex "Name|3|bool|true", 4 parts, position 3,
            // type 2 and default "true". split drops trailing empty strings, so "A|1|string|"
            // yields only 3 parts.
            String[] parts = regex.split("\\|");
            // Fewer than 3 or more than 5 fields leave valid false, with position, type, default
            // and extra at their field defaults.
            if (parts.length > 2 && parts.length < 6)
            {
                valid = true;
                displayName = parts[0];
                try
                {
                    position = Integer.parseInt(parts[1]);
                }
                catch (Exception e)
                {
                    // A non-numeric position leaves position at 0 and marks the parameter invalid.
                    // Type, default and extra are still parsed.
                    valid = false;
                    e.printStackTrace();
                }
                // Type: 0 string, 1 integer, 2 bool
                if (parts[2].equalsIgnoreCase("string"))
                {
                    type = 0;
                }
                else if (parts[2].equalsIgnoreCase("integer"))
                {
                    type = 1;
                }
                else if (parts[2].equalsIgnoreCase("bool"))
                {
                    type = 2;
                }
                else
                {
                    // An unknown type keeps -1 so callers can tell it apart from the three codes.
                    type = -1;
                    valid = false;
                }

                // Extra information
                if (parts.length >= 4)
                {
                    defaultValue = parts[3];
                }
                else
                {
                    defaultValue = null;
                }

                if (parts.length >= 5)
                {
                    extra = parts[4];
                }
                else
                {
                    extra = null;
                }
            }
            else
            {
                valid = false;
            }
        }
        else
        {
            valid = false;
        }
    }

    /**
     * Gets the parameter name
     *
     * @return name
     */
    public String getParam()
    {
        return param;
    }

    /**
     * Gets the parameter value
     *
     * @return value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Parses the value and finds the regular expression
     */
    private void parseRegex()
    {
        // All bracketed text is concatenated: "[a]x[b]" gives "ab". An unclosed '[' reads to the
        // end, and nested brackets are not tracked.
        regex = "";
        boolean read = false;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '[':
                {
                    read = true;
                    break;
                }
                case ']':
                {
                    read = false;
                    break;
                }
                default:
                {
                    if (read)
                    {
                        regex += c;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Checks if this {@link Parameter} has a valid regular expression
     *
     * @return <b>true</b> if has a valid regular expression, <b>false</b> otherwise
     */
    public boolean hasValidRegex()
    {
        return valid;
    }

    /**
     * Gets the position of this {@link Parameter}
     *
     * @return position
     */
    public int getPosition()
    {
        return position;
    }

    /**
     * Gets the type of this {@link Parameter}
     *
     * @return type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Gets the UI displayName of this {@link Parameter}
     *
     * @return displayName
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Sets new value for this {@link Parameter}
     *
     * @param value value
     */
    public void setValue(String value)
    {
        // replace the regular expression with the new value
        boolean read = true;
        // Every [...] section is replaced by the new value while text outside the brackets is
        // kept: "x[N|1|string]y" with "v" gives "xvy". Each call starts from the value given to
        // the constructor, so a later call replaces the earlier new value.
        String newValue = "";
        for (int i = 0; i < this.template.length(); i++)
        {
            char c = this.template.charAt(i);
            switch (c)
            {
                case '[':
                    newValue += value;
                    read = false;
                    break;
                case ']':
                    read = true;
                    break;
                default:
                    if (read)
                    {
                        newValue += c;
                    }
                    break;
            }
        }

        this.value = newValue;
    }

    /**
     * Gets the regular expression of this {@link Parameter}
     *
     * @return regular expression
     */
    public String getRegex()
    {
        return regex;
    }

    /**
     * Gets the default value of this {@link Parameter}
     *
     * @return default value
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    @Override
    public String toString()
    {
        return "Param: " + param + " | Value: " + value + "\n";
    }
}
