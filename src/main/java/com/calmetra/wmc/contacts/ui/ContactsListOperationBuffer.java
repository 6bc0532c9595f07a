package com.calmetra.wmc.contacts.ui;

import com.ixvoza.common_library.messageplus.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used to handle more efficiently the contact list operations. It schedules the operations in order
 * to wait a minimum time between them before applying the changes to the UI
 *
 */
public class ContactsListOperationBuffer
{
    /**
     * Keyed by OperationType; every key maps to a set of contact IDs, so repeated IDs within one
     * gathering window collapse into one entry.
     */
    private Map<Integer, Set<Long>> pendingOperations;
    private ContactsListPagerFragment pagerFragment;
    private boolean timerPending = false;
    private long lastScheduleTime;
    private final Object infoLock = new Object();
    private final Object operationsLock = new Object();
    
    /**
     * Delay between gathering of all pending operations
     */
    private static final long GATHERING_TIMER_DELAY = 500;

    /**
     * Construtor
     */
    public ContactsListOperationBuffer()
    {
        pendingOperations = new HashMap<>();
        // Seeds an empty set for each operation type, since addOperations and FlushTask call get()
        // on both keys without a null check.
        resetPendingOperations();
    }

    /**
     * Sets the fragment to deliver the changes of contact info and capabilities
     */
    public void subscribeChanges(ContactsListPagerFragment pagerFragment)
    {
        this.pagerFragment = pagerFragment;
    }

    /**
     * Unsubscribe for changes
     */
    public void unsubscribe()
    {
        synchronized (infoLock)
        {
            pagerFragment = null;
        }
    }

    /**
     * Adds a new operation
     * 
     * @param contactIds
     *            Set of the involved contacts
     * @param operationType
     *            Type of operation {@link OperationType}
     */
    private void addOperations(Set<Long> contactIds, int operationType)
    {
        // The timer is started before the IDs are stored. Everything added within the next
        // GATHERING_TIMER_DELAY ms goes into the same flush.
        synchronized (operationsLock)
        {
            startTimerIfIdle();
            pendingOperations.get(operationType).addAll(contactIds);
        }
        Logger.trace("ContactsListOperationBuffer", "scheduleContactsListOperations: Operation scheduled. " + contactIds.size() + " contact IDs; Time remaining=" + remainingDelay());
    }

    /**
     * Schedule the capabilities update
     */
    public void scheduleContactCapsUpdate(Set<Long> contactIds)
    {
        addOperations(contactIds, OperationType.CAPS);
    }

    /**
     * Timer to gather all pending operations. Operations added while the timer is pending are
     * applied together when it fires.
     */
    private class FlushTask extends TimerTask
    {
        private final Timer timer;

        FlushTask(Timer timer)
        {
            this.timer = timer;
        }

        @Override
        public void run()
        {
            // One-shot task: stop the timer's thread once this run returns.
            timer.cancel();
            // Gather all Ids
            Map<Integer, Set<Long>> opToProcess = new HashMap<>();
            synchronized (operationsLock)
            {
                for (Map.Entry<Integer, Set<Long>> opSet : pendingOperations.entrySet())
                {
                    // Copies are taken under operationsLock, so the fragment callbacks below run
                    // without holding it and new operations can still be added.
                    opToProcess.put(opSet.getKey(), new HashSet<>(opSet.getValue()));
                }
                // Clearing timerPending together with the reset means the next addOperations call
                // starts a fresh timer.
                resetPendingOperations();
                timerPending = false;
            }

            // Apply operations
            if (!opToProcess.isEmpty())
            {
                Logger.debug("ContactsListOperationBuffer", "ContactUIOperationManager: Applying contact operations");
                // Holding infoLock keeps unsubscribe() from clearing pagerFragment between the
                // null check and the two apply calls.
                synchronized (infoLock)
                {
                    if (pagerFragment != null)
                    {
                        pagerFragment.applyInfoChanges(new HashSet<>(opToProcess.get(OperationType.INFO)));
                        pagerFragment.applyCapabilityChanges(new HashSet<>(opToProcess.get(OperationType.CAPS)));
                    }
                }
            }
        }
    }

    /**
     * Starts the flushing timer if it is stopped
     */
    private void startTimerIfIdle()
    {
        if (!timerPending)
        {
            // A one-shot java.util.Timer that runs FlushTask on its own background thread after
            // the delay.
            Timer timer = new Timer();
            timer.schedule(new FlushTask(timer), GATHERING_TIMER_DELAY);
            lastScheduleTime = System.currentTimeMillis();
            timerPending = true;
        }
    }

    /**
     * Calculates the remaining delay before timer goes off
     * 
     * @return the remaining amount of time the timer will fire
     */
    private long remainingDelay()
    {
        // For example, if the timer was scheduled 200 ms ago, this returns 500 - 200 = 300. It
        // goes negative once the delay has passed without a flush.
        return GATHERING_TIMER_DELAY - (System.currentTimeMillis() - lastScheduleTime);
    }

    /**
     * Reset the pending operations.
     */
    private void resetPendingOperations()
    {
        synchronized (operationsLock)
        {
            pendingOperations.put(OperationType.INFO, new HashSet<Long>());
            pendingOperations.put(OperationType.CAPS, new HashSet<Long>());
        }
    }

    /**
     * Defines the supported operations
     */
    private class OperationType
    {
        /**
         * Map keys for pendingOperations; resetPendingOperations creates a set for each.
         */
        private static final int INFO = 0;
        private static final int CAPS = 1;
    }
}
