/*
 * Builds one instance each of the API, init and settings implementations when constructed, and its
 * getters return those same objects, so every caller shares them. Construction is bracketed by two
 * PerformanceUtils.getTiming calls, and method tracing runs only when the compile-time
 * PROFILE_START flag is true.
 */
package com.ixvoza.callplus.interfaces;

import android.os.Debug;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.PerformanceUtils;
import com.ixvoza.common_library.callplus.ICPlus;
import com.ixvoza.common_library.callplus.ICPlusAPI;
import com.ixvoza.common_library.callplus.ICPlusInit;
import com.ixvoza.common_library.callplus.ICPlusSettings;

public class ICPlusImpl implements ICPlus {

    /**
     * A compile-time constant; while it is false, traceStart is never called.
     */
    private static final boolean PROFILE_START = false;
    private final ICPlusAPIImpl mICPlusAPIImpl;
    private final ICPlusInitImpl mICPlusInitImpl;
    private final ICPlusSettingsImpl mICPlusSettingsImpl;

    public ICPlusImpl() {
        PerformanceUtils.getTiming();
        mICPlusAPIImpl = new ICPlusAPIImpl();
        mICPlusInitImpl = new ICPlusInitImpl();
        mICPlusSettingsImpl = new ICPlusSettingsImpl();

        //trace code start
        if (PROFILE_START) {
            traceStart();
        }
        //trace code end
        PerformanceUtils.getTiming();
    }



    private void traceStart() {
        // The stop is queued before tracing starts, and tracing starts only if postDelayed reports
        // that the Runnable was queued, so a started trace has a stop due after 10000 ms. new
        // Handler() needs a Looper on the constructing thread.
        if (new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Debug.stopMethodTracing();
            }
        }, 10000)) {
            Logger.d(ICPlusImpl.class.getName(), "Starting debug tracing");
            // The trace is named callplus-start, and 64 * 1024 * 1024 gives a 67,108,864-byte
            // buffer.
            Debug.startMethodTracing("callplus-start", 64 * 1024 * 1024, 1);
        } else {
            Log.e(ICPlusImpl.class.getName(), "Unable to start tracing");
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @NonNull
    @Override
    public ICPlusAPI getAppAPIInterface() {
        return mICPlusAPIImpl;
    }

    /**
     * {@inheritDoc}
     *
     */
    @NonNull
    @Override
    public ICPlusInit getAppInitInterface() {
        return mICPlusInitImpl;
    }

    /**
     * {@inheritDoc}
     *
     */
    @NonNull
    @Override
    public ICPlusSettings getAppSettingsInterface() {
        return mICPlusSettingsImpl;
    }

}
