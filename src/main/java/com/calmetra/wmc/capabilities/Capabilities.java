package com.calmetra.wmc.capabilities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.CapabilityExtensionsUtils;
import com.dortatra.wcl.Feature;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.UserAgentDefines;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.filetransfer.FileTransferManager;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Parcelable wrapper around com.dortatra.wcl.Capabilities. Most methods dereference the wrapped object,
 * so it must be set before they are called.
 */
public class Capabilities implements Parcelable {

    private com.dortatra.wcl.Capabilities capabilities;

    /**
     * List of content types to remove from the capabilities
     */
    private String[] ignoredContentTypes = {
            "gsma-extension-v1/invite",
    };

    /**
     * Constructor
     *
     * @param capabilitiesContact Capabilities object used for inside conversion
     */
    public Capabilities(com.dortatra.wcl.Capabilities capabilitiesContact) {
        this.capabilities = capabilitiesContact;
    }

    /**
     * Leaves the wrapped object null. Feature and status queries need one of the other
     * constructors.
     */
    public Capabilities() {
    }

    /**
     * Checks whether capabilities support a particular feature extension
     *
     * @param feature Feature to check
     * @return True if supported, false otherwise
     */
    public boolean hasFeature(String feature) {
        // Virtual features are derived from other features. All other features are looked up in
        // the wrapped feature map.
        Feature requested = new Feature(feature);

        boolean support;

        // Check if virtual feature
        if (isVirtualFeature(requested)) {
            support = hasVirtualFeature(requested);
        } else {

            // A feature mapped to false counts the same as an absent one.
            support = capabilities.getFeatures().containsKey(requested) && capabilities.getFeatures().get(requested);

            // Fallback: RCSIM and RCSIM-FT also count as supported when the contact is RCSEENABLED
            // and the matching offline mode is available. Leaving RCSEENABLED out of this check
            // stops hasFeature("RCSEENABLED") from calling itself forever.
            if (!requested.equals(new Feature("RCSEENABLED")) && !support) {
                if (hasFeature("RCSEENABLED")) {
                    if (requested.equals(new Feature("RCSIM"))
                            && ChatManager.getInstanceInternal().isSingleChatStoreAndForwardAvailable()) {
                        support = true;
                    } else if (requested.equals(new Feature("RCSIM-FT"))
                            && FileTransferManager.getInstance().isFileTransferOfflineAvailable()) {
                        support = true;
                    }
                }
            }
        }

        return support;
    }

