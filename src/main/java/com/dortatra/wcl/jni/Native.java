package com.dortatra.wcl.jni;

/**
 * Base for Java objects that own a native pointer. The pointer is stored in m_native and freed through jniDtor(), either on release() or on
 * finalization.
 */
public abstract class Native
    extends NativeRef
{
    /**
	 * Used by subclasses that create their native counterpart in jniCtor().
	 */
    protected Native()
    {
        m_native = jniCtor();
    }

    protected Native(long ptr)
    {
        m_native = ptr;
    }

    protected long jniCtor()
    {
        return (0);
    }

    public void release()
    {
        // Clearing m_native before jniDtor turns a second release, or a later finalize, into a
        // no-op rather than a second free.
        long ptr = m_native;
        m_native = 0;

        if (ptr != 0)
            jniDtor(ptr);
    }

    @Override
    @SuppressWarnings({ "MethodDoesntCallSuperMethod" })
    protected Object clone()
    {
        return (null);
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        long ptr = m_native;
        m_native = 0;

        super.finalize();

        if (ptr != 0)
            jniDtor(ptr);
    }

    protected abstract void jniDtor(long ptr);
}
