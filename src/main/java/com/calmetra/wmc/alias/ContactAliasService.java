package com.calmetra.wmc.alias;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.alias.listener.ContactNameListener;

import java.util.ArrayList;

/**
 * Service that controls storing/retrieving/getting alias names from chat and file transfer sources
 *
 */
public interface ContactAliasService {

    /**
     * Registers a listener to be notified when a contact name changes
     */
    void subscribeContactAliasChanges(ContactNameListener listener);

    /**
     * Unregisters a listener notified when a contact name changes
     */
    void unsubscribeContactAliasChanges(ContactNameListener listener);

    /**
     * Stores the alias of the sender or peer of the given object in background.
     *
     * @param source object that can be: {@link com.dortatra.wcl.GroupChatMessage} or {@link com.dortatra.wcl.ChatMessage}
     *               or {@link com.dortatra.wcl.FileTransferInfo}
     */
    void updateAlias(Object source);

    /**
     * To Retrieve Alias based on a {@code URI} information.
     *
     * @param uri contact URI
     * @return string representation of alias
     */
    String getAlias(final URI uri);

    /**
     * To search in Alias Cache Information that corresponds to a specific {@code searchCriteria}
     *
     * @param searchCriteria String representation of search
     * @return list of result aliases
     */
    ArrayList<URI> search(final String searchCriteria);

}
