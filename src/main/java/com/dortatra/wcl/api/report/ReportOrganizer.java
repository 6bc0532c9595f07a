package com.dortatra.wcl.api.report;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportDefinitions;
import com.dortatra.wcl.ReportManagerAPI;

import java.util.HashMap;

/**
 * Keeps, per ReportID, a start time and a map of key values. Both are plain HashMaps with no
 * locking, so concurrent callers must synchronize outside this class.
 */
public class ReportOrganizer {
    private final String TAG="COMLib.ReportOrganizer";
    /**
     * Kept in step with m_keyValuesGlobalMap by createReport and deleteReport. Existence checks
     * look only at the other map, so the elapsed-time getters rely on both holding the same ids.
     */
    private HashMap<ReportDefinitions.ReportID, Long> m_timersMap;
    // Holds for each reportId(key) the key:value that the report contains
    private HashMap<ReportDefinitions.ReportID, HashMap<ReportDefinitions.ReportKey,Object >> m_keyValuesGlobalMap;

    protected ReportOrganizer(){
        m_timersMap=new HashMap<>();
        m_keyValuesGlobalMap=new HashMap<>();
    }

    /**
     * Initializes all the report resources and starts the timer
     * @param reportId Id of the report to be created
     */
    protected void createReport(ReportDefinitions.ReportID reportId) {
        final long startTime = System.currentTimeMillis();
        if(m_keyValuesGlobalMap.containsKey(reportId)) {
            ReportManagerAPI.warn(TAG,"A report already exists for id="+reportId+". It will be replaced with the new one");
        }
        // Replacing an existing report resets its start time and drops every key it held, since a
        // new empty map takes its place.
        m_timersMap.put(reportId,startTime);
        final HashMap<ReportDefinitions.ReportKey,Object> newMap=new HashMap<>();
        m_keyValuesGlobalMap.put(reportId,newMap);
    }

    /**
     * Clean up the report data
     * @param reportId Id of the report to be deleted
     */
    protected void deleteReport(ReportDefinitions.ReportID reportId) {
        // Deleting an unknown id only logs; both maps are left as they were.
        if(!m_keyValuesGlobalMap.containsKey(reportId)) {
            ReportManagerAPI.warn(TAG,"There is no report created for id="+reportId);
            return;
        }

        m_timersMap.remove(reportId);
        m_keyValuesGlobalMap.remove(reportId);
    }

    /**
     * Elapsed time in seconds since the report was started
     * @param reportId Id of the report to be queried
     * @return Seconds elapsed since the report was started. 0 if the report was not started
     */
    protected double getReportElapsedTimeSeconds(ReportDefinitions.ReportID reportId) {
        if(!m_keyValuesGlobalMap.containsKey(reportId)) {
            ReportManagerAPI.warn(TAG,"There is no report created for id="+reportId);
            // A report started in the same millisecond also yields 0, so 0 alone does not mean the
            // report is missing; use reportExists.
            return 0f;
        }

        // Wall-clock time, so a clock change between create and query can give a negative or
        // inflated result. Example: started at 1000 ms and queried at 3500 ms gives 2500 ms,
        // returned as 2.5 seconds.
        final double endTime = System.currentTimeMillis();
        final double elapsedTime = endTime - m_timersMap.get(reportId);
        return elapsedTime / 1000.0;//ELT in seconds
    }

    /**
     * Elapsed time in millisecond since the report was started
     * @param reportId Id of the report to be queried
     * @return milliseconds elapsed since the report was started. 0 if the report was not started
     */
    protected long getReportElapsedTimeMilliSeconds(ReportDefinitions.ReportID reportId) {
        if(!m_keyValuesGlobalMap.containsKey(reportId)) {
            ReportManagerAPI.warn(TAG,"There is no report created for id="+reportId);
            return 0;
        }

        final long endTimeMilli = System.currentTimeMillis();
        // Same wall-clock difference as above, in whole milliseconds: 3500 minus 1000 gives 2500.
        final long elapsedTimeMilli = endTimeMilli - m_timersMap.get(reportId);
        return elapsedTimeMilli;//ELT in millis
    }

