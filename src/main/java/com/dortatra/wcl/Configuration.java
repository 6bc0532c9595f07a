/*
 * Holds a provisioning configuration as a map from slash-separated key paths to lists of string
 * values, and reads it through typed getters that take the first value of a key. The getters throw
 * the checked ConfigNotFound both when a key is absent and when its value cannot be parsed. The
 * public constants are the key paths the rest of the program passes to these getters; the nested
 * enums map small integer codes to named options. isFull, isLocal, getProfile and
 * getPreferredUserIdentity derive answers from a few specific keys. m_config starts null, so
 * setConfig, or a subclass assigning the field, must run before any read, or the map lookup throws
 * NullPointerException.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.api.COMLibURICtx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Configuration {

    /**
     * Key paths are matched exactly against the map's keys, with no trimming or case folding, so
     * the map passed to setConfig must use these same strings.
     */
    public static final String MSG_ACCEPT_BTN = "/msg/accept_btn";
    public static final String MSG_MESSAGE = "/msg/message";
    public static final String MSG_REJECT_BTN = "/msg/reject_btn";
    public static final String MSG_TITLE = "/msg/title";
    public static final String TOKEN = "/token/token";

    /**
     * Read by isLocal: a present, non-empty version value makes the configuration count as not
     * local.
     */
    public static final String VERS_VALIDITY = "/vers/validity";
    public static final String VERS_VERSION = "/vers/version";

    public static final String IMS_APPAUTH_AUTHTYPE = "/application/appauth/authtype";
    public static final String IMS_APPAUTH_REALM = "/application/appauth/realm";
    public static final String IMS_APPAUTH_USERNAME = "/application/appauth/username";
    public static final String IMS_APPAUTH_USERPWD = "/application/appauth/userpwd";
    public static final String IMS_HOME_NETWORK_DOMAIN_NAME = "/application/home_network_domain_name";
    public static final String IMS_INTURLFMT = "/application/ext/inturlfmt";
    public static final String IMS_KEEP_ALIVE_ENABLED = "/application/keep_alive_enabled";
    /**
     * Read by isFull, which only checks that the first value under this path is a non-empty
     * string.
     */
    public static final String IMS_LBO_PCSCF_ADDRESS_ADDRESS = "/application/lbo_p-cscf_address/address";
    public static final String IMS_LBO_PCSCF_ADDRESS_ADDRESSTYPE = "/application/lbo_p-cscf_address/addresstype";
    public static final String IMS_MAXSIZEIMAGESHARE = "/application/ext/maxsizeimageshare";
    public static final String IMS_MAXTIMEVIDEOSHARE = "/application/ext/maxtimevideoshare";
    public static final String IMS_NATURLFMT = "/application/ext/naturlfmt";
    public static final String IMS_PRIVATE_USER_IDENTITY = "/application/private_user_identity";
    /**
     * A multi-valued key: getPreferredUserIdentity reads the whole list with getStringList rather
     * than only its first value.
     */
    public static final String IMS_PUBLIC_USER_IDENTITY_LIST_PUBLIC_USER_IDENTITY = "/application/public_user_identity_list/public_user_identity";
    public static final String IMS_QVALUE = "/application/ext/q-value";
    public static final String IMS_REGRETRYBASETIME = "/application/regretrybasetime";
    public static final String IMS_REGRETRYMAXTIME = "/application/regretrymaxtime";
    public static final String IMS_SMS_OVER_IP_NETWORKS_INDICATION = "/application/sms_over_ip_networks_indication";
    public static final String IMS_TIMER_T1 = "/application/timer_t1";
    public static final String IMS_TIMER_T2 = "/application/timer_t2";
    public static final String IMS_TIMER_T4 = "/application/timer_t4";

    public static final String RCS_CAPDISCOVERY_CAPDISCCOMMONSTACK = "/application/capdiscovery/capdisccommonstack";
    /**
     * A pattern rather than a key: it is meant for getIndexedStringList, which replaces %d with 1,
     * 2, 3 and so on. Passed to getString it would look up the literal text containing %d.
     */
    public static final String RCS_CAPDISCOVERY_CAPDISCOVERYWHITELIST_CAPDISCOVERYALLOWEDPREFIXES_PREFIX = "/application/capdiscovery/capdiscoverywhitelist/capdiscoveryallowedprefixes/prefix%d";
    public static final String RCS_CAPDISCOVERY_CAPINFOEXPIRY = "/application/capdiscovery/capinfoexpiry";
    public static final String RCS_CAPDISCOVERY_DEFAULTDISC = "/application/capdiscovery/defaultdisc";
    public static final String RCS_CAPDISCOVERY_EXT_JOYN_LASTSEENACTIVE = "/application/capdiscovery/ext/joyn/lastseenactive";
    public static final String RCS_CAPDISCOVERY_EXT_JOYN_MSGCAPVALIDITY = "/application/capdiscovery/ext/joyn/msgcapvalidity";
    public static final String RCS_CAPDISCOVERY_POLLINGPERIOD = "/application/capdiscovery/pollingperiod";
    public static final String RCS_CAPDISCOVERY_POLLINGRATE = "/application/capdiscovery/pollingrate";
    public static final String RCS_CAPDISCOVERY_POLLINGRATEPERIOD = "/application/capdiscovery/pollingrateperiod";
    public static final String RCS_CPM_MESSAGESTORE_AUTHPROT = "/application/cpm/messagestore/authprot";
    public static final String RCS_CPM_MESSAGESTORE_URL = "/application/cpm/messagestore/url";
    public static final String RCS_CPM_MESSAGESTORE_USERNAME = "/application/cpm/messagestore/username";
    public static final String RCS_CPM_MESSAGESTORE_USERPWD = "/application/cpm/messagestore/userpwd";
    public static final String RCS_CPM_STANDALONEMSG_MAXSIZESTANDALONE = "/application/cpm/standalonemsg/maxsizestandalone";
    public static final String RCS_DEVICEID = "/application/other/deviceid";
    public static final String RCS_ENDUSERCONFREQID = "/application/other/enduserconfreqid";
    public static final String RCS_IM_AUTACCEPT = "/application/im/autaccept";
    public static final String RCS_IM_AUTACCEPTGROUPCHAT = "/application/im/autacceptgroupchat";
    /**
     * getProfile tests only whether this key is present, together with the absence of
     * RCS_SERVICES_CHATAUTH, and not what value it holds.
     */
    public static final String RCS_IM_CHATAUTH = "/application/im/chatauth";
    public static final String RCS_IM_CONFFCTYURI = "/application/im/conf-fcty-uri";
    public static final String RCS_IM_DEFERREDMSGFUNCURI = "/application/im/deferred-msg-func-uri";
    public static final String RCS_IM_FIRSTMESSAGEINVITE = "/application/im/firstmessageinvite";
    public static final String RCS_IM_FTAUTACCEPT = "/application/im/ftautaccept";
    public static final String RCS_IM_FTCAPALWAYSON = "/application/im/ftcapalwayson";
    public static final String RCS_IM_FTDEFAULTMECH = "/application/im/ftdefaultmech";
    public static final String RCS_IM_FTHTTPCSPWD = "/application/im/fthttpcspwd";
    public static final String RCS_IM_FTHTTPCSURI = "/application/im/fthttpcsuri";
    public static final String RCS_IM_FTHTTPCSUSER = "/application/im/fthttpcsuser";
    public static final String RCS_IM_FTSTANDFWENABLED = "/application/im/ftstandfwenabled";
    public static final String RCS_IM_FTTHUMB = "/application/im/ftthumb";
    public static final String RCS_IM_FTWARNSIZE = "/application/im/ftwarnsize";
    public static final String RCS_IM_GROUPCHATFULLSTANDFWD = "/application/im/groupchatfullstandfwd";
    public static final String RCS_IM_GROUPCHATNONRCS = "/application/im/groupchatnonrcswhitelist/imcapnonrcsgroupchat";
    /**
     * Another %d pattern for getIndexedStringList; the sibling RCS_IM_GROUPCHATNONRCS above is an
     * ordinary single key.
     */
    public static final String RCS_IM_GROUPCHATNONRCSWHITLISTPREFIX = "/application/im/groupchatnonrcswhitelist/groupchatallowedprefixes/prefix%d";
    public static final String RCS_IM_GROUPCHATONLYFSTANDFWD = "/application/im/groupchatonlyfstandfwd";
    public static final String RCS_IM_IMCAPALWAYSON = "/application/im/imcapalwayson";
    public static final String RCS_IM_IMCAPNONRCS = "/application/im/imcapnonrcs";
    public static final String RCS_IM_IMMSGTECH = "/application/im/immsgtech";
    public static final String RCS_IM_IMSESSIONSTART = "/application/im/imsessionstart";
    public static final String RCS_IM_IMWARNIW = "/application/im/imwarniw";
    public static final String RCS_IM_IMWARNSF = "/application/im/imwarnsf";
    public static final String RCS_IM_MAXCONCURRENTSESSION = "/application/im/maxconcurrentsession";
    public static final String RCS_IM_MAXSIZE1TO1 = "/application/im/maxsize1to1";
    public static final String RCS_IM_MAXSIZE1TOM = "/application/im/maxsize1tom";
    public static final String RCS_IM_MAXSIZEFILETR = "/application/im/maxsizefiletr";
    public static final String RCS_IM_MAX_ADHOC_GROUP_SIZE = "/application/im/max_adhoc_group_size";
    public static final String RCS_IM_MULTIMEDIACHAT = "/application/im/multimediachat";
    public static final String RCS_IM_SMSFALLBACKAUTH = "/application/im/smsfallbackauth";
    public static final String RCS_IM_TIMERIDLE = "/application/im/timeridle";
    public static final String RCS_OTHER_IPCALLBREAKOUT = "/application/other/ipcallbreakout";
    public static final String RCS_OTHER_IPCALLBREAKOUTCS = "/application/other/ipcallbreakoutcs";
    public static final String RCS_OTHER_RCSIPVIDEOCALLUPGRADEATTEMPTEARLY = "/application/other/rcsipvideocallupgradeattemptearly";
    public static final String RCS_OTHER_RCSIPVIDEOCALLUPGRADEFROMCS = "/application/other/rcsipvideocallupgradefromcs";
    public static final String RCS_OTHER_RCSIPVIDEOCALLUPGRADEONCAPERROR = "/application/other/rcsipvideocallupgradeoncaperror";
    public static final String RCSE_PRESENCE_USE_PRESENCE = "/application/presence/usepresence";
    public static final String RCS_SERVICEPROVIDEREXT_ALLOWCHATWHENOFFLINE = "/application/serviceproviderext/allowchatwhenoffline";
    public static final String RCS_SERVICEPROVIDEREXT_CLIENTSETTINGS_URL = "/application/serviceproviderext/clientsettingsurl";
    public static final String RCS_SERVICEPROVIDEREXT_CONTACTSVALIDATION_CONTACTSOPTIONSSWEEP = "/application/serviceproviderext/contactsvalidation/contactsoptionssweep";
    public static final String RCS_SERVICEPROVIDEREXT_CONTACTSVALIDATION_CONTACTSPERIODICPOLL = "/application/serviceproviderext/contactsvalidation/contactsperiodicpoll";
    public static final String RCS_SERVICEPROVIDEREXT_CONTACTSVALIDATION_CONTACTSVALIDATIONACTIVE = "/application/serviceproviderext/contactsvalidation/contactsvalidationactive";
    public static final String RCS_SERVICEPROVIDEREXT_CONTACTSVALIDATION_CONTACTSVALIDATIONPWD = "/application/serviceproviderext/contactsvalidation/contactsvalidationpwd";
    public static final String RCS_SERVICEPROVIDEREXT_CONTACTSVALIDATION_CONTACTSVALIDATIONSERVER = "/application/serviceproviderext/contactsvalidation/contactsvalidationserver";
    public static final String RCS_SERVICEPROVIDEREXT_CONTACTSVALIDATION_CONTACTSVALIDATIONUSER = "/application/serviceproviderext/contactsvalidation/contactsvalidationuser";
    public static final String RCS_SERVICEPROVIDEREXT_CONTACTSVALIDATION_HTTPREQUESTSIZE = "/application/serviceproviderext/contactsvalidation/httprequestsize";
    public static final String RCS_SERVICEPROVIDEREXT_GROUPCHAT_PROFILE_IMAGE_MAX_SIZE = "/application/serviceproviderext/groupchat/profileimagemaxsize";
    public static final String RCS_SERVICEPROVIDEREXT_GROUPCHAT_PROFILE_UPDATE_CONTENT_TYPE = "/application/serviceproviderext/groupchat/profileupdatecontenttype";
    public static final String RCS_SERVICEPROVIDEREXT_IPVIDEOCALLBREAKOUT = "/application/serviceproviderext/ipvideocallbreakout";
    public static final String RCS_SERVICEPROVIDEREXT_JOYN_MESSAGING_DELIVERYTIMEOUT = "/application/serviceproviderext/joyn/messaging/deliverytimeout";
    public static final String RCS_SERVICEPROVIDEREXT_JOYN_MESSAGING_FTHTTPCAPALWAYSON = "/application/serviceproviderext/joyn/messaging/fthttpcapalwayson";
    public static final String RCS_SERVICEPROVIDEREXT_JOYN_MESSAGING_FTHTTPFALLBACKSMS = "/application/serviceproviderext/joyn/messaging/fthttpfallbacksms/enabled";
    public static final String RCS_SERVICEPROVIDEREXT_JOYN_MESSAGING_GEOLOCATIONFALLBACKSMS = "/application/serviceproviderext/joyn/messaging/geolocationfallbacksms/enabled";
    public static final String RCS_SERVICEPROVIDEREXT_JOYN_UX_MESSAGINGUX = "/application/serviceproviderext/joyn/ux/messagingux";
    public static final String RCS_SERVICEPROVIDEREXT_REALTIMEPUSHNOTIFICATION_PUSHTOKENREG_PUSHTOKENREGACTIVE = "/application/serviceproviderext/realtimepushnotification/pushtokenreg/pushtokenregactive";
    public static final String RCS_SERVICEPROVIDEREXT_REMOTECONFERENCECALL_ADDPARTICIPANT_MODES = "/application/serviceproviderext/remoteconferencecall/addparticipantmodes";
    public static final String RCS_SERVICEPROVIDEREXT_REMOTECONFERENCECALL_CREATE_MODES = "/application/serviceproviderext/remoteconferencecall/createmodes";
    public static final String RCS_SERVICEPROVIDEREXT_REMOTECONFERENCECALL_FACTORY = "/application/serviceproviderext/remoteconferencecall/factory";
    public static final String RCS_SERVICEPROVIDEREXT_REMOTECONFERENCECALL_MAXSIZE = "/application/serviceproviderext/remoteconferencecall/maxsize";
    public static final String RCS_SERVICEPROVIDEREXT_REMOTECONFERENCECALL_SUB_IN_DIALOG = "/application/serviceproviderext/remoteconferencecall/subindialog";
    public static final String RCS_SERVICEPROVIDEREXT_SENDSMS_MAXSMSFAIRPOLICY = "/application/serviceproviderext/sendsms/maxsmsfairpolicy";
    public static final String RCS_SERVICEPROVIDEREXT_SENDSMS_OUTBOUNDSMS = "/application/serviceproviderext/sendsms/outboundsms";
    public static final String RCS_SERVICEPROVIDEREXT_SENDSMS_PWD = "/application/serviceproviderext/sendsms/sendsmspwd";
    public static final String RCS_SERVICEPROVIDEREXT_SENDSMS_SMS_FALLBACK = "/application/serviceproviderext/sendsms/smsfallback";
    public static final String RCS_SERVICEPROVIDEREXT_SENDSMS_TIMERFAIRPOLICY = "/application/serviceproviderext/sendsms/timerfairpolicy";
    public static final String RCS_SERVICEPROVIDEREXT_SENDSMS_USER = "/application/serviceproviderext/sendsms/sendsmsuser";
    public static final String RCS_SERVICEPROVIDEREXT_SMSOIP_ALLOW_OFFLINE = "/application/serviceproviderext/smsoip/allowoffline";
    public static final String RCS_SERVICEPROVIDEREXT_SMSOIP_CENTER_NUMBER = "/application/serviceproviderext/smsoip/centernumber";
    public static final String RCS_SERVICEPROVIDEREXT_SMSLINKREWRITEDOMAIN = "/application/serviceproviderext/smslinkrewritedomain";
    public static final String RCS_SERVICEPROVIDEREXT_SMSOIP_GATEWAY_URI = "/application/serviceproviderext/smsoip/gatewayuri";
    public static final String RCS_SERVICEPROVIDEREXT_TELLFRIEND_SEND_INVITE_FROM_NETWORK = "/application/serviceproviderext/tellfriend/sendinvitefromnetwork";
    public static final String RCS_SERVICEPROVIDEREXT_USERCHECK_API_AUTH_ENDPT = "/application/serviceproviderext/usercheck/apiauthendpoint";
    public static final String RCS_SERVICEPROVIDEREXT_USERCHECK_API_ENDPT = "/application/serviceproviderext/usercheck/apiendpoint";
    public static final String RCS_SERVICEPROVIDEREXT_USERCHECK_QUERY_EXPIRATION = "/application/serviceproviderext/usercheck/queryexpiration";
    /**
     * Its absence, while RCS_IM_CHATAUTH is present, is what makes getProfile return
     * PROFILE_HOT_FIXES.
     */
    public static final String RCS_SERVICES_CHATAUTH = "/application/services/chatauth";
    public static final String RCS_SERVICES_COMPOSERAUTH = "/application/services/composerauth";
    public static final String RCS_SERVICES_FTAUTH = "/application/services/ftauth";
    public static final String RCS_SERVICES_GEOLOCPUSHAUTH = "/application/services/geolocpushauth";
    public static final String RCS_SERVICES_GROUPCHATAUTH = "/application/services/groupchatauth";
    public static final String RCS_SERVICES_ISAUTH = "/application/services/isauth";
    public static final String RCS_SERVICES_POSTCALLAUTH = "/application/services/postcallauth";
    public static final String RCS_SERVICES_PRESENCEPRFL = "/application/services/presenceprfl";
    public static final String RCS_SERVICES_RCSIPVIDEOCALLAUTH = "/application/services/rcsipvideocallauth";
    public static final String RCS_SERVICES_RCSIPVOICECALLAUTH = "/application/services/rcsipvoicecallauth";
    public static final String RCS_SERVICES_SHAREDMAPAUTH = "/application/services/sharedmapauth";
    public static final String RCS_SERVICES_SHAREDSKETCHAUTH = "/application/services/sharedsketchauth";
    public static final String RCS_SERVICES_STANDALONEMSGAUTH = "/application/services/standalonemsgauth";
    public static final String RCS_SERVICES_VSAUTH = "/application/services/vsauth";
    public static final String RCS_TRANSPORTPROTO_PSMEDIA = "/application/other/transportproto/psmedia";
    public static final String RCS_TRANSPORTPROTO_PSRTMEDIA = "/application/other/transportproto/psrtmedia";
    public static final String RCS_TRANSPORTPROTO_PSSIGNALLING = "/application/other/transportproto/pssignalling";
    public static final String RCS_TRANSPORTPROTO_WIFIMEDIA = "/application/other/transportproto/wifimedia";
    public static final String RCS_TRANSPORTPROTO_WIFIRTMEDIA = "/application/other/transportproto/wifirtmedia";
    public static final String RCS_TRANSPORTPROTO_WIFISIGNALLING = "/application/other/transportproto/wifisignalling";
    public static final String RCS_UUID_VALUE = "/application/other/uuid_value";
    public static final String RCS_XDMS_ENABLEXDMSUBSCRIBE = "/application/xdms/enablexdmsubscribe";
    public static final String RCS_XDMS_XCAPAUTHENTICATIONSECRET = "/application/xdms/xcapauthenticationsecret";
    public static final String RCS_XDMS_XCAPAUTHENTICATIONUSERNAME = "/application/xdms/xcapauthenticationusername";
    public static final String RCS_XDMS_XCAPROOTURI = "/application/xdms/xcaprooturi";

    public static final String WCL_CALL_MAXSIMULTANEOUS = "/wcl/call/maxsimultaneous";
    public static final String WCL_CALL_OUTGOINGCALLTIMEOUT = "/wcl/call/outgoingcalltimeout";
    public static final String WCL_CALL_SUPPLEMENTARYSERVICES_CALLWAITING = "/wcl/call/supplementaryservices/callwaiting";
    public static final String WCL_CALL_TRANSFER_ALLOWED_DIRECTION = "/wcl/call/transfer/alloweddirection";
    public static final String WCL_CALL_USEFEATURES = "/wcl/call/usefeatures";
    public static final String WCL_CALL_VIDEO_ENABLED = "/wcl/call/video/enabled";
    public static final String WCL_CALL_VOICEOVERWIFI_ENABLED = "/wcl/call/voiceoverwifi/enabled";
    public static final String WCL_CALL_VOICE_ENABLED = "/wcl/call/voice/enabled";

    public static final String WCL_CAPABILITY_DISABLEPOOLING = "/wcl/capability/disablepolling";

    public static final String WCL_CHAT_ISTYPING_TRIGGER_TIMEOUT = "/wcl/chat/istypingtriggertimeout";
    public static final String WCL_CHAT_MESSAGE_RESPONSE_TIMEOUT = "/wcl/chat/messageresponsetimeout";
    public static final String WCL_CHAT_MESSAGE_TIMEOUT_MARK_AS_FAILED = "/wcl/chat/messagetimeoutmarkasfailed";

    public static final String WCL_CHATCONTROLLER_VOICEOVERWIFI_ENABLED = "/wcl/chatcontroller/voiceoverwifi/enabled";

    public static final String WCL_CMS_CONNECTION_RETRY = "/wcl/cms/connection/retry";
    public static final String WCL_CMS_CONNECTION_TIMEOUT = "/wcl/cms/connection/timeout";
    public static final String WCL_CMS_DEBUG_HOST = "/wcl/cms/debug/host";
    public static final String WCL_CMS_DEBUG_PORT = "/wcl/cms/debug/port";
    public static final String WCL_CMS_DEFAULTFOLDER = "/wcl/cms/defaultfolder";
    public static final String WCL_CMS_SYNCPERIODMS = "/wcl/cms/syncperiodms";

    public static final String WCL_CONFERENCECALL_ENABLED = "/wcl/conferencecall/enabled";
    public static final String WCL_CONFERENCECALL_LOCAL_MAXSIZE = "/wcl/conferencecall/local/maxsize";
    public static final String WCL_CONFERENCECALL_SUBJECT_LIMIT = "/wcl/conferencecall/subjectlimit";
    public static final String WCL_CONFERENCECALL_TECH = "/wcl/conferencecall/tech";

    public static final String WCL_CONFIG_HTTP_CONNECTIONTIMEOUT = "/wcl/config/http/connectiontimeout";
    public static final String WCL_CONFIG_HTTP_SSLVERIFYPEER = "/wcl/config/http/sslverifypeer";
    public static final String WCL_CONFIG_REMOTECONFIG_ENABLED = "/wcl/config/remoteconfig/enabled";

    public static final String WCL_CORE_SCHEDULER_WATCHDOG_ENABLED = "/wcl/core/scheduler/watchdog/enabled";

    public static final String WCL_ENRICHEDCALLING_CALLCOMPOSERCONTROLLER_CHATHANDLER_ENABLED = "/wcl/enrichedcalling/callcomposercontroller/chathandler/enabled";
    public static final String WCL_ENRICHEDCALLING_CALLCOMPOSERCONTROLLER_MSRPHANDLER_ENABLED = "/wcl/enrichedcalling/callcomposercontroller/msrphandler/enabled";
    public static final String WCL_ENRICHEDCALLING_POSTCALLCONTROLLER_CHATHANDLER_ENABLED = "/wcl/enrichedcalling/postcallcontroller/chathandler/enabled";
    public static final String WCL_ENRICHEDCALLING_POSTCALLCONTROLLER_MSRPHANDLER_ENABLED = "/wcl/enrichedcalling/postcallcontroller/msrphandler/enabled";

    public static final String WCL_FILETRANSFER_CHUNK_RESPONSE_TIMEOUT = "/wcl/filetransfer/chunkresponsetimeout";
    public static final String WCL_FILETRANSFERCONTROLLER_HTTP_AUTACCEPT_FILE_TYPE_BASED = "/wcl/filetransfercontroller/autacceptfiletypebased";
    public static final String WCL_FILETRANSFERCONTROLLER_HTTP_SEND_TID = "/wcl/filetransfercontroller/httpsendtid";
    public static final String WCL_FILETRANSFERCONTROLLER_HTTP_VALIDATE_CACERT = "/wcl/filetransfercontroller/validatecert";
    public static final String WCL_FILETRANSFER_CHUNKMAXSIZE = "/wcl/filetransfer/chunkmaxsize";
    public static final String WCL_FILETRANSFER_INVITE_TIMEOUT = "/wcl/filetransfer/invitetimeout";
    public static final String WCL_FILETRANSFER_MAX_OUTGOING_LIMIT = "/wcl/filetransfer/maxoutgoinglimit";
    public static final String WCL_FILETRANSFER_MAX_OUTGOING_PER_URI = "/wcl/filetransfer/maxoutgoingperuri";
    public static final String WCL_FILETRANSFER_SESSION_HANGUP_TIMEOUT = "/wcl/filetransfer/sessionhanguptimeout";
    public static final String WCL_FILETRANSFER_THUMBMAXSIZE = "/wcl/filetransfer/thumbmaxsize";

    public static final String WCL_GROUPCHAT_MESSAGE_RESPONSE_TIMEOUT = "/wcl/groupchat/messageresponsetimeout";
    public static final String WCL_GROUPCHAT_SUBJECT_LIMIT = "/wcl/groupchat/subjectlimit";

    public static final String WCL_IMAGESHARE_CALLTECH_ALLOWED = "/wcl/imageshare/calltechallowed";

    public static final String WCL_MEDIA_AUDIODEVICE_ECTAIL = "/wcl/media/audiodevice/ectail";

    public static final String WCL_MSRP_CPIMBUFFERSIZE = "/wcl/msrp/cpimbuffersize";
    public static final String WCL_MSRP_TRANSPORTBUFFERSIZE = "/wcl/msrp/transportbuffersize";

    public static final String WCL_PRESENCE_HANDLERTYPE = "/wcl/presence/handlertype";
    public static final String WCL_PRESENCE_SIPALIAS = "/wcl/presence/sipalias";

    public static final String WCL_PUSH_SETUP = "/wcl/push/setup";

    public static final String WCL_RCS_PROFILE = "/wcl/rcs/profile";

    public static final String WCL_REPORT_USER_REGEX = "/wcl/report/userregex";
    public static final String WCL_REPORT_USER_TYPE = "/wcl/report/usertype";

    public static final String WCL_RTP_TRANSPORT_BEGIN_PORT = "/wcl/rtp/beginport";
    public static final String WCL_RTP_TRANSPORT_RANGE_PORT = "/wcl/rtp/rangeport";

    public static final String WCL_SERVICEMANAGER_MANAGESESSION = "/wcl/servicemanager/managesession";
    public static final String WCL_SERVICEMANAGER_WHITE_LIST = "/wcl/servicemanager/whitelist";
    public static final String WCL_SESSION_UACONFIG_ALLOWCONTACTREWRITE = "/wcl/session/uaconfig/allowcontactrewrite";
    public static final String WCL_SESSION_UACONFIG_KEEPALIVEINTERVAL = "/wcl/session/uaconfig/keepaliveinterval";
    public static final String WCL_SESSION_UACONFIG_REGDELAYBEFOREREFRESH = "/wcl/session/uaconfig/regdelaybeforerefresh";
    public static final String WCL_SESSION_UACONFIG_REGTIMEOUT = "/wcl/session/uaconfig/regtimeout";
    public static final String WCL_SESSION_UACONFIG_SUBSCRIBEREGEVENT = "/wcl/session/uaconfig/subscriberegevent";
    public static final String WCL_SESSION_UACONFIG_TLS_KEEPALIVE_MECHANISM = "/wcl/session/uaconfig/tlskeepalivemechanism";
    public static final String WCL_SESSION_UACONFIG_UDP_KEEPALIVE_MECHANISM = "/wcl/session/uaconfig/udpkeepalivemechanism";
    public static final String WCL_SESSION_UACONFIG_TCP_KEEPALIVE_MECHANISM = "/wcl/session/uaconfig/tcpkeepalivemechanism";
    public static final String WCL_SESSION_UACONFIG_USETS24299REGDELAY = "/wcl/session/uaconfig/usets24299regdelay";

    public static final String WCL_SIP_DISABLETCPSWITCH = "/wcl/sip/disabletcpswitch";
    public static final String WCL_SIP_TRANSPORT_TCP_PORT = "/wcl/sip/transporttcpport";
    public static final String WCL_SIP_TRANSPORT_TLS_PORT = "/wcl/sip/transporttlsport";
    public static final String WCL_SIP_TRANSPORT_UDP_PORT = "/wcl/sip/transportudpport";

    public static final String WCL_SYNC_NATIVEDB_SYNCCALL_ENABLED = "/wcl/synccontroller/nativedb/synccall";
    public static final String WCL_SYNC_NATIVEDB_SYNCSMS_ENABLED = "/wcl/synccontroller/nativedb/syncsms";

    public static final String WCL_UTILS_URI_ALLOWNATIONALSTARTZERO = "/wcl/utils/uri/allownationalstartzero";
    public static final String WCL_UTILS_URI_ENFORCEINTERNATIONAL = "/wcl/utils/uri/enforceinternational";

    public static final String WCL_VIDEOSHARE_CALLTECH_ALLOWED = "/wcl/videoshare/calltechallowed";
    public static final String WCL_VIDEOSHARE_H264_OVERLOAD_APP_SETTINGS = "/wcl/videoshare/h264profiles/overloadappsettings";
    public static final String WCL_VIDEOSHARE_NETWORKTYPE_OUTSIDECALL = "/wcl/videoshare/networktypeoutsidecall";



    /**
     * The constants are declared in the same order as the integer codes fromInt accepts, so each
     * constant's ordinal equals its code, 0 to 3.
     */
    public enum CallWaintingType {
        CALLWAITING_DISABLED,
        CALLWAITING_ENABLED,
        CALLWAITING_ENABLED_VOICE_ONLY,
        CALLWAITING_DEFAULT;

        /**
         * Private, yet reachable from anywhere inside Configuration, because Java lets a top-level
         * class use the private members of its nested types. For example, 2 gives
         * CALLWAITING_ENABLED_VOICE_ONLY, while 4 or -1 match no branch.
         */
        private static CallWaintingType fromInt(int i) {
            CallWaintingType tmp = null;
            if (i == 0)
                tmp = CALLWAITING_DISABLED;
            else if (i == 1)
                tmp = CALLWAITING_ENABLED;
            else if (i == 2)
                tmp = CALLWAITING_ENABLED_VOICE_ONLY;
            else if (i == 3)
                tmp = CALLWAITING_DEFAULT;
            // Null for any code outside 0..3, so a caller must check for null before switching on
            // the result, since a switch on a null enum throws NullPointerException.
            return tmp;
        }
    }

    /**
     * Three constants whose ordinals equal the codes 0, 1 and 2 that fromInt accepts.
     */
    public enum CallWaintingDirection {
        CALLWAITING_DIRECTION_BOTH,
        CALLWAITING_DIRECTION_INCOMING,
        CALLWAITING_DIRECTION_OUGOING;

        /**
         * 1 gives CALLWAITING_DIRECTION_INCOMING; 3 or any other code outside 0..2 returns null.
         */
        private static CallWaintingDirection fromInt(int i) {
            CallWaintingDirection tmp = null;
            if (i == 0)
                tmp = CALLWAITING_DIRECTION_BOTH;
            else if (i == 1)
                tmp = CALLWAITING_DIRECTION_INCOMING;
            else if (i == 2)
                tmp = CALLWAITING_DIRECTION_OUGOING;
            return tmp;
        }
    }

    /**
     * Four modes whose ordinals equal the codes 0 to 3 that fromInt accepts.
     */
    public enum GroupCallModes {
        NONE,
        PARTICIPANTS,
        CALLS,
        ALL;

        /**
         * For example, 3 gives ALL and 5 gives null, so callers must handle a null result.
         */
        private static GroupCallModes fromInt(int i) {
            GroupCallModes tmp = null;
            if (i == 0)
                tmp = NONE;
            else if (i == 1)
                tmp = PARTICIPANTS;
            else if (i == 2)
                tmp = CALLS;
            else if (i == 3)
                tmp = ALL;
            return tmp;
        }
    }

    /**
     * Same constant names as GroupCallModes but a distinct type, so a value of one cannot be
     * assigned to the other without converting by name or ordinal.
     */
    public enum GroupCallInviteModes {
        NONE,
        PARTICIPANTS,
        CALLS,
        ALL;

        /**
         * Same mapping as GroupCallModes.fromInt: codes 0 to 3 in declaration order, null
         * otherwise.
         */
        private static GroupCallInviteModes fromInt(int i) {
            GroupCallInviteModes tmp = null;
            if (i == 0)
                tmp = NONE;
            else if (i == 1)
                tmp = PARTICIPANTS;
            else if (i == 2)
                tmp = CALLS;
            else if (i == 3)
                tmp = ALL;
            return tmp;
        }
    }

    /**
     * getProfile chooses between these two by checking which keys are present, not through
     * fromInt.
     */
    public enum Profile {
        PROFILE_HOT_FIXES,
        PROFILE_BLACKBIRD;

        /**
         * 0 gives PROFILE_HOT_FIXES, 1 gives PROFILE_BLACKBIRD, and anything else gives null.
         */
        private static Profile fromInt(int i) {
            Profile tmp = null;
            if (i == 0)
                tmp = PROFILE_HOT_FIXES;
            else if (i == 1)
                tmp = PROFILE_BLACKBIRD;
            return tmp;
        }
    }

    /**
     * A non-static inner class, so each instance is bound to a Configuration; the instance methods
     * create it with a plain new, while code outside would need config.new ConfigNotFound(...).
     * Being checked, it forces callers of every getter to catch or declare it. It is thrown both
     * for missing keys and for values that fail to parse, and only the message text tells the two
     * apart.
     */
    public class ConfigNotFound extends Exception {
        /**
         * A fixed serialization id, so the serialized form of this exception keeps one stable
         * identifier.
         */
        private static final long serialVersionUID = 1L;

        public ConfigNotFound(String string) {
            super(string);
        }
    }

    /**
     * Each key maps to a list whose first element is what the scalar getters return. Protected, so
     * subclasses may fill or replace the map directly instead of calling setConfig.
     */
    protected Map<String, List<String>> m_config;

    /**
     * Swallows ConfigNotFound, so a missing key and an empty first value both give false.
     */
    public boolean isFull() {
        boolean isFull = false;
        try {
            // For example, a value list whose first element is any non-empty string gives true, a
            // first element of "" gives false, and an absent key throws here and leaves false.
            if (!getString(IMS_LBO_PCSCF_ADDRESS_ADDRESS).isEmpty())
                isFull = true;
        } catch (ConfigNotFound e) {

        }
        return isFull;
    }

    /**
     * Starts from true so that a missing or empty version key both count as local; any non-empty
     * value, even "0", makes the result false.
     */
    public boolean isLocal() {
        boolean isLocal = true;
        try {
            // getString throws when the key is absent or maps to an empty list, so in those cases
            // the assignment is skipped and the initial true stands.
            isLocal = getString(VERS_VERSION).isEmpty();
        } catch (ConfigNotFound e) {

        }
        return isLocal;
    }

    /**
     * Returns the held map itself rather than a copy, so changes made through it are seen by every
     * later getter call.
     */
    public Map<String, List<String>> getConfig() {
        return m_config;
    }

    // Picks a sip identity if one exists, otherwise the last tel identity.
    public URI getPreferredUserIdentity(COMLibURICtx uriCtx) throws ConfigNotFound {
        URI peer = null;
        List<String> publicIds = getStringList(IMS_PUBLIC_USER_IDENTITY_LIST_PUBLIC_USER_IDENTITY);
        for (String identity : publicIds) {
            // Every entry is parsed through the given context before its scheme is checked, so
            // anything the builder throws for an entry ends the whole call.
            URI peerTemp = uriCtx.builder(identity).build();
            // String.equals is case-sensitive, so only the exact lowercase schemes qualify;
            // entries with any other scheme are skipped without changing peer.
            if (peerTemp.getScheme().equals("sip") || peerTemp.getScheme().equals("tel")) {
                peer = peerTemp;
                // Stops at the first sip entry, so later entries are never built. A tel entry only
                // sets peer and the loop continues, which is why a later tel replaces an earlier
                // one.
                if (peer.getScheme().equals("sip"))
                    break;
            }
        }
        return peer;
    }

    /**
     * Stores the given map by reference without validating it; replacing it changes what every
     * later read sees.
     */
    public void setConfig(Map<String, List<String>> config) {
        this.m_config = config;
    }

    /**
     * Both failures surface as ConfigNotFound: a missing key from getString, and an unparsable
     * value from the catch. Integer.parseInt accepts an optional sign but rejects surrounding
     * spaces and decimals, and a value beyond the int range such as "3000000000" also fails.
     */
    public int getInt(String key) throws ConfigNotFound {
        String value = getString(key);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ConfigNotFound("Key: " + key + "not valid!");
        }
    }

    /**
     * Same flow as getInt, but with the long range, so "3000000000" parses here while getInt
     * rejects it.
     */
    public long getLong(String key) throws ConfigNotFound {
        String value = getString(key);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ConfigNotFound("Key: " + key + "not valid!");
        }
    }

    /**
     * Only the integer 1 means true. Any other integer, such as "0", "2" or "-1", gives false,
     * while text such as "true" fails to parse and throws ConfigNotFound.
     */
    public boolean getBoolean(String key) throws ConfigNotFound {
        String value = getString(key);
        boolean retAnswer = true;
        try {
            int tempAnswer = Integer.parseInt(value);
            if (tempAnswer == 1)
                retAnswer = true;
            else
                retAnswer = false;
            return retAnswer;
        } catch (NumberFormatException e) {
            throw new ConfigNotFound("Key: " + key + "not valid!");
        }
    }

    /**
     * The key lookup and the null or empty check are what every scalar getter relies on to raise
     * ConfigNotFound for a missing key.
     */
    public String getString(String key) throws ConfigNotFound {
        List<String> value = m_config.get(key);
        // A key mapped to an empty list is treated the same as an absent key.
        if (value == null || value.isEmpty()) {
            throw new ConfigNotFound("Key: " + key + "not found!");
        }
        // Only the first value is used; any further values under the same key are ignored here.
        return value.get(0);
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes the configuration. A
     * successful return is never empty.
     */
    public List<String> getStringList(String key) throws ConfigNotFound {
        List<String> value = m_config.get(key);
        if (value == null || value.isEmpty()) {
            throw new ConfigNotFound("Key: " + key + "not found!");
        }
        return value;
    }

    // Collects the values of the key pattern formatted with 1, 2, ... until an index is missing.
    public List<String> getIndexedStringList(String key) throws ConfigNotFound {
        List<String> value = null;
        int i = 1;
        while (true) {
            // The pattern is expected to contain %d, as the prefix%d constants do, which
            // String.format fills with the running index, giving prefix1, prefix2 and so on.
            String key_i = String.format(key, i);
            // Tests presence with containsKey, so a key mapped to an empty list passes this test.
            // getString then throws for that key, which aborts the whole call rather than stopping
            // the scan.
            if (!m_config.containsKey(key_i)) {
                break;
            }
            // The list is created lazily, so value is still null when the very first index is
            // absent.
            if (value == null)
                value = new ArrayList<String>();
            value.add(getString(key_i));
            i++;
        }
        // Null here means prefix1 was absent. The isEmpty check mirrors getString, although a list
        // created above always has at least one element.
        if (value == null || value.isEmpty()) {
            throw new ConfigNotFound("Key: " + key + "not found!");
        }
        return value;
    }

    /**
     * Reads the map directly and never throws. A key mapped to a non-null but empty list counts as
     * present here, unlike in getString. PROFILE_HOT_FIXES is returned only when the im chatauth
     * key is present and the services chatauth key is absent; both present, or neither present,
     * give PROFILE_BLACKBIRD.
     */
    public Profile getProfile() {
        if (m_config.get(RCS_IM_CHATAUTH) != null && m_config.get(RCS_SERVICES_CHATAUTH) == null)
            return Profile.PROFILE_HOT_FIXES;
        else
            return Profile.PROFILE_BLACKBIRD;
    }

}
