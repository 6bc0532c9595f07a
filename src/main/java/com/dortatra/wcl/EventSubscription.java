/*
 * Pairs an event id with a subscription id as an immutable value, and only code inside the class
 * can create one because the constructor is private. A subscription is valid when both ids are
 * nonzero, and two subscriptions are equal when both ids match.
 */
package com.dortatra.wcl;

/**
 * Identifies an internal event subscription.
 */
public final class EventSubscription {

    private final int eventId;

    private final int subscriptionId;

    private EventSubscription(int eventId, int subscriptionId) {
        super();

        this.eventId = eventId;
        this.subscriptionId = subscriptionId;
    }

    /**
     * Indicates whether this subscription is valid.
     *
     * @return true if the subscription is valid, false otherwise.
     */
    public boolean isValid() {
        return this.eventId != 0 && this.subscriptionId != 0;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        if (this != obj) {
            if (obj == null) {
                result = false;
            }
            else if (obj instanceof EventSubscription) {
                EventSubscription other = (EventSubscription)obj;

                if (this.eventId != other.eventId || this.subscriptionId != other.subscriptionId) {
                    result = false;
                }
            }
            else {
                result = false;
            }
        }

        return result;
    }

    /**
     * This overload is chosen at compile time when the argument's static type is
     * EventSubscription, and it gives the same result as equals(Object).
     */
    public boolean equals(EventSubscription e) {
        boolean result = true;

        if (this != e) {
            if (e == null) {
                result = false;
            }
            else if (this.eventId != e.eventId || this.subscriptionId != e.subscriptionId) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses only subscriptionId, which stays consistent with equals: (3, 7) and (4, 7) share
        // hash 7 but are not equal.
        return subscriptionId;
    }
}
