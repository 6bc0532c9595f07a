package com.dortatra.wcl.sync.live.mms;

import wit.android.database.sqlite.IContentColumnTranslator;

/**
 * This class provides sub id column translation from Google's naming to WIT's naming.
 */
public class WclMmsContentSubIdColumnTranslator implements IContentColumnTranslator {

    @Override
    public String translate(String googleColumnName) {
        // Every column name maps to "sub_id", whatever the argument, so the parameter is never
        // read.
        String translatedColumn = "sub_id";

        return translatedColumn;
    }
}
