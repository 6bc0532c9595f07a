package com.dortatra.wcl.api;

import com.dortatra.wcl.EntryId;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;

import java.util.Date;
import java.util.List;

/**
 * Location facade over the conversation API. Each call is forwarded there, and each callback is
 * wrapped in the matching ConversationAPI adapter that passes arguments through unchanged.
 */
public class GeolocationAPI
{
    public interface EventLocationStateChangedCallback
    {
        public void onEventLocationStateChanged( int method, Location location );
    }
    
    public interface EventLocationProgressCallback
    {
        /**
         * Nothing shown guarantees that bytesTotal is non-zero, so check it before dividing. For
         * example, 512 transferred of 2048 total is 512 * 100 / 2048 = 25 percent.
         */
        public void onEventLocationProgress( int method, int locationId, long bytesTransferred, long bytesTotal );
    }
    
    public interface EventIncomingLocationCallback
    {
        public void onEventIncomingLocation( int method, Location location, int locationId );
    }
    
    public interface EventLocationParticipantStateUpdatedCallback
    {
        /**
         * Reports one participant's disposition state for a location shared in the group chat
         * identified by groupChatURI.
         */
        public void onEventLocationParticipantStateUpdated( int method, URI groupChatURI, int locationId, URI participant, FileTransferInfo.DispositionState participantState, Date date );
    }
    
    public interface SendLocationCallback
    {
        public void onLocationSent( Location location );
    }
    
    public interface RevokeLocationCallback
    {
        public void onLocationRevoked( boolean success );
    }
    
    public interface LocationGetCallback
    {
        public void onLocationRetrieved( Location location );
    }
    
    public interface LocationListCallback
    {
        public void onLocationList( List<Location> list );
    }

    public interface PlaceListCallback
    {
        public void onPlaceList( List<Place> list );
    }

    public interface PlaceUpdateCallback
    {
        public void onPlaceUpdate( Place place );
    }

    /**
     * The METHOD_ values are distinct bits, so they can be OR-ed into method_flags. For example,
     * METHOD_MESSAGE | METHOD_FILE_TRANSFER == 3 subscribes to both.
     */
    public static final int METHOD_MESSAGE = 1;

    /**
     * Bit value 2. A method_flags value of 2 alone filters to file-transfer events only.
     */
    public static final int METHOD_FILE_TRANSFER = 2;
    
    /**
     * Every method here dereferences m_comlib, so it must be non-null for this object to be
     * usable.
     */
    GeolocationAPI( COMLib comlib )
    {
        m_comlib = comlib;
    }
    
    /**
     * Set the given location associated with the chat entry locationId as displayed.
     * There is no event raised indicating that the location has been displayed.
     * 
     * @param locationId The locationId of the shared location to set as displayed.
     */
    public void setLocationShareDisplayed( int locationId )
    {
        // 16384 is the location entry type
        m_comlib.apis().conversation().setDisplayed( new EntryId( 16384, locationId ) );
    }

    /**
     * Get the location with the locationId as the ID.
     * 
     * @param locationCB Callback that will contain the location if successful.
     * @param locationId The ID associated with the location we wish to retrieve.
     */
    public void getLocationShare( final LocationGetCallback locationCB, int locationId )
    {
        // locationCB is called without a null check, so it must be non-null. The retrieved
        // location is passed on unchanged.
        m_comlib.apis().conversation().getLocationShare( new ConversationAPI.LocationCallback()
        {
            @Override
            public void onLocation( Location result )
            {
                locationCB.onLocationRetrieved( result );
            }
        }
        , locationId );
    }

    /**
     * Remove any warnings associated with the resource indicated by the given identifier.
     * 
     * @param uri Identifier URI to which an address warning is associated. Setting an empty URI will ignore any identifier.
     */
    public void ignoreWarning( URI uri )
    {
        m_comlib.apis().conversation().ignoreWarning( uri );
    }

