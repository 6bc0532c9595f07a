/*
 * Connects a screen's CapabilitiesListener to capability updates for one or more phone numbers.
 * resume records the numbers, subscribes this object to updates for each one and may ask
 * CapabilitiesManager to fetch them. It also listens for session registration events and storage
 * mount changes. pause undoes those subscriptions, and destroy also drops the listener. Each
 * incoming event becomes a refreshedCapabilities call on the listener, with or without the updated
 * Capabilities.
 */
package com.calmetra.wmc.capabilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.SessionAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.MessageComposerFragment;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesUpdateListener;
import com.calmetra.wmc.uxreport.ApdexReportManager;

import java.util.ArrayList;
import java.util.List;

public class CapabilitiesController implements SessionAPI.EventRegistrationCallback, CapabilitiesUpdateListener {

    //Global State
    private List<PhoneNumber> phoneNumbers;

    /**
     * While this is null, resume only records the numbers, pause does nothing and callbacks are
     * ignored.
     */
    private CapabilitiesListener listener = null;

    public CapabilitiesController() {
    }

    public CapabilitiesController(CapabilitiesListener listener) {
        this.listener = listener;
    }

    /**
     * A media mount or unmount broadcast triggers the no-argument refresh, since it carries no
     * Capabilities object.
     */
    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("dev", "storage state updated");
            if (listener != null) {
                listener.refreshedCapabilities();
            }
        }
    };

    /**
     * Named capaRefreshMode values of resume: 1 fetches with force, 2 subscribes without fetching.
     */
    public static final class ResumeAction {
        /**
         * resume compares capaRefreshMode against the literals 1 and 2 directly, so any other
         * value, such as the 0 passed by resume(URI), fetches without force.
         */
        public static final int RESUME_ACTION_FORCE = 1;
        public static final int RESUME_ACTION_SUBSCRIBE_ONLY = 2;

        private ResumeAction() {
        }
    }

    public void resume(URI uri) {
        resume(uri, 0);
    }

    public void resume(URI uri, int capaRefreshMode) {
        // A null URI, or one with an empty username, is only logged and nothing is subscribed or
        // fetched.
        if (uri != null && !TextUtils.isEmpty(uri.getUsername())) {
            PhoneNumber valid = new PhoneNumber(uri.getUsername());
            resume(valid, capaRefreshMode);
        } else {
            Logger.debug("CapabilitiesController", "onResume | invalid contact=" + uri);
        }
    }

    public void resume(PhoneNumber contact, int capaRefreshMode) {
        List<PhoneNumber> listContacts = new ArrayList<>();
        listContacts.add(contact);
        resume(listContacts, capaRefreshMode);
        Logger.debug("CapabilitiesController", "onResume | valid number=" + contact);
    }

    /**
     * Replaces the stored numbers with a copy, so later changes to the caller's list do not change
     * what pause logs.
     */
    public void resume(List<PhoneNumber> contacts, int capaRefreshMode) {
        // Save phone numbers
        phoneNumbers = new ArrayList<>(contacts);

        if (listener != null) {
            for (PhoneNumber number : phoneNumbers) {
                Logger.debug("CapabilitiesController", "onResume | valid number=" + number);
                CapabilitiesManager.getInstance().subscribeCapabilitiesUpdatedEvent(number.getInternationalValue(), this);
                // Mode 2 subscribes without fetching, mode 1 fetches with force set to true, and
                // mode 0 fetches with force set to false.
                if (capaRefreshMode != 2) {
                    // Only a MessageComposerFragment listener starts a new-chat capability timing,
                    // which onCapabilitiesUpdate ends.
                    if (listener instanceof MessageComposerFragment) {
                        ApdexReportManager.getInstance().startNewChatCapabilityCheck(number.getNormalizedValue());
                    }

                    CapabilitiesManager.getInstance().fetchCapabilities(
                            number.getInternationalValue(),
                            this,
                            capaRefreshMode == 1, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_USER_REFRESH);
                }
            }

            COMLibApp.comLibInstance().apis().session().subscribeRegistrationEvent(this);

            //register to listen for storage state
            IntentFilter intentFilter = new IntentFilter();
            // The file data scheme is needed because media mount broadcasts carry a file URI, and
            // without it they would not match this filter.
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addDataScheme("file");
            WmcApplication.getContext().registerReceiver(storageReceiver, intentFilter);
        }
    }

    public void pause() {
        if (listener != null) {
            //unregister storage state listener
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // Catching it lets pause run more than once, or before resume has registered the
                // receiver.
                WmcApplication.getContext().unregisterReceiver(storageReceiver);
            } catch (IllegalArgumentException e) {
                Logger.warn("CapabilitiesController", "Storage receiver alread unregistered.");
            }
            CapabilitiesManager.getInstance().unsubscribeCapabilitiesUpdatedEvent(this);
            COMLibApp.comLibInstance().apis().session().unsubscribeRegistrationEvent(this);
            Logger.debug("CapabilitiesController", "onPause | valid number=" + phoneNumbers);
        }
    }

    public void destroy() {
        // pause must run before the listener is cleared, because pause does nothing once the
        // listener is null.
        pause();
        listener = null;
    }

    //Callbacks
    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        Logger.debug("CapabilitiesController", "onCapabilitiesUpdate capabilities="+capabilities);
        if (listener != null) {
            if (listener instanceof MessageComposerFragment) {
                // Ends the timing for the number taken from the username of the update's URI.
                ApdexReportManager.getInstance().endNewChatCapabilityCheck(capabilities.getNumber());
            }
            //notify our listener
            listener.refreshedCapabilities(capabilities);
        }
    }

    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int reasonCause, int sipStatusCode) {
        Logger.debug("CapabilitiesController", "onEventRegistration state=" + state + "; error=" + error + "; reasonCause= " + reasonCause + "; sipStatusCode= " + sipStatusCode);

        if (listener != null) {
            //notify our listener
            listener.refreshedCapabilities();
        }
    }
}
