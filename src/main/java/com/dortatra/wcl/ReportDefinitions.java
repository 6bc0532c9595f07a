package com.dortatra.wcl;

/**
 * Common definitions to be used by the Report Manager components
 */
public class ReportDefinitions {
   /**
    * The key for a single information element within a logged event
    */
   public enum ReportKey {
      /**
       * UE provided id to identify report/data.
       */
      RKEY_ID,
      /**
       * UID of the use case to be measured.
       */
      RKEY_USE_CASE_ID,
      /**
       * Description of the message
       */
      RKEY_DESCRIPTION,
      /**
       * Start or Stop
       */
      RKEY_STATE,
      /**
       * SUCCESS or FAIL
       */
      RKEY_RESULT,
      /**
       * Destination of the report
       */
      RKEY_MSISDN_INPUT,
      /**
       * UE reason describing failure
       */
      RKEY_REASON,
      /**
       * Trigger for retry attempt
       */
      RKEY_TRIGGER,
      /**
       * HTTP request/SIP Message
       */
      RKEY_REQUEST,
      /**
       * HTTP response/SIP Message
       */
      RKEY_RESPONSE,
      /**
       * Final SIP response (2XX, 3XX, etc.)
       */
      RKEY_FINAL_RESPONSE,
      /**
       * Local system error, implies not sent
       */
      RKEY_RESPONSE_LOCAL,
      /**
       * Target url
       */
      RKEY_URL,
      /**
       * SIP transport protocol. Options: UDP, TLS, TCP
       */
      RKEY_PROTOCOL,
      /**
       * HTTP response code eg. 401
       */
      RKEY_HTTP_CODE,
      /**
       * HTTP provisioning results 
       */
      RKEY_HTTP_RESULT,
      /**
       * Maximum number of HTTP attempts allowed
       */
      RKEY_HTTP_ALLOWED_ATTEMPTS,
      /**
       * was this a deregistration attempt true/false 
       */
      RKEY_DEREGISTER,
      /**
       * full configuration request/response, true/false
       */
      RKEY_FULL_CONFIG,
      /**
       * Message displayed in user description field
       */
      RKEY_USER_MESSAGE,
      /**
       * Incoming or outgoing, options: IN, OUT
       */
      RKEY_DIRECTION,
      /**
       * Call id of the session
       */
      RKEY_CALL_ID,
      /**
       * The number of contacts included in request
       */
      RKEY_CONTACT_COUNT,
      /**
       * Explcaitly set by the configuration server
       */
      RKEY_SESSION_TYPE,
      /**
       * The number of sessions
       */
      RKEY_SESSION_COUNT,
      /**
       * The list of services supported by remote party 
       */
      RKEY_RECEIVED_SERVICE_TAGS,
      /**
       * The list of services advertised in the OPTIONS/OPTIONS 200OK tags
       */
      RKEY_SENT_SERVICE_TAGS,
      /**
       * The service tags in the initial online request
       */
      RKEY_INIT_SERVICE_TAG,
      /**
       * The length of the payload in bytes
       */
      RKEY_LENGTH,
      /**
       * The number of retries in delivery based on presence of failure report.
       */
      RKEY_RETRIES,
      /**
       * The age of the payload in seconds
       */
      RKEY_AGE,
      /**
       * Flag set if international sms
       */
      RKEY_INTERNATIONAL,
      /**
       * Broadcast ID string
       */
      RKEY_BROADCAST_ID,
      /**
       * The payload type, it's http content type
       */
      RKEY_CONTENT_TYPE,
      /**
       * The payload content subtype, e.g. "octet-stream" for "application/octet-stream"
       */
      RKEY_CONTENT_SUBTYPE,
      /**
       * The duration in seconds
       */
      RKEY_DURATION,
      /**
       * The duration in milliseconds
       */
      RKEY_DURATION_ALT,
      /**
       * The duration since the last IM of this same type sent (applies for IM sent only)
       */
      RKEY_DURATION_SINCE,
      /**
       * The setup time in milliseconds
       */
      RKEY_SETUP_TIME,
      /**
       * Progress of transfer
       */
      RKEY_PROGRESS,
      /**
       * Number of IM short messages sent in the session at the time of posting the report 
       */
      RKEY_IM_SENT_SHORT_MSG_COUNT,
      /**
       * Number of IM medium messages sent in the session at the time of posting the report
       */
      RKEY_IM_SENT_MEDIUM_MSG_COUNT,
      /**
       * Number of IM long messages sent in the session at the time of posting the report
       */
      RKEY_IM_SENT_LONG_MSG_COUNT,
      /**
       * Number of IM messages sent in the session at the time of posting the report
       */
      RKEY_IM_SENT_MSG_COUNT,
      /**
       * Number of IM messages received in the session at the time of posting the report
       */
      RKEY_IM_RECV_MSG_COUNT,
      /**
       * Number of IM typing messages sent in the session at the time of posting the report
       */
      RKEY_IM_TYPING_SENT_COUNT,
      /**
       * Number of IM typing messages received in the session at the time of posting the report
       */
      RKEY_IM_TYPING_RECV_COUNT,
      /**
       * Number of IM delivered messages sent in the session at the time of posting the report
       */
      RKEY_IM_DELIVERED_SENT_COUNT,
      /**
       * Number of IM delivered messages received in the session at the time of posting the report
       */
      RKEY_IM_DELIVERED_RECV_COUNT,
      /**
       * Number of IM displayed messages sent in the session at the time of posting the report
       */
      RKEY_IM_DISPLAYED_SENT_COUNT,
      /**
       * Number of IM displayed messages received in the session at the time of posting the report
       */
      RKEY_IM_DISPLAYED_RECV_COUNT,
      /**
       * Number of FT files sent in the session at the time of posting the report
       */
      RKEY_FT_SENT_MSG_COUNT,
      /**
       * Number of FT files received in the session at the time of posting the report
       */
      RKEY_FT_RECV_MSG_COUNT,
      /**
       * Number of FT delivered files sent in the session at the time of posting the report
       */
      RKEY_FT_DELIVERED_SENT_COUNT,
      /**
       * Number of FT delivered files received in the session at the time of posting the report
       */
      RKEY_FT_DELIVERED_RECV_COUNT,
      /**
       * Number of FT displayed files sent in the session at the time of posting the report
       */
      RKEY_FT_DISPLAYED_SENT_COUNT,
      /**
       * Number of FT displayed files received in the session at the time of posting the report
       */
      RKEY_FT_DISPLAYED_RECV_COUNT,
      /**
       * Number of GL sent messages at the time of posting the report
       */
      RKEY_GL_SENT_MSG_COUNT,
      /**
       * Number of GL received messages at the time of posting the report
       */
      RKEY_GL_RECV_MSG_COUNT,
      /**
       * Number of GL sent delivered reports at the time of posting the report
       */
      RKEY_GL_DELIVERED_SENT_COUNT,
      /**
       * Number of GL received delivered reports at the time of posting the report
       */
      RKEY_GL_DELIVERED_RECV_COUNT,
      /**
       * Number of GL sent displayed reports at the time of posting the report
       */
      RKEY_GL_DISPLAYED_SENT_COUNT,
      /**
       * Number of GL received displayed reports at the time of posting the report
       */
      RKEY_GL_DISPLAYED_RECV_COUNT,
      /**
       * Method used for sending chat message, values: SERVICE_TYPE_TOP_MINDSPACE,SERVICE_TYPE_BOTTOM_CPM
       */
      RKEY_CHAT_MSG_SERVICE_TYPE,
      /**
       * Method used for sending group chat messsage, values: SERVICE_TYPE_TOP_MINDSPACE,
       * SERVICE_TYPE_BOTTOM_CPM, SERVICE_TYPE_D2D_GL_MSG
       */
      RKEY_GROUP_CHAT_MSG_SERVICE_TYPE,
      /**
       * Value indicating if RCS enabled number.
       */
      RKEY_RCS_ENABLED,
      /**
       * Trigger to retart initializer.   
       */
      RKEY_INIT_TRIGGER,
      /**
       * Type of authentication used while registering server
       */
      RKEY_AUTH_MODE,
      /**
       * Phone number as inputed into phonebook, excluding any leading or trailing whitespace
       */
      RKEY_MSISDN_ORIGINAL,
      /**
       * Normalized phone number 
       */
      RKEY_MSISDN_NORMALIZED,
      /**
       * push token present when provisioning
       */
      RKEY_TOKEN_PRESENT,
      /**
       * Exit code from a stand alone process 
       */
      RKEY_EXIT_CODE,
      /**
       * Is this session started by stand alone process
       */
      RKEY_STANDFW_SESSION,
      /**
       * Is a call session confirmed
       */
      RKEY_SESSION_CONFIRMED,
      /**
       * Role of UE inside an operation. Options: SERVER, CLIENT
       */
      RKEY_ROLE,
      /**
       * Transport setup action for sending message
       */
      RKEY_TRANSPORT_SETUP,
      /**
       * Transport termination action for sending message
       */
      RKEY_TRANSPORT_TERMINATION,
      /**
       * Type of termination for an entity
       */
      RKEY_TERMINATION_TYPE,
      /**
       * How many FCD request were made for the group of numbers
       */
      RKEY_FCD_REQUESTS_COUNT,
      /**
       * How many of those requests were succesful
       */
      RKEY_FCD_REQUESTS_SUCCESS_COUNT,
      /**
       * How many contacts were available in a request
       */
      RKEY_FCD_CONTACTS_REQUESTED_COUNT,
      /**
       * How many contacts were found after requesting a group
       */
      RKEY_FCD_CONTACTS_RESULT_COUNT,
      /**
       * How many contacts responded with success result
       */
      RKEY_FCD_CONTACTS_RESULT_SUCCESS_COUNT,
      /**
       * Original payload received
       */
      RKEY_ORIGINAL,
      /**
       * What target the push message has
       */
      RKEY_TARGET,
      /**
       * Push Notification field
       * ENUM: PnMediaSource: PN_SOURCE_UNKNOWN, PN_SOURCE_MESSAGING,
       * PN_SOURCE_PROVISIONING, PN_SOURCE_CONFIG_SERVER
       */
      RKEY_MEDIA_SOURCE,
      /**
       * Push Notification field
       * ENUM: PnTrigger: PN_TRIGGER_REGISTER, PN_TRIGGER_DEREGISTER,
       * PN_TRIGGER_SEND_ACKNOWLEDGEMENT, PN_TRIGGER_SET_BADGENUMBER,
       * PN_TRIGGER_INTERNAL_CONFIGURATION, PN_TRIGGER_REGISTRATION_STATUS_CHECK
       */
      RKEY_PUSH_TRIGGER,
      /**
       * Push Notification field
       * ENUM: PnRegistrationStatus: PN_STATUS_UNKNOWN, PN_STATUS_SUCCESS ,
       * PN_STATUS_FAILED, PN_STATUS_PENDING_RETRY, PN_STATUS_IN_USE,
       * PN_STATUS_PENDING_REGISTRATION
       */
      RKEY_PUSH_REG_STATUS,
      /**
       * Push Notification field
       * Token used for registration and unregistration
       */
      RKEY_PUSH_REG_TOKEN,
      /**
       * PAS push notification field
       * Badge number set by application
       */
      RKEY_PUSH_BADGE_COUNT,
      /**
       * Push Notification field
       * ENUM: PAS_MessageType: 16 values defined in push_messages string
       * list
       */
      RKEY_PUSH_PAYLOAD_TYPE,
      /**
       * Push Notification field
       * Length of payload in bytes
       */
      RKEY_PUSH_PAYLOAD_LENGTH,
      /**
       * Push Notification field
       * Push network's journal identifier
       */
      RKEY_PUSH_ID,
      /**
       * Push Notification field
       * ENUM: MessageType: M_PUSH_NORMAL, M_PUSH_SPLIT, M_PUSH_CONCATENATED,
       * M_PUSH_CONFIRM_DELIVERY
       */
      RKEY_PUSH_MESSAGE_TYPE,
      /**
       * Push Notification field
       * Push supplementary information: M_PUSH_RECIPIENT
       */
      RKEY_PUSH_RECIPIENT,
      /**
       * Status code indicated by PN network
       */
      RKEY_PUSH_STATUS_CODE,
      /**
       * Push Notification field
       * String describing error
       */
      RKEY_PUSH_ERROR_MESSAGE,
      /**
       * Push Notification field
       * Validity period for notifications bigger than 64KB
       */
      RKEY_PUSH_VALIDITY,
      /**
       * Push Notification field
       * Name of the application that sent the notification
       */
      RKEY_PUSH_SENDER,
      /**
       * Push Notification field
       * ENUM: PnOperationResult: PN_RESULT_UNKNOWN, PN_RESULT_ERROR_RETRY,
       * PN_RESULT_ERROR_ABORT, PN_RESULT_SUCCESS
       */
      RKEY_PUSH_RESULT,
      /**
       * Push Notification field
       * Result of an HTTP transaction. Options: PUSH_HTTP_RESULT_SUCCESS,
       * PUSH_HTTP_RESULT_ERROR
       */
      RKEY_PUSH_HTTP_ACK_RESULT,
      /**
       * Push Notification field
       * Result code returned by the servers
       */
      RKEY_PUSH_HTTP_RESPONSE_CODE,
      /**
       * Push Notification field
       * Time stamp of arrival of push message
       */
      RKEY_PUSH_TIMESTAMP,
      /**
       * Push Notification field
       * Timestamp of push notification receive
       */
      RKEY_PUSH_RECEIVED_TIMESTAMP,
      /**
       * Push Notification field
       * Timestamp of push ACK sent
       */
      RKEY_PUSH_ACK_SENT_TIMESTAMP,
      /**
       * Push Notification field
       * Timestamp of push ACK sending outcome
       */
      RKEY_PUSH_ACK_RESPONSE_TIMESTAMP,
      /**
       * Push Notification field
       * Timestamp for ACK SENT from server
       */
      RKEY_PUSH_ACK_SERVER_TIMESTAMP,
      /**
       * Push Notification field
       * Click or display notification
       */
      RKEY_PUSH_TYPE,
      /**
       * The message ID
       */
      RKEY_MESSAGE_ID,
      /**
       * Total number of contacts on Mobile Phone (all internal Mobile phone contacts (even
       * those without a number))
       */
      RKEY_NUMBER_OF_CONTACTS_TOTAL,
      /**
       * Number of contacts SDK has permission to be aware of (matched contacts)
       */
      RKEY_NUMBER_OF_CONTACTS_THRESHOLD,
      /**
       * Number of contacts in Block List
       */
      RKEY_NUMBER_OF_CONTACTS_BLOCKED,
      /**
       * Total number of contacts on Mobile Phone (all internal Mobile phone
       * contacts (even those without a number))
         */
      RKEY_TOTAL_NUMBER_OF_CONTACTS_BLOCKED,
      /**
       * Number of contacts removed from Block List
       */
      RKEY_NUMBER_OF_CONTACTS_UNBLOCKED,
      /**
       * Total number of contacts on Mobile Phone (all internal Mobile phone
       * contacts (even those without a number))
         */
      RKEY_TOTAL_NUMBER_OF_CONTACTS_UNBLOCKED,
      /**
       * What UX action is being performed.Options: UX_ACTION_LOGIN,
       * UX_ACTION_JOIN, UX_ACTION_REINSTATE, UX_ACTION_CREATE, etc.
       */
      RKEY_UX_ACTION,
      /**
       * New format response code returned via HTTP...
       */
      RKEY_FORMAT_STATUS_CODE,
      /**
       * Original HTTP code from server, NOT censored by us
       */
      RKEY_HTTP_STATUS_CODE,
      /**
       * Status code returned by transport layer. If HTTP_STATUS_CODE is
       * present, then it is not expected for the code mapping algorithm to modify
       * the code
       */
      RKEY_TRANSPORT_STATUS_CODE,
      /**
       * URL where to look for the assets of included stickers library
       */
      RKEY_STICKERS_LIBRARY_URL,
      /**
       * The name of the sticker library we currently have in the phone. Ex:
       * library 4
       */
      RKEY_STICKERS_LIBRARY_NAME,
      /**
       * The version of the sticker library currently being used.
       */
      RKEY_STICKERS_LIBRARY_VERSION,
      /**
       * RCS capability: a list of plugins supported, in the form x::y::z
       */
      RKEY_PLUGINS_SUPPORTED,
      /**
       * How many plugins are currently enabled.
         */
      RKEY_PLUGINS_ENABLED,
      /**
       * Call type. Values: "AUDIO", "AUDIO+VIDEO".
       */
      RKEY_CALL_TYPE,
      /**
       * From field in the RTP/RTCP report 
       */
      RKEY_CALL_SIP_ID,
      /**
       * Name of the audio codec used
       */
      RKEY_CALL_AUDIO_CODECNAME,
      /**
       * Mean round trip time of the audio session
       */
      RKEY_CALL_AUDIO_MEAN_RTT,
      /**
       * Max round trip time of the audio session
       */
      RKEY_CALL_AUDIO_MAX_RTT,
      /**
       * Mean jitter of the audio session in microseconds 
       */
      RKEY_CALL_AUDIO_MEAN_JITTER,
      /**
       * Max jitter of the audio session in microseconds 
       */
      RKEY_CALL_AUDIO_MAX_JITTER,
      /**
       * Mean opinion score based on the estimation of the quality of the call
       */
      RKEY_CALL_AUDIO_MOS,
      /**
       * Packet loss percentage of the call
       */
      RKEY_CALL_AUDIO_PACKET_LOSS,
      /**
       * Name of the video codec used 
       */
      RKEY_CALL_VIDEO_CODECNAME,
      /**
       * Mean round trip time of the video session
       */
      RKEY_CALL_VIDEO_MEAN_RTT,
      /**
       * Max round trip time of the video session
       */
      RKEY_CALL_VIDEO_MAX_RTT,
      /**
       * Mean jitter of the video session in microseconds 
       */
      RKEY_CALL_VIDEO_MEAN_JITTER,
      /**
       * Max jitter of the video session in microseconds 
       */
      RKEY_CALL_VIDEO_MAX_JITTER,
      /**
       * Mean opinion score based on the estimation of the quality of the video
       * call
       */
      RKEY_CALL_VIDEO_MOS,
      /**
       * Video packet loss percentage of the call
       */
      RKEY_CALL_VIDEO_PACKET_LOSS,
      /**
       * Delivery report received result
       */
      RKEY_SMSOIP_DELIVERY_RECEIVED_RESULT,
      /**
       * Which alias was used by JOYNUI - Main or secondary. Options: RCS_ALIAS_MAIN,
       * RCS_ALIAS_SECONDARY
       */
      RKEY_ALIAS_USED,
      /**
       * UEID's last access via 4G, 3G, WiFi- for sendSMSoIP, sendToken,
       * login...
       */
      RKEY_LAST_NETWORK_TYPE,
      /**
       * UEID's last access via 4G, 3G - for sendSMS...
       */
      RKEY_LAST_CELLULAR_NETWORK_TYPE,
      /**
       * The VOIP call Technology Techology of the VOIP call.  Options: CS, or IM
       */
      RKEY_CALL_TECH,
      /** 
       * RCS call direction.  Options: IN, OUT
       */
      RKEY_CALL_DIRECTION,
      /**
       * The Duration of a VOIP call.  This is time between the call being answered  
       * (200 OK) and the call disconnecting (BYE)
       */
      RKEY_CALL_DURATION_MSEC,
      /**
       * No network duration 
       */
      RKEY_DURATION_NO_IP,
      /**
       * GPRS duration
       */
      RKEY_DURATION_GPRS,
      /**
       * EDGE duration
       */
      RKEY_DURATION_EDGE,
      /**
       * UMTS duration
       */
      RKEY_DURATION_UMTS,
      /**
       * HSPA duration
       */
      RKEY_DURATION_HSPA,
      /**
       * HSPA+ duration
       */
      RKEY_DURATION_HSPAP,
      /**
       * LTE duration
       */
      RKEY_DURATION_LTE,
      /**
       * WIFI duration
       */
      RKEY_DURATION_WIFI,
      /**
       * Duration of a successful file transfer
       */
      RKEY_SUCCESSFUL_TRANSFER_DURATION,
      /**
       * Was the MSRP format text render successfull (true/false)
       */
      RKEY_MSRP_RENDER,
      /**
       * Source of hostname resolution. Options: RCS_HOST_RESOLVE_RECORD,
       * RCS_HOST_RESOLVE_RECORD_TTL, RCS_HOST_RESOLVE_CACHE,
       * RCS_HOST_RESOLVE_DNS, RCS_HOST_RESOLVE_CNAME
       */
      RKEY_SOURCE,
      /**
       * IP Address which Domain Name was resolved to
       */
      RKEY_DESTINATION,
      /**
       * Transaction identifier. Needs to be a signed long
       */
      RKEY_INT_ID,
      /**
       * The duration of a GL conversation in conference mode
       */
      RKEY_DURATION_INT64,
      /**
       * Late audio packets.
       */
      RKEY_CALL_AUDIO_LATE_PACKETS,
      /**
       * Dropped audio packets.
       */
      RKEY_CALL_AUDIO_DROPPED_PACKETS,
      /**
       * Total audio packets.
       */
      RKEY_CALL_AUDIO_RECEIVED_PACKETS,
      /**
       * Late video packets.
       */
      RKEY_CALL_VIDEO_LATE_PACKETS,
      /**
       * Dropped video packets.
       */
      RKEY_CALL_VIDEO_DROPPED_PACKETS,
      /**
       * Total video packets.
       */
      RKEY_CALL_VIDEO_RECEIVED_PACKETS,
      /**
       * Is SMS o IP multipart
       */
      RKEY_SMSOIP_MULTIPART,
      /**
       * Type of the delivery report to be sent 
       */
      RKEY_SMSOIP_DELIVERY_REPORT,
      /**
       * The cause of termination
       */
      RKEY_TERMINATION_CAUSE,
      /**
       * The direction of termination (IN | OUT)
       */
      RKEY_TERMINATION_DIRECTION,
      /**
       * Message including details of the error
       */
      RKEY_ERROR_MESSAGE,
      /**
       * Device identification token generated by the RCS service 
       * stack for notification sub-system registration
       */
      RKEY_NOTIFICATION_ID,
      /**
       *  A hash value of the dynamic registration token
       */
      RKEY_REGISTRATION_TOKEN_HASH,
      /**
       * The status of registration with devices
       */
      RKEY_REGISTRATION_STATUS,
      /**
       * The RCS services registered for notifications
       */
      RKEY_SERVICE,
      /**
       * The IP address of the local device
       */
      RKEY_IP_ADDRESS,
      /**
       * Type of enriched call
       */
      RKEY_ENRICHEDCALL_TYPE,
      /**
       * The city, state and country from where the outgoing IM originates
       */
      RKEY_GEO_LOCATION,
      /**
       * Total number of contacts in CPDB
       */
      RKEY_UX_CONTACTS_TOTAL,
      /**
       * Number of eligible contacts list to be sent by user action
       */
      RKEY_UX_CONTACTS_ELIGIBLE,
      /**
       * Number of requested contacts to be sent by user action
       */
      RKEY_UX_CONTACTS_REQUESTED,
      /**
       * Number of contacts for which VC was sent
       */
      RKEY_UX_CONTACTS_SENT,
      /**
       * What UX trigger has resulted in UX visible action 
       */
      RKEY_UX_TRIGGER,
      /**
       * What is the reason that UX-visible action was stopped 
       */
      RKEY_UX_USER_ACTION,
      /**
       * What was the result of user action
       */
      RKEY_UX_RESULT,
      /**
       * Name of the UX element
       */
      RKEY_UX_NAME,
      /**
       * What is the FT media type
       */
      RKEY_UX_MEDIA_TYPE,
      /**
       * What is call direction (IN | OUT)
       */
      RKEY_UX_CALL_DIRECTION,
      /**
       * What is direction to which call is blocked / unblocked
       */
      RKEY_UX_DIRECTION,
      /**
       * What is call type that was blocked / unblocked
       */
      RKEY_UX_CALL_TYPE,
      /**
       * From here to RKEY_UX_CHAT_TYPE the keys carry no description. Their positions still count
       * toward the index fromInt resolves, so they cannot be dropped or reordered without
       * renumbering every later key.
       */
      RKEY_UX_LAUNCHER,
      RKEY_UX_CALL_COMPOSER_USED,
      RKEY_UX_CALL_COMPOSER_FT_USED,
      RKEY_UX_CALL_COMPOSER_LOCATION_USED,
      RKEY_UX_CALL_COMPOSER_IMPORTANCE_USED,
      RKEY_UX_CALL_COMPOSER_SUBJECT_USED,
      RKEY_UX_CALL_COMPOSER_IMPORTANCE,
      RKEY_UX_CALL_COMPOSER_SUBJECT,
      RKEY_UX_SMS_API,
      RKEY_UX_CALL_SETUP,
      RKEY_UX_CALL_END,
      RKEY_UX_CALL_DURATION,
      RKEY_UX_SERVICE,
      RKEY_UX_SMS_WITH_LINK_USED,
      RKEY_UX_FT_TYPE,
      RKEY_UX_FT_MEDIA_SOURCE,
      RKEY_UX_CHAT_REASON,
      RKEY_UX_VIEW,
      RKEY_UX_SETTING,
      RKEY_UX_CONTACTS_SENT_SMS,
      RKEY_UX_PROMPT_TYPE,
      RKEY_UX_PLUGIN_NAME,
      RKEY_UX_FT_ID,
      RKEY_UX_TRANSPORT,
      /**
       * RKEY_UX_CONTENT_RECEIVED sits between this key and RKEY_UX_ACTIVITY. Moving it changes the
       * index of RKEY_UX_ACTIVITY and RKEY_UX_CHAT_TYPE.
       */
      RKEY_UX_CONTENT_ID,
      /* Temporary boolean flag set in content received 
       * context and not removed at reset */
      RKEY_UX_CONTENT_RECEIVED,
      RKEY_UX_ACTIVITY,
      RKEY_UX_CHAT_TYPE,
      /**
       * What is force upgrade screen type (CALLPLUSVIDEOCALLS | CALLPLUSAUDIOCALLS |
       * CPM | UNKNOWN)
       */
      RKEY_UX_TOUR_TYPE,
      /**
       * What is the reason that CallPlus installation has happened (MANUAL | AUTOMATIC)
       */
      RKEY_UX_CALLPLUS_DOWNLOAD,
      /**
       * What is the reason that CP/MP has finished (USER | APP | NAV)
       */
      RKEY_UX_EXIT_TYPE,
      /**
       * What is the value of the counter passed from PAL
       */
      RKEY_UX_COUNTER,
      /**
       * What is the action that user has given on the TC update UX
       */
      RKEY_UX_TC_UPDATE_USER_ACTION,
      /**
       * Status of the request, examples: OK, 404, 500 ...
       */
      RKEY_UX_STATUS,
      /**
       * Protocol used in the request, examples: http, https, sip, sips ...
       */
      RKEY_UX_REQUEST_PROTOCOL,
      /**
       * Status code of the response, examples: 200, 401, 500 ...
       */
      RKEY_UX_RESPONSE_CODE,
      /**
       * Url of the request - used for more backend specific details.
       */
      RKEY_UX_REQUEST_URL,
      /**
       * Time between request and the response
       */
      RKEY_UX_RESPONSE_TIME,
      /**
       * The token type of the supplied authentication token. Options: OAuth, JWT, SAML
       */
      RKEY_UX_TOKEN_TYPE,
      /**
       * Indicates if the token is valid or not. Options: true, false
       */
      RKEY_UX_TOKEN_VALIDITY,
      /**
       * Brief description of the failed event
       */
      RKEY_UX_EVENT_DESCRIPTION,
      /**
       * Failure code / cause code of the reported event
       */
      RKEY_UX_RESPONSE_VALUE,
      /**
        * is this an operator user or a regular user
        */
      RKEY_UX_IS_VODAFONE,
      /**
       * The number has an international code
       */
      RKEY_UX_INTERNATIONAL,

