/*
 * Keeps, for each ReportID, a creation time and a key/value map in two parallel HashMaps, so that
 * a report can be built up over time and then sent. createReport must run before anything else for
 * an ID. Every other accessor except sendReport and reportExists first checks
 * m_keyValuesGlobalMap. When the report is absent, it logs a warning and falls back to null, 0,
 * false or a no-op. Typed getters and setters funnel through the private getReportKey and
 * setReportKey. sendReport hands the ID's ordinal and its map to ReportAPI.report.
 */
package com.dortatra.wcl;

import java.util.HashMap;

/**
 * This class manages Reports...
 */
public class ReportOrganizer {

    private final String TAG = "ReportOrganizer";
    /**
     * Creation time in epoch milliseconds per report. It is written and removed together with
     * m_keyValuesGlobalMap, so the methods check only that map and then read this one.
     */
    private HashMap<ReportDefinitions.ReportID, Long> m_timersMap;
    /**
     * One key/value map per report, holding Boolean, Integer, Double or String values as boxed
     * objects.
     */
    private HashMap<ReportDefinitions.ReportID, HashMap<ReportDefinitions.ReportKey, Object>> m_keyValuesGlobalMap;

    protected ReportOrganizer() {
        m_timersMap = new HashMap<>();
        m_keyValuesGlobalMap = new HashMap<>();
    }

    protected void createReport(ReportDefinitions.ReportID nReportID) {
        // Initialize the report creation time
        long nCreationTime = System.currentTimeMillis();
        // Re-creating an existing ID is allowed. It only warns, then replaces both the timestamp
        // and the map, so earlier keys are lost.
        if (m_keyValuesGlobalMap.containsKey(nReportID)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "A report already exists for id=" + nReportID + ". It will be replaced with the new one");
        }
        // Overwriting the start time restarts the elapsed-time measurement for this ID.
        m_timersMap.put(nReportID, nCreationTime);

