package com.calmetra.wmc.database.entities;

/**
 * The alias a number goes by, and when it was last updated.
 */
public class NumberAlias {

    private final String normalizedNumber;
    private final String alias;
    private final long updatedTimestamp;

    public NumberAlias(String normalizedNumber, String alias, long updatedTimestamp) {
        this.normalizedNumber = normalizedNumber;
        this.alias = alias;
        this.updatedTimestamp = updatedTimestamp;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public String getAlias() {
        return alias;
    }

    public long getUpdatedTimestamp() {
        return updatedTimestamp;
    }
}
