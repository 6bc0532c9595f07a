/*
 * Holds one match: a history identifier, built anew through HistoryID's constructor from the one
 * passed in, and a snippet string.
 */
package com.dortatra.wcl;

public class FTSMatch {
    private HistoryID m_historyId;
    private String m_snippet;

    public FTSMatch(HistoryID historyID, String snippet)
    {
        m_historyId = new HistoryID(historyID);
        m_snippet = snippet;
    }

    public HistoryID getHistoryId() {return m_historyId;}

    public String getSnippet() {return m_snippet;}
}