    /**
     * Revoke a location share that is indicated by the locationId.
     * 
     * @param locationCB A callback that will return the result of the location revoke.
     * @param locationId The ID associated with the location we wish to revoke.
     */
    public void revokeLocationShare( final RevokeLocationCallback locationCB, int locationId )
    {
        // The location is revoked as a generic conversation entry. It uses the same entry type as
        // setLocationShareDisplayed together with the given locationId.
        m_comlib.apis().conversation().revokeEntry( new ConversationAPI.RevokeCallback()
        {
            @Override
            public void onRevoke( boolean result )
            {
                // locationCB is called without a null check and must be non-null.
                locationCB.onLocationRevoked( result );
            }
        }
        , new EntryId( 16384, locationId ) );
    }

    /**
     * Send a place share to a destination URI.
     * 
     * @param cb A callback that will return the result of sending a place to a remote party.
     * @param destinationUri The destination URI to which the place is shared.
     * @param place The place to share.
     * @param opaqueTag internal use only
     * @param tech The technology that will be used to send the place.
     */
    public void startPlaceShare( SendLocationCallback cb, URI destinationUri, Place place, String opaqueTag, FileTransferInfo.Tech tech )
    {
        // Uses METHOD_MESSAGE as the default method and keeps the caller's tag and tech.
        startPlaceShare( cb, destinationUri, place, METHOD_MESSAGE, opaqueTag, tech );
    }

    /**
     * Send a place share to a destination URI.
     * 
     * @param cb A callback that will return the result of sending a place to a remote party.
     * @param destinationUri The destination URI to which the place is shared.
     * @param place The place to share.
     */
    public void startPlaceShare( SendLocationCallback cb, URI destinationUri, Place place )
    {
        // Defaults are METHOD_MESSAGE, no opaque tag (null) and FT_TECH_NONE.
        startPlaceShare( cb, destinationUri, place, METHOD_MESSAGE, null, FileTransferInfo.Tech.FT_TECH_NONE );
    }

    /**
     * Send a place share to a destination URI.
     * 
     * @param cb A callback that will return the result of sending a place to a remote party.
     * @param destinationUri The destination URI to which the place is shared.
     * @param place The place to share.
     * @param method METHOD_MESSAGE or METHOD_FILE_TRANSFER.
     * @param opaqueTag internal use only
     */
    public void startPlaceShare( SendLocationCallback cb, URI destinationUri, Place place, int method, String opaqueTag )
    {
        // Only tech is defaulted here, to FT_TECH_NONE.
        startPlaceShare( cb, destinationUri, place, method, opaqueTag, FileTransferInfo.Tech.FT_TECH_NONE );
    }

    /**
     * Send a place share to a destination URI.
     * 
     * @param cb A callback that will return the result of sending a place to a remote party.
     * @param destinationUri The destination URI to which the place is shared.
     * @param place The place to share.
     * @param method METHOD_MESSAGE or METHOD_FILE_TRANSFER.
     * @param opaqueTag internal use only
     * @param tech The technology that will be used to send the place.
     */
    public void startPlaceShare( SendLocationCallback cb, URI destinationUri, Place place, int method, String opaqueTag, FileTransferInfo.Tech tech )
    {
        // The place is sent even when cb is null. cb only decides whether the result is reported.
        m_comlib.apis().conversation().sendPlace( new ConversationAPI.LocationCallback()
        {
            @Override
            public void onLocation( Location result )
            {
                // A null cb is allowed. In that case the sent location is dropped silently.
                if( cb != null )
                    cb.onLocationSent( result );
            }
        }
        , destinationUri, place, opaqueTag, tech );
    }

    /**
     * Sends the current user location
     */
    public void startMyLocationShare( SendLocationCallback cb, URI destinationUri, Location location )
    {
        // Defaults are METHOD_MESSAGE and FT_TECH_NONE.
        startMyLocationShare( cb, destinationUri, location, METHOD_MESSAGE, FileTransferInfo.Tech.FT_TECH_NONE );
    }

    /**
     * Sends the current user location
     */
    public void startMyLocationShare( SendLocationCallback cb, URI destinationUri, Location location, int method )
    {
        // Only tech is defaulted here, to FT_TECH_NONE.
        startMyLocationShare( cb, destinationUri, location, method, FileTransferInfo.Tech.FT_TECH_NONE );
    }