        // Create a new report utility map
        HashMap<ReportDefinitions.ReportKey, Object> newHashMap = new HashMap<>();
        m_keyValuesGlobalMap.put(nReportID, newHashMap);

    }

    protected void deleteReport(ReportDefinitions.ReportID nReportID) {
        if (!m_keyValuesGlobalMap.containsKey(nReportID)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "There is no report created for id=" + nReportID);
        } else {
            // Both maps are cleared together so the parallel-map invariant holds; a missing ID
            // only produces a warning.
            m_timersMap.remove(nReportID);
            m_keyValuesGlobalMap.remove(nReportID);
        }
    }

    protected double getReportElapsedTimeSeconds(ReportDefinitions.ReportID nReportID) {
        if (!m_keyValuesGlobalMap.containsKey(nReportID)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "There is no report created for id=" + nReportID);
            return 0;
        } else {
            // Dividing by 1000.0 keeps the fraction: created at 1000 ms and read at 3500 ms gives
            // 2.5 s, where integer division would give 2.
            return (System.currentTimeMillis() - m_timersMap.get(nReportID)) / 1000.0;
        }
    }

    protected long getReportElapsedTimeMilliSeconds(ReportDefinitions.ReportID nReportID) {
        if (!m_keyValuesGlobalMap.containsKey(nReportID)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "There is no report created for id=" + nReportID);
            // A zero return cannot be told apart from a report created in the same millisecond;
            // check reportExists to distinguish them.
            return 0;
        } else {
            return System.currentTimeMillis() - m_timersMap.get(nReportID);
        }
    }

    // Possible values are: Boolean, String, Integer and Double

    protected boolean getReportKeyAsBoolean(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey, boolean returnDefault) {
        // Null here covers a missing report, a missing key, and a key explicitly stored as null
        // (via setReportKeyAsString); all of these return the caller's default.
        Object nValue = getReportKey(nReportID, nReportKey);
        if (nValue != null) {
            if (nValue instanceof Boolean) {
                // The default is replaced only on an exact type match, with no numeric widening.
                // An Integer 5 stored by setReportKeyAsInteger makes getReportKeyAsDouble log an
                // error and return its default.
                returnDefault = (Boolean) nValue;
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Bad cast to Boolean for key=" + nReportKey + " in report=" + nReportID );
            }
        }
        return returnDefault;
    }

    protected double getReportKeyAsDouble(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey, double returnDefault) {
        Object nValue = getReportKey(nReportID, nReportKey);
        if (nValue != null) {
            if (nValue instanceof Double) {
                returnDefault = (Double) nValue;
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Bad cast to Double for key=" + nReportKey + " in report=" + nReportID );
            }
        }
        return returnDefault;
    }

    protected int getReportKeyAsInteger(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey, int returnDefault) {
        Object nValue = getReportKey(nReportID, nReportKey);
        if (nValue != null) {
            if (nValue instanceof Integer) {
                returnDefault = (Integer) nValue;
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Bad cast to Integer for key=" + nReportKey + " in report=" + nReportID );
            }
        }
        return returnDefault;
    }

    protected String getReportKeyAsString(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey, String returnDefault) {
        Object nValue = getReportKey(nReportID, nReportKey);
        if (nValue != null) {
            if (nValue instanceof String) {
                returnDefault = (String) nValue;
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Bad cast to String for key=" + nReportKey + " in report=" + nReportID );
            }
        }
        return returnDefault;
    }

    /**
     * Shared lookup for the typed getters; it only warns about a missing report, never about a
     * missing key.
     */
    private Object getReportKey(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey) {
        if (!m_keyValuesGlobalMap.containsKey(nReportID)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "There is no report created for id=" + nReportID);
            return null;
        } else {
            HashMap<ReportDefinitions.ReportKey, Object> nReportMap = m_keyValuesGlobalMap.get(nReportID);
            return nReportMap.get(nReportKey);
        }
    }

    protected void sendReport(ReportDefinitions.ReportID nReportID) {
        // The ID travels as its enum ordinal, so reordering ReportID constants changes the number
        // the native side receives. The stored map object is passed directly, without checking
        // that the report exists.
        ReportAPI.report(nReportID.ordinal(), m_keyValuesGlobalMap.get(nReportID));
    }

    protected boolean reportExists(ReportDefinitions.ReportID nReportID) {
        // Checks without logging, so callers can test silently before calling the
        // warning-producing methods.
        return m_keyValuesGlobalMap.containsKey(nReportID);
    }

    protected boolean reportKeyExists(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey) {
        if (!m_keyValuesGlobalMap.containsKey(nReportID)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "There is no report created for id=" + nReportID);
            return false;
        }

        HashMap<ReportDefinitions.ReportKey, Object> nReportMap = m_keyValuesGlobalMap.get(nReportID);
        return nReportMap.containsKey(nReportKey);
    }

    protected void removeReportKey(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey) {
        if (!m_keyValuesGlobalMap.containsKey(nReportID)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "There is no report created for id=" + nReportID);
        } else {
            HashMap<ReportDefinitions.ReportKey, Object> nReportMap = m_keyValuesGlobalMap.get(nReportID);
            // Removing a key that is not present is a silent no-op.
            nReportMap.remove(nReportKey);
        }
    }

    protected void setReportKeyAsBoolean(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey, boolean nValue) {
        // The primitive is autoboxed, and the box type decides which typed getter can later read
        // it back.
        setReportKey(nReportID, nReportKey, nValue);
    }

    protected void setReportKeyAsDouble(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey, double nValue) {
        setReportKey(nReportID, nReportKey, nValue);
    }

    protected void setReportKeyAsInteger(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey, int nValue) {
        setReportKey(nReportID, nReportKey, nValue);
    }

    protected void setReportKeyAsString(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey, String nValue) {
        setReportKey(nReportID, nReportKey, nValue);
    }


    /**
     * Writes only into an existing report; without a prior createReport the value is dropped with
     * a warning. Put replaces any earlier value for the key, even one of another type.
     */
    private void setReportKey(ReportDefinitions.ReportID nReportID, ReportDefinitions.ReportKey nReportKey, Object nValue) {
        if (!m_keyValuesGlobalMap.containsKey(nReportID)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "There is no report created for id=" + nReportID);
        } else {
            HashMap<ReportDefinitions.ReportKey, Object> nReportMap = m_keyValuesGlobalMap.get(nReportID);
            nReportMap.put(nReportKey, nValue);
        }
    }
}
