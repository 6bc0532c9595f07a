package com.calmetra.wmc.tellafriend;

import com.dortatra.wcl.URI;

import java.util.List;

/**
 * Interfaces that must be implemented to get notified when a method from {@link BatchInvitesManager} has completed
 */
public class BatchInvitesCallbacks
{
    /**
     * Defines the callback to be invoked when the list of numbers that are available for invitation is ready
     */
    public interface NumbersAvailableCallback
    {
        /**
         * Callback to be invoked when the list of numbers that are available for invitation is ready
         *
         * @param numbers the list of numbers that can be used in a batch invite
         */
        void onNumbersAvailable(final List<URI> numbers);
    }
}
