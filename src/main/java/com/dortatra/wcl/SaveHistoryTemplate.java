/*
 * Stores settings for rendering a saved conversation: date patterns for the current time and
 * message timestamps, an end-of-line string, a separator for recipient lists, line templates with
 * ${...} placeholders, and a URI-to-name participant map. The templates refer to one another's
 * values by placeholder, such as ${endOfLine}, ${now} and ${recipientList}. This class only holds
 * and exposes them; it performs no substitution itself.
 */
package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SaveHistoryTemplate implements ISaveHistoryTemplate {

    /**
     * Uses the same percent-style pattern as timestampFormat by default. The setter's parameter is
     * named todayFormat, but it sets this field.
     */
    private String nowFormat = "%Y-%m-%d %H:%M:%S";
    private String timestampFormat = "%Y-%m-%d %H:%M:%S";
    private String endOfLineFormat = "\r\n";
    private String recipientListSeparator = ", ";
    /**
     * Default header; ${recipientList} and ${endOfLine} must be supplied by whatever fills in the
     * template.
     */
    private String headerLine = "Conversation with: ${recipientList}${endOfLine}${endOfLine}";
    private String meLine = "${timeline} | Me: ${message}${endOfLine}";
    private String recipientLine = "${timeline} | ${recipient}: ${message}${endOfLine}";
    private String footerLine = "${endOfLine}Generated at: ${now}${endOfLine}";
    /**
     * A ConcurrentHashMap rejects null keys and values, so adding a participant with a null URI or
     * name throws NullPointerException.
     */
    private Map<URI, String> participants = new ConcurrentHashMap<URI, String>();

    public String getNowFormat() {
        return nowFormat;
    }

    public void setNowFormat(String todayFormat) {
        this.nowFormat = todayFormat;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
    }

    public String getEndOfLineFormat() {
        return endOfLineFormat;
    }

    public void setEndOfLineFormat(String endOfLineFormat) {
        this.endOfLineFormat = endOfLineFormat;
    }

    public String getRecipientListSeparator() {
        return recipientListSeparator;
    }

    public void setRecipientListSeparator(String recipientListSeparator) {
        this.recipientListSeparator = recipientListSeparator;
    }

    public String getHeaderLine() {
        return headerLine;
    }

    public void setHeaderLine(String headerLine) {
        this.headerLine = headerLine;
    }

    public String getMeLine() {
        return meLine;
    }

    public void setMeLine(String meLine) {
        this.meLine = meLine;
    }

    public String getRecipientLine() {
        return recipientLine;
    }

    public void setRecipientLine(String recipientLine) {
        this.recipientLine = recipientLine;
    }

    public String getFooterLine() {
        return footerLine;
    }

    public void setFooterLine(String footerLine) {
        this.footerLine = footerLine;
    }

    public Map<URI, String> getParticipants() {
        // Returns the live map, so changes made through it alter this template's participants.
        return participants;
    }

    public void setParticipants(Map<URI, String> map) {
        // Stores the caller's map itself. After this, null handling and concurrency follow that
        // map's type, and later adds write into the caller's map.
        this.participants = map;
    }

    public void addParticipant(URI uri, String name) {
        this.participants.put(uri, name);
    }

    public void addParticipants(Map<URI, String> uriMap) {
        // Entries whose URI is already present have their names overwritten.
        this.participants.putAll(uriMap);
    }

    public void clearParticipants() {
        this.participants.clear();
    }

    public List<URI> getParticipantUris() {
        Collection<URI> keys = this.participants.keySet();
        // Copies the keys into a new list, so changing the list does not affect the map. The order
        // follows map iteration, not insertion.
        return new ArrayList<URI>(keys);
    }

    public List<String> getParticipantNames() {
        Collection<String> values = this.participants.values();
        // Names are copied separately from getParticipantUris, so a change between the two calls
        // can make the lists differ in length or content.
        return new ArrayList<String>(values);
    }

}