      /* NEW AND UPDATED UX DOMAIN TRACKING POINTS */

      /**
       * Name of the content bearer
       */
      RKEY_UX_CONTENT_BEARER,
      /**
       * Has the user seen the activation prompt during the last call (true/false)
       */
      RKEY_UX_IN_CALL_CONTENT_ALL,
      /**
       * Has the user seen the activation prompt for file transfer during the last call (true/false)
       */
      RKEY_UX_IN_CALL_CONTENT_FT,
      /**
       * Has the user seen the activation prompt for location sharing during the last call (true/false)
       */
      RKEY_UX_IN_CALL_CONTENT_LOCATION,
      /**
       * Has the user seen the activation prompt for video sharing during the last call (true/false)
       */
      RKEY_UX_IN_CALL_CONTENT_VIDEO_SHARE,
      /**
       * Permission name expressed by the UX event
       */
      RKEY_UX_PERMISSION,
      /**
       * Context a given UX event appears, e.g. LOGIN
       */
      RKEY_UX_CONTEXT,
      /**
       * Which device a user selected, X for Android, Y for iOS
       */
      RKEY_UX_USED_DEVICE,
      /**
       * Which browser the user is using e.g  Internet Explorer 11
       */
      RKEY_UX_BROWSER,
      /**
       * Should we remember a user for next time e.g. Yes if checked by user
       */
      RKEY_UX_KEEP_ME_LOGGED_IN,
      /**
       * Reason for disconnect from MobileWeb
       */
      RKEY_UX_REASON,
      /**
       * Invite list was viewed before sending SMS
       */
      RKEY_UX_INVITE_LIST_VIEWED,
      /**
       * The MCC/MNC of the SIM before a swap
       */
      RKEY_UX_ORIGINAL_SIM_MCC_MNC,
      /**
       * The MCC/MNC of the currently inserted SIM which is different
       */
      RKEY_UX_NEW_SIM_MCC_MNC,
      /**
       * Measures the time between authentication and validation with MIP in msec
       */
      RKEY_UX_VALIDITY,

