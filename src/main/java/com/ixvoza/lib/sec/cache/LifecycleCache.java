package com.ixvoza.lib.sec.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.blacklist.EventBlackList;
import com.ixvoza.lib.sec.interfaces.Response;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.network.SecProtocolException;
import com.ixvoza.lib.sec.utils.EventUtils;
import com.ixvoza.lib.sec.utils.JsonUtils;
import com.ixvoza.lib.sec.utils.LogUtils;
import com.ixvoza.lib.sec.utils.SharedPreferencesUtils;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent storage for the state of the lifecycle of the SEC lib. 
 *  <br>
 *  Information includes, but is not limited to, sent event counters, durations remaining, user states, etc. 
 *  
 *
 */
public final class LifecycleCache
{
    /**
     * Shared Preferences file name.
     */
    public static final String PREFS_FILE = "seclib_lifecycle";
    
    /**
     * 60,000 ms.
     */
    public static final Long MILLIS_PER_MINUTE = 60 * 1000L;
    /**
     * 86,400,000 ms.
     */
    public static final Long MILLIS_PER_DAY= 24 * 60 * 60 * 1000L;

    private static final long MILLISECONDS = 1000L;
    /**
     * Key strings are persisted on the device, so renaming one orphans the stored value.
     */
    private static final String KEY_CACHE_EXPIRY_TIMESTAMP = "cache_expiry_ts";

    private static final String KEY_RESET_COUNTER = "exception_reset_counter";
    private static final String KEY_EXCEPTION_EVENT_COUNTER = "exception_event_counter";
    private static final String KEY_EVENT_COUNTER = "event_counter";
    private static final String KEY_FAILURE_TIMER = "failure_timer";
    private static final String KEY_WAKEUP_TIME = "time";
    private static final String KEY_SLEEP_REASON = "reason";
    /**
     * The duplication key is appended to this prefix, giving one entry per key.
     */
    private static final String KEY_EVENT_THROTTLE = "event_throttle_";
    private static final String KEY_RETRY_DELAY = "retry_delay";
    private static final String KEY_SERVICE_START_DELAY = "service_start_delay";

    private static final String KEY_ROAMING = "roaming";
    private static final String KEY_OAUTH_TOKEN = "client_credentials_token";
    private static final String KEY_OAUTH_TOKEN_TS = "client_credentials_timestamp";
    private static final String KEY_STATE_USER = "state_user";
    private static final String KEY_USER = "user";
    private static final String KEY_INSTALL = "install";
    private static final String KEY_REGION = "region";
    private static final String KEY_COMPONENT = "component";
    private static final String KEY_SUBMIT_URL = "submit_url";
    private static final String KEY_SUBMIT_ANONYMOUS_URL = "submit_anonymous_url";
    private static final String KEY_ERROR_REPEAT_PERIOD = "error_repeat_period";

    private static final String KEY_MAX_NUMBER_OF_EVENTS = "max_number_of_events";
    private static final String KEY_MAX_NUMBER_OF_EXCEPTIONS = "max_number_of_exceptions";
    private static final String KEY_MAX_NUMBER_OF_RESETS = "max_number_of_resets";
    private static final String KEY_MAX_EVENT_AGE = "max_event_age";
    private static final String KEY_NO_USER_ID_EVENT_AGE = "no_user_id_event_age";
    private static final String KEY_MAX_DB_EVENTS = "max_events_in_db";
    private static final String KEY_BLACKLIST = "black_list";

    private EventBlackList mBlackList;
    private Long mStartDelay;
    private Long mMaximumNumberOfEvents;
    private Long mMaximumNumberOfExceptions;
    private Long mMaximumNumberOfResets;
    private Long mMaxEventAge;
    private Long mNoUserIdEventAge;
    private Long mErrorRepeatPeriod;
    private Integer mMaxDBEvents;
    private Boolean mDisableImei;
    private Boolean mDisableImsi;
    private Boolean mDisableTac;
    private Boolean mDisableAndroidId;

    private static final String KEY_DISABLE_IMEI = "KEY_DISABLE_IMEI";
    private static final String KEY_DISABLE_IMSI = "KEY_DISABLE_IMSI";
    private static final String KEY_DISABLE_TAC = "KEY_DISABLE_TAC";
    private static final String KEY_DISABLE_ANDROIDID = "KEY_DISABLE_ANDROIDID";

    private static final String KEY_OVERRIDE_TO_SEC = "override_apix_to_sec";

    private final SharedPreferences mSharedPreferences;

    /**
     * The use case name is appended to this prefix; clear(true) removes these entries.
     */
    private static final String KEY_USE_CASE = "use_case_name_";
    
    private static final long FIFTEEN_MINUTES_MILLIS = 15 * 60 * 1000L;

    private static final String KEY_SUBMIT_EVENTS_ANNONYMOUSLY = "http://a42.ixvoza.com/rels/sec/submit-events-anonymously";
    private static final String KEY_SUBMIT_EVENTS = "http://a42.ixvoza.com/rels/sec/submit-events";
    /**
     * The same string is both the link relation looked up in the homedoc and the preference key
     * under which its href is stored.
     */
    private static final String KEY_RETRIEVE_CLIENT_SETTINGS = "http://a42.ixvoza.com/rels/sec/settings";
    private static final String KEY_JSON_ERROR_REPEAT_PERIOD = "error_repeat_period";
    private static final String KEY_JSON_MAX_NUMBER_OF_EVENTS = "max_number_of_events";
    private static final String KEY_JSON_MAX_NUMBER_OF_EXCEPTIONS = "max_number_of_exceptions";
    private static final String KEY_JSON_MAX_NUMBER_OF_RESETS = "max_number_of_resets";
    private static final String KEY_JSON_MAX_EVENT_AGE = "max_event_age";
    private static final String KEY_JSON_MAX_DB_EVENTS = "max_events_in_database";
    private static final String KEY_JSON_NO_USER_ID_EVENT_AGE = "no_user_id_event_age";
    private static final String KEY_JSON_DIRECT_SEC_INTEGRATION = "direct_sec_integration";
    private static final String KEY_JSON_SERVICE_START_DELAY = "service_start_delay";

