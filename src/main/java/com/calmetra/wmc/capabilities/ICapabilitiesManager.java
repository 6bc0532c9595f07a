package com.calmetra.wmc.capabilities;

import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.cb.IBaseCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.IGeneralCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.contacts.entities.ContactMimetype;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.util.List;
import java.util.Set;

public interface ICapabilitiesManager {

    /**
     * Returns a Set, so mimetype entries for one source action are never repeated.
     */
    Set<ContactMimetype.ContactMimetypeData> getMimetypesData(final ContactMimetype.MimeTypeActionSource sourceAction);

    void startMimetypes();

    List<ContactMimetype> getAllMimetypes();

    /**
     * Check if a feature already exists.
     *
     * @param feature Feature to be verified.
     */
    boolean featureExists(String feature);

    /**
     * Normalize a feature's string expression, as referred by the WMC, to a defined index.
     *
     * @param feature Feature string representation
     */
    int getFeatureIndex(String feature);

    /**
     * Get the resource id for the given feature when its background is a color selector.
     *
     * @param feature Feature string representation
     */
    int getFeatureSelectorResId(String feature);

    /**
     * Get the resource id for the given feature when its background is a imageview.
     *
     * @param feature Feature string representation
     * @param btnYellow Identifies if the resource id is related with a contact night mode.
     */
    int getFeatureIconResId(String feature, boolean btnYellow);

    /**
     * Get the action's details for a given feature.
     *
     * @param feature Feature string representation
     * @param isImAllowedForContact Identifies if is possible to initiate an IM session with the contact.
     */
    String getDetailsText(String feature, boolean isImAllowedForContact);

    /**
     * Get the action's summary for a given feature.
     *
     * @param feature Feature string representation
     * @param isImAllowedForContact Identifies if is possible to initiate an IM session with the contact.
     */
    String getSummaryText(String feature, boolean isImAllowedForContact);


    /**
     * Get the action's network description for a given feature.
     *
     * @param feature Feature string representation
     * @param isImAllowedForContact Identifies if is possible to initiate an IM session with the contact.
     */
    String getNetworkDescriptionText(String feature, boolean isImAllowedForContact);

