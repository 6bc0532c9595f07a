package com.calmetra.wmc.database.entities;

import android.util.Pair;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.List;

import org.json.JSONObject;

/**
 * Holds one item for a DynamoDB table: a table name plus attribute name/value pairs, which
 * toString renders as DynamoDB JSON.
 */
public class AWSDynamoDBEntry {
    
    private static final String TAG = "AWSDynamoDBEntry";
    
    private String mTable;
    private List<Pair<String, String>> mValues;
    
    public AWSDynamoDBEntry(String table, List<Pair<String, String>> values) {
        mTable = table;
        mValues = values;
    }
    
    public String getTable() {
        return mTable;
    }
    
    public void setTable(String table) {
        this.mTable = table;
    }
    
    public List<Pair<String, String>> getValues() {
        return mValues;
    }
    
    public void setValues(List<Pair<String, String>> values) {
        this.mValues = values;
    }
    
    /**
     * Get converted JSON Object (DynamoDB Format) that contains an item to be added to some DynamoDB
     * table.
     * 
     * @return the JSON Object related to the object
     */
    public String toString() {
        // Mount the DynamoDB request
        JSONObject jsonItem = new JSONObject();
        try {
            // Mount the item to be inserted into the table
            JSONObject jsonValues = new JSONObject();
            String key, value;
            for (Pair<String, String> field : mValues) {
                key = field.first;
                value = field.second;
                // Every value gets the "S" (string) type descriptor, so ("name", "x") becomes
                // "name":{"S":"x"}. A repeated key keeps only the last value.
                jsonValues.put(key, (new JSONObject()).put("S",
                        value));
            }
            
            // Mount remaining fields
            jsonItem.put("TableName", mTable);
            jsonItem.put("Item", jsonValues);
        } catch (Exception e) {
            // Failures are only logged. If mValues is null or the loop fails, the result is just
            // "{}".
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG,
                    "Error creating AWSDynamoDBEntry JSON: "
                            + e.getMessage());
        }
        
        return jsonItem.toString();
    }
    
}
