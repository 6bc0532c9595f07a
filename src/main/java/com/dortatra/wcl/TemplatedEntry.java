/*
 * Adds a typed payload to Entry: each constructor passes the shared fields to Entry's constructor,
 * then stores the data that getData later returns.
 */
package com.dortatra.wcl;

public abstract class TemplatedEntry<T> extends Entry
{
    protected T m_data;

    public TemplatedEntry(int type, int id, T data, boolean isSpam)
    {
        super(type, id, isSpam);
        // No null check is made, so a null payload comes back as null from getData.
        m_data = data;
    }

    public TemplatedEntry(int type,
                          int id,
                          T data,
                          boolean isSpam,
                          String draftMsg,
                          MediaType draftMediaType)
    {
        super(type, id, isSpam, draftMsg, draftMediaType);
        m_data = data;
    }

    @Override
    public T getData()
    {
        return m_data;
    }
}