    /**
     * Return the value of the report key with the specified reportId and key, returns defaultValue if not set.
     * If the report with reportId was not created, it returns the defaultValue and logs a warning.
     * If the stored value has another type, it returns the defaultValue and logs an error.
     * @param reportId id of the report
     * @param key id of the key of the report being queried
     * @param defaultValue the value that this method will return if the report key does not exist
     * @return the value of the key for this report
     */
    protected boolean getReportKeyAsBoolean(ReportDefinitions.ReportID reportId,ReportDefinitions.ReportKey key,boolean defaultValue){
        boolean out=defaultValue;
        // A null from getReportKey covers both an absent key and a stored null, so either returns
        // defaultValue. Only a missing report logs a warning.
        final Object o=getReportKey(reportId,key);
        if(o!=null){
            if(o instanceof Boolean) {
                out=(Boolean) o;
            }else{
                ReportManagerAPI.error(TAG,"Bad cast to Boolean for key="+key+" in report="+reportId);
            }
        }
        return out;
    }

    /**
     * Return the value of the report key with the specified reportId and key, returns defaultValue if not set.
     * If the report with reportId was not created, it returns the defaultValue and logs a warning.
     * If the stored value has another type, it returns the defaultValue and logs an error.
     * @param reportId id of the report
     * @param key id of the key of the report being queried
     * @param defaultValue the value that this method will return if the report key does not exist
     * @return the value of the key for this report
     */
    protected double getReportKeyAsDouble(ReportDefinitions.ReportID reportId,ReportDefinitions.ReportKey key,double defaultValue){
        double out=defaultValue;
        final Object o=getReportKey(reportId,key);
        if(o!=null){
            // The type must match exactly, with no widening. A value stored by
            // setReportKeyAsInteger is an Integer, so reading it here returns defaultValue and
            // logs an error.
            if(o instanceof Double) {
                out=(Double)o;
            }else{
                ReportManagerAPI.error(TAG,"Bad cast to Double for key="+key+" in report="+reportId);
            }
        }
        return out;
    }

    /**
     * Return the value of the report key with the specified reportId and key, returns defaultValue if not set.
     * If the report with reportId was not created, it returns the defaultValue and logs a warning.
     * If the stored value has another type, it returns the defaultValue and logs an error.
     * @param reportId id of the report
     * @param key id of the key of the report being queried
     * @param defaultValue the value that this method will return if the report key does not exist
     * @return the value of the key for this report
     */
    protected int getReportKeyAsInteger(ReportDefinitions.ReportID reportId,ReportDefinitions.ReportKey key,int defaultValue){
        int out=defaultValue;
        final Object o=getReportKey(reportId,key);
        if(o!=null){
            if(o instanceof Integer) {
                out=(Integer)o;
            }else{
                ReportManagerAPI.error(TAG,"Bad cast to Integer for key="+key+" in report="+reportId);
            }
        }
        return out;
    }

    /**
     * Return the value of the report key with the specified reportId and key, returns defaultValue if not set.
     * If the report with reportId was not created, it returns the defaultValue and logs a warning.
     * If the stored value has another type, it returns the defaultValue and logs an error.
     * @param reportId id of the report
     * @param key id of the key of the report being queried
     * @param defaultValue the value that this method will return if the report key does not exist
     * @return the value of the key for this report
     */
    protected String getReportKeyAsString(ReportDefinitions.ReportID reportId,ReportDefinitions.ReportKey key,String defaultValue){
        String out=defaultValue;
        final Object o=getReportKey(reportId,key);
        if(o!=null){
            if(o instanceof String) {
                out=(String)o;
            }else{
                ReportManagerAPI.error(TAG,"Bad cast to String for key="+key+" in report="+reportId);
            }
        }
        return out;
    }

    /***
     * This is the main method used to retrieve the value of a key from a definite report
     * @param reportId Id of the report to be queried
     * @param key key name that we want to know the value
     * @return Null if the key does not exist in the specified report. The key is identified with a pair reportId+key
     */
    private Object getReportKey(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey key){
        if(m_keyValuesGlobalMap.containsKey(reportId)){
            final HashMap<ReportDefinitions.ReportKey,Object> reportMap=m_keyValuesGlobalMap.get(reportId);
            // Returns null both when the key is absent and when null was stored under it.
            return reportMap.get(key);
        }else {
            ReportManagerAPI.warn(TAG,"There is no report created for id="+reportId);
            return null;
        }
    }