      /* APDEX points */
      RKEY_UX_APDEX_START,
      /**
       * RKEY_UX_APDEX_STOP directly follows RKEY_UX_APDEX_START. The numbered APDEX keys start two
       * positions after START.
       */
      RKEY_UX_APDEX_STOP,
      RKEY_UX_APDEX_1_CAP_CHAT_EXISTING,
      RKEY_UX_APDEX_2_CAP_CHAT_NEW,
      RKEY_UX_APDEX_3_CAP_CALL_COMP,
      RKEY_UX_APDEX_4_CHAT_DELIVERED,
      RKEY_UX_APDEX_5_CHAT_DELIVERED_IN_CALL,
      RKEY_UX_APDEX_6_SMS_DELIVERED,
      RKEY_UX_APDEX_7_SMS_DELIVERED_IN_CALL,
      RKEY_UX_APDEX_8_FT_DELIVERED,
      /**
       * This key shares the number 8 with the entry above, so from here on the number in the name
       * no longer tracks position.
       */
      RKEY_UX_APDEX_8_FT_DELIVERED_SIZES,
      RKEY_UX_APDEX_9_FT_DELIVERED_IN_CALL,
      /**
       * This key shares the number 9 with the entry above. That is a second duplicate, so the gap
       * between name number and position widens again.
       */
      RKEY_UX_APDEX_9_FT_DELIVERED_IN_CALL_SIZES,
      /**
       * Offset from RKEY_UX_APDEX_START is the name number plus one up to 8, plus two for 9 and
       * plus three from 10 on. For example, _1 is at offset 2, _8 at 9, _9 at 11, _10 at 13 and
       * _21 at 24.
       */
      RKEY_UX_APDEX_10_CALL_TO_RINGBACK,
      RKEY_UX_APDEX_11_LS_ESTABLISHED_CALL_COMP,
      RKEY_UX_APDEX_12_LS_IN_CALL,
      RKEY_UX_APDEX_13_TWO_WAY_VS_ESTABLISHED,
      RKEY_UX_APDEX_14_VS_BUTTON_AVAILABLE,
      RKEY_UX_APDEX_15_APP_OPEN_MP_ICON,
      RKEY_UX_APDEX_16_APP_OPEN_CP_ICON,
      RKEY_UX_APDEX_17_OPEN_CHAT_HISTORY,
      RKEY_UX_APDEX_18_OPEN_CALL_LOG,
      RKEY_UX_APDEX_19_SF_AFTER_RECOVERY,
      RKEY_UX_APDEX_20_GRCH_CREATE,
      RKEY_UX_APDEX_21_GRCH_DELIVERED,
      /**
       * ReportID also has a constant named RID_UX_CRASH_DUMP. The two enums are numbered
       * independently, so the same name does not imply the same index.
       */
      RKEY_UX_CRASH_DUMP,

