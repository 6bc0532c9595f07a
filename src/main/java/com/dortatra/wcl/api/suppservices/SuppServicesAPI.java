/*
 * Exposes supplementary service requests for call forwarding and for incoming and outgoing call
 * barring as native static methods, each reporting its settings and a result code through the
 * supplied callback.
 */
package com.dortatra.wcl.api.suppservices;

import com.dortatra.wcl.api.suppservices.SuppServicesDefinitions.SuppServicesResult;

public class SuppServicesAPI {

    public interface ComBarringCallback {
        /**
         * The incoming flag comes with each barring result, so one callback can tell incoming
         * replies from outgoing ones.
         */
        void onComBarringCb(ComBarringSettings settings, boolean incoming, SuppServicesResult result);
    }

    public interface ComDiversionCallback {
        void onComDiversionCb(ComDiversionSettings settings, SuppServicesResult result);
    }

    public native static void fetchComDiversionSettings(ComDiversionCallback cb);

    public native static void fetchIncomingComBarringSettings(ComBarringCallback cb);

    public native static void fetchOutgoingComBarringSettings(ComBarringCallback cb);

    public native static void updateComDiversionSettings(ComDiversionCallback cb, ComDiversionSettings settings);

    public native static void updateIncomingComBarringSettings(ComBarringCallback cb, ComBarringSettings settings);

    public native static void updateOutgoingComBarringSettings(ComBarringCallback cb, ComBarringSettings settings);
}