    /**
     * Sends the current user location
     */
    public void startMyLocationShare( SendLocationCallback cb, URI destinationUri, Location location, int method, FileTransferInfo.Tech tech )
    {
        // As with startPlaceShare, the location is sent whether or not cb is null.
        m_comlib.apis().conversation().sendLocation( new ConversationAPI.LocationCallback()
        {
            @Override
            public void onLocation( Location result )
            {
                // A null cb is allowed, and then the result is discarded.
                if( cb != null )
                    cb.onLocationSent( result );
            }
        }
        , destinationUri, location, tech );
    }

    /**
     * List the last locations shared with the given URIs.
     */
    public native void listLastLocations( LocationListCallback locationCB, List<URI> uri_list, Location.LocationType locationType, int limit );

    /**
     * List the last locations shared in the given group chat.
     */
    public native void listLastLocationsGroupChat( LocationListCallback locationCB, URI group_chat_uri, Location.LocationType locationType, int limit );

    /**
     * Event subscription functions. 
     * An client may use these functions to register and unregister
     * callbacks for events. 
     */

    /**
     * Subscribe to location state changed event with a filter based on
     * the bitmask of METHOD_MESSAGE, METHOD_FILE_TRANSFER.
     * @return subscription The event subscription.
     */
    public EventSubscription subscribeLocationStateChangedEvent( final EventLocationStateChangedCallback locationCB, int method_flags )
    {
        // The subscription is created by the conversation API. Release it through unsubscribe in
        // this class, which forwards to that same API. locationCB is called without a null check.
        return m_comlib.apis().conversation().subscribeLocationStateChangedEvent( new ConversationAPI.EventLocationStateChangedCallback()
        {
            @Override
            public void onEventLocationStateChanged( int method, Location location )
            {
                locationCB.onEventLocationStateChanged( method, location );
            }
        }
        , method_flags );
    }

    /** 
     * Subscribe to location progress event with a filter based on
     * the bitmask of METHOD_MESSAGE, METHOD_FILE_TRANSFER.
     * @return subscription The event subscription.
     */
    public EventSubscription subscribeLocationProgressEvent( final EventLocationProgressCallback locationCB, int method_flags )
    {
        // The bitmask filter is applied by the conversation API. The adapter forwards every event
        // it receives unchanged.
        return m_comlib.apis().conversation().subscribeLocationProgressEvent( new ConversationAPI.EventLocationProgressCallback()
        {
            @Override
            public void onEventLocationProgress( int method, int locationId, long bytesTransferred, long bytesTotal )
            {
                locationCB.onEventLocationProgress( method, locationId, bytesTransferred, bytesTotal );
            }
        }
        , method_flags );
    }

    /** 
     * Subscribe to incoming location event with a filter based on
     * the bitmask of METHOD_MESSAGE, METHOD_FILE_TRANSFER.
     * @return subscription The event subscription.
     */
    public EventSubscription subscribeIncomingLocationEvent( final EventIncomingLocationCallback locationCB, int method_flags )
    {
        // Same filtering and ownership rules as subscribeLocationStateChangedEvent.
        return m_comlib.apis().conversation().subscribeIncomingLocationEvent( new ConversationAPI.EventIncomingLocationCallback()
        {
            @Override
            public void onEventIncomingLocation( int method, Location location, int locationId )
            {
                locationCB.onEventIncomingLocation( method, location, locationId );
            }
        }
        , method_flags );
    }

    /**
     * Subscribe to location state changed event with a filter
     * based on the given URI and the bitmask of METHOD_MESSAGE, METHOD_FILE_TRANSFER.
     * @param uri The URI that will be used as the filter.
     * @return subscription The event subscription.
     */
    public EventSubscription subscribeLocationStateChangedEventByURI( final EventLocationStateChangedCallback locationCB, int method_flags, URI uri )
    {
        // Events are filtered by both method_flags and uri. The adapter itself does no filtering.
        return m_comlib.apis().conversation().subscribeLocationStateChangedEventByURI( new ConversationAPI.EventLocationStateChangedCallback()
        {
            @Override
            public void onEventLocationStateChanged( int method, Location location )
            {
                locationCB.onEventLocationStateChanged( method, location );
            }
        }
        , method_flags, uri );
    }