      /**
       * Bitmask flags
       */
      RKEY_INT_FLAGS;

      /**
       * Maps a position in declaration order back to its constant, so each key's ordinal is the
       * number this accepts. Inserting, removing or reordering a constant anywhere above shifts
       * the index of every key after it by one.
       */
      private static ReportKey fromInt(int index) {
         ReportKey result = null;
         
         try {
            // values() returns a new copy of the constant array on every call. A negative index,
            // or one at or past the number of constants, throws ArrayIndexOutOfBoundsException
            // here.
            result = ReportKey.values()[index];
         } catch (Exception e) {
         }
         
         // An out-of-range index gives null rather than an exception, so callers have to handle
         // null.
         return result;
      }
   }

   /**
    * The type for a single event report
    */
   public enum ReportID {
      /**
       * Remote provisioning: HTTP request and response 
       */
      RID_PROVISIONING,
      /**
       * HTTPS request and response for provisioning
       */
      RID_PROVISIONING_HTTP_REQ,
      /**
       * Received content of type configuration-info
       */
      RID_PROVISIONING_SMS_RECV,
      /**
       * Remote provisioning: HTTP request and response
       */
      RID_LOGIN,
      /**
       * A SIP session / SIP invite request to a group chat or 1-to-1 chat session
       */
      RID_SESSION_INVITE,
      /**
       * A response to a session invite
       */
      RID_SESSION_INVITE_RESPONSE,
      /**
       * An ACK to session invite response 
       */
      RID_SESSION_INVITE_ACK,
      /**
       * SIP session cancellation attempt
       */
      RID_SESSION_INVITE_CANCEL,
      /**
       * Capabilities: OPTIONS request and response flow (we sent OPTIONS to peer)
       */
      RID_CAPABILITY_OUTGOING,
      /**
       * Capabilities: OPTIONS request and response flow (we received OPTIONS from peer)
       */
      RID_CAPABILITY_INCOMING,
      /**
       * Transfer of file via an MSRP file transfer session 
       */
      RID_FILE_TRANSFER_MSRP_SESSION,
      /**
       * Transfer of file via HTTP (either sending or receiving request/response)
       */
      RID_FILE_TRANSFER_HTTP_SESSION,
      /**
       * HTTP file transfer failure during upload/download
       */
      RID_FILE_TRANSFER_HTTP_FAILURE,
      /**
       * Data related to group or 1-to-1 chat
       */
      RID_CHAT_SESSION,
      /**
       * Delivery request via SIP MESSAGE and SIP 200OK
       */
      RID_DELIVERY_SIP,
      /**
       * Delivery of CPIM message over MSRP transport
       */
      RID_DELIVERY_MSRP,
      /**
       * Send user generated SMS messages
       */
      RID_SEND_SMS,
      /**
       * Receive user generated SMS messages
       */
      RID_RECEIVE_SMS,
      /**
       * Send user generated MMS messages
       */
      RID_SEND_MMS,
      /**
       * Receive user generated MMS messages
       */
      RID_RECEIVE_MMS,
      /**
       * Delivery status (reports) of sent SMS
       */
      RID_SMS_DELIVERY_STATUS,
      /**
       * Delivery status (reports) of sent MMS
       */
      RID_MMS_DELIVERY_STATUS, 
      /**
       * Initialization of messaging processes
       */
      RID_LIFECYCLE_SMAPI_INIT,
      /**
       * Initialization of Wireless Application Environment
       */
      RID_LIFECYCLE_WAE_INIT,
      /**
       * Termination of a process or service
       */
      RID_LIFECYCLE_TERMINATE,
      /**
       * Update a contact's capability documents based on latest sip options or current contact
       */
      RID_FCD,
      /**
       * HTTPS request and response for rcs-fcs/feature-capability-info resource
       */
      RID_FCD_HTTPS_REQ,
      /**
       * A SIP session / SIP invite request to a group call or 1-to-1 call session
       */
      RID_CALL_SESSION_INVITE,
      /**
       * A response to a session invite
       */
      RID_CALL_SESSION_INVITE_RESPONSE,
      /**
       * An ACK to session invite response 
       */
      RID_CALL_SESSION_INVITE_ACK,
      /**
       * SIP session cancellation attempt
       */
      RID_CALL_SESSION_INVITE_CANCEL,
      /**
       * Data related to a call session: start, connected, stop, etc.
       */
      RID_RTP_CALL_SESSION,
      /**
       * Data related to a call session statistics
       */
      RID_CALL_STATS,
      /**
       * A SMS sent via SIP MESSAGE with CPIM SMS OIP
       */
      RID_SEND_SMSOIP,
      /**
       * A SMSOIP received
       */
      RID_RECEIVE_SMSOIP,
      /**
       * A SMSOIP delivery report received
       */
      RID_SMSOIP_DELIVERY_REPORT_RECEIVED,
      /**
       * A SMSOIP sent
       */
      RID_SMSOIP_DELIVERY_REPORT_SENT,
      /**
       * Data related to a videoshare session
       */
      RID_RTP_VIDEOSHARE_SESSION,
      /**
       * Sendign an SMS thruogh SMSAgenet Plugin entry
       */
      RID_SMSAGENT_PLUGIN_SMS_SEND,
      /**
       * A notification received in response to an RCS service invite
       */
      RID_REALTIME_PUSHNOTIFICATION_RECEIVE, 
      /**
       * A notification register request
       */
      RID_REALTIME_PUSHNOTIFICATION_REGISTER,
      /**
       * A notification unregister request
       */
      RID_REALTIME_PUSHNOTIFICATION_UNREGISTER,
      /**
       * Initialization of RCS Agent Entry
       */
      RID_LIFECYCLE_RAE_INIT,
      /**
       * Fetch supplementary services
       */
      RID_FETCH_SUPP_SERVICES,
      /**
       * Update supplementary services
       */
      RID_UPDATE_SUPP_SERVICES,
      /**
       * Generic configurable event
       */
      RID_GENERIC,
      /* UX DOMAIN TRACKING TRIGGERS */
      /**
       * UX action type: APP_OPEN
       */
      RID_UX_APP_OPEN,
      /**
       * UX action type: SMS App
       */
      RID_UX_DEFAULT_SMS_APP_CHANGE,
      /**
       * UX action type: FILE_TRANSFER
       */
      RID_UX_FILE_TRANSFER,
      /**
       * UX action type: PN_RECEIVE
       */
      RID_UX_PN_RECEIVE,
      /**
       * UX action type: PN_SEND
       */
      RID_UX_PN_SEND,
      /**
       * UX action type: PN_ICON_BADGE
       */
      RID_UX_PN_SET_BADGE,
      /**
       * UX action type: PN_REGISTER
       */
      RID_UX_PN_REGISTER,
      /**
       * UX action type: PN_DEREGISTER
       */
      RID_UX_PN_DEREGISTER,
      /**
       * UX action type: CONTACT LIST UPDATE success or failure
       */
      RID_UX_CONTACTS_NOTIFICATION,
      /**
       * UX action type: BLOCK
       */
      RID_UX_BLOCK,
      /**
       * UX action type: UNBLOCK
       */
      RID_UX_UNBLOCK,
      /**
       * UX action type: STICKERS_DOWNLOAD (success)
       */
      RID_UX_STICKERS_DOWNLOAD,
      /**
       * UX action type: STICKERS_DOWNLOAD (failure)
       */
      RID_UX_STICKERS_DOWNLOAD_ERROR, 
      /**
       * UX action type: STICKERS_DELETE
       */
      RID_UX_STICKERS_DELETE,
      /**
       * UX action type: TELLAFRIEND Prompt
       */
      RID_UX_TELLAFRIEND_PROMPT,
      /**
       * UX action type: LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK
       */
      RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK,
      /**
       * UX action type: ANOTHER_RCS_SERVICE_CHECK button pressed
       */
      RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK_ACTION,
      /**
       * UX action type: OFF_SCREEN_SEND (MP / Address book, etc)
       */
      RID_UX_OFF_SCREEN_SEND,
      /**
       * UX action type Call
       */
      RID_UX_CALL,
      /**
       * UX action type Content share
       */
      RID_UX_IN_CALL_SHARE,
      /**
       * UX action type After call share
       */
      RID_UX_AFTER_CALL_SHARE,
      /**
       * UX action type View open
       */
      RID_UX_VIEW_OPEN,
      /**
       * UX action type After call menu displayed
       */
      RID_UX_AFTER_CALL_MENU_DISPLAYED,
      /**
       * UX action type After call share from imported preparation view
       */
      RID_UX_AFTER_CALL_SHARE_VIEW,
      /**
       * UX action type Settings request (create, modify, delete SIM)
       */
      RID_UX_SETTINGS_REQUEST, 
      /**
       * UX action popup SMS Limit reached
       */
      RID_UX_POPUP_SMS_API_LIMIT, 
      /**
       * UX action type: Tell a friend send
       */
      RID_UX_TELL_A_FRIEND_SEND,
      /**
       * UX action type: Beta invite prompt
       */
      RID_UX_BETA_INVITE_PROMPT, 
      /**
       * UX action type: Plugin sent text content
       */
      RID_UX_PLUGIN_TEXT_CONTENT_SEND,
      /**
       * UX action type: CVC Displayed
       */
      RID_UX_VIRTUAL_CONTACT_CONTENT_DISPLAYED,
      /**
       * UX action type: CVC Received
       */
      RID_UX_VIRTUAL_CONTACT_CONTENT_RECEIVED,
      /**
       * UX action type: CVC Eligible check
       */
      RID_UX_VIRTUAL_CONTACT_CONTENT_ELIGIBLE,
      /**
       * UX action type: TOUR
       */
      RID_UX_TOUR,
      /**
       * UX action type: Alias creation success / fail
       */
      RID_UX_OOBE_CREATE_ALIAS,
      /**
       * UX action type: Download CallPlus popup user action
       */
      RID_UX_POPUP_DOWNLOAD_CALL_PLUS,
      /**
       * UX action type: Is operator OAuth token received
       */
      RID_UX_IS_VODAFONE_OAUTH_TOKEN,
      /**
       * UX action type: Is operator Query
       */
      RID_UX_IS_VODAFONE_QUERY,
      /**
       * UX action type: Application Start
       */
      RID_UX_APP_START,
      /**
       * UX action type: Display on screen menu during the call
       */
      RID_UX_IN_CALL_MENU_DISPLAYED,
      /**
       * UX action type: Permission granted for a certain UX action
       */
      RID_UX_PERMISSION_GRANTED,
      /**
       * UX action type: Native SMS Composer Opened
       */
      RID_UX_NATIVE_SMS_COMPOSER_OPENED,
      /**
       * UX action type: Offline IM PopUp display
       */
      RID_UX_POPUP_OFFLINE_IM,
      /**
       * UX action type: Web Interface Login
       */
      RID_UX_WEB_INTERFACE_LOGIN,
      /**
       * UX action type: Web Interface Disconnected
       */
      RID_UX_WEB_INTERFACE_DISCONNECTED,
      /**
       * UX action type: WCL code generated.
       */
      RID_UX_WEB_INTERFACE_CODE_GENERATED,
      /**
       * UX action type: WebRTC code gets valid
       */
      RID_UX_WEB_INTERFACE_WEBRTC_SESSION_SETUP,
      /**
       * UX action type: Selected SIM has changed
       */
      RID_UX_MULTI_SIM_SELECTION_CHANGE,
      /**
       * UX action type: APDEX measurement
       */
      RID_UX_APDEX,
      /**
       * UX action type: Crash dump triggering
       */
      RID_UX_CRASH_DUMP,
      /**
       * These four follow RID_UX_CRASH_DUMP, which is at index 94, so they take indices 95 to 98.
       */
      RID_ENRICHED_CALLING,
      RID_ENRICHED_CALLING_SESSION,
      RID_ENRICHED_CALLING_SESSION_STATE,
      /**
       * This is the last constant, at index 98. fromInt(98) gives RID_PANI_PLUGIN and fromInt(99)
       * gives null. Appending after it leaves every existing index unchanged.
       */
      RID_PANI_PLUGIN;
 
      /**
       * Same position lookup as ReportKey.fromInt. A ReportID's index is its declaration order,
       * counted from RID_PROVISIONING at 0.
       */
      private static ReportID fromInt(int index) {
         ReportID result = null;
         
         try {
            // A negative index or one of 99 or more throws ArrayIndexOutOfBoundsException. It is
            // swallowed below, so null is returned.
            result = ReportID.values()[index];
         } catch (Exception e) {
         }
         
         return result;
      }
   }
}
