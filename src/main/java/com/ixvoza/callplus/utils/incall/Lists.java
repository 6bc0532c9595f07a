package com.ixvoza.callplus.utils.incall;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory that returns a new, empty raw-typed ArrayList on each call.
 */
public class Lists {
    public static List newArrayList() {
        return new ArrayList();
    }
}