    /**
     * Fetches capabilities from a specific contact specified by {@link com.dortatra.wcl.URI}.
     *
     * @param contactId Contact URI address
     * @param forceRefresh Defines if a request is sent to the server or if it should return
     * the capabilities cache
     * @param reason Reason why the fetch is being made {@link com.dortatra.wcl.CapabilitiesDefinitions#CapabilitiesReason}
     */
    void fetchCapabilities(final URI contactId, final boolean forceRefresh,
            final CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Fetches capabilities from a specific contact specified by {@link com.dortatra.wcl.URI}.
     *
     * @param contactId Contact URI address
     * @param reason Reason why the fetch is being made {@link com.dortatra.wcl.CapabilitiesDefinitions#CapabilitiesReason}
     */
    void fetchCapabilities(final URI contactId, final CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Fetches capabilities from a specific contact specified by its phone number.
     *
     * @param phoneNumber A {@link String} representing the phone number.
     * @param forceRefresh Defines if a request is sent to the server or if it should return
     * the capabilities cache
     * @param reason Reason why the fetch is being made {@link com.dortatra.wcl.CapabilitiesDefinitions#CapabilitiesReason}
     */
    void fetchCapabilities(final String phoneNumber, final boolean forceRefresh,
            final CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Fetches capabilities from a specific contact specified by its phone number.
     *
     * @param phoneNumber A {@link String} representing the phone number.
     * @param reason Reason why the fetch is being made {@link com.dortatra.wcl.CapabilitiesDefinitions#CapabilitiesReason}
     */
    void fetchCapabilities(final String phoneNumber, final CapabilitiesDefinitions.CapabilitiesReason reason);


    /**
     * Fetches capabilities from a list of contacts specified by a List of {@link com.dortatra.wcl.URI}.
     *
     * @param contactIds A list of {@link com.dortatra.wcl.URI} addresses
     * @param forceRefresh Defines if a request is sent to the server or if it should return
     * the capabilities cache
     * @param reason Reason why the fetch is being made {@link com.dortatra.wcl.CapabilitiesDefinitions#CapabilitiesReason}
     */
    void fetchCapabilities(final List<URI> contactIds, final boolean forceRefresh,
            final CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Fetches capabilities from a list of contacts specified by a List of {@link com.dortatra.wcl.URI}.
     *
     * @param phoneNumbers A list of {@link com.dortatra.wcl.URI} addresses
     * @param reason Reason why the fetch is being made {@link com.dortatra.wcl.CapabilitiesDefinitions#CapabilitiesReason}
     */
    void fetchCapabilities(final List<URI> phoneNumbers, final CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Fetches capabilities from a specific contact specified by his {@link com.dortatra.wcl.URI} with
     * the provided listeners triggered when the response is received.
     *
     * @param contactId Contact URI address
     * @param requestListener Specific capabilities request event listener.
     * @param forceRefresh Defines if a request is sent to the server or if it should return
     * the capabilities cache
     * @param reason Reason why the fetch is being made {@link com.dortatra.wcl.CapabilitiesDefinitions#CapabilitiesReason}
     */
    void fetchCapabilities(final URI contactId,
            final ISpecificCapabilitiesListener requestListener, final boolean forceRefresh,
            final CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Fetches capabilities from a specific contact specified by his {@link com.dortatra.wcl.URI} with
     * the provided listeners triggered when the response is received.
     *
     * @param contactId Contact URI address
     * @param listener Specific capabilities request event listener.
     * @param reason Reason why the fetch is being made {@link com.dortatra.wcl.CapabilitiesDefinitions#CapabilitiesReason}
     */
    void fetchCapabilities(final URI contactId,
            final ISpecificCapabilitiesListener listener, final CapabilitiesDefinitions.CapabilitiesReason reason);


    /**
     * Fetches capabilities from a specific contact specified by his {@code phoneUri} with
     * the provided listeners triggered when the response is received.
     *
     * @param phoneUri A {@link String} representing a valid PhoneNumber address
     * @param listener Specific capabilities request event listener.
     * @param forceRefresh Defines if a request is sent to the server or if it should return
     * the capabilities cache
     * @param reason Reason why the fetch is being made {@link com.dortatra.wcl.CapabilitiesDefinitions#CapabilitiesReason}
     * @return {@code True} if the request was successfully sent, {@code False} otherwise.
     */
    boolean fetchCapabilities(final String phoneUri,
            final ISpecificCapabilitiesListener listener, final boolean forceRefresh,
            final CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Fetches capabilities from a specific contact specified by his {@code phoneUri} with
     * the provided listeners triggered when the response is received.
     *
     * @param phoneUri A {@link String} representing a valid PhoneNumber address
     * @param listener Specific capabilities request event listener.
     * @param reason Reason why the fetch is being made {@link com.dortatra.wcl.CapabilitiesDefinitions#CapabilitiesReason}
     * @return {@code True} if the request was successfully sent, {@code False} otherwise.
     */
    boolean fetchCapabilities(final String phoneUri,
            final ISpecificCapabilitiesListener listener, final CapabilitiesDefinitions.CapabilitiesReason reason);



    /**
     * Subscribes to the capabilities update event of the contact represented by {@code contactURI}
     * and registers the provided listener to be invoked when a capabilities response arrives.
     *
     * @param contactURI A {@link String} representing a valid PhoneNumber address
     * @param listener A {@link ISpecificCapabilitiesListener} to receive the contact capabilities response.
     */
    void subscribeCapabilitiesUpdatedEvent(final String contactURI,
            final ISpecificCapabilitiesListener listener);

    /**
     * Subscribes to the general capabilities update event. When invoked, all the provided
     * capabilities listener's previously subscribed to the specific capabilities update event will
     * be triggered.
     *
     * If no listener has been previously registered with the general capabilities update event on
     * a specific subscription context, then this event will return as soon as possible otherwise,
     * it will use the contact URI previously registered with that listener for a specific
     * capabilities subscription.
     *
     * @param genericCapabilitiesListener A listener object to be triggered in all the subscribed
     * specific capabilities listeners when a capabilities update is received on the service.
     * @return {@code True} if the update subscription was done successfully, {@code False} otherwise.
     */
    boolean subscribeCapabilitiesUpdatedEvent(
            final IGeneralCapabilitiesListener genericCapabilitiesListener);

    /**
     * Removes a previously subscribed listener so the Capabilities Manager shouldn't use it on a capabilities update.
     *
     * @param contactURI A {@link String} representing a valid PhoneNumber address
     * @param listener A {@link ISpecificCapabilitiesListener} previously registered
     */
    void unsubscribeCapabilitiesUpdatedEvent(final String contactURI,
            final ISpecificCapabilitiesListener listener);

    /**
     * Removes a previously subscribed listener from the recipients of the general capabilities update event,
     * so the Capabilities Manager shouldn't use it on a capabilities update.
     *
     * @param genericCapabilitiesListener A {@link IGeneralCapabilitiesListener} previously registered
     */
    void unsubscribeCapabilitiesUpdatedEvent(final IGeneralCapabilitiesListener genericCapabilitiesListener);

    /**
     * Removes a previously subscribed listener.
     *
     * @param listener A {@link IBaseCapabilitiesListener} previously registered
     */
    void unsubscribeCapabilitiesUpdatedEvent(final IBaseCapabilitiesListener listener);



    /**
     * Adds a new contact URI to the fixed frequency pooling timer.
     *
     * @param contact New contact URI to be "pooled" using the fixed frequency pooling timer.
     */
    void addToPoolingList(URI contact);

    /**
     * Adds a list of contact URI to the fixed frequency pooling timer.
     *
     * @param contacts A Set of contact URI's pointing to the desired contacts to be pooled
     * using the fixed frequency pooling timer.
     */
    void addToPoolingList(Set<URI> contacts);



    /**
     * Removes a contact URI from the fixed frequency pooling timer so that this contact isn't
     * pooled anymore.
     *
     * @param contact Contact URI to be removed from the fixed frequency pooling list.
     */
    void removeFromPooling(URI contact);



    /**
     * Sets a new Set of contacts to be used with the fixed frequency pooling timer to mass-query
     * their capabilities.
     *
     * @param newPoolingList New Set of contact URI's to be used for the repeated fetches.
     */
    void setPoolingList(Set<URI> newPoolingList);



    /**
     * Retrieves the Capabilities of the provided phone number.
     *
     * If the phone number hasn't been stored before, the object capabilities will be empty.
     * The {@code forceRefresh} parameter tells the CapabilitiesManager to perform a fetch
     * capabilities query to the server. The {@code requestListener} is then invoked when the
     * response is received. If the {@code forceRefresh} parameter is false, the requestListener
     * parameter is ignored.
     *
     * @param contactID The PhoneNumber object pointing to the contact's number.
     * @param forceRefresh If set to true, the CapabilitiesManager is instructed to perform a new
     * fetch capabilities query to the server.
     * @param requestListener The listener to be associated with the query response arrival.
     *
     * @return A Capabilities object with the cached capabilities of the contact represented by
     * the provided PhoneNumber.
     */
    Capabilities retrieveCapabilities(final PhoneNumber contactID,
            final boolean forceRefresh,
            final ISpecificCapabilitiesListener requestListener);


    /**
     * Retrieves the Capabilities of the provided URI.
     *
     * If the URI hasn't been queried before, the object capabilities will be empty.
     * The {@code forceRefresh} parameter tells the CapabilitiesManager to perform a fetch
     * capabilities query to the server. The {@code requestListener} is then invoked when the
     * response is received. If the {@code forceRefresh} parameter is false, the requestListener
     * parameter is ignored.
     *
     * @param contactURI The URI pointing to the contact's number.
     * @param forceRefresh If set to true, the CapabilitiesManager is instructed to perform a new
     * fetch capabilities query to the server.
     * @param requestListener The listener to be associated with the query response arrival.
     *
     * @return A Capabilities object with the cached capabilities of the contact represented by the
     * provided URI.
     */
    Capabilities retrieveCapabilities(final String contactURI,
            final boolean forceRefresh,
            final ISpecificCapabilitiesListener requestListener);
}
