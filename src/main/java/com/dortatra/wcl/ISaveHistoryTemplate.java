package com.dortatra.wcl;

/**
 * Text template that the history export fills in (see {@link SaveHistoryTemplate}).
 */
public interface ISaveHistoryTemplate {
    String getNowFormat();

    String getTimestampFormat();

    String getEndOfLineFormat();

    String getRecipientListSeparator();
}
