package com.dortatra.wcl.api.report;

import java.util.HashMap;

/**
 * Data for one generic report. The factory used decides which fields are filled: client sets
 * action, context and tags; internal sets description; request sets description, destination,
 * protocol, url, method and body. The rest stay null.
 */
public class ReportGenericData {

    private enum ReportEventType {
        RET_CLIENT,
        RET_INTERNAL,
        RET_REQUEST
    }

    /**
     * List of payloads to be included, it may be empty.
     * Each payload item is a know value that could be included as "key":"value" in the final generic report
     */
    HashMap<String, String > mPayloads;
    /**
     * Package-private, like mPayloads, so other classes in this package can change the type and
     * payloads directly.
     */
    ReportEventType mEventType;

    private String mDescription;
    private String mDestination;

    private String mUrl;
    private String mTags;
    private String mContext;
    private String mAction;
    private String mBody;
    private String mMethod;
    private String mProtocol;

    private ReportGenericData(){}

    private ReportGenericData(final ReportEventType eventType, final HashMap<String, String > payloads) {
        mEventType = eventType;
        mPayloads = payloads;
    }

    /**
     * Leaves mPayloads null, so addPayload on such an instance throws NullPointerException until
     * setPayloads gives it a map.
     */
    protected ReportGenericData(ReportEventType eventType) {
        mEventType = eventType;
    }

    /**
     * Build a report of type RET_CLIENT, with fields defined for it.
     * Payloads list is empty
     * @param action a known action reported
     * @param context a known context reported
     * @param tags a known tags string reported
     * @return the generic report data built to be sent to the Report Manager
     */
    public static ReportGenericData makeClientReportEvent(final String action, final String context, final String tags) {
        // A fresh map per report, so addPayload works on the result and never touches another
        // report's payloads.
        ReportGenericData reportGenericData = new ReportGenericData(ReportEventType.RET_CLIENT, new HashMap<String, String>());
        reportGenericData.setAction(action);
        reportGenericData.setContext(context);
        reportGenericData.setTags(tags);
        return reportGenericData;
    }

    /**
     * Build a report of type RET_CLIENT, with fields defined for it.
     * Payloads could be defined
     * @param action a known action reported
     * @param context a known context reported
     * @param tags a known tags string reported
     * @param payloads a list of known payloads to be reported. Could be empty.
     *                 Each element will be added as key:value to payloads section in the final generic report
     * @return the generic report data built to be sent to the Report Manager
     */
    public static ReportGenericData makeClientReportEvent(final String action, final String context, final String tags, final HashMap<String, String > payloads) {
        // The caller's map is stored, not copied. Later changes by the caller show up in the
        // report, and addPayload writes into the caller's map. Passing null makes addPayload
        // throw.
        ReportGenericData reportGenericData = new ReportGenericData(ReportEventType.RET_CLIENT, payloads);
        reportGenericData.setAction(action);
        reportGenericData.setContext(context);
        reportGenericData.setTags(tags);
        return reportGenericData;
    }

    /**
     * Build a report of type RET_INTERNAL, with fields defined for it.
     * Payloads list is empty
     * @param description a known description reported
     * @return the generic report data built to be sent to the Report Manager
     */
    public static ReportGenericData makeInternalReportEvent(final String description) {
        ReportGenericData reportGenericData = new ReportGenericData(ReportEventType.RET_INTERNAL, new HashMap<String, String>());
        reportGenericData.setDescription(description);
        return reportGenericData;
    }

    /**
     * Build a report of type RET_INTERNAL, with fields defined for it.
     * Payloads could be defined
     * @param description a known description reported
     * @param payloads a list of known payloads to be reported. Could be empty.
     *                 Each element will be added as key:value to payloads section in the final generic report
     * @return the generic report data built to be sent to the Report Manager
     */
    public static ReportGenericData makeInternalReportEvent(final String description, final HashMap<String, String > payloads) {
        // As with the client variant, the passed map is shared and may be null.
        ReportGenericData reportGenericData = new ReportGenericData(ReportEventType.RET_INTERNAL, payloads);
        reportGenericData.setDescription(description);
        return reportGenericData;
    }