    /**
     * Send an existing report. This method does not remove the data of the report
     * @param reportId the id of the report to be sent
     */
    protected void sendReport(ReportDefinitions.ReportID reportId){
        // No existence check here: for an unknown id the map passed on is null. The id sent is the
        // enum ordinal, so reordering ReportID constants changes the ids sent. Data stays, so
        // calling again sends the same keys again.
        COMLibApp.comLibInstance().apis().report().report(reportId.ordinal(),m_keyValuesGlobalMap.get(reportId));
    }

    /**
     *
     * @param reportId Id of the report to be queried
     * @return true if the report with the specified reportId exists
     */
    protected boolean reportExists(ReportDefinitions.ReportID reportId) {
        return m_keyValuesGlobalMap.containsKey(reportId);
    }

    /**
     *
     * @param reportId the report Id that we want to know if key exists
     * @param key the key name that we want to check if exists
     * @return if the reportId and its key exists
     */
    protected boolean reportKeyExists(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey key){
        if(m_keyValuesGlobalMap.containsKey(reportId)){
            final HashMap<ReportDefinitions.ReportKey,Object> reportMap=m_keyValuesGlobalMap.get(reportId);
            // True even when the stored value is null, whereas the typed getters treat a stored
            // null as unset.
            return reportMap.containsKey(key);
        }else {
            ReportManagerAPI.warn(TAG,"There is no report created for id="+reportId);
            return false;
        }
    }

    /**
     * Removes one key from a report
     * @param reportId the id of the report that will have the key removed
     * @param key the key to be removed
     */
    protected void removeReportKey(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey key){
        if(m_keyValuesGlobalMap.containsKey(reportId)){
            final HashMap<ReportDefinitions.ReportKey,Object> reportMap=m_keyValuesGlobalMap.get(reportId);
            reportMap.remove(key);
        }else {
            ReportManagerAPI.warn(TAG,"There is no report created for id="+reportId);
        }
    }

    /**
     * Adds one key-value to the specified report.
     * If the report with reportId was not created, the value is not stored and a warning is logged
     * @param reportId the report where the key is being added
     * @param key added to the report
     * @param value added to the report key
     * In case that key already exists, its value is overwritten
     */
    protected void setReportKeyAsBoolean(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey key,boolean value) {
        // The primitive is boxed to Boolean, the exact type getReportKeyAsBoolean checks for.
        setReportKey(reportId,key,value);
    }

    /**
     * Adds one key-value to the specified report.
     * If the report with reportId was not created, the value is not stored and a warning is logged
     * @param reportId the report where the key is being added
     * @param key added to the report
     * @param value added to the report key
     * In case that key already exists, its value is overwritten
     */
    protected void setReportKeyAsDouble(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey key,double value) {
        setReportKey(reportId,key,value);
    }

    /**
     * Adds one key-value to the specified report.
     * If the report with reportId was not created, the value is not stored and a warning is logged
     * @param reportId the report where the key is being added
     * @param key added to the report
     * @param value added to the report key
     * In case that key already exists, its value is overwritten
     */
    protected void setReportKeyAsInteger(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey key,int value) {
        setReportKey(reportId,key,value);
    }

    /**
     * Adds one key-value to the specified report.
     * If the report with reportId was not created, the value is not stored and a warning is logged
     * @param reportId the report where the key is being added
     * @param key added to the report
     * @param value added to the report key
     * In case that key already exists, its value is overwritten
     */
    protected void setReportKeyAsString(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey key,String value) {
        setReportKey(reportId,key,value);
    }

    /**
     * For an unknown id the value is dropped with only a warning. For an existing key the old
     * value is replaced.
     */
    private void setReportKey(ReportDefinitions.ReportID reportId, ReportDefinitions.ReportKey key,Object value) {
        if(m_keyValuesGlobalMap.containsKey(reportId)){
            final HashMap<ReportDefinitions.ReportKey,Object> reportMap=m_keyValuesGlobalMap.get(reportId);
            reportMap.put(key,value);
        }else {
            ReportManagerAPI.warn(TAG,"There is no report created for id="+reportId);
        }
    }
}
