package com.dortatra.wcl;

/**
 * coredump() crashes the whole process instead of throwing, so no Java code after the call runs.
 */
public class Debug {

	/**
	 * coredump
	 * Force an access violation (segfault) to crash the library
	 */
	public native static void coredump();
}
