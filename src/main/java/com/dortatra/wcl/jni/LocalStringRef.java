package com.dortatra.wcl.jni;

/**
 * Holds a native string reference; get() returns its value as a java.lang.String.
 */
public class LocalStringRef
    extends NativeRef
{
    /**
     * The constructor is private, so only native code or reflection can create one.
     */
    private LocalStringRef(long ptr)
    {
        m_native = ptr;
    }

    native public String get();
}
