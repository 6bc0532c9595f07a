/*
 * Background work queued through JobIntentService when a contact changes. The intent data holds a
 * raw contact URI, which ContactManager resolves to a Contact. Each of that contact's number
 * values then starts a capabilities fetch tagged as a periodic refresh. If the contact can't be
 * resolved, or it has a null or empty number list, no fetch is made.
 */
package com.calmetra.wmc.contacts.sync;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.ContactManager;

import java.util.List;

public class NotifierService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        Logger.info("NotifierService", "Contact notification received: " + intent);

        Contact contact = ContactManager.getInstance().getContactFromRawContactUri(intent.getData());
        if (contact != null) {
            List<String> numbers = contact.getNumberValues(true);
            if (numbers != null && !numbers.isEmpty()) {

                // Each number is fetched on its own, so a contact with three numbers issues three
                // fetches.
                for (String number : numbers) {
                    CapabilitiesManager.getInstance().fetchCapabilities(number, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_PERIODIC_REFRESH);
                }

            }
        }

    }
}