    /**
     * Checks if it is a virtual feature
     *
     * @param feature Feature to check
     * @return True if virtual, false otherwise
     */
    public static boolean isVirtualFeature(Feature feature) {
        // Only "share" is virtual at present.
        if (null != feature) {
            if (new Feature("share").equals(feature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether capabilities support a particular virtual feature
     *
     * @param feature Feature to check
     * @return True if supported, false otherwise
     */
    public boolean hasVirtualFeature(Feature feature) {
        if (null != feature) {
            if (new Feature("share").equals(feature)) {
                // hasShare checks only non-virtual features, so this cannot loop back into a
                // virtual lookup.
                return hasShare();
            }
        }
        return false;
    }

    /**
     * Get the content types available in capabilities
     */
    public String[] getCapabilitiesContentTypes() {
        // List of supported content types to be retrieved from the capabilities
        List<String> lstContentTypes = new LinkedList<>();

        // Get content types from the capabilities
        String[] capContentTypes = CapabilityExtensionsUtils.getContentTypes(this.capabilities);
        // If the capabilities report no content types, the result holds only the basic types.
        if (capContentTypes != null) {

            for (String contentType : capContentTypes) {
                boolean ignore = false;

                // Check if this is a content type to be ignored
                for (String ignoredContentType : ignoredContentTypes) {
                    // Entries in ignoredContentTypes are matched case-insensitively.
                    if (contentType.equalsIgnoreCase(ignoredContentType)) {
                        ignore = true;
                        break;
                    }
                }

                if (!ignore) {
                    lstContentTypes.add(contentType);
                }
            }
        }

        // Add basic content types
        lstContentTypes.add("image/png");
        lstContentTypes.add("image/jpeg");

        lstContentTypes.add("text/plain");
        lstContentTypes.add("application/vnd.3gpp.sms");
        lstContentTypes.add("text/ftlink");

        // The basic types are always appended, even when the capabilities already list them. For
        // example, a reported "text/plain" appears twice in the result.
        return lstContentTypes.toArray(new String[lstContentTypes.size()]);
    }

    /**
     * Method to get the basic content types
     *
     * @return Array with the basic content types
     */
    public static String[] getBasicContentTypes() {
        // List of supported content types
        List<String> lstContentTypes = new LinkedList<>();

        // Add basic content types
        lstContentTypes.add("image/png");
        lstContentTypes.add("image/jpeg");

        lstContentTypes.add("text/plain");
        lstContentTypes.add("application/vnd.3gpp.sms");
        lstContentTypes.add("text/ftlink");

        return lstContentTypes.toArray(new String[lstContentTypes.size()]);
    }

    /**
     * Gets the contact number (identity)
     *
     * @return Number
     */
    public String getNumber() {
        // Returns an empty string, never null, when no URI is set.
        if (capabilities.getUri() == null) {
            return "";
        } else {
            return capabilities.getUri().getUsername();
        }
    }

    /**
     * Gets the contact URI
     *
     * @return URI
     */
    public com.dortatra.wcl.URI getUri() {
        return capabilities.getUri();
    }

    /**
     * Gets the last update date
     *
     * @return Date
     */
    public Date getLastUpdate() {
        // Only the timestamp for the OPTIONS technology is returned. It is also the only one
        // carried through a Parcel.
        return capabilities.getLastupdated(CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS);
    }

    /**
     * Gets the status code
     *
     * @return Capabilities status code
     */
    public UserAgentDefines.UAStatusCode getStatusCode() {
        return capabilities.getStatus();
    }

    /**
     * Checks whether the contact is RCSe
     *
     * @return True if contact is RCSe, false otherwise
     */
    public boolean isRCSe() {
        return hasFeature("RCSEENABLED");
    }

    /**
     * Checks whether the contact is Registered
     *
     * @return True if contact is Registered, false otherwise
     */
    public boolean isRegistered() {
        return capabilities.getStatus() == UserAgentDefines.UAStatusCode.UA_SC_OK;
    }

    /**
     * Checks whether the contact has OIP Call feature
     *
     * @return True if contact has OIP Call feature, false otherwise
     */
    public boolean hasVOIPCall() {
        return hasFeature("IPCALL");
    }

    /**
     * Checks whether the contact has VOIP Video Call feature
     *
     * @return True if contact has VOIP Video Call feature, false otherwise
     */
    public boolean hasVideoOIPCall() {
        return hasFeature("VIDEO");
    }

    /**
     * Checks whether the contact has OMA simple IM
     * Otherwise it will check if the Single Chat store and forward is available between users
     *
     * @return True if contact has OMA simple IM or store and forward is available, false otherwise
     */
    public boolean hasIm() {
        boolean enableIM = hasFeature("RCSIM");

        if (!enableIM) {
            if (hasFeature("RCSEENABLED")
                    && ChatManager.getInstanceInternal().isSingleChatStoreAndForwardAvailable()) {
                enableIM = true;
            }
        }

        return enableIM;
    }

    /**
     * Checks whether the contact is online. The contact must be registered, be RCSe and not be offline
     *
     * @return True if contact is online, false otherwise
     */
    public boolean isOnline() {
        // A contact is online only when all three checks pass, in this order: status UA_SC_OK,
        // RCSe, and no JOYNOFFLINE feature.
        boolean isOnline = capabilities.getStatus() == UserAgentDefines.UAStatusCode.UA_SC_OK;

        if (!isOnline) {
            return false;
        }

        isOnline = isRCSe();

        if (!isOnline) {
            return false;
        }

        isOnline = !hasFeature("JOYNOFFLINE");

        return isOnline;
    }

    /**
     * Checks whether the contact has OMA File Transfer
     *
     * @return True if contact has OMA File Transfer, false otherwise
     */
    public boolean hasFileTransfer() {
        boolean enableFileTransfer = hasFeature("RCSIM-FT");

        if (!enableFileTransfer) {
            if (hasFeature("RCSEENABLED")
                    && FileTransferManager.getInstance().isFileTransferOfflineAvailable()) {
                enableFileTransfer = true;
            }
        }

        return enableFileTransfer;
    }

    /**
     * Checks whether the contact has capability to send a geolocation
     *
     * @return True if contact has OMA geolocation, false otherwise
     */
    public boolean hasGeoLocationPush() {
        return hasFeature("GEOPUSH");
    }

    /**
     * Checks whether the contact can send a virtual card
     *
     * @return True if contact send virtual card, false otherwise
     */
    public boolean hasShareVCard() {
        // A vCard needs both IM and file transfer, each with its own fallback.
        return hasIm() && hasFileTransfer();
    }

    /**
     * Checks whether user can send a share
     *
     * @return True if contact has file transfer, geolocation or virtual card share, false otherwise
     */
    public boolean hasShare() {
        // This is the value behind the virtual "share" feature.
        return hasFileTransfer() || hasGeoLocationPush() || hasShareVCard();
    }

    /**
     * Checks whether user can send and receive call composer.
     * @return True if contact has enrichedcall/callcomposer capability, or false otherwise.
     */
    public boolean hasCallPlus() {
         return (isRCSe() && hasFeature("ENRICHEDCALLINGCALLCOMPOSER"));
    }

    public Date getLastActiveDate() {
        return capabilities.getLastActiveDate();
    }

    /**
     * Checks whether the contact has image share feature
     * @return True if contact has image share, false otherwise
     */
    public boolean hasImageShare() {
        return hasFeature("GSMAIMAGESHARE");
    }

    /**
     * Checks whether the contact has video share feature
     * @return True if contact has video share, false otherwise
     */
    public boolean hasVideoShare() {
        return hasFeature("GSMAVIDEOSHARE");
    }

    /**
     * Checks whether the contact is a chatbot
     *
     * @return True if contact is a chatbot, false otherwise
     */
    public boolean isBot() {
        return hasFeature("ISCHATBOT");
    }

    public URI getRelatedSipUri() {
        // Returns the first related URI with the SIP scheme, or null when there are none.
        if (capabilities.getRelatedURIs() == null || capabilities.getRelatedURIs().isEmpty()) {
            return null;
        }

        for (URI uri : capabilities.getRelatedURIs()) {
            if (TextUtils.equals(uri.getScheme(), URI.Schema.SCHEMA_SIP.asString())) {
                return uri;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Each flag calls hasFeature, so building this string also queries the chat and file
        // transfer managers through the fallbacks.
        return "isRCSe: " + isRCSe() +
                ", isRegistered: " + isRegistered() +
                ", statusCode: " + getStatusCode() +
                ", voiceCall: " + hasVOIPCall() +
                ", videoCall: " + hasVideoOIPCall() +
                ", OMA simple IM: " + hasIm() +
                ", fileTransfer: " + hasFileTransfer() +
                ", imageShare: " + hasImageShare() +
                ", videoShare: " + hasVideoShare() +
                ", geolocation push: " + hasGeoLocationPush() +
                ", is bot: " + isBot();
    }

    /**
     * Parcelable creator
     */
    public static final Creator<Capabilities> CREATOR = new Creator<Capabilities>() {
        public Capabilities createFromParcel(Parcel in) {
            return new Capabilities(in);
        }

        public Capabilities[] newArray(int size) {
            return new Capabilities[size];
        }
    };

    /**
     * Constructor for Parcel
     * @param in Parcel information
     */
    public Capabilities(Parcel in) {
        // NOTE: It is important to read in the same order as they are written on "writeToParcel"

        capabilities = new com.dortatra.wcl.Capabilities();
        capabilities.setLastupdated((Date) in.readSerializable());
        // The status is stored as an enum ordinal. Reading it back is correct only if writer and
        // reader use the same UAStatusCode order.
        capabilities.setStatus(UserAgentDefines.UAStatusCode.values()[in.readInt()]);

        String uri = in.readString();
        // A null URI is written as an empty string. If the builder throws
        // IllegalArgumentException, the URI stays unset and getNumber returns "".
        try {
            capabilities.setUri(COMLibApp.uri()
                    .builder(uri)
                    .build());
        } catch (IllegalArgumentException iae) {
            Logger.warn("Capabilities", "Invalid phone number: " + uri);
        }

        HashMap<Feature, Boolean> map = new HashMap<>();
        // The feature map is read with this class's loader to rebuild the Feature keys.
        in.readMap(map, Capabilities.class.getClassLoader());
        capabilities.setFeatures(map);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes, in order: last update, status ordinal, URI string and the feature map. The last
     * active date and related URIs are not written, so they are lost after a round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // NOTE: It is important to write in the same order as they are read on "Capabilities"

        dest.writeSerializable(capabilities.getLastupdated(CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS));
        dest.writeInt(capabilities.getStatus().ordinal());
        dest.writeString((capabilities.getUri() == null ? "" : capabilities.getUri().toString()));
        dest.writeMap(capabilities.getFeatures());
    }
}
