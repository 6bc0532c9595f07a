package com.ixvoza.callplus.utils.incall;

/**
 * Memberless contact type; ContactLoader's load-complete listeners are typed on it.
 */
public class Contact {
}
