/*
 * Holds fixed limits for the library as constants; durations are in milliseconds and most are
 * built from HOUR. Most adjustable limits come as MIN, MAX and DEFAULT triples, and in each triple
 * the DEFAULT lies between its MIN and MAX.
 */
package com.ixvoza.lib.sec;

public abstract class Settings {
	/**
	 * 60 × 60 × 1000 = 3,600,000 ms; the L suffix makes every product that uses HOUR long
	 * arithmetic.
	 */
	public static final long HOUR = 60 * 60 * 1000L;

	public static final long SERVER_FAILURES_SLEEP_TIME = 6 * HOUR;
	/**
	 * 30 × 1000 = 30,000 ms, thirty seconds, against six hours after server failures.
	 */
	public static final long CONNECTION_FAILURES_SLEEP_TIME = 30 * 1000;

	/**
	 * Computed in int and then widened to long; it equals HOUR, 3,600,000 ms.
	 */
	public static final long MIN_RETRY_DELAY = 60 * 60 * 1000;

	/**
	 * 1,800,000 + 900,000 = 2,700,000 ms, which is forty-five minutes.
	 */
	public static final long QUARTER_HOUR = (HOUR / 2) + (15 * 60 * 1000);

	/**
	 * The default of five minutes sits between the bounds of one and ten minutes; these int
	 * products stay far below the int limit.
	 */
	public static final long SERVICE_START_DELAY_DEFAULT = 5 * 60 * 1000;
	public static final long SERVICE_START_DELAY_MIN = 1 * 60 * 1000;
	public static final long SERVICE_START_DELAY_MAX = 10 * 60 * 1000;

    public static final int CONNECTION_TIMEOUT = 30000;
    public static final int SOCKET_TIMEOUT = 60000;

    public static final int MAX_EVENTS_PER_HTTP_REQUEST = 10;

	public static final long ERROR_REPEAT_PERIOD_MIN = 24 * HOUR;
	public static final long ERROR_REPEAT_PERIOD_MAX = 240 * HOUR;
	public static final long ERROR_REPEAT_PERIOD_DEFAULT = 120 * HOUR;

	public static final int MAX_EVENTS_IN_DATABASE_MIN = 500;
	public static final int MAX_EVENTS_IN_DATABASE_MAX = 2000;
	public static final int MAX_EVENTS_IN_DATABASE_DEFAULT = 1000;

	public static final long MAX_NUMBER_OF_EXCEPTIONS_MIN = 1L;
	public static final long MAX_NUMBER_OF_EXCEPTIONS_MAX = 1000L;
	public static final long MAX_NUMBER_OF_EXCEPTIONS_DEFAULT = 500L;

	public static final long MAX_NUMBER_OF_RESETS_MIN = 1L;
	public static final long MAX_NUMBER_OF_RESETS_MAX = 20L;
	public static final long MAX_NUMBER_OF_RESETS_DEFAULT = 10L;

	/**
	 * 24 × 7 hours = 604,800,000 ms, one week.
	 */
	public static final long TIME_FRAME = 24 * HOUR * 7L;

	public static final long MAX_NUMBER_OF_EVENTS_MIN = 500L;
	public static final long MAX_NUMBER_OF_EVENTS_MAX = 4000L;
	public static final long MAX_NUMBER_OF_EVENTS_DEFAULT = 3000L;

	public static final long MAX_EVENT_AGE_MIN = 24 * HOUR * 1L;
	public static final long MAX_EVENT_AGE_MAX = 24 * HOUR * 30L;
	/**
	 * Ten days, 864,000,000 ms, within a range of one to thirty days.
	 */
	public static final long MAX_EVENT_AGE_DEFAULT = 24 * HOUR * 10L;

    public static final long NO_USER_ID_EVENT_AGE_MIN = 24 * HOUR * 1L;
    public static final long NO_USER_ID_EVENT_AGE_MAX = 24 * HOUR * 30L;
    public static final long NO_USER_ID_EVENT_AGE_DEFAULT = 24 * HOUR * 5L;

	/**
	 * SecLib version tag.
	 */
	public static final String SECLIB_VERSION = "SecLib-0.0.01.0018.1a";
}
