package com.dortatra.wcl.jni;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
  * Exception object managed by native C++ code
  */
public final class Exception extends Throwable
{
    /**
      * Returns the printed stack trace of the given throwable
      */
    private static String description(Throwable e)
    {
        // printStackTrace writes the full multi-line trace, including causes, into this in-memory
        // writer, so the result holds more than getMessage().
        StringWriter res = new StringWriter();
        e.printStackTrace(new PrintWriter(res));

        return res.toString();
    }

    /**
      * Empty constructor
      */
	private Exception() {}

    /**
      * Constructor
      */
	private Exception(String message, long ref1, long ref2)
    {
        super(message);
        
        // Both handles are kept as a pair and handed back together to jniDtor when the object is
        // finalized.
        m_native1 = ref1;
        m_native2 = ref2;
    }

    /**
      * Clone is dissallowed
      */
    @Override
	protected Object clone() { return null; }

    /**
      * Dtor
      */
    @Override
	protected void finalize()
    {
        // Runs on the finalizer thread. After the empty constructor both handles are still zero
        // and are passed as zero.
        jniDtor(m_native1, m_native2);
    }

    /**
      * Handles to native (C++) objects
      */
    private long m_native1;
    private long m_native2;

    /**
      * Dtor
      */
    private native void jniDtor(long native1, long native2);
};