    /** 
     * Subscribe to location progress event with a filter based on
     * the given ID and the bitmask of METHOD_MESSAGE, METHOD_FILE_TRANSFER.
     * @param locationId The ID associated with the location that will be used as the filter.
     * @return subscription The event subscription.
     */
    public EventSubscription subscribeLocationProgressEventById( final EventLocationProgressCallback locationCB, int method_flags, int locationId )
    {
        // The locationId argument is the filter. Inside the adapter, the parameter of the same
        // name shadows it, so the event's own id is what gets forwarded.
        return m_comlib.apis().conversation().subscribeLocationProgressEventById( new ConversationAPI.EventLocationProgressCallback()
        {
            @Override
            public void onEventLocationProgress( int method, int locationId, long bytesTransferred, long bytesTotal )
            {
            	locationCB.onEventLocationProgress( method, locationId, bytesTransferred, bytesTotal );
            }
        }
        , method_flags, locationId );
    }

    /** 
     * Subscribe to incoming location event with a filter based on
     * the given URI and the bitmask of METHOD_MESSAGE, METHOD_FILE_TRANSFER.
     * @return subscription The event subscription.
     */
    public EventSubscription subscribeIncomingLocationEventByURI( final EventIncomingLocationCallback locationCB, int method_flags, URI uri )
    {
        // Events are filtered by method_flags and uri together.
        return m_comlib.apis().conversation().subscribeIncomingLocationEventByURI( new ConversationAPI.EventIncomingLocationCallback()
        {
            @Override
            public void onEventIncomingLocation( int method, Location location, int locationId )
            {
            	locationCB.onEventIncomingLocation( method, location, locationId );
            }
        }
        , method_flags, uri );
    }

    /** 
     * Subscribe to participant state change event with a filter based on
     * the given URI, locationID and the bitmask of METHOD_MESSAGE, METHOD_FILE_TRANSFER.
     * @return subscription The event subscription.
     */
   public EventSubscription subscribeFilteredLocationParticipantStateEvent( final EventLocationParticipantStateUpdatedCallback locationCB, int method_flags, URI filterGroupURI, int filterLocationId )
    {
        // The filter combines method_flags, filterGroupURI and filterLocationId. Events matching
        // all of them are forwarded unchanged.
        return m_comlib.apis().conversation().subscribeFilteredLocationParticipantStateEvent( new ConversationAPI.EventLocationParticipantStateUpdatedCallback()
        {
            @Override
            public void onEventLocationParticipantStateUpdated( int method, URI groupURI, int locationId, URI participantURI, FileTransferInfo.DispositionState state, Date date )
            {
                locationCB.onEventLocationParticipantStateUpdated( method, groupURI, locationId, participantURI, state, date);
            }
        }
        , method_flags, filterGroupURI, filterLocationId );
    }

    /**
     * List stored places.
     * 
     * @param placeCB Callback that receives the list of places.
     */
    public native void listPlaces( PlaceListCallback placeCB );

    /**
     * Completes without a callback, so no result or failure is reported to the caller.
     */
    public native void removePlace( Place place );

    /**
     * The updated place is reported through placeCB.
     */
    public native void updatePlace( PlaceUpdateCallback placeCB, Place place );

    /**
     * Subscription handling.
     * Unsubscribe from the given subscription.
     * @param subscription The subscription to unsubscribe.
     */
    public void unsubscribe( EventSubscription subscription )
    {
        // Every subscription made in this class comes from the conversation API, so the release
        // goes to the same place.
        m_comlib.apis().conversation().unsubscribe( subscription );
    }

    /**
     * The only path to the conversation API used by every non-native method here.
     */
    private COMLib m_comlib;
}
