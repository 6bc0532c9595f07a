package com.ixvoza.callplus.utils.incall;

import java.util.HashMap;

/**
 * Factory that returns a new, empty raw-typed HashMap on each call.
 */
public class Maps {
    public static HashMap newHashMap() {
        return new HashMap();
    }
}
