package com.dortatra.wcl.jni;

/**
  * Base class for reference object instantiated by native C++ code
  */
public class NativeRef
{
    /**
      * Handle to an instance of a native (C++) object
      */
    protected long m_native;
};
