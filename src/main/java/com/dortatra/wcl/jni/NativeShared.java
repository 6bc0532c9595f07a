package com.dortatra.wcl.jni;

/**
  * Base class for object managed by native C++ code
  */
public abstract class NativeShared extends NativeRef
{
    /**
      * Clone is dissallowed
      */
    @Override
	protected Object clone() { return null; }

    /**
      * Ctor
      */
    protected NativeShared()
    {
        // Only m_shared is set here, and m_native keeps its default of zero. jniCtor runs before
        // subclass fields are initialized.
        m_shared = jniCtor();
    }

    /**
      * Ctor
     */
    protected NativeShared(long ptr, long shared)
    {
        m_native = ptr;
        m_shared = shared;
    }

    /**
      * Dtor
      */
    @Override
	protected void finalize()
    {
        // One call releases both handles, the object pointer first and the shared handle second,
        // in the order the two-argument constructor stores them.
        jniDtor(m_native, m_shared);
    }

    /**
      * Ctor
      * @return the handle to an instance of a native (C++) object
      */
    protected abstract long jniCtor();

    /**
      * Dtor
      */
    protected abstract void jniDtor(long native_, long shared_);

    /**
      * Handle to an instance of a shared (C++) object
      */
    private long m_shared;
};
