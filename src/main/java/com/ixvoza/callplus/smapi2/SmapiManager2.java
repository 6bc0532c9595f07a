package com.ixvoza.callplus.smapi2;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.dortatra.wcl.ReportDefinitions;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * Holds pending measurements for the whole process. Its methods are not synchronized, so start and
 * stop calls share one unguarded map.
 */
@SuppressWarnings("WeakerAccess")
public class SmapiManager2 {

    ///////////////////////////////////////////////////////////
    // VARIABLES & OBJECTS
    ///////////////////////////////////////////////////////////

    private static final String TAG = SmapiManager2.class.getSimpleName();

    /**
     * Singleton class instance
     */
    private static SmapiManager2 instance = new SmapiManager2();

    /**
     * Events mapping ID -> starting time. When an event is stopped, values from this
     * map will be used to set start/end dates of the event
     */
    private Map<SmapiEvent, Date> events;

    /**
     * A mapping between an event and a corresponding report key
     */
    private Map<SmapiEvent, ReportDefinitions.ReportKey> reportKeys;

    ///////////////////////////////////////////////////////////
    // CONSTRUCTOR
    ///////////////////////////////////////////////////////////

    /**
     * Private constructor, initializes all of the needed structures and populates the map
     * containing report keys
     */
    private SmapiManager2() {
        // init structures
        this.events = new EnumMap<>(SmapiEvent.class);
        // Every event must have a key here. sendEvent passes the looked-up key to the API without
        // checking it for null.
        this.reportKeys = new EnumMap<>(SmapiEvent.class);

        // populate report keys
        reportKeys.put(SmapiEvent.SMAPI_EVENT_3_CAP_CALL_COMP, ReportDefinitions.ReportKey.RKEY_UX_APDEX_3_CAP_CALL_COMP);
        reportKeys.put(SmapiEvent.SMAPI_EVENT_10_CALL_TO_RINGBACK, ReportDefinitions.ReportKey.RKEY_UX_APDEX_10_CALL_TO_RINGBACK);
        reportKeys.put(SmapiEvent.SMAPI_EVENT_11_IS_ESTABLISHED_CALL_COMP, ReportDefinitions.ReportKey.RKEY_UX_APDEX_11_LS_ESTABLISHED_CALL_COMP);
        reportKeys.put(SmapiEvent.SMAPI_EVENT_13_TWO_WAY_VS_ESTABLISHED, ReportDefinitions.ReportKey.RKEY_UX_APDEX_13_TWO_WAY_VS_ESTABLISHED);
        reportKeys.put(SmapiEvent.SMAPI_EVENT_16_APP_OPEN_CP_ICON, ReportDefinitions.ReportKey.RKEY_UX_APDEX_16_APP_OPEN_CP_ICON);
        reportKeys.put(SmapiEvent.SMAPI_EVENT_18_OPEN_CALL_LOG, ReportDefinitions.ReportKey.RKEY_UX_APDEX_18_OPEN_CALL_LOG);

        // all done.
        Logger.d(TAG, "Smapi manager initialized");
    }

    ///////////////////////////////////////////////////////////
    // GETTERS AND SETTERS
    ///////////////////////////////////////////////////////////

    public static SmapiManager2 getInstance() {
        // Created eagerly when the class loads, so every caller shares the same map of pending
        // start times.
        return instance;
    }

    ///////////////////////////////////////////////////////////
    // METHODS
    ///////////////////////////////////////////////////////////

    /**
     * Start measuring a certain event; Save the timestamp when this method was called.
     */
    public void startMeasurement(SmapiEvent smapiEvent) {
        // create a datetime instance
        Date now = new Date();

        // save it
        events.put(smapiEvent, now);

        // log it before all is done
        Logger.d(TAG, "Start measurement of " + smapiEvent + ", time: " + now.toString());
    }

    /**
     * Stop measuring as well as the whole event.
     */
    public void stopMeasurement(SmapiEvent smapiEvent) {
        // A stop with no matching start is ignored and reports nothing. A second start before a
        // stop overwrites the earlier time, so the elapsed time runs from the latest start. The
        // entry is removed so a repeated stop does not report again.
        if (events.containsKey(smapiEvent)) {
            // save end datetime for further use
            Date endTime = new Date();

            // get the measurement, starting time from the map
            Date startTime = events.get(smapiEvent);

            // delete the measurement
            events.remove(smapiEvent);

            // log the end time
            Logger.d(TAG, "Stop measurement of " + smapiEvent + ", time: " + endTime.toString());

            // send event to Mplus SDK
            sendEvent(smapiEvent, startTime, endTime);
        }
    }

    /**
     * Prepares all of the needed data and sends the event to the Mplus SDK
     *
     * @param smapiEvent The event to be sent
     * @param startDate  When the action started
     * @param endDate    When the action finished
     */
    private void sendEvent(SmapiEvent smapiEvent, Date startDate, Date endDate) {
        // get the difference in MS
        long diffMs = endDate.getTime() - startDate.getTime();

        // log info
        Logger.d(TAG, "Sending event " + smapiEvent +
                ", elapsedTime: " + diffMs +
                ", startTime: " + startDate.toString() +
                ", endTime: " + endDate.toString());

        // get the Mplus API
        IMPlusAPI api = COMLibImpl.getMPlusCommonApp().getAppAPIInterface();

        // send the event
        api.apdexEventReport(reportKeys.get(smapiEvent), startDate, endDate, null);
    }
}
