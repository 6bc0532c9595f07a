package com.ixvoza.callplus.utils;

import java.util.HashMap;

/**
 * Class CallPlusContactInfo. Holds the call plus contact info per number
 */
public class CallPlusContactInfo {

    /**
     * Stays null until setNumbersMap is called. The getter and setter share this map itself, not a
     * copy.
     */
    private HashMap<String, ContactNumberInfo> numbersMap;

    /**
     * @return the numbersMap
     */
    public HashMap<String, ContactNumberInfo> getNumbersMap() {
        return numbersMap;
    }

    /**
     * @param numbersMap the numbersMap to set
     */
    public void setNumbersMap(HashMap<String, ContactNumberInfo> numbersMap) {
        this.numbersMap = numbersMap;
    }
}
