package com.dortatra.wcl.sdk.mms.transaction;

/**
 * Base class to define a retry scheme for transactions.
 *
 */
public abstract class AbstractRetryScheme
{
    /**
     * Retries already made, as passed to the constructor.
     */
    protected int mRetriedTimes;

    /**
     * Direction codes. This class does not read them itself.
     */
    public static final int OUTGOING = 1;
    public static final int INCOMING = 2;

    /**
     * Constructor with retry times
     *
     * @param retriedTimes number of times already retried
     */
    public AbstractRetryScheme(int retriedTimes)
    {
        mRetriedTimes = retriedTimes;
    }

    /**
     * Query the retry limit, beyond which the transaction will not be retried
     *
     * @return The max number of times to retry
     */
    public abstract int getRetryLimit();

    /**
     * Query the next retry interval
     *
     * @return Time to wait before next retry
     */
    public abstract long getWaitingInterval();

}
