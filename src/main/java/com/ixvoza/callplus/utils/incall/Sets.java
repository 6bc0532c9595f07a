package com.ixvoza.callplus.utils.incall;

import java.util.HashSet;
import java.util.Set;

public class Sets {
    /**
     * Each call returns a new, empty raw-typed set; callers never share state.
     */
    public static Set newHashSet() {
        return new HashSet();
    }
}