    /**
     * Build a report of type RET_REQUEST, with fields defined for it.
     * Payloads list is empty
     * @param description a known description reported
     * @param destination a known destination reported
     * @param protocol a known protocol reported
     * @param url a known url reported
     * @param method a known method reported
     * @param body a known body reported
     * @return the generic report data built to be sent to the Report Manager
     */
    public static ReportGenericData makeRequestReportEvent(
            final String description,
            final String destination,
            final String protocol,
            final String url,
            final String method,
            final String body) {
        // Every request field is set even when null; none is checked.
        ReportGenericData reportGenericData = new ReportGenericData(ReportEventType.RET_REQUEST, new HashMap<String, String>());
        reportGenericData.setDescription(description);
        reportGenericData.setDestination(destination);
        reportGenericData.setProtocol(protocol);
        reportGenericData.setUrl(url);
        reportGenericData.setMethod(method);
        reportGenericData.setBody(body);
        return reportGenericData;
    }

    /**
     * Build a report of type RET_REQUEST, with fields defined for it.
     * Payloads could be defined
     * @param description a known description reported
     * @param destination a known destination reported
     * @param protocol a known protocol reported
     * @param url a known url reported
     * @param method a known method reported
     * @param body a known body reported
     * @param payloads a list of known payloads to be reported. Could be empty.
     *                 Each element will be added as key:value to payloads section in the final generic report
     * @return the generic report data built to be sent to the Report Manager
     */
    public static ReportGenericData makeRequestReportEvent(
            final String description,
            final String destination,
            final String protocol,
            final String url,
            final String method,
            final String body,
            final HashMap<String, String > payloads) {
        // Stores the passed map by reference, as in the other payload variants.
        ReportGenericData reportGenericData = new ReportGenericData(ReportEventType.RET_REQUEST, payloads);
        reportGenericData.setDescription(description);
        reportGenericData.setDestination(destination);
        reportGenericData.setProtocol(protocol);
        reportGenericData.setUrl(url);
        reportGenericData.setMethod(method);
        reportGenericData.setBody(body);
        return reportGenericData;
    }

    /*
     * Getters and setters
     */

    public String getUrl() {
        return mUrl;
    }

    /**
     * Setters are private, so apart from the payloads a report cannot change after its factory
     * method returns.
     */
    private void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getTags() {
        return mTags;
    }

    private void setTags(String mTags) {
        this.mTags = mTags;
    }

    public String getBody() {
        return mBody;
    }

    private void setBody(String mBody) {
        this.mBody = mBody;
    }

    public String getAction() {
        return mAction;
    }

    private void setAction(String mAction) {
        this.mAction = mAction;
    }

    public String getContext() {
        return mContext;
    }

    private void setContext(String mContext) {
        this.mContext = mContext;
    }

    public String getMethod() {
        return mMethod;
    }

    private void setMethod(String mMethod) {
        this.mMethod = mMethod;
    }

    public String getProtocol() {
        return mProtocol;
    }

    private void setProtocol(String mProtocol) {
        this.mProtocol = mProtocol;
    }

    public ReportEventType getEventType() {
        return mEventType;
    }

    private void setEventType(ReportEventType mEventType) {
        this.mEventType = mEventType;
    }

    public String getDescription() {
        return mDescription;
    }

    private void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getDestination() {
        return mDestination;
    }

    private void setDestination(String mDestination) {
        this.mDestination = mDestination;
    }

    public HashMap<String, String> getPayloads() {
        return mPayloads;
    }

    /**
     * Replaces the map reference. A null here makes the next addPayload throw
     * NullPointerException.
     */
    public void setPayloads(HashMap<String, String> mPayloads) {
        this.mPayloads = mPayloads;
    }

    /**
     * Adds the payload (key:value) to the existing payloads
     */
    public void addPayload(String key, String value) {
        // A key already present is overwritten with the new value. HashMap also accepts a null key
        // or value.
        mPayloads.put(key, value);
    }
}