    /**
     * Clear all data from cache.
     * 
     * @param clearOnlyUseCases
     *            Clear only use case IDs
     */
    public void clear(final boolean clearOnlyUseCases)
    {
        // A full clear also drops the install id, so the next getInstall creates a new one.
        if (!clearOnlyUseCases)
        {
            SharedPreferencesUtils.apply(mSharedPreferences.edit().clear());
        }
        else
        {
            // Only clear use case IDs - save off all other data.
            final boolean roaming = isRoamingEnabled();
            final String region = getRegion();
            final String component = getComponent();
            final boolean userEnabled = isUserEnabled();
            final String user = getUser();
            final String installId = getInstall();
            final boolean isImsiDisabled = getIsImsiDisabled();
            final boolean isImeiDisabled = getIsImeiDisabled();
            final boolean isTacDisabled = getIsTacDisabled();
            final boolean isAndroidIdDisabled = getIsAndroidIdDisabled();

            // Clear use case IDs
            final SharedPreferences.Editor useCaseEditor = mSharedPreferences.edit();
            for (String key : mSharedPreferences.getAll().keySet())
            {
                if (key.startsWith(KEY_USE_CASE))
                {
                    useCaseEditor.remove(key);
                }
            }
            SharedPreferencesUtils.apply(useCaseEditor);

            // Restore values
            setRoamingEnabled(roaming);
            setRegion(region);
            setComponent(component);
            setUserEnabled(userEnabled);
            // These are written directly rather than through setUser and getInstall, so the stored
            // strings are restored exactly as they were. getInstall above has already created and
            // stored an install id if none existed.
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_USER, user));
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_INSTALL, installId));
            setDisabledFields(isImeiDisabled, isImsiDisabled, isTacDisabled, isAndroidIdDisabled);
        }
    }

    /**
     * Create a LifecycleCache.
     * 
     * @param context
     *            Android Context
     * @throws InvalidParameterException
     *             Thrown if context is {@code null}
     */
    public LifecycleCache(final Context context)
    {
        if (context == null)
        {
            throw new InvalidParameterException("context must not be NULL");
        }
        // Every instance works on the same private preferences file, so state is shared across
        // instances.
        mSharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Set the Lifecycle cache to sleep for a period of time.
     * 
     * @param sleepMilliseconds
     *            Duration of time (millisecond precision) the SEC Lib should sleep.
     * @param reason
     *            Reason reported to sleep.
     */
    public void setSleepState(final Long sleepMilliseconds, final String reason)
    {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        // null stores the -1 sentinel, which isSleeping reads as awake. Otherwise the wake time is
        // absolute; for example 3,600,000 at time T stores T + 3,600,000.
        if (sleepMilliseconds == null)
            editor.putLong(KEY_WAKEUP_TIME, -1L);
        else
            editor.putLong(KEY_WAKEUP_TIME, sleepMilliseconds + SystemTime.currentTimeMillis());
        editor.putString(KEY_SLEEP_REASON, reason);
        SharedPreferencesUtils.apply(editor);
    }

    /**
     * Get the reason reported for sleeping.
     * 
     * @return Reason for sleep or "Reason not given"
     */
    public String getSleepStateReason()
    {
        return mSharedPreferences.getString(KEY_SLEEP_REASON, "Reason not given");
    }

    /**
     * Check if Service is sleeping.
     * 
     * @return True if sleeping.
     */
    public boolean isSleeping()
    {
        final long wakeupTime = mSharedPreferences.getLong(KEY_WAKEUP_TIME, -1L);

        boolean sleeping = false;

        if (wakeupTime == -1L)
        {
            sleeping = false;
        }
        else
        {
            // Once the wake time has passed, this call also clears the sleep state, so reading it
            // has a side effect. A wake time equal to now still counts as sleeping.
            if (wakeupTime < SystemTime.currentTimeMillis())
            {
                setSleepState(null, "Sleep time over");
            }
            else
            {
                LogUtils.i("LifecycleCache.isSleeping() Wake at [" + wakeupTime + "] or in ["
                        + (wakeupTime - SystemTime.currentTimeMillis()) + "ms]");
                sleeping = true;
            }
        }

        return sleeping;
    }

    /**
     * Enable or disable roaming.
     * 
     * @param roaming
     *            True if roaming is enabled.
     */
    public void setRoamingEnabled(final boolean roaming)
    {
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putBoolean(KEY_ROAMING, roaming));
    }

    /**
     * Check if roaming is enabled.
     * 
     * @return True if roaming is enabled.
     */
    public boolean isRoamingEnabled()
    {
        // Roaming defaults to enabled.
        return mSharedPreferences.getBoolean(KEY_ROAMING, true);
    }

    /**
     * Set the geographical region of the user.
     * 
     * @param region
     *            Geographical region of the user.
     */
    public void setRegion(final String region)
    {
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_REGION, region));
    }

    /**
     * Get geographical region of the user.
     * 
     * @return Region set for user, XX returned if no region was set.
     */
    public String getRegion()
    {
        return mSharedPreferences.getString(KEY_REGION, "XX");
    }

    /**
     * Get previously set component of the integrating component.
     * 
     * @return component of the integrating component
     */
    public String getComponent()
    {
        return mSharedPreferences.getString(KEY_COMPONENT, null);
    }

    /**
     * Set component of the integrating component.
     * 
     * @param component
     *            Component of the integrating component.
     */
    public void setComponent(final String component)
    {
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_COMPONENT, component));
    }

    /**
     * Get timestamp of when the OAuth Token expired.
     * 
     * @return Timestamp of when the OAuth Token expired in milliseconds.
     */
    public long getOAuthTimestamp()
    {
        // 0 when no token is stored, which is always in the past.
        return mSharedPreferences.getLong(KEY_OAUTH_TOKEN_TS, 0L);
    }

    /**
     * Get OAuth Token.
     * 
     * @return OAuth Token or NULL if it does not exist.
     */
    public String getOAuthToken()
    {
        return mSharedPreferences.getString(KEY_OAUTH_TOKEN, null);
    }

    /**
     * Reset OAuth token cache.
     */
    public void resetOAuthToken()
    {
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_OAUTH_TOKEN, null));
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_OAUTH_TOKEN_TS, 0L));
    }

    /**
     * Set OAuth Token from Response. The stored expiry time is 15 minutes earlier than the validity reported in the
     * response.
     * 
     * @param response
     *            Response containing OAuth token and expire time.
     */
    public void setOAuthToken(final Response response)
    {
        if (response != null && response.getPayload() != null)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(response.getPayload());

                // The stored expiry is 15 minutes earlier than the server validity, so the token
                // is renewed before it lapses. Example: expires_in 3600 gives now + 2,700,000 ms
                // (45 minutes). With expires_in below 900, the token is stored already expired.
                final long expiresInMillisTs = System.currentTimeMillis() + (jsonObj.getLong("expires_in") * MILLISECONDS)
                        - FIFTEEN_MINUTES_MILLIS;

                LogUtils.i("Current TS: " + System.currentTimeMillis() + "; auth token expires at " + expiresInMillisTs
                        + " (" + new Date(expiresInMillisTs) + ")");

                String tokenType = null;
                try
                {
                    tokenType = jsonObj.getString("token_type");
                    if (tokenType == null)
                    {
                        return;
                    }
                }
                catch (JSONException e)
                {
                    // this is fine; no token_type element included.
                }
                // When token_type is absent, the token is stored bare; otherwise it is stored as
                // "type token". The token and its expiry are written by two separate apply calls.
                final String token = jsonObj.getString("access_token");

                if (token != null)
                {
                    final String s = (tokenType == null ? token : tokenType + " " + token);
                    SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_OAUTH_TOKEN, s));
                    SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_OAUTH_TOKEN_TS, expiresInMillisTs));
                }
            }
            catch (JSONException e)
            {
                LogUtils.e("JSONException while setting OAuth-token", e);
            }
        }
    }

    /**
     * @param active
     *            True if user is active.
     */
    public void setUserEnabled(final boolean active)
    {
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putBoolean(KEY_STATE_USER, active));
    }

    /**
     * @return True if user is active
     */
    public boolean isUserEnabled()
    {
        return mSharedPreferences.getBoolean(KEY_STATE_USER, true);
    }

    /**
     * Increment the number of events sent. Exception will be thrown if exceeds total.
     * 
     * @param count
     *            Value to increase sentEvent counter
     * @throws SecProtocolException
     *             Thrown if the number of sentEvents exceeds the total.
     */
    public void incrementEvents(final long count) throws SecProtocolException
    {
        resetTimer();
        final long eventCount = mSharedPreferences.getLong(KEY_EVENT_COUNTER, 0L) + count;

        // The check happens before storing, so a rejected batch does not advance the counter.
        // Example: with a limit of 3000 and 2999 already counted, adding 2 gives 3001, which
        // throws, and the stored count stays 2999. Reaching exactly the limit is allowed.
        if (eventCount > getMaximumNumberOfEventsForTimePeriod())
        {
            throw new SecProtocolException(SecProtocolException.Action.SLEEP, getTimeRemaining(),
                    "Exceeded the maximum number of events permitted");
        }
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_EVENT_COUNTER, eventCount));
    }

    /**
     * Increment the number of exceptions logged. Exception will be thrown if exceeds total.
     * 
     * @throws SecProtocolException
     *             Thrown if the number of exceptions exceeds the total.
     */
    public void incrementExceptions() throws SecProtocolException
    {
        resetTimer();
        final long exceptionCount = mSharedPreferences.getLong(KEY_EXCEPTION_EVENT_COUNTER, 0L) + 1;

        LogUtils.v("Incrementing exceptions: " + exceptionCount + " out of "
                + getMaximumNumberOfExceptionsForTimePeriod() + " remaining.");

        if (exceptionCount > getMaximumNumberOfExceptionsForTimePeriod())
        {
            // Only the exception limit also puts the cache to sleep for the rest of the window.
            // The event and reset limits just throw.
            setSleepState(getTimeRemaining(), "Exceeded maximum number of exceptions");
            throw new SecProtocolException(SecProtocolException.Action.SLEEP, getTimeRemaining(),
                    "Exceeded the maximum number of exceptions permitted");
        }
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_EXCEPTION_EVENT_COUNTER, exceptionCount));
    }

    /**
     * Increment the number of resets.
     * 
     * @throws SecProtocolException
     *             Thrown if the number of resets exceeds the total.
     */
    public void incrementResets() throws SecProtocolException
    {
        resetTimer();
        final long resetCount = mSharedPreferences.getLong(KEY_RESET_COUNTER, 0L) + 1;
        if (resetCount > getMaximumNumberOfResetsForTimePeriod())
        {
            throw new SecProtocolException(SecProtocolException.Action.SLEEP, getTimeRemaining(),
                    "Exceeded the maximum number of resets permitted");
        }
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_RESET_COUNTER, resetCount));
    }

    /**
     * Get the delay to wait before the next retry.
     * 
     * @return The delay to wait before the next retry.
     */
    public long getRetryDelay()
    {
        // This returns the current delay and stores double that value for the next call: 1 h, then
        // 2 h, then 4 h, and so on. There is no upper bound. Only resetRetryDelay brings it back
        // to one hour.
        final long retryDelay = mSharedPreferences.getLong(KEY_RETRY_DELAY, 1 * 60 * 60 * 1000L);
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_RETRY_DELAY, 2 * retryDelay));
        return retryDelay;
    }

    /**
     * Reset the retry delay to the default value.
     */
    public void resetRetryDelay()
    {
        SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_RETRY_DELAY));
    }

    /**
     * Check if event occurs more frequently that the throttle will permit.
     * 
     * @param event
     *            Event to check.
     * @return True if event exceeds the throttle.
     */
    public boolean throttleEvent(final Event event)
    {
        boolean throttled = false;
        final String key = event.getDuplicationKey();

        if (key != null)
        {
            // The stored value is the earliest time the next event with this key may pass. It
            // defaults to 0, so the first event always passes. Example: with a repeat period of
            // 60,000 ms, an event at T passes and sets T + 60,000; another at T + 30,000 is
            // throttled; one at T + 60,000 passes. Throttled calls do not extend the window. An
            // event without a duplication key is never throttled.
            if (SystemTime.currentTimeMillis() >= mSharedPreferences.getLong(KEY_EVENT_THROTTLE + key, 0L))
            {
                SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_EVENT_THROTTLE + key,
                        SystemTime.currentTimeMillis() + event.getRepeatPeriod()));
            }
            else
            {
                throttled = true;
            }
        }
        return throttled;
    }

    /**
     * Get the ID of the use case specified.
     * 
     * @param name
     *            Use case being tracked.
     * @param startUseCase
     *            Persist the Id for this use case name
     * @param correlationId
     *            ID to persist for this use case name.
     * @return Correlation ID recorded for this use case.
     * @throws InvalidParameterException
     *             Thrown if correlationId is {@code null}
     */
    public String getUseCaseId(final String name, final boolean startUseCase, final String correlationId)
    {
        String cid;
        // correlationId is required even when name is null and nothing is stored.
        if (correlationId == null)
        {
            throw new InvalidParameterException("traceTransactionId must not be NULL");
        }

        if (name == null)
        {
            cid = null;
        }
        else
        {
            // Starting a use case overwrites the stored id. Otherwise the stored id is returned,
            // or the given one is adopted and persisted if none is stored yet.
            if (startUseCase)
            {
                cid = correlationId;
            }
            else
            {
                cid = mSharedPreferences.getString(KEY_USE_CASE + name, correlationId);
            }
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_USE_CASE + name, cid));
        }
        return cid;
    }

    /**
     * Set information about the user.
     * 
     * @param type
     *            Type of ID to set details for.
     * @param id
     *            Id to set for the specified type.
     * @return True if the user was logged out before being logged in.
     */
    public boolean setUser(final String type, final String id)
    {
        boolean logout = false;

        // A blank or null type or id leaves the stored users unchanged and reports no logout.
        if (type == null || type.trim().equals(""))
        {
            logout = false;
        }
        else if (id == null || id.trim().equals(""))
        {
            logout = false;
        }
        else
        {
            final String userType = type.replace(":", "").replace(",", "");
            final String userId = id.replace(":", "").replace(",", "");

            final String oldUsers = mSharedPreferences.getString(KEY_USER, null);

            if (oldUsers == null)
            {
                SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_USER, userType + ":" + userId));
            }
            else
            {
                final Map<String, String> result = new HashMap<String, String>();

                // The stored format is "type:id" pairs joined by commas, such as "a:1,b:2".
                // setUser strips ':' and ',' from its input so that a value can never break this
                // parsing.
                for (String s : oldUsers.split(","))
                {
                    final String[] keyPair = s.split(":");
                    result.put(keyPair[0], keyPair[1]);
                }

                // If the same type arrives with a different id, the whole entry is replaced by the
                // new pair alone and every other type is dropped. For example "a:1,b:2" with ("a",
                // "3") becomes "a:3" and the call returns true.
                if (result.containsKey(userType) && !result.get(userType).equals(userId))
                {
                    SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_USER, userType + ":" + userId));
                    logout = true;
                }
                else
                {
                    // A new type, or the same id again, is merged in. ("c", "4") on "a:1,b:2"
                    // gives the three pairs in HashMap order, which is unspecified.
                    result.put(userType, userId);
                    StringBuilder sb = new StringBuilder();
                    for (String key : result.keySet())
                    {
                        if (sb.length() != 0)
                        {
                            sb.append(",");
                        }
                        sb.append(key);
                        sb.append(":");
                        sb.append(result.get(key));
                    }
                    SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_USER, sb.toString()));
                }
            }
        }
        return logout;
    }

    /**
     * Logout a user by removing all information about them from the cache.
     */
    public void logoutUser()
    {
        SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_USER));
    }

    /**
     * Get list of IDs associated with the user.
     * 
     * @return List of IDs for the user or {@code null} if no user data.
     */
    public String getUser()
    {
        return mSharedPreferences.getString(KEY_USER, null);
    }

    /**
     * Reset timers if they have exceed the set duration.
     */
    private void resetTimer()
    {
        // The counters share one fixed 7 day window of 604,800,000 ms. When no timer exists, the
        // default -1 makes the sum fall in the past, so the first call starts the window. All
        // three counters are always cleared together and the window restarts at the current time.
        if (mSharedPreferences.getLong(KEY_FAILURE_TIMER, -1L) + 7 * 24 * 60 * 60 * 1000L < SystemTime.currentTimeMillis())
        {
            // Remove all data in timeout period
            final SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove(KEY_EVENT_COUNTER);
            editor.remove(KEY_RESET_COUNTER);
            editor.remove(KEY_EXCEPTION_EVENT_COUNTER);
            editor.putLong(KEY_FAILURE_TIMER, SystemTime.currentTimeMillis());
            SharedPreferencesUtils.apply(editor);
        }
    }

    /**
     * Get the time remaining on the timer.
     * 
     * @return Time remaining in Timer.
     */
    private long getTimeRemaining()
    {
        // The timer is present because every caller runs resetTimer first. The result is clamped
        // at 0. Example: with the window started at T and the time now T + 1 day, 518,400,000 ms
        // (6 days) remain.
        return Math.max(0,
                mSharedPreferences.getLong(KEY_FAILURE_TIMER, 0) + 7 * 24 * 60 * 60 * 1000L - SystemTime.currentTimeMillis());
    }

    /**
     * Get ID of install. If there is currently no value for this ID a new one will be provided.
     * 
     * @return Install ID.
     */
    public String getInstall()
    {
        String install = mSharedPreferences.getString(KEY_INSTALL, null);

        // Generated lazily on first use and then kept, so the id stays stable until a full clear.
        if (install == null)
        {
            install = EventUtils.generateCorrelationId();
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_INSTALL, install));
        }

        return install;
    }
    
    /**
     * 
     * @return true if the cached homedoc is outdated or its submit URLs are missing
     */
    public boolean isHomedocRefetchRequired()
    {
        boolean fetchRequired = true;
        // An expired cache always requires a refetch. An unexpired or missing expiry falls
        // through, and then at least one submit URL must be stored to skip the refetch.
        if (mSharedPreferences.contains(KEY_CACHE_EXPIRY_TIMESTAMP))
        {
            long timestamp = mSharedPreferences.getLong(KEY_CACHE_EXPIRY_TIMESTAMP, 0);
            if (hasHomedocExpired())
            {
                LogUtils.d("Maximum caching time of homedoc expired. Need new homedoc.");
                return fetchRequired;
            }
            LogUtils.d("Cache for homedoc still good. Expiry at " +  timestamp);
        }
        
        if (mSharedPreferences.contains(KEY_SUBMIT_URL) || mSharedPreferences.contains(KEY_SUBMIT_ANONYMOUS_URL))
        {
            fetchRequired = false;
        }
        
        return fetchRequired;
    }

    private boolean hasHomedocExpired()
    {
        long timestamp = mSharedPreferences.getLong(KEY_CACHE_EXPIRY_TIMESTAMP, 0);        
        // A stored 0 or an absent timestamp counts as expired.
        return timestamp<= System.currentTimeMillis();
    }
    
    private void expireHomedoc()
    {
        // This writes synchronously with commit so that the expiry is visible at once. 0 is always
        // in the past.
        mSharedPreferences.edit().putLong(KEY_CACHE_EXPIRY_TIMESTAMP,0L).commit();
    }

    /**
     * Set the remote configuration details, such as the remote upload URLs.
     * @param response The response object from the server, containing the remote configuration.
     * @throws SecProtocolException If there is a remote configuration failure, or items are missing in the remote configuration.
     */
    public void setHomedoc(final Response response) throws SecProtocolException
    {
        // Every homedoc refresh counts against the reset limit, even when the response turns out
        // to be missing or invalid. Once the limit for the 7 day window is exceeded, this throws
        // SLEEP before the response is looked at.
        incrementResets(); //the homedoc refresh counts as a reset
        if (response == null || response.getPayload() == null)
        {
            throw new SecProtocolException(SecProtocolException.Action.SLEEP, 21600000L, "Expected configuration content at ["
                    + SystemTime.currentTimeMillis() + "]");
        }        
        if (response.getAllHeaders() == null)
        {
            throw new SecProtocolException(SecProtocolException.Action.SLEEP, 21600000L, "Expected configuration headers at ["
                    + SystemTime.currentTimeMillis() + "]");
        }
        
        long duration = 6 * 60* 60 * 1000L; // default to 6h
        //check cache control header for the max-age value
        Map<String, List<String>> headers = response.getAllHeaders();        
        if (headers != null)
        {
            if(headers.containsKey("Cache-Control"))
            {
                List<String> elements = headers.get("Cache-Control");
                if (elements!=null)
                {
                    // Only a header list of exactly two elements is used. The second element is
                    // read as seconds, so "3600" gives 3,600,000 ms. A non-numeric value is logged
                    // and the 6 hour default (21,600,000 ms) is kept.
                    if (elements.size()==2)
                    {
                        String element = elements.get(1);
                        try
                        {
                            duration = Long.parseLong(element)*1000L;
                        }
                        catch (NumberFormatException e)
                        {
                            LogUtils.w("Invalid max-age [" + element +"]");
                        }
                    }
                }
            }
        }

        
        try
        {                
            JSONObject remoteConfig = new JSONObject(response.getPayload());
            JSONObject links = remoteConfig.getJSONObject("links");

            String submitEvents = JsonUtils.getHref(links, KEY_SUBMIT_EVENTS);
            String submitEventsAnonymously = JsonUtils.getHref(links, KEY_SUBMIT_EVENTS_ANNONYMOUSLY);
            String retrieveClientSettings = JsonUtils.getHref(links, KEY_RETRIEVE_CLIENT_SETTINGS);

            if (submitEvents == null && submitEventsAnonymously == null)
            {
                throw new SecProtocolException(SecProtocolException.Action.SLEEP, 21600000L,
                        "No remote configuraiton URLs provided at [" + SystemTime.currentTimeMillis() + "]");
            }

            final SharedPreferences.Editor editor = mSharedPreferences.edit();
            // At least one of the two submit URLs is non-null here, but the other may be null.
            // SharedPreferences treats putString with null as a removal, so that key disappears;
            // isHomedocRefetchRequired only needs one of the two to be stored.
            editor.putString(KEY_SUBMIT_URL, submitEvents);
            editor.putString(KEY_SUBMIT_ANONYMOUS_URL, submitEventsAnonymously);
            // The settings URL is only overwritten when present, so a value from an earlier
            // homedoc stays in place if this one omits it.
            if (retrieveClientSettings!=null)
            {
                editor.putString(KEY_RETRIEVE_CLIENT_SETTINGS, retrieveClientSettings);
            }                
            long expiryDate = System.currentTimeMillis()+duration;
            editor.putLong(KEY_CACHE_EXPIRY_TIMESTAMP,expiryDate);
            SharedPreferencesUtils.apply(editor);
            LogUtils.i("New configuration URLs set as submitEvents["+submitEvents+"] and submitEventsAnonymously["+submitEventsAnonymously+"]");
        }
        catch (JSONException e)
        {
            LogUtils.e("JSONException while setting remote configuration", e);
            throw new SecProtocolException(SecProtocolException.Action.SLEEP, 21600000L,
                    "JSONException while setting remote configuraiton at [" + SystemTime.currentTimeMillis() + "]");
        }        
    }

    /**
     * Set the client settings from the settings endpoint.
     * 
     * @param response Fetched client settings
     * @param configuration Configuration to take into account.
     * @throws SecProtocolException Thrown in cases of failed / missing data
     */
    public void setRemoteClientSettings(final Response response, final Configuration configuration)
            throws SecProtocolException
    {
        // A null response changes nothing and throws nothing.
        if (response != null)
        {
            try
            {
                // Each setting below is independent. If a key is missing or has the wrong type, it
                // is reset to its default by passing null. Settings that were already applied stay
                // applied if a later step fails.
                JSONObject remoteConfig = new JSONObject(response.getPayload());
                Long maxNumberOfEvents;
                Long maxNumberOfExceptions;
                Long maxNumberOfResets;
                Long serviceStartDelay;
                Integer maxEventsInDatabase;
                Long maxEventAge;
                Long noUserIDEventAge;
                Long errorRepeatPeriod;
                Boolean overrideApixToSec;

                try
                {
                    maxNumberOfEvents = remoteConfig.getLong(KEY_JSON_MAX_NUMBER_OF_EVENTS);
                    setMaximumNumberOfEventsForTimePeriod(maxNumberOfEvents);
                }
                catch (JSONException e)
                {
                    // key not provided, so reset to default
                    setMaximumNumberOfEventsForTimePeriod(null);
                }
                try
                {
                    maxNumberOfExceptions = remoteConfig.getLong(KEY_JSON_MAX_NUMBER_OF_EXCEPTIONS);
                    setMaximumNumberOfExceptionsForTimePeriod(maxNumberOfExceptions);
                }
                catch (JSONException e)
                {
                    // key not provided, so reset to default
                    setMaximumNumberOfExceptionsForTimePeriod(null);
                }
                try
                {
                    maxNumberOfResets = remoteConfig.getLong(KEY_JSON_MAX_NUMBER_OF_RESETS);
                    setMaximumNumberOfResetsForTimePeriod(maxNumberOfResets);
                }
                catch (JSONException e)
                {
                    // key not provided, so reset to default
                    setMaximumNumberOfResetsForTimePeriod(null);
                }
                try
                {
                    serviceStartDelay = remoteConfig.getLong(KEY_JSON_SERVICE_START_DELAY);
                    setServiceStartDelayInMinutes(serviceStartDelay);
                }
                catch (JSONException e)
                {
                    setServiceStartDelayInMinutes(null);
                }
                try
                {
                    errorRepeatPeriod = remoteConfig.getLong(KEY_JSON_ERROR_REPEAT_PERIOD);
                    setErrorRepeatPeriodInDays(errorRepeatPeriod);
                }
                catch (JSONException e)
                {
                    // key not provided, so reset to default
                    setErrorRepeatPeriodInDays(null);
                }
                try
                {
                    maxEventsInDatabase = remoteConfig.getInt(KEY_JSON_MAX_DB_EVENTS);
                    setMaximumEventsInDatabase(maxEventsInDatabase);
                }
                catch (JSONException e)
                {
                    // key not provided, so reset to default
                    setMaximumEventsInDatabase(null);
                }
                try
                {
                    maxEventAge = remoteConfig.getLong(KEY_JSON_MAX_EVENT_AGE);
                    setMaximumEventAgeInDays(maxEventAge);
                }
                catch (JSONException e)
                {
                    // key not provided, so reset to default
                    setMaximumEventAgeInDays(null);
                }
                try
                {
                    noUserIDEventAge = remoteConfig.getLong(KEY_JSON_NO_USER_ID_EVENT_AGE);
                    setNoUserIDEventAgeInDays(noUserIDEventAge);
                }
                catch (JSONException e)
                {
                    // key not provided, so reset to default
                    setNoUserIDEventAgeInDays(null);
                }
                try
                {
                    overrideApixToSec = remoteConfig.getBoolean(KEY_JSON_DIRECT_SEC_INTEGRATION);
                    setOverrideApixToUseSec(overrideApixToSec, configuration);
                }
                catch (JSONException e)
                {
                    // key not provided, so reset to default
                    setOverrideApixToUseSec(null, configuration);
                }
                try
                {
                    JSONArray gotBlackList = remoteConfig.getJSONArray("blacklist");
                    setBlackListWithJsonArray(gotBlackList);
                }
                catch (JSONException e)
                {
                    // key not provided, so reset to default
                    setBlackListWithJsonArray(null);
                }
            }
            catch (JSONException e)
            {
                LogUtils.e("JSONException while setting remote configuration", e);
                throw new SecProtocolException(SecProtocolException.Action.SLEEP, 21600000L,
                        "JSONException while setting client settings at [" + SystemTime.currentTimeMillis() + "]");
            }
            catch (Exception e)
            {
                LogUtils.e("Exception while setting remote configuration", e);
                throw new SecProtocolException(SecProtocolException.Action.SLEEP, 21600000L,
                        "Exception while setting client settings at [" + SystemTime.currentTimeMillis() + "]");
            }
        }
    }

    /**
     * Remove the cached submit URLs.
     */
    public void reset()
    {
        SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_SUBMIT_ANONYMOUS_URL).remove(KEY_SUBMIT_URL));
    }

    /**
     * Override flag on the APIX usage. Forces the usage of SEC even if the configuration specifies APIX.
     * 
     * @param overrideApixToSec
     *            true, if we SEC should be used instead of APIX
     * @param config
     *            Configuration
     */
    public void setOverrideApixToUseSec(final Boolean overrideApixToSec, final Configuration config)
    {
        
        // null is treated as false.
        boolean shouldBeOverriden = overrideApixToSec != null ?  overrideApixToSec : false;
        
        // The check has to run before the new flag is stored, because shouldUseApix reads the
        // stored flag and so still reports the old endpoint choice here. The first case is
        // switching the override on while APIX is in use; the second is switching it off while SEC
        // is in use only because of the override. In either case the homedoc is expired so that
        // the next check refetches it. config must not be null, as shouldUseApix dereferences it.
        if((shouldBeOverriden && shouldUseApix(config))||(!shouldBeOverriden && !shouldUseApix(config) && config.isConfiguredForApix()))
        {
            //something has changed
            expireHomedoc();
        }
        
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putBoolean(KEY_OVERRIDE_TO_SEC, shouldBeOverriden));

        LogUtils.i("[Overriding Environment to SEC: " + shouldBeOverriden + "]");
    }

    /**
     * check if we override APIX
     * 
     * @return true if we should override APIX, else false
     */
    public boolean overrideApixToUseSec()
    {        
        return mSharedPreferences.getBoolean(KEY_OVERRIDE_TO_SEC, false);
    }
    
    /**
     * APIX should only be used if APIX connection details are provided and overrideApixToUseSec is
     * false.
     * 
     * @param config
     *            Configuration
     * @return true if APIX should be used
     */
    public boolean shouldUseApix(final Configuration config)
    {
        boolean result = (config.isConfiguredForApix() && !overrideApixToUseSec());
        LogUtils.d("Using APIX: "+result);
        return result;
    }

    /**
     * Get configured URL for upload the events for identified upload (includes enrichment if user data not have been
     * provided).
     * 
     * @param id
     *            of the user, or {@code null} for anonymous upload
     * @return URL to submit the events to.
     * @throws SecProtocolException
     *             Thrown if no data has been provided (null value) or user details are not known and upload URL has not
     *             been provided.
     */
    public String getUrl(final String id) throws SecProtocolException
    {
        final String identified = mSharedPreferences.getString(KEY_SUBMIT_URL, null);
        final String anon = mSharedPreferences.getString(KEY_SUBMIT_ANONYMOUS_URL, null);
        String submitUrl;

        if (identified == null && anon == null)
        {
            throw new SecProtocolException(SecProtocolException.Action.SLEEP, 21600000L,
                    "Sleeping due to missing configuration at [" + SystemTime.currentTimeMillis() + "]");
        }
        else if (id != null)
        {
            // Identified uploads prefer the identified URL and fall back to the anonymous one.
            // Anonymous uploads only use the anonymous URL; without it they get WAIT rather than
            // SLEEP.
            submitUrl = identified == null ? anon : identified;
        }
        else if (anon != null)
        {
            submitUrl = anon;
        }
        else
        {
            throw new SecProtocolException(SecProtocolException.Action.WAIT, -1L,
                    "Annonymous upload disabled at [" + SystemTime.currentTimeMillis() + "]");
        }
        return submitUrl;
    }
    
    public String getRetrieveClientSettingsUrl()    
    {
        return mSharedPreferences.getString(KEY_RETRIEVE_CLIENT_SETTINGS, null);
    }

    /**
     * Indicator to say if enrichment is required before submission of events.
     * 
     * @param id
     *            of the user
     * @return True if enrichment is required
     */
    public boolean isEnrichmentRequired(final String id)
    {
        // Enrichment is needed for anonymous uploads, and whenever the identified URL is missing
        // or blank.
        return id == null || !mSharedPreferences.contains(KEY_SUBMIT_URL)
                || mSharedPreferences.getString(KEY_SUBMIT_URL, "").trim().equals("");
    }

    /**
     * @param maxNumberOfEvents
     *            maximum number of events that we are allowed to send per time period
     */
    public void setMaximumNumberOfEventsForTimePeriod(final Long maxNumberOfEvents)
    {
        LogUtils.i("[Client Setting] Maximum number of events: " + maxNumberOfEvents);
        if (maxNumberOfEvents == null)
        {
            SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_MAX_NUMBER_OF_EVENTS));
            mMaximumNumberOfEvents = null;
        }
        else
        {
            // Clamped to 500..4000, so 0 becomes 500 and 10,000 becomes 4000. null removes the
            // stored value, so the getter falls back to 3000.
            mMaximumNumberOfEvents = Math.min(4000, maxNumberOfEvents);
            mMaximumNumberOfEvents = Math.max(500, mMaximumNumberOfEvents);
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_MAX_NUMBER_OF_EVENTS,
                    mMaximumNumberOfEvents));
        }
    }

    /**
     * 
     * @return max number of events that we are allowed to send per time period
     */
    public long getMaximumNumberOfEventsForTimePeriod()
    {
        // The value is loaded once and then served from the field. The setters keep the field and
        // the preference in step, and null clears both.
        if (mMaximumNumberOfEvents == null)
        {
            mMaximumNumberOfEvents = mSharedPreferences.getLong(KEY_MAX_NUMBER_OF_EVENTS, 3000L);
        }
        return mMaximumNumberOfEvents;
    }

    /**
     * @param maxNumberOfExceptions
     *            maximum number of exceptions that we are allowed to send per time period
     */
    public void setMaximumNumberOfExceptionsForTimePeriod(final Long maxNumberOfExceptions)
    {
        // null is logged as 0 but still resets to the default of 500. Other values are clamped to
        // 1..1000.
        long temp = maxNumberOfExceptions == null ? 0 : maxNumberOfExceptions;
        LogUtils.i("[Client Setting] Maximum number of exceptions in error repeat period: " + temp);
        if (maxNumberOfExceptions == null)
        {
            SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_MAX_NUMBER_OF_EXCEPTIONS));
            mMaximumNumberOfExceptions = null;
        }
        else
        {
            mMaximumNumberOfExceptions = Math.min(1000, temp);
            mMaximumNumberOfExceptions = Math.max(1, mMaximumNumberOfExceptions);
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_MAX_NUMBER_OF_EXCEPTIONS,
                    mMaximumNumberOfExceptions));
        }
    }

    /**
     * 
     * @return maximum number of exceptions that we are allowed to send per time period
     */
    public long getMaximumNumberOfExceptionsForTimePeriod()
    {
        if (mMaximumNumberOfExceptions == null)
        {
            mMaximumNumberOfExceptions = mSharedPreferences.getLong(KEY_MAX_NUMBER_OF_EXCEPTIONS, 500L);
        }
        return mMaximumNumberOfExceptions;
    }

    /**
     * @param maxNumberOfResets
     *            maximum number of resets that we are allowed to perform per time period
     */
    public void setMaximumNumberOfResetsForTimePeriod(final Long maxNumberOfResets)
    {
        LogUtils.i("[Client Setting] Maximum number of resets: " + maxNumberOfResets);
        if (maxNumberOfResets == null)
        {
            SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_MAX_NUMBER_OF_RESETS));
            mMaximumNumberOfResets = null;
        }
        else
        {
            // Clamped to 1..20; the default is 10.
            mMaximumNumberOfResets = Math.min(20, maxNumberOfResets);
            mMaximumNumberOfResets = Math.max(1, mMaximumNumberOfResets);
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_MAX_NUMBER_OF_RESETS,
                    mMaximumNumberOfResets));
        }
    }

    /**
     * 
     * @return maximum number of resets that we are allowed to perform
     */
    public long getMaximumNumberOfResetsForTimePeriod()
    {
        if (mMaximumNumberOfResets == null)
        {
            mMaximumNumberOfResets = mSharedPreferences.getLong(KEY_MAX_NUMBER_OF_RESETS, 10L);
        }
        return mMaximumNumberOfResets;
    }

    /**
     * @param maxServiceDelayMinutes
     *            time to wait until starting the sec lib, in minutes
     */
    public void setServiceStartDelayInMinutes(final Long maxServiceDelayMinutes)
    {
        LogUtils.i("[Client Setting] Service delay minutes: " + maxServiceDelayMinutes);
        if (maxServiceDelayMinutes == null)
        {
            SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_SERVICE_START_DELAY));
            mStartDelay = null;
        }
        else
        {
            // The input is in minutes and the stored value is in ms, clamped to 1..10 minutes. For
            // example 15 becomes 600,000 and 0 becomes 60,000. The default is 300,000.
            mStartDelay = Math.min(10 * MILLIS_PER_MINUTE, maxServiceDelayMinutes * MILLIS_PER_MINUTE);
            mStartDelay = Math.max(1 * MILLIS_PER_MINUTE, mStartDelay);
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_SERVICE_START_DELAY, mStartDelay));
        }
    }

    /**
     * 
     * @return time to wait until starting the sec lib, in milliseconds
     */
    public long getServiceStartDelayInMilliseconds()
    {
        if (mStartDelay == null)
        {
            mStartDelay = mSharedPreferences.getLong(KEY_SERVICE_START_DELAY, 5 * MILLIS_PER_MINUTE);
        }
        return mStartDelay;
    }

    /**
     * @param errorRepeatPeriodDays
     *            error repeat period, in days
     */
    public void setErrorRepeatPeriodInDays(final Long errorRepeatPeriodDays)
    {
        LogUtils.i("[Client Setting] Error repeat period days: " + errorRepeatPeriodDays);
        if (errorRepeatPeriodDays == null)
        {
            SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_ERROR_REPEAT_PERIOD));
            mErrorRepeatPeriod = null;
        }
        else
        {
            // The input is in days and is stored in ms, clamped to 1..10 days
            // (86,400,000..864,000,000). The default is 5 days.
            mErrorRepeatPeriod = Math.min(10 * MILLIS_PER_DAY, errorRepeatPeriodDays * MILLIS_PER_DAY);
            mErrorRepeatPeriod = Math.max(1 * MILLIS_PER_DAY, mErrorRepeatPeriod);
            SharedPreferencesUtils
                    .apply(mSharedPreferences.edit().putLong(KEY_ERROR_REPEAT_PERIOD, mErrorRepeatPeriod));
        }
    }

    /**
     * 
     * @return error repeat period, in milliseconds
     */
    public long getErrorRepeatPeriodInMilliseconds()
    {
        if (mErrorRepeatPeriod == null)
        {
            mErrorRepeatPeriod = mSharedPreferences.getLong(KEY_ERROR_REPEAT_PERIOD, 5 * MILLIS_PER_DAY);
        }
        return mErrorRepeatPeriod;
    }

    /**
     * @param maxEventsInDB
     *            maximum number of events allowed in db
     */
    public void setMaximumEventsInDatabase(final Integer maxEventsInDB)
    {
        LogUtils.i("[Client Setting] Maximum number of events in DB (at any given time): " + maxEventsInDB);
        if (maxEventsInDB == null)
        {
            SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_MAX_DB_EVENTS));
            mMaxDBEvents = null;
        }
        else
        {
            // Clamped to 500..2000; the default is 1000.
            mMaxDBEvents = Math.min(2000, maxEventsInDB);
            mMaxDBEvents = Math.max(500, mMaxDBEvents);
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putInt(KEY_MAX_DB_EVENTS, mMaxDBEvents));
        }
    }

    /**
     * 
     * @return maximum number of events allowed in db
     */
    public int getMaximumEventsInDatabase()
    {
        if (mMaxDBEvents == null)
        {
            mMaxDBEvents = mSharedPreferences.getInt(KEY_MAX_DB_EVENTS, 1000);
        }
        return mMaxDBEvents;
    }

    /**
     * @param maxEventAgeDays
     *            maximum age that an event can be, in days
     */
    public void setMaximumEventAgeInDays(final Long maxEventAgeDays)
    {
        LogUtils.i("[Client Setting] Maximum event age days: " + maxEventAgeDays);
        if (maxEventAgeDays == null)
        {
            SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_MAX_EVENT_AGE));
            mMaxEventAge = null;
        }
        else
        {
            // Clamped to 1..30 days in ms, so 45 days becomes 2,592,000,000. The default is 10
            // days.
            mMaxEventAge = Math.min(30 * MILLIS_PER_DAY, maxEventAgeDays * MILLIS_PER_DAY);
            mMaxEventAge = Math.max(1 * MILLIS_PER_DAY, mMaxEventAge);
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_MAX_EVENT_AGE, mMaxEventAge));
        }
    }

    /**
     * 
     * @return maximum age that an event can be, in milliseconds
     */
    public long getMaximumEventAgeInMilliseconds()
    {
        if (mMaxEventAge == null)
        {
            mMaxEventAge = mSharedPreferences.getLong(KEY_MAX_EVENT_AGE, 10 * MILLIS_PER_DAY);
        }
        return mMaxEventAge;
    }

    /**
     * @param noUserIDEventAgeDays
     *            maximum age that an event can be, if no user id has been provide, in days
     */
    public void setNoUserIDEventAgeInDays(final Long noUserIDEventAgeDays)
    {
        LogUtils.i("[Client Setting] No user ID event age days: " + noUserIDEventAgeDays);
        if (noUserIDEventAgeDays == null)
        {
            SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_NO_USER_ID_EVENT_AGE));
            mNoUserIdEventAge = null;
        }
        else
        {
            // Clamped to 1..30 days in ms; the default is 5 days.
            mNoUserIdEventAge = Math.min(30 * MILLIS_PER_DAY, noUserIDEventAgeDays * MILLIS_PER_DAY);
            mNoUserIdEventAge = Math.max(1 * MILLIS_PER_DAY, mNoUserIdEventAge);
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putLong(KEY_NO_USER_ID_EVENT_AGE, mNoUserIdEventAge));
        }
    }

    /**
     * 
     * @return maximum age that an event can be, if no user id has been provide, in milliseconds
     */
    public long getNoUserIDEventAgeInMilliseconds()
    {
        if (mNoUserIdEventAge == null)
        {
            mNoUserIdEventAge = mSharedPreferences.getLong(KEY_NO_USER_ID_EVENT_AGE, 5 * MILLIS_PER_DAY);
        }
        return mNoUserIdEventAge;
    }

    /**
     * @param gotBlackList
     *            JSON array containing black list information
     */
    private void setBlackListWithJsonArray(final JSONArray gotBlackList)
    {
        if (gotBlackList == null)
        {
            SharedPreferencesUtils.apply(mSharedPreferences.edit().remove(KEY_BLACKLIST));
            mBlackList = null;
        }
        else
        {
            mBlackList = null;
            // The raw array text is stored so that getBlackList can rebuild the list after a
            // restart.
            mBlackList = new EventBlackList(gotBlackList.toString());
            SharedPreferencesUtils.apply(mSharedPreferences.edit().putString(KEY_BLACKLIST, gotBlackList.toString()));
        }
    }

    /**
     * 
     * @return the black list that should be applied
     */
    public EventBlackList getBlackList()
    {
        if (mBlackList == null)
        {
            // When nothing is stored, null is passed on, and the result is cached.
            mBlackList = new EventBlackList(mSharedPreferences.getString(KEY_BLACKLIST, null));
        }
        return mBlackList;
    }

    /**
     * 
     * @param disableImei
     *            disable IMEI field
     * @param disableImsi
     *            disable IMSI field
     * @param disableTac
     *            disable TAC field
     * @param disableAndroidId
     *            disable AndroidID field
     */
    public void setDisabledFields(boolean disableImei, boolean disableImsi, boolean disableTac, boolean disableAndroidId)
    {
        mDisableImei = Boolean.valueOf(disableImei);
        mDisableImsi = Boolean.valueOf(disableImsi);
        mDisableTac = Boolean.valueOf(disableTac);
        mDisableAndroidId = Boolean.valueOf(disableAndroidId);
        
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putBoolean(KEY_DISABLE_IMEI, mDisableImei));
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putBoolean(KEY_DISABLE_IMSI, mDisableImsi));
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putBoolean(KEY_DISABLE_TAC, mDisableTac));
        SharedPreferencesUtils.apply(mSharedPreferences.edit().putBoolean(KEY_DISABLE_ANDROIDID, mDisableAndroidId));
    }

    /**
     * 
     * @return - is the IMEI disabled
     */
    public Boolean getIsImeiDisabled()
    {
        // The preference is read only on first use. setDisabledFields updates both the field and
        // the preference.
        if (mDisableImei == null)
        {
            mDisableImei = Boolean.valueOf(mSharedPreferences.getBoolean(KEY_DISABLE_IMEI, false));
        }
        LogUtils.v("Imei disabled: "+ mDisableImei);
        return mDisableImei;
    }

    /**
     * 
     * @return - is the IMSI disabled
     */
    public Boolean getIsImsiDisabled()
    {
        if (mDisableImsi == null)
        {
            mDisableImsi = Boolean.valueOf(mSharedPreferences.getBoolean(KEY_DISABLE_IMSI, false));
        }
        LogUtils.v("Imsi disabled: "+ mDisableImsi);
        return mDisableImsi;
    }

    /**
     * 
     * @return - is the TAC disabled
     */
    public Boolean getIsTacDisabled()
    {
        if (mDisableTac == null)
        {
            mDisableTac = Boolean.valueOf(mSharedPreferences.getBoolean(KEY_DISABLE_TAC, false));
        }
        LogUtils.v("Tac disabled: "+ mDisableTac);
        return mDisableTac;
    }

    /**
     * 
     * @return - is the AndroidId disabled
     */
    public Boolean getIsAndroidIdDisabled()
    {
        if (mDisableAndroidId == null)
        {
            mDisableAndroidId = Boolean.valueOf(mSharedPreferences.getBoolean(KEY_DISABLE_ANDROIDID, false));
        }
        LogUtils.v("Aid disabled: "+ mDisableAndroidId);
        return mDisableAndroidId;
    }
}
