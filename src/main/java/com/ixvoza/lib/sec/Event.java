package com.ixvoza.lib.sec;

import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.utils.CloseUtils;
import com.ixvoza.lib.sec.utils.EventUtils;
import com.ixvoza.lib.sec.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Event represent business or technical event which can be sent
 * to an SEC broker or recorded as an internal event.
 */
public final class Event {

  /**
   * Event type.
   */
  public enum Type {
    CLIENT("client"),
    REQUEST("request"),
    INTERNAL("internal");

    private final String mName;

    private Type(String name) {
      mName = name;
    }

    /**
     * Returns the lowercase name that init writes under the event-type key.
     */
    @Override
    public String toString() {
      return mName;
    }
  }

  private long mTimestamp;
  private Type mType;
  private Map<String, String> mPayload = new HashMap<String, String>();
  private String mTraceTransactionId;
  private String mSummary;
  private String mDuplicationKey;
  private long mRepeatPeriod;
  private String mUseCaseName;
  private boolean mStartNew;

  /**
   * Z writes the offset without a colon, for example +0100. Locale.UK fixes the output whatever
   * the device locale. Each event has its own instance.
   */
  private final DateFormat ISO8601_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK);

  /**
   * Single-slot pool holding at most one recycled event. getPoolledEvent takes it out, and recycle
   * puts one back.
   */
  private static Event mEventPool = null;

  private Event() {
    LogUtils.i("Create a new blank event");
  }

  /**
   * Event constructor for creating a client event.
   *
   * @param action The action taken (required), e.g. ‘add-to-basket’, ‘age-validation’.
   * @param context The descriptive context of the action, e.g. ‘/add-to-basket/64Gb/unlocked’.
   * @param tags Any optional tags for this event, e.g. ‘Trial-Period:30’.
   */
  public static Event clientEvent(String action, String context, String tags) {
    // init resets the pooled event, so no earlier state survives. context and tags may be null,
    // and the summary then shows them as null.
    Event event = getPoolledEvent();
    event.init(Event.Type.CLIENT);
    if (action == null) throw new InvalidParameterException("action must not be NULL");
    EventUtils.add(event.getPayload(), "event-action", action);
    EventUtils.add(event.getPayload(), "event-context", context);
    EventUtils.add(event.getPayload(), "event-tags", tags);
    event.mSummary = "Action[" + action + "] Context[" + context + "] Tags[" + tags + "]";
    return event;
  }

  /**
   * Event constructor for creating a request event.
   *
   * @param description A short explanation of why the request is being made, e.g. “Retrieve pricing plan details for customer”.
   * @param traceDestination Indicates the name of the recipient API that this request is focused on, e.g. ‘pricing.retrieve’
   * @param protocol The type of the request, e.g. ‘SOAP’, ‘REST’
   * @param url The location of the API to which the request is being sent
   * @param method The HTTP method of the request, e.g. GET, POST
   * @param body The optional request body if any
   */
  public static Event requestEvent(String description, String traceDestination, String protocol, String url, String method, String body) throws MalformedURLException {

    // description is not checked and may be null.
    Event event = getPoolledEvent();
    event.init(Event.Type.REQUEST);
    if (traceDestination == null) throw new InvalidParameterException("traceDestination must not be NULL");
    if (protocol == null) throw new InvalidParameterException("protocol must not be NULL");
    if (url == null) throw new InvalidParameterException("url must not be NULL");
    if (method == null) throw new InvalidParameterException("method must not be NULL");

    EventUtils.add(event.getPayload(), "event-description", description);
    EventUtils.add(event.getPayload(), "x-vf-trace-destination", traceDestination);
    EventUtils.add(event.getPayload(), "request-protocol", protocol);
    // Explode the URL into parts
    try {
      // A URISyntaxException becomes a bare MalformedURLException, without the cause. A null path,
      // query or fragment is passed to EventUtils.add as it is.
      URI uri = new URI(url);
      EventUtils.add(event.getPayload(), "request-url", url);
      EventUtils.add(event.getPayload(), "request-url-path", uri.getPath());
      EventUtils.add(event.getPayload(), "request-url-qs", uri.getQuery());
      // The trailing dot keeps the parsed key/values apart from the raw query string stored under
      // request-url-qs. The header keys use the same dotted form.
      EventUtils.add(event.getPayload(), "request-url-qs.", EventUtils.decodeQuery(uri.getQuery()));
      EventUtils.add(event.getPayload(), "request-url-fragment", uri.getFragment());
      EventUtils.add(event.getPayload(), "request-method", method);
    } catch (URISyntaxException e) {
      throw new MalformedURLException();
    }
    // Strip line breaks, then add the body and its parsed key/values
    if (body != null) {
      // The raw body and its parsed pairs both see the stripped text. A body of a=1, CR LF, b=2
      // becomes a=1b=2, so pairs that were on separate lines merge.
      body = body.replace("\n", "").replace("\r", "");
      EventUtils.add(event.getPayload(), "request-body", body);
      EventUtils.add(event.getPayload(), "request-body.", EventUtils.decodeQuery(body));
    }

    event.mSummary = "Description[" + description + "] URL[" + url + "]";
    return event;
  }

  /**
   * Event constructor for creating a internal event.
   *
   * @param description A short description of the error.
   * @param exception Any optional exception or error associated to this event.
   */
  public static Event internalEvent(String description, Throwable exception) {
    Event event = getPoolledEvent();
    event.init(Event.Type.INTERNAL);

    EventUtils.add(event.getPayload(), "event-description", description);
    event.mSummary = "Description[" + description + "]";

    // The stack trace is printed into memory. flush is needed because PrintWriter buffers the text
    // before the byte stream sees it. The bytes are decoded with the platform default charset.
    if (exception != null) {
      PrintWriter pw = null;
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pw = new PrintWriter(out);
        exception.printStackTrace(pw);
        pw.flush();
        EventUtils.add(event.getPayload(), "stack-trace", out.toString());
      } finally {
        CloseUtils.close(pw);
      }
    }
    return event;
  }

  /**
   * Add HTTP response information to a request event.
   *
   * @param respCode The HTTP response code
   * @param roundTripTime The round trip time
   */
  public Event setResponse(int respCode, long roundTripTime) {
    // Only request events carry response data. Any other type throws IllegalStateException.
    if (mType != Type.REQUEST) throw new IllegalStateException("Only call this method for Request events");
    EventUtils.add(getPayload(), "response-code", String.valueOf(respCode));
    EventUtils.add(getPayload(), "round-trip-time", roundTripTime);
    return this;
  }

  /**
   * Add a HTTP header to a request event. If a mapping already exists in the payload for the
   * specified key, that value will be overwritten.
   *
   * @param key The HTTP request header name
   * @param value The HTTP request header value
   * @see {@link Event#addPayload(String, String)}
   */
  public Event addRequestHeader(String key, String value) {
    if (mType != Type.REQUEST) throw new IllegalStateException("Only call this method for Request events");
    if (key == null) throw new InvalidParameterException("key must not be NULL");
    if (value == null) throw new InvalidParameterException("value must not be NULL");
    if (value != null) {
      // Stored under request-header.<key>. A repeated key overwrites, so two Accept headers keep
      // only the last value.
      mPayload.put("request-header." + key, value);
    }
    return this;
  }

  /**
   * Add a HTTP header to a request event response. If a mapping already exists in the payload for the
   * specified key, that value will be overwritten.
   *
   * @param key The HTTP response header name
   * @param value The HTTP response header value
   * @see {@link Event#addPayload(String, String)}
   */
  public Event addResponseHeader(String key, String value) {
    if (mType != Type.REQUEST) throw new IllegalStateException("Only call this method for Request events");
    if (key == null) throw new InvalidParameterException("key must not be NULL");
    if (value == null) throw new InvalidParameterException("value must not be NULL");
    if (value != null) {
      mPayload.put("response-header." + key, value);
    }
    return this;
  }

  /**
   * Add a header to the Event payload. If a mapping already exists in the payload for the
   * specified key, that value will be overwritten.
   *
   * @param key
   * @param value
   */
  public Event addPayload(String key, String value) {
    // There is no type check here, unlike the header methods, so any event type accepts it. The
    // key is used raw, without a prefix, and can replace standard keys such as event-type.
    mPayload.put(key, value);
    return this;
  }

  /**
   * Sets an optional duplication period during which subsequent duplicate events should not be
   * recorded.
   *
   * @param duplicationKey Key that uniquely identifies the event on the basis of its name OR
   *        name+context OR any other criteria.
   * @param repeatPeriod Time period before an event is allowed to be recorded again.
   */
  public Event setDuplicationPeriod(String duplicationKey, long repeatPeriod) {
    // This class only stores these values and exposes them through getDuplicationKey and
    // getRepeatPeriod.
    mDuplicationKey = duplicationKey;
    mRepeatPeriod = repeatPeriod;
    return this;
  }

  /**
   * Sets an optional use case name under which events are grouped and correlated
   * to a common use case ID.
   *
   * @param name The use case name of the event chain.
   * @param startNew Flag to indicate whether a new use case chain must be started.
   */
  public Event setUseCase(String name, boolean startNew) {
    mUseCaseName = name;
    mStartNew = startNew;
    return this;
  }

  /**
   * Get the creation timestamp of the event (in milliseconds).
   */
  public long getTimestamp() {
    return mTimestamp;
  }

  /**
   * Get the event payload as key value pairs.
   */
  public Map<String, String> getPayload() {
    return mPayload;
  }

  /**
   * Get the event duplication key.
   */
  public String getDuplicationKey() {
    return mDuplicationKey;
  }

  /**
   * Get the event repeat period.
   */
  public long getRepeatPeriod() {
    return mRepeatPeriod;
  }

  public String getTransactionId() {
    return mTraceTransactionId;
  }

  /**
   * Add the use case ID to the event payload.
   *
   * @param useCaseMgr LifecycleCache instance
   */
  public void correlateUseCaseId(LifecycleCache useCaseMgr) {
    // Call this after setUseCase. Otherwise a null name and startNew false are passed. The current
    // transaction ID is passed too.
    String useCaseId = useCaseMgr.getUseCaseId(mUseCaseName, mStartNew, mTraceTransactionId);
    EventUtils.add(mPayload, "x-vf-trace-usecase-id", useCaseId);
  }

  @Override
  public String toString() {
    return "Type[" + mType + "] " + mSummary;
  }

  /**
   * Hands out the pooled event and empties the slot, or creates a new event if the slot is empty.
   * Two calls in a row without a recycle get different instances.
   */
  private static synchronized Event getPoolledEvent() {
    Event event = null;
    if (mEventPool != null) {
      event = mEventPool;
      mEventPool = null;
    } else {
      event = new Event();
    }
    return event;
  }

  private void init(Type type) {
    if (type == null) throw new InvalidParameterException("type must not be NULL");

    // A pooled instance still carries the previous event's fields and payload, so every field is
    // reset before the standard keys are added.
    mPayload.clear();
    mSummary = null;
    mDuplicationKey = null;
    mRepeatPeriod = 0;
    mUseCaseName = null;
    mStartNew = false;

    mType = type;
    // Each init gets a fresh transaction ID and timestamp, so a reused instance never keeps the
    // old ones.
    mTraceTransactionId = EventUtils.generateCorrelationId();
    mTimestamp = SystemTime.currentTimeMillis();

    EventUtils.add(mPayload, "event-type", type.toString());
    EventUtils.add(mPayload, "x-vf-trace-transaction-id", mTraceTransactionId);
    EventUtils.add(mPayload, "x-vf-trace-timestamp", ISO8601_DATEFORMAT.format(new Date(mTimestamp)));
  }

  public synchronized void recycle() {
    // After this call the caller must not use the event, because the next factory call may take it
    // and clear its payload. Only the latest recycled event is kept, and any event already in the
    // slot is dropped.
    synchronized (Event.class) {
      mEventPool = this;
    }
  }
}
