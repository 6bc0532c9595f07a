/*
 * Maps capability feature keys to display order, summary, detail and network-description strings,
 * and icon and selector resources, and builds the contact MIME-type entries from the kinds
 * declared in contacts.xml. It also caches capability results per international-format number and
 * passes each update to general listeners and to listeners for that number. Results arrive from
 * CapabilityAPI events or from fetch and retrieve callbacks, and both paths go through the same
 * update handlers. The lookup tables are rebuilt by init, which the constructor runs and every
 * configuration change runs again. The capability pooling list is pushed to CapabilityAPI once, on
 * the first registered session event.
 */
package com.calmetra.wmc.capabilities;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.CapabilityAPI;
import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.cb.IBaseCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.IGeneralCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactMimetype;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.database.dao.RecentRcsContactAdapter;
import com.calmetra.wmc.database.entities.RecentRcsContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementation of {@link com.calmetra.wmc.capabilities.ICapabilitiesManager}
 */
public class CapabilitiesManagerImpl implements ICapabilitiesManager, CapabilityAPI.EventCapabilitiesUpdatedCallback,
        CapabilityAPI.EventCapabilitiesListUpdatedCallback, CapabilityAPI.CapabilitiesCallback, CapabilityAPI.CapabilitiesListCallback,
        SessionAPI.EventRegistrationCallback, ConfigAPI.ConfigChangedEventCallback {

    private static final String TAG = "CapabilitiesManager";

    /**
     * Set to true only by onEventRegistration after the pooling list is pushed, and nothing here
     * resets it, so later registrations do not push the list again.
     */
    private boolean mPoolingStarted = false;

    private Context mContext;

    /**
     * One entry per feature, with on-state and off-state data, rebuilt by startMimetypes; either
     * data slot is null when contacts.xml does not declare that MIME type.
     */
    private List<ContactMimetype> mimetypes = new ArrayList<>();

    /**
     * Display position of each RCS feature key, counted from 0. Chat and file transfer get a slot
     * only when SelfCapabilities reported them available at the last init.
     */
    private Map<String, Integer> mFeatureOrder = new HashMap<>();

    /**
     * Display position of the native features. The numbers continue after the last RCS index, so
     * both maps together give one ordering.
     */
    private Map<String, Integer> mNativeFeatureOrder = new HashMap<>();

    /**
     * Outer key is the on/off state, inner key is the feature key, and the value is a string
     * resource id resolved on each lookup.
     */
    private Map<Boolean, Map<String, Integer>> mFeatureSummaryTexts = new HashMap<>();

    private Map<Boolean, Map<String, Integer>> mFeatureDetailsTexts = new HashMap<>();

    /**
     * Unlike the summary and detail maps, this holds resolved strings, either the configured
     * network description or a default resource string.
     */
    private Map<Boolean, Map<String, String>> mFeatureNetworkDescriptionTexts = new HashMap<>();

    /**
     * Drawable ids per state and feature, resolved from theme attributes when the table is built.
     */
    private Map<Boolean, Map<String, Integer>> mFeatureIcons = new HashMap<>();

    /**
     * Selector resources do not depend on state, so this map has no on/off level and has fewer
     * keys than the icon maps.
     */
    private Map<String, Integer> mFeatureSelectors = new HashMap<>();

    /**
     * Keyed by the international-format number computed in the update handlers. It is a
     * ConcurrentHashMap because event callbacks write it while retrieve methods read it.
     */
    private Map<String, Capabilities> mCapabilitiesCache;

    /**
     * A plain HashSet, so every access below synchronizes on the set itself.
     */
    private Set<IGeneralCapabilitiesListener> mGeneralCapsListeners;

    /**
     * Keys are numbers in international format so they match the keys used by
     * notifySpecificListeners. Values are CopyOnWriteArrayLists so notification can iterate while
     * listeners are removed.
     */
    private Map<String, List<ISpecificCapabilitiesListener>> mSpecificCapsListeners;

    /**
     * Listener class name mapped to whether any capability update arrived after that class
     * unsubscribed. subscribeCapabilitiesUpdatedEvent returns this flag.
     */
    private Map<String, Boolean> mPausedListeners;

    /**
     * The collections must exist before init, because init subscribes to events that may arrive
     * and use them.
     */
    protected CapabilitiesManagerImpl() {
        mContext = WmcApplication.getContext();
        mCapabilitiesCache = new ConcurrentHashMap<>();
        mGeneralCapsListeners = new HashSet<>();
        mSpecificCapsListeners = new ConcurrentHashMap<>();
        mPausedListeners = new ConcurrentHashMap<>();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Subscribe for config changed events");
        // Subscribed only here, not in init. onConfigChangedEvent calls init again, so the config
        // subscription is made once per instance.
        ConfigAPI.subscribeConfigChangedEvent(this);

        init();
    }

    /**
     * startMimetypes must run after startSummaryTexts and startDetailsTexts, because it reads
     * their maps through getSummaryText and getDetailsText; if it ran first, every mimetype text
     * would be empty.
     */
    private void init() {
        setFeaturesOrder();
        startSummaryTexts();
        startDetailsTexts();
        startNetworkDescriptionTexts();
        startIcons();
        startMimetypes();

        /**
         * Subscribe for Capabilities events so that we can receive updates from
         * our monitored list
         */
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "init: Subscribe for capability events");
        // Both single and list update events feed onEventCapabilitiesUpdated and
        // onEventCapabilitiesListUpdated, which fill the cache and notify listeners.
        CapabilityAPI.subscribeCapabilitiesUpdatedEvent(this);
        CapabilityAPI.subscribeCapabilitiesListUpdatedEvent(this);

        // Subscribe to registration events
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "init: Subscribe for registration events");
        // Registration events drive onEventRegistration, which starts pooling the first time the
        // session reaches the registered state.
        ControlManager.getInstance().subscribeSessionEvents(this);
    }

    /**
     * Rebuilds the list in place; getAllMimetypes hands out this same list, so holders see the new
     * entries. The circuit-switched call and profile entries pass only an on-state data argument.
     * The vCard and profile entries use the MIME type string itself as the text key. The off-state
     * vCard texts come out as "" because the off maps have no vCard key.
     */
    @Override
    public void startMimetypes() {
        // Read before clearing, so if parsing fails the list is still rebuilt, only with null data
        // slots.
        Set<String> mimeTypesAvailable = getMimeTypesAvailable();
        mimetypes.clear();

        /* Chat */
        mimetypes.add(new ContactMimetype(ContactMimetype.MimeTypeActionSource.PHONE_NUMBER,
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.chat")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.chat",
                                getSummaryText("RCSIM", true),
                                getDetailsText("RCSIM", true)),
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.nochat")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.nochat",
                                getSummaryText("RCSIM", false),
                                getDetailsText("RCSIM", false))));
        /* File transfer */
        mimetypes.add(new ContactMimetype(ContactMimetype.MimeTypeActionSource.PHONE_NUMBER,
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.filetransfer")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.filetransfer",
                                getSummaryText("RCSIM-FT", true),
                                getDetailsText("RCSIM-FT", true)),
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.nofiletransfer")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.nofiletransfer",
                                getSummaryText("RCSIM-FT", false),
                                getDetailsText("RCSIM-FT", false))));

        /* VoIP calls */
        mimetypes.add(new ContactMimetype(ContactMimetype.MimeTypeActionSource.PHONE_NUMBER,
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.ipvoicecall")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.ipvoicecall",
                                getSummaryText("IPCALL", true),
                                getDetailsText("IPCALL", true)),
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.noipvoicecall")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.noipvoicecall",
                                getSummaryText("IPCALL", false),
                                getDetailsText("IPCALL", false))));
        /* Video calls */
        mimetypes.add(new ContactMimetype(ContactMimetype.MimeTypeActionSource.PHONE_NUMBER,
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.ipvideocall")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.ipvideocall",
                                getSummaryText("VIDEO", true),
                                getDetailsText("VIDEO", true)),
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.noipvideocall")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.noipvideocall",
                                getSummaryText("VIDEO", false),
                                getDetailsText("VIDEO", false))));
        /* Circuit-switched voice calls */
        mimetypes.add(new ContactMimetype(ContactMimetype.MimeTypeActionSource.PHONE_NUMBER,
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.call")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.call",
                                getSummaryText("cscall", true),
                                getDetailsText("cscall", true))));

        /* Geopush */
        mimetypes.add(new ContactMimetype(ContactMimetype.MimeTypeActionSource.PHONE_NUMBER,
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.geopush")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.geopush",
                                getSummaryText("GEOPUSH", true),
                                getDetailsText("GEOPUSH", true)),
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.nogeopush")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.nogeopush",
                                getSummaryText("GEOPUSH", false),
                                getDetailsText("GEOPUSH", false))));

        /* Vcard */
        mimetypes.add(new ContactMimetype(ContactMimetype.MimeTypeActionSource.CONTACT,
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard",
                                getSummaryText("vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard", true),
                                getDetailsText("vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard", true)),
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.novcard")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.novcard",
                                getSummaryText("vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard", false),
                                getDetailsText("vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard", false))));

        /* Profile */
        mimetypes.add(new ContactMimetype(ContactMimetype.MimeTypeActionSource.CONTACT,
                !mimeTypesAvailable.contains("vnd.android.cursor.item/vnd.com.vodafone.messaging.profile")
                        ? null
                        : new ContactMimetype.ContactMimetypeData("vnd.android.cursor.item/vnd.com.vodafone.messaging.profile",
                                getSummaryText("vnd.android.cursor.item/vnd.com.vodafone.messaging.profile", true),
                                getDetailsText("vnd.android.cursor.item/vnd.com.vodafone.messaging.profile", true))));
    }

    /**
     * Walks the compiled contacts.xml resource and collects the android:mimeType attribute of each
     * ContactsDataKind start tag. If reading or parsing fails, it logs and returns whatever was
     * collected before the failure, possibly an empty set. A tag without the attribute adds null,
     * because getAttributeValue returns null for a missing attribute.
     */
    private Set<String> getMimeTypesAvailable() {
        Set<String> mimeTypesAvailable = new HashSet<>();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Reading contacts.xml...");
        XmlResourceParser parser = mContext.getResources().getXml(R.xml.contacts);
        try {

            // Advances past the start-document event; the loop then handles whatever event this
            // produced, including a first start tag.
            parser.next();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("ContactsDataKind".equals(parser.getName())) {
                            String mimeType = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "mimeType");
                            mimeTypesAvailable.add(mimeType);
                        }
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed reading contacts.xml", e);
        } catch (XmlPullParserException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed parsing contacts.xml", e);
        } finally {
            // Runs on both success and failure, so the resource parser is always released.
            parser.close();
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "MIME types available: " + mimeTypesAvailable);

        return mimeTypesAvailable;
    }

    /**
     * Fills both state maps. The on map has vCard and profile keys and the off map does not, so
     * getSummaryText for those with false returns "". SMS and email use the same summary resource
     * in both states.
     */
    private void startSummaryTexts() {
        Map<String, Integer> stateOn = new HashMap<>();
        stateOn.put("RCSIM-FT", R.string.feature_filetransfer_summary);
        stateOn.put("GEOPUSH", R.string.feature_locationshare_summary);
        stateOn.put("RCSIM", R.string.feature_chat_summary);
        stateOn.put("share", R.string.feature_share_summary);
        stateOn.put("sms", R.string.feature_sms_summary);
        stateOn.put("email", R.string.feature_email_summary);
        stateOn.put("vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard", R.string.feature_sharevcard_summary);
        stateOn.put("vnd.android.cursor.item/vnd.com.vodafone.messaging.profile", R.string.feature_profile_summary);
        mFeatureSummaryTexts.put(true, stateOn);

        Map<String, Integer> stateOff = new HashMap<>();
        stateOff.put("RCSIM-FT", R.string.feature_nofiletransfer_summary);
        stateOff.put("GEOPUSH", R.string.feature_nolocationshare_summary);
        stateOff.put("RCSIM", R.string.feature_nochat_summary);
        stateOff.put("share", R.string.feature_noshare_summary);
        stateOff.put("sms", R.string.feature_sms_summary);
        stateOff.put("email", R.string.feature_email_summary);
        mFeatureSummaryTexts.put(false, stateOff);
    }

    /**
     * Same key layout as the summary texts. The off-state share, SMS and email entries reuse the
     * on-state detail resources.
     */
    private void startDetailsTexts() {
        Map<String, Integer> stateOn = new HashMap<>();
        stateOn.put("RCSIM-FT", R.string.feature_filetransfer_details);
        stateOn.put("GEOPUSH", R.string.feature_locationshare_details);
        stateOn.put("RCSIM", R.string.feature_chat_details);
        stateOn.put("share", R.string.feature_share_details);
        stateOn.put("sms", R.string.feature_sms_details);
        stateOn.put("email", R.string.feature_email_details);
        stateOn.put("vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard", R.string.feature_sharevcard_details);
        stateOn.put("vnd.android.cursor.item/vnd.com.vodafone.messaging.profile", R.string.feature_profile_details);
        mFeatureDetailsTexts.put(true, stateOn);

        Map<String, Integer> stateOff = new HashMap<>();
        stateOff.put("RCSIM-FT", R.string.feature_nofiletransfer_details);
        stateOff.put("GEOPUSH", R.string.feature_nolocationshare_details);
        stateOff.put("RCSIM", R.string.feature_nochat_details);
        stateOff.put("share", R.string.feature_share_details);
        stateOff.put("sms", R.string.feature_sms_details);
        stateOff.put("email", R.string.feature_email_details);
        mFeatureDetailsTexts.put(false, stateOff);
    }

    /**
     * For each key, a non-empty configured description wins, otherwise the state-specific default
     * resource string is used. The same configured value fills both states, so the state only
     * changes the result when the configuration is empty. Because it reads ConfigurationCache, the
     * config-change path refreshes it through init.
     */
    private void startNetworkDescriptionTexts() {
        Map<String, String> stateOn = new HashMap<>();
        String descr = ConfigurationCache.INSTANCE.getNetworkDescription("RCSIM-FT");
        stateOn.put("RCSIM-FT", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_filetransfer_default_network_description) : descr);

        descr = ConfigurationCache.INSTANCE.getNetworkDescription("GEOPUSH");
        stateOn.put("GEOPUSH", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_locationshare_default_network_description) : descr);

        descr = ConfigurationCache.INSTANCE.getNetworkDescription("RCSIM");
        stateOn.put("RCSIM", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_chat_default_network_description) : descr);

        descr = ConfigurationCache.INSTANCE.getNetworkDescription("share");
        stateOn.put("share", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_share_default_network_description) : descr);

        descr = ConfigurationCache.INSTANCE.getNetworkDescription("sms");
        stateOn.put("sms", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_sms_default_network_description) : descr);

        descr = ConfigurationCache.INSTANCE.getNetworkDescription("email");
        stateOn.put("email", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_email_default_network_description) : descr);
        mFeatureNetworkDescriptionTexts.put(true, stateOn);

        Map<String, String> stateOff = new HashMap<>();
        descr = ConfigurationCache.INSTANCE.getNetworkDescription("RCSIM-FT");
        stateOff.put("RCSIM-FT", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_nofiletransfer_default_network_description) : descr);

        descr = ConfigurationCache.INSTANCE.getNetworkDescription("GEOPUSH");
        stateOff.put("GEOPUSH", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_nolocationshare_default_network_description) : descr);

        descr = ConfigurationCache.INSTANCE.getNetworkDescription("RCSIM");
        stateOff.put("RCSIM", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_nochat_default_network_description) : descr);

        descr = ConfigurationCache.INSTANCE.getNetworkDescription("share");
        stateOff.put("share", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_noshare_default_network_description) : descr);

        descr = ConfigurationCache.INSTANCE.getNetworkDescription("sms");
        stateOff.put("sms", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_sms_default_network_description) : descr);

        descr = ConfigurationCache.INSTANCE.getNetworkDescription("email");
        stateOff.put("email", TextUtils.isEmpty(descr) ? mContext.getString(R.string.feature_email_default_network_description) : descr);
        mFeatureNetworkDescriptionTexts.put(false, stateOff);
    }

    /**
     * Icons exist for more keys than the order maps, for example GSMAIMAGESHARE and
     * GSMAVIDEOSHARE, so an icon lookup can succeed for a key that featureExists rejects.
     */
    private void startIcons() {
        Map<String, Integer> stateOn = new HashMap<>();
        stateOn.put("RCSIM-FT",
                getResIdFromAttribute(R.attr.capabilityIconFileTransferEnabled));
        stateOn.put("GSMAIMAGESHARE",
                getResIdFromAttribute(R.attr.capabilityIconImageShareEnabled));
        stateOn.put("VIDEO",
                getResIdFromAttribute(R.attr.capabilityIconIpVideoCallEnabled));
        stateOn.put("IPCALL",
                getResIdFromAttribute(R.attr.capabilityIconIpVoiceCallEnabled));
        stateOn.put("GEOPUSH",
                getResIdFromAttribute(R.attr.capabilityIconLocationShareEnabled));
        stateOn.put("RCSIM",
                getResIdFromAttribute(R.attr.capabilityIconOmaSimpleImEnabled));
        stateOn.put("GSMAVIDEOSHARE",
                getResIdFromAttribute(R.attr.capabilityIconVideoShareEnabled));
        stateOn.put("share",
                getResIdFromAttribute(R.attr.capabilityIconShareEnabled));
        stateOn.put("cscall",
                getResIdFromAttribute(R.attr.capabilityIconCsCallEnabled));
        stateOn.put("sms",
                getResIdFromAttribute(R.attr.capabilityIconSmsEnabled));
        stateOn.put("email",
                getResIdFromAttribute(R.attr.capabilityIconEmailEnabled));
        mFeatureIcons.put(true, stateOn);

        Map<String, Integer> stateOff = new HashMap<>();
        stateOff.put("RCSIM-FT",
                getResIdFromAttribute(R.attr.capabilityIconFileTransferDisabled));
        stateOff.put("GSMAIMAGESHARE",
                getResIdFromAttribute(R.attr.capabilityIconImageShareDisabled));
        stateOff.put("VIDEO",
                getResIdFromAttribute(R.attr.capabilityIconIpVideoCallDisabled));
        stateOff.put("IPCALL",
                getResIdFromAttribute(R.attr.capabilityIconIpVoiceCallDisabled));
        stateOff.put("GEOPUSH",
                getResIdFromAttribute(R.attr.capabilityIconLocationShareDisabled));
        stateOff.put("RCSIM",
                getResIdFromAttribute(R.attr.capabilityIconOmaSimpleImDisabled));
        stateOff.put("GSMAVIDEOSHARE",
                getResIdFromAttribute(R.attr.capabilityIconVideoShareDisabled));
        stateOff.put("share",
                getResIdFromAttribute(R.attr.capabilityIconShareDisabled));
        stateOff.put("cscall",
                getResIdFromAttribute(R.attr.capabilityIconCsCallDisabled));
        stateOff.put("sms",
                getResIdFromAttribute(R.attr.capabilityIconSmsDisabled));
        stateOff.put("email",
                getResIdFromAttribute(R.attr.capabilityIconEmailDisabled));
        mFeatureIcons.put(false, stateOff);

        // Only eight keys get a selector; the circuit-switched call, SMS and email keys have none,
        // so getFeatureSelectorResId returns -1 for them.
        mFeatureSelectors.put("RCSIM-FT",
                getResIdFromAttribute(R.attr.capabilityIconFileTransferSelector));
        mFeatureSelectors.put("GSMAIMAGESHARE",
                getResIdFromAttribute(R.attr.capabilityIconImageShareSelector));
        mFeatureSelectors.put("VIDEO",
                getResIdFromAttribute(R.attr.capabilityIconIpVideoCallSelector));
        mFeatureSelectors.put("IPCALL",
                getResIdFromAttribute(R.attr.capabilityIconIpVoiceCallSelector));
        mFeatureSelectors.put("GEOPUSH",
                getResIdFromAttribute(R.attr.capabilityIconLocationShareSelector));
        mFeatureSelectors.put("RCSIM",
                getResIdFromAttribute(R.attr.capabilityIconOmaSimpleImSelector));
        mFeatureSelectors.put("GSMAVIDEOSHARE",
                getResIdFromAttribute(R.attr.capabilityIconVideoShareSelector));
        mFeatureSelectors.put("share",
                getResIdFromAttribute(R.attr.capabilityIconShareSelector));
    }

    private int getResIdFromAttribute(int attr) {
        return WmcApplication.getAttributeId(attr);
    }

    /**
     * Example: with chat and file transfer both available, RCSIM=0, RCSIM-FT=1, IPCALL=2, VIDEO=3,
     * GEOPUSH=4, share=5, cscall=6, sms=7, email=8. With neither available, IPCALL=0 up to
     * email=6. Only the RCS map is cleared; the native keys are fixed, so their entries are
     * overwritten on each run.
     */
    private void setFeaturesOrder() {
        mFeatureOrder.clear();
        int index = 0;
        if (SelfCapabilities.isChatAvailable()) {
            mFeatureOrder.put("RCSIM", index++);
        }
        if (SelfCapabilities.isFileTransferAvailable()) {
            mFeatureOrder.put("RCSIM-FT", index++);
        }
        // The later features take the next free index, so their positions shift down by one for
        // each missing chat or file-transfer entry.
        mFeatureOrder.put("IPCALL", index++);
        mFeatureOrder.put("VIDEO", index++);
        mFeatureOrder.put("GEOPUSH", index++);
        mFeatureOrder.put("share", index++);

        // Native features continue the numbering after the RCS features
        mNativeFeatureOrder.put("cscall", index++);
        mNativeFeatureOrder.put("sms", index++);
        mNativeFeatureOrder.put("email", index++);
    }

    /**
     * The RCS map is checked first, then the native map; -1 marks an unknown key.
     */
    @Override
    public int getFeatureIndex(String key) {
        if (mFeatureOrder.containsKey(key))
            return mFeatureOrder.get(key);
        if (mNativeFeatureOrder.containsKey(key))
            return mNativeFeatureOrder.get(key);
        return -1;
    }

    /**
     * Two-level lookup, state first, then key. It returns "" when either level is missing instead
     * of throwing, and resolves the resource id through the Context on each call.
     */
    @Override
    public String getSummaryText(String key, boolean stateOn) {
        if (mFeatureSummaryTexts.containsKey(stateOn)) {
            Map<String, Integer> stateFeatures = mFeatureSummaryTexts.get(stateOn);
            if (stateFeatures.containsKey(key)) {
                return mContext.getString(stateFeatures.get(key));
            }
        }
        return "";
    }

    @Override
    public String getDetailsText(String key, boolean stateOn) {
        if (mFeatureDetailsTexts.containsKey(stateOn)) {
            Map<String, Integer> stateFeatures = mFeatureDetailsTexts.get(stateOn);
            if (stateFeatures.containsKey(key)) {
                return mContext.getString(stateFeatures.get(key));
            }
        }
        return "";
    }

    /**
     * Returns the string stored at init, so it reflects the configuration as of the last init, not
     * the current one.
     */
    @Override
    public String getNetworkDescriptionText(String key, boolean stateOn) {
        if (mFeatureNetworkDescriptionTexts.containsKey(stateOn)) {
            Map<String, String> stateFeatures = mFeatureNetworkDescriptionTexts.get(stateOn);
            if (stateFeatures.containsKey(key)) {
                return stateFeatures.get(key);
            }
        }
        return "";
    }

    /**
     * Returns -1 when no selector is registered, for example for "sms".
     */
    @Override
    public int getFeatureSelectorResId(String key) {
        if (mFeatureSelectors.containsKey(key)) {
            return mFeatureSelectors.get(key);
        }
        return -1;
    }

    /**
     * Returns -1 when the state or key is absent; the stored id itself comes from the theme
     * attribute lookup.
     */
    @Override
    public int getFeatureIconResId(String key, boolean stateOn) {
        if (mFeatureIcons.containsKey(stateOn)) {
            Map<String, Integer> stateFeatures = mFeatureIcons.get(stateOn);
            if (stateFeatures.containsKey(key)) {
                return stateFeatures.get(key);
            }
        }
        return -1;
    }

    /**
     * True only for keys in either order map. A key with an icon but no order entry, such as
     * GSMAIMAGESHARE, returns false, and RCSIM returns false when chat was unavailable at the last
     * init.
     */
    @Override
    public boolean featureExists(String key) {
        return mFeatureOrder.containsKey(key) || mNativeFeatureOrder.containsKey(key);
    }

    /**
     * Returns the internal list itself, so startMimetypes clearing and refilling it is visible to
     * callers.
     */
    @Override
    public List<ContactMimetype> getAllMimetypes() {
        return mimetypes;
    }

    /**
     * A null actionSource includes every entry, otherwise only entries that pass
     * checkActionSource. Both the on and off data of each entry are added when present, and null
     * slots are skipped. Equal data objects collapse because the result is a HashSet.
     */
    @Override
    public Set<ContactMimetype.ContactMimetypeData> getMimetypesData(ContactMimetype.MimeTypeActionSource actionSource) {
        Set<ContactMimetype.ContactMimetypeData> dataEntries = new HashSet<>();
        for (ContactMimetype mimeType : mimetypes) {
            // If we want to get mimetypes for specific action source, only add those
            if (actionSource != null && !mimeType.checkActionSource(actionSource)) {
                continue;
            }
            for (boolean state : new boolean[]{true, false}) {
                ContactMimetype.ContactMimetypeData data = mimeType.getData(state);
                if (data != null) {
                    dataEntries.add(data);
                }
            }
        }
        return dataEntries;
    }

    /**
     * A cache hit returns at once and starts no fetch. A miss returns null and, when
     * fetchIfNotCached is set, starts an asynchronous retrieval. With no cb, the result comes back
     * through onCapabilities here, which caches it and notifies listeners. With a cb, the wrapper
     * passes it only to cb. The lookup uses number as given, while cache keys are stored in
     * international format.
     */
    @Override
    public Capabilities retrieveCapabilities(String number, boolean fetchIfNotCached, ISpecificCapabilitiesListener cb) {
        Capabilities capabilities = null;
        if (mCapabilitiesCache.containsKey(number)) {
            capabilities = mCapabilitiesCache.get(number);
        } else {
            try {
                if (fetchIfNotCached) {
                    CapabilityAPI.retrieveCapabilities(
                            cb == null ? this : getCapabilitiesCallback(cb),
                            new URI(number));
                }
            } catch (IllegalArgumentException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid phone number: " + number);
            }
        }
        return capabilities;
    }

    /**
     * Tries the raw, normalized and international forms of the number in that order and returns
     * the first cached hit. On a miss, the fetch always uses the international form. The same
     * callback routing as the String overload applies.
     */
    @Override
    public Capabilities retrieveCapabilities(PhoneNumber number, boolean fetchIfNotCached, ISpecificCapabilitiesListener cb) {
        Capabilities capabilities = null;
        if (mCapabilitiesCache.containsKey(number.getValue())) {
            capabilities = mCapabilitiesCache.get(number.getValue());
        } else if (mCapabilitiesCache.containsKey(number.getNormalizedValue())) {
            capabilities = mCapabilitiesCache.get(number.getNormalizedValue());
        } else if (mCapabilitiesCache.containsKey(number.getInternationalValue())) {
            capabilities = mCapabilitiesCache.get(number.getInternationalValue());
        } else {
            try {
                if (fetchIfNotCached) {
                    CapabilityAPI.retrieveCapabilities(
                            cb == null ? this : getCapabilitiesCallback(cb),
                            new URI(number.getInternationalValue()));
                }
            } catch (IllegalArgumentException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid phone number: " + number);
            }
        }
        return capabilities;
    }

    /**
     * The wrapper drops null results and converts the library object to the app's Capabilities. It
     * does not touch the cache or the general or number listeners.
     */
    private CapabilityAPI.CapabilitiesCallback getCapabilitiesCallback(final ISpecificCapabilitiesListener cb) {
        return new CapabilityAPI.CapabilitiesCallback() {
            @Override
            public void onCapabilities(com.dortatra.wcl.Capabilities c) {
                if (cb == null || c == null) {
                    return;
                }
                cb.onCapabilitiesUpdate(new Capabilities(c));
            }
        };
    }

    /**
     * Replaces the library's whole pooling set, while the add methods extend it one URI at a time.
     */
    @Override
    public void setPoolingList(Set<URI> poolingList) {
        CapabilityAPI.setPoolingList(poolingList);
    }

    @Override
    public void addToPoolingList(URI uri) {
        CapabilityAPI.addToPooling(uri);
    }

    @Override
    public void addToPoolingList(Set<URI> uris) {
        for (URI uri : uris) {
            CapabilityAPI.addToPooling(uri);
        }
    }

    @Override
    public void removeFromPooling(URI uri) {
        CapabilityAPI.removeFromPooling(uri);
    }

    /**
     * The shorter overloads default forceRefresh to false and the listener to null, and all end in
     * the URI form below.
     */
    @Override
    public void fetchCapabilities(String number, CapabilitiesDefinitions.CapabilitiesReason reason) {
        fetchCapabilities(number, false, reason);
    }

    @Override
    public void fetchCapabilities(String number, boolean forceRefresh, CapabilitiesDefinitions.CapabilitiesReason reason) {
        fetchCapabilities(number, null, forceRefresh, reason);
    }

    @Override
    public boolean fetchCapabilities(String number, ISpecificCapabilitiesListener specificCapCb, CapabilitiesDefinitions.CapabilitiesReason reason) {
        return fetchCapabilities(number, specificCapCb, false, reason);
    }

    /**
     * Returns true only when PhoneNumberUtils accepts the number and the URI constructor does not
     * throw; both failure paths log the same warning and return false.
     */
    @Override
    public boolean fetchCapabilities(String number, ISpecificCapabilitiesListener specificCapCb, boolean forceRefresh, CapabilitiesDefinitions.CapabilitiesReason reason) {
        boolean validNumber = false;
        if (PhoneNumberUtils.isValidNumber(number)) {
            try {
                fetchCapabilities(new URI(number), specificCapCb, forceRefresh, reason);
                validNumber = true;
            } catch (IllegalArgumentException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid phone number: " + number);
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid phone number: " + number);
        }
        return validNumber;
    }

    @Override
    public void fetchCapabilities(URI uri, CapabilitiesDefinitions.CapabilitiesReason reason) {
        fetchCapabilities(uri, false, reason);
    }

    @Override
    public void fetchCapabilities(URI uri, boolean forceRefresh, CapabilitiesDefinitions.CapabilitiesReason reason) {
        fetchCapabilities(uri, null, forceRefresh, reason);
    }

    @Override
    public void fetchCapabilities(URI uri, ISpecificCapabilitiesListener specificCapCb, CapabilitiesDefinitions.CapabilitiesReason reason) {
        fetchCapabilities(uri, specificCapCb, false, reason);
    }

    /**
     * Without a listener, results arrive only through the subscribed update events. With one, they
     * go only to that listener through the wrapper.
     */
    @Override
    public void fetchCapabilities(URI uri, ISpecificCapabilitiesListener specificCapCb, boolean forceRefresh, CapabilitiesDefinitions.CapabilitiesReason reason) {
        if (specificCapCb == null) {
            CapabilityAPI.fetchCapabilities(uri, forceRefresh, reason);
        } else {
            CapabilityAPI.fetchCapabilitiesWithCallback(
                    getCapabilitiesCallback(specificCapCb),
                    uri, forceRefresh, reason);
        }
    }

    @Override
    public void fetchCapabilities(List<URI> uris, CapabilitiesDefinitions.CapabilitiesReason reason) {
        fetchCapabilities(uris, false, reason);
    }

    /**
     * The list form has no per-call listener, so its results come back through the list update
     * event.
     */
    @Override
    public void fetchCapabilities(List<URI> uris, boolean forceRefresh, CapabilitiesDefinitions.CapabilitiesReason reason) {
        CapabilityAPI.fetchCapabilitiesList(uris, forceRefresh, reason);
    }

    /**
     * The return value tells the caller whether an update arrived while it was unsubscribed.
     * Example: a listener unsubscribes and its class is stored as false, an update flips the flag
     * to true, and subscribing again returns true. A listener whose class never unsubscribed
     * returns false.
     */
    @Override
    public boolean subscribeCapabilitiesUpdatedEvent(IGeneralCapabilitiesListener cb) {
        synchronized (mGeneralCapsListeners) {
            mGeneralCapsListeners.add(cb);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG, "Module subscribed. Modules listening for all capability updates: " + mGeneralCapsListeners);
        }
        // The flag is keyed by class name, so all instances of one listener class share it.
        return mPausedListeners.containsKey(cb.getClass().getName()) && mPausedListeners.get(cb.getClass().getName());
    }

    /**
     * The class is recorded as paused only if the listener was actually subscribed, so
     * unsubscribing an unknown listener leaves mPausedListeners unchanged.
     */
    @Override
    public void unsubscribeCapabilitiesUpdatedEvent(IGeneralCapabilitiesListener cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "Unsubscribing module for general capability updates: " + cb.getClass().getName());
        synchronized (mGeneralCapsListeners) {
            if (mGeneralCapsListeners.contains(cb)) {
                mPausedListeners.put(cb.getClass().getName(), false);
                mGeneralCapsListeners.remove(cb);
            }
        }
    }

    /**
     * The number is converted to international format so it matches the cache and notification
     * keys. The list allows duplicates, so subscribing the same listener twice notifies it twice.
     */
    @Override
    public void subscribeCapabilitiesUpdatedEvent(String number, ISpecificCapabilitiesListener cb) {
        number = PhoneNumberUtils.toInternationalFormat(number);
        synchronized (mSpecificCapsListeners) {
            if (!mSpecificCapsListeners.containsKey(number)) {
                mSpecificCapsListeners.put(number, new CopyOnWriteArrayList<ISpecificCapabilitiesListener>());
            }
            mSpecificCapsListeners.get(number).add(cb);
        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "Module subscribed. Modules listening for specific number capability updates: " + mSpecificCapsListeners);
    }

    /**
     * List.remove drops one occurrence, so a listener added twice needs two unsubscribes. Emptied
     * lists are then removed by cleanSpecificCapabilitiesListeners.
     */
    @Override
    public void unsubscribeCapabilitiesUpdatedEvent(String number, ISpecificCapabilitiesListener cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "Unsubscribing module for specific number capability updates: " + cb.getClass().getName() + "; number: " + number);
        number = PhoneNumberUtils.toInternationalFormat(number);
        if (mSpecificCapsListeners.containsKey(number)) {
            List<ISpecificCapabilitiesListener> listeners = mSpecificCapsListeners.get(number);
            if (listeners != null && listeners.contains(cb)) {
                listeners.remove(cb);
            }
        }
        cleanSpecificCapabilitiesListeners();
    }

    /**
     * Removes the listener from the general set and from every number's list. A listener
     * registered in both ways is fully detached by this one call.
     */
    @Override
    public void unsubscribeCapabilitiesUpdatedEvent(IBaseCapabilitiesListener cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "Unsubscribing module for any capability updates: " + cb.getClass().getName());
        // Remove callback from general capabilities listeners
        synchronized (mGeneralCapsListeners) {
            if (mGeneralCapsListeners.contains(cb)) {
                mPausedListeners.put(cb.getClass().getName(), false);
                mGeneralCapsListeners.remove(cb);
            }
        }
        // Remove callback from specific capabilities listeners
        synchronized (mSpecificCapsListeners) {
            for (List<ISpecificCapabilitiesListener> listener : mSpecificCapsListeners.values()) {
                if (listener != null) {
                    // Remove the callback from the listeners of every number
                    listener.remove(cb);
                }
            }
        }
        // Check for empty lists
        cleanSpecificCapabilitiesListeners();
    }

    /**
     * Removes numbers whose lists became empty, so the map only holds numbers that still have
     * listeners. Removing through the values iterator is supported by ConcurrentHashMap.
     */
    private void cleanSpecificCapabilitiesListeners() {
        synchronized (mSpecificCapsListeners) {
            Iterator<List<ISpecificCapabilitiesListener>> iterator = mSpecificCapsListeners.values().iterator();
            while (iterator.hasNext()) {
                List<ISpecificCapabilitiesListener> listener = iterator.next();
                if (listener != null && listener.isEmpty()) {
                    // Remove number from the map
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Order of work: mark paused modules as having missed an update; then for each item run the
     * RCS check, cache, notify that number's listeners and update its contacts; then run the
     * contact-level check once; finally give the whole converted list to each general listener.
     */
    @Override
    public void onEventCapabilitiesListUpdated(List<com.dortatra.wcl.Capabilities> l) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "onEventCapabilitiesUpdated: Received capabilities for " + l.size() + " numbers");

        enablePausedModulesStatus();

        List<Capabilities> capsList = new ArrayList<>();
        for (com.dortatra.wcl.Capabilities item : l) {
            Capabilities c = new Capabilities(item);
            String number = c.getNumber();
            String formatedNumber = PhoneNumberUtils.toInternationalFormat(number);
            // Runs before the cache write, so the recent-contact record is based on the contacts
            // cached at this moment.
            checkRcsCapabilities(c, formatedNumber);
            mCapabilitiesCache.put(formatedNumber, c);
            notifySpecificListeners(formatedNumber, c);
            capsList.add(c);
            ContactManager.getInstance().updateCapabilities(c);
        }
        ContactManager.getInstance().checkMessagePlusContactsLevel();

        synchronized (mGeneralCapsListeners) {
            // Listeners are called while the lock is held, over a copy of the set, so a callback
            // that subscribes or unsubscribes on the same thread does not disturb the iteration.
            for (IGeneralCapabilitiesListener listener : new ArrayList<>(mGeneralCapsListeners)) {
                listener.onCapabilitiesListUpdate(capsList);
            }
        }
    }

    /**
     * Same steps as the list handler for one item, but the contact-level check runs before the
     * cache write, and general listeners are notified before the number's own listeners.
     */
    @Override
    public void onEventCapabilitiesUpdated(com.dortatra.wcl.Capabilities item) {
        Capabilities c = new Capabilities(item);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "onEventCapabilitiesUpdated: Received capabilities for number " + c.getNumber());

        enablePausedModulesStatus();

        String number = c.getNumber();
        String formatedNumber = PhoneNumberUtils.toInternationalFormat(number);
        checkRcsCapabilities(c, formatedNumber);
        ContactManager.getInstance().checkMessagePlusContactsLevel();
        mCapabilitiesCache.put(formatedNumber, c);

        synchronized (mGeneralCapsListeners) {
            for (IGeneralCapabilitiesListener listener : new ArrayList<>(mGeneralCapsListeners)) {
                listener.onCapabilitiesUpdate(c);
            }
        }

        notifySpecificListeners(formatedNumber, c);

        ContactManager.getInstance().updateCapabilities(c);
    }

    /**
     * Records the number in the recent RCS contact table when the capabilities report RCSe and at
     * least one cached contact with that number is not yet marked as RCS. Example: two cached
     * contacts for the number, the first already RCS and the second not, with RCSe reported: the
     * first is skipped and the second triggers the check. The break stops after the first such
     * contact, so at most one record is written per call.
     */
    private void checkRcsCapabilities(Capabilities capabilities, String formatedNumber) {
        List<Contact> existingContacts = ContactManager.getInstance().getCachedContactsByNumber(formatedNumber);
        for (Contact contact : existingContacts) {
            // When the capabilities are not RCSe, every contact is skipped and nothing is written.
            if (contact.isRcs() || !capabilities.isRCSe()) {
                continue;
            }
            // Check if the contact is in the recent contacts table
            if (RecentRcsContactAdapter.getInstance().read(formatedNumber) == null) {
                // Add to db, since it's not there yet
                RecentRcsContactAdapter.getInstance().create(new RecentRcsContact(formatedNumber, new Date()));
                // Logs the table size after the insert.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "checkRcsCapabilities - RCS-enabled contacts: " + RecentRcsContactAdapter.getInstance().count());
            }
            break;
        }
    }

    /**
     * Iterating the CopyOnWriteArrayList works on a snapshot, so a listener that unsubscribes
     * during its callback does not break the loop.
     */
    private void notifySpecificListeners(String number, Capabilities capabilities) {
        if (mSpecificCapsListeners.containsKey(number)) {
            List<ISpecificCapabilitiesListener> listeners = mSpecificCapsListeners.get(number);
            for (ISpecificCapabilitiesListener listener : listeners) {
                listener.onCapabilitiesUpdate(capabilities);
            }
        }
    }

    /**
     * Any incoming update, whatever its number, marks every known paused class as having missed
     * one. Updating the values of existing keys while iterating a ConcurrentHashMap key set is
     * permitted.
     */
    private void enablePausedModulesStatus() {
        Set<String> listeners = mPausedListeners.keySet();
        for (String listener : listeners) {
            mPausedListeners.put(listener, true);
        }
    }

    /**
     * Results of retrievals started with this as the callback take the same path as pushed update
     * events, so they are cached and broadcast too.
     */
    @Override
    public void onCapabilitiesList(List<com.dortatra.wcl.Capabilities> capabilities) {
        onEventCapabilitiesListUpdated(capabilities);
    }

    @Override
    public void onCapabilities(com.dortatra.wcl.Capabilities c) {
        onEventCapabilitiesUpdated(c);
    }

    /**
     * Only the first REG_STATE_REGISTERED event acts; later events, and events with any other
     * state, do nothing.
     */
    @Override
    public void onEventRegistration(Session.SessionState eventType, Session.SessionRegistrationError reason, int serviceExpired) {
        if (!mPoolingStarted) {
            if (eventType == Session.SessionState.REG_STATE_REGISTERED) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "onEventRegistration: Registration completed. Capabilities pooling will be started");
                // Start pooling for capabilities of all numbers
                Set<URI> numbers = ContactManager.getInstanceInternal().getAllPhoneNumbers(true);

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                        TAG, "initialFetchCaps: Starting capabilities pooling for " + numbers.size() + " numbers");

                // The flag is set after the list is pushed, so it stays false if
                // getAllPhoneNumbers or setPoolingList throws.
                setPoolingList(numbers);
                mPoolingStarted = true;
            }
        }
    }

    /**
     * Runs init again, which refreshes the network descriptions from ConfigurationCache,
     * recomputes the feature order from SelfCapabilities and rebuilds the mimetype list. It also
     * repeats the capability and session event subscriptions made by init.
     */
    @Override
    public void onConfigChangedEvent(final Configuration config, boolean isLocal) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "onConfigChangedEvent: Config received. Capabilities Manager will be initiated");
        init();
    }
}
