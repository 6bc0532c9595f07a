/*
 * Exposes identity registration state from native code and lets Java callbacks subscribe to
 * registration events. The native id of each subscription is kept in a map keyed by its callback.
 * Subscribe and unsubscribe both lock that map, so a callback holds at most one native
 * subscription and its id is released only once. The VoLTE order query returns one of three int
 * constants rather than an enum.
 */
package com.dortatra.wcl.api.plugins;

import com.dortatra.wcl.api.COMLib;
import com.dortatra.wcl.plugins.regcheck.RegCheckIdentityInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public class RegCheckPluginAPI {

    /**
     * Source-only marker for ints that hold one of the VOLTEORDER constants. It is discarded at
     * compilation and adds no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface VoLTEOrder {}
    public final static int VOLTEORDER_UNKNOWN = 0;
    public final static int VOLTEORDER_FIRST = 1;
    public final static int VOLTEORDER_SECOND_OR_BELOW = 2;

    public interface IdentitiesRegistrationEventCallback {
        void onIdentitiesRegistrationEvent(HashMap<String, RegCheckIdentityInfo> identitiesState);
    }

    // Prototypes
    private native long jniSubscribeIdentitiesRegistrationEvent(final IdentitiesRegistrationEventCallback identitiesSubscriptionEventCallback);
    private native void jniUnsubscribeIdentitiesRegistrationEvent(final long subscriptionId);

    private COMLib m_comlib;
    /**
     * Created at its declaration and used as the lock object by both subscription methods, so
     * reassigning it would leave those methods locking on different objects.
     */
    private HashMap<IdentitiesRegistrationEventCallback, Long> identitiesRegistrationEventSubscriptions = new HashMap<>();

    public RegCheckPluginAPI(COMLib parent) {
        m_comlib = parent;
    }

    public void subscribeIdentitiesRegistrationEvent(final IdentitiesRegistrationEventCallback identitiesSubscriptionEventCallback) {
        synchronized (identitiesRegistrationEventSubscriptions) {
            // Subscribing the same callback twice keeps the first native id and makes no second
            // native call.
            if (!identitiesRegistrationEventSubscriptions.containsKey(identitiesSubscriptionEventCallback)) {
                identitiesRegistrationEventSubscriptions.put(identitiesSubscriptionEventCallback, jniSubscribeIdentitiesRegistrationEvent(identitiesSubscriptionEventCallback));
            }
        }
    }

    public void unsubscribeIdentitiesRegistrationEvent(final IdentitiesRegistrationEventCallback identitiesSubscriptionEventCallback) {
        synchronized (identitiesRegistrationEventSubscriptions) {
            // The entry is removed before the native unsubscribe. A null result means the callback
            // had no subscription, so nothing is released.
            final Long ref = identitiesRegistrationEventSubscriptions.remove(identitiesSubscriptionEventCallback);
            if (ref != null) {
                jniUnsubscribeIdentitiesRegistrationEvent(ref);
            }
        }
    }

    /**
     *
     * @return The identities and their registration state
     */
    public native HashMap<String, RegCheckIdentityInfo> getIdentitiesState();

    /**
     *
     * @return The VoLTE order: VOLTEORDER_UNKNOWN, VOLTEORDER_FIRST or VOLTEORDER_SECOND_OR_BELOW
     */
    @VoLTEOrder public native int getVoLTEOrder();
}
