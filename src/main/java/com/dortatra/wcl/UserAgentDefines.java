package com.dortatra.wcl;

/**
 * Groups the enums for SIP signalling, media, transport and registration settings; it has no
 * fields or methods of its own.
 */
public class UserAgentDefines {

    public enum UASIPMethod {
        /**
         * UA_SIP_OTHER_METHOD stands for every method not listed, so a value of that kind does not
         * say which method it was.
         */
        UA_SIP_INVITE_METHOD, UA_SIP_CANCEL_METHOD, UA_SIP_ACK_METHOD, UA_SIP_BYE_METHOD,
        UA_SIP_REGISTER_METHOD, UA_SIP_OPTIONS_METHOD, UA_SIP_OTHER_METHOD
    }

    // SIP response status codes
    public enum UAStatusCode {

        //Informational 1xx

        /// <summary>
        /// 100 (Trying)
        /// </summary>
        UA_SC_TRYING,
        /// <summary>
        /// 180 (Ringing)
        /// </summary>
        UA_SC_RINGING,
        /// <summary>
        /// 181 (Call Is Being Forwarded)
        /// </summary>
        UA_SC_CALL_BEING_FORWARDED,
        /// <summary>
        /// 182 (Queued)
        /// </summary>
        UA_SC_QUEUED,
        /// <summary>
        /// 183 (Session Progress)
        /// </summary>
        UA_SC_PROGRESS,


        //Success 2xx 

        /// <summary>
        /// 200 (OK)
        /// </summary>
        UA_SC_OK,
        /// <summary>
        /// 202 (Accepted)
        /// </summary>
        UA_SC_ACCEPTED,


        //Redirection 3xx
        /// <summary>
        /// 300 (Multiple Choices)
        /// </summary>
        UA_SC_MULTIPLE_CHOICES,
        /// <summary>
        /// 301 (Moved Permanently)
        /// </summary>
        UA_SC_MOVED_PERMANENTLY,
        /// <summary>
        /// 302 (Moved Temporarily)
        /// </summary>
        UA_SC_MOVED_TEMPORARILY,
        /// <summary>
        /// 305 (Use Proxy)
        /// </summary>
        UA_SC_USE_PROXY,
        /// <summary>
        /// 380 (Alternative Service)
        /// </summary>
        UA_SC_ALTERNATIVE_SERVICE,

        //Request Failure 4xx

        /// <summary>
        /// 400 (Bad Request)
        /// </summary>
        UA_SC_BAD_REQUEST,
        /// <summary>
        /// 401 (Unauthorized)
        /// </summary>
        UA_SC_UNAUTHORIZED,
        /// <summary>
        /// 402 (Payment Required)
        /// </summary>
        UA_SC_PAYMENT_REQUIRED,
        /// <summary>
        /// 403 (Forbidden)
        /// </summary>
        UA_SC_FORBIDDEN,
        /// <summary>
        /// 404 (Not Found)
        /// </summary>
        UA_SC_NOT_FOUND,
        /// <summary>
        /// 405 (Method Not Allowed)
        /// </summary>
        UA_SC_METHOD_NOT_ALLOWED,
        /// <summary>
        /// 406 (Not Acceptable)
        /// </summary>
        UA_SC_NOT_ACCEPTABLE,
        /// <summary>
        /// 407 (Proxy Authentication Required)
        /// </summary>
        UA_SC_PROXY_AUTHENTICATION_REQUIRED,
        /// <summary>
        /// 408 (Request Timeout)
        /// </summary>
        UA_SC_REQUEST_TIMEOUT,
        /// <summary>
        /// 410 (Gone)
        /// </summary>
        UA_SC_GONE,
        /// <summary>
        /// 413 (Request Entity Too Large)
        /// </summary>
        UA_SC_REQUEST_ENTITY_TOO_LARGE,
        /// <summary>
        /// 414 (Request-URI Too Long)
        /// </summary>
        UA_SC_REQUEST_URI_TOO_LONG,
        /// <summary>
        /// 415 (Unsupported Media Type)
        /// </summary>
        UA_SC_UNSUPPORTED_MEDIA_TYPE,
        /// <summary>
        /// 416 (Unsupported URI Scheme)
        /// </summary>
        UA_SC_UNSUPPORTED_URI_SCHEME,
        /// <summary>
        /// 420 (Bad Extension)
        /// </summary>
        UA_SC_BAD_EXTENSION,
        /// <summary>
        /// 421 (Extension Required)
        /// </summary>
        UA_SC_EXTENSION_REQUIRED,
        /// <summary>
        /// 422 (Session Interval Too Small)
        /// </summary>
        UA_SC_SESSION_TIMER_TOO_SMALL,
        /// <summary>
        /// 423 (Interval Too Brief)
        /// </summary>
        UA_SC_INTERVAL_TOO_BRIEF,
        /// <summary>
        /// 480 (Temporarily Unavailable)
        /// </summary>
        UA_SC_TEMPORARILY_UNAVAILABLE,
        /// <summary>
        /// 481 (Call/Transaction Does Not Exist)
        /// </summary>
        UA_SC_CALL_TSX_DOES_NOT_EXIST,
        /// <summary>
        /// 482 (Loop Detected)
        /// </summary>
        UA_SC_LOOP_DETECTED,
        /// <summary>
        /// 483 (Too Many Hops)
        /// </summary>
        UA_SC_TOO_MANY_HOPS,
        /// <summary>
        /// 484 (Address Incomplete)
        /// </summary>
        UA_SC_ADDRESS_INCOMPLETE,
        /// <summary>
        /// 485 (Ambiguous)
        /// </summary>
        UA_AC_AMBIGUOUS,
        /// <summary>
        /// 486 (Busy Here)
        /// </summary>
        UA_SC_BUSY_HERE,
        /// <summary>
        /// 487 (Request Terminated)
        /// </summary>
        UA_SC_REQUEST_TERMINATED,
        /// <summary>
        /// 488 (Not Acceptable Here)
        /// </summary>
        UA_SC_NOT_ACCEPTABLE_HERE,
        /// <summary>
        /// 489 (Bad Event)
        /// </summary>
        UA_SC_BAD_EVENT,
        /// <summary>
        /// 490 (Request Updated)
        /// </summary>
        UA_SC_REQUEST_UPDATED,
        /// <summary>
        /// 491 (Request Pending)
        /// </summary>
        UA_SC_REQUEST_PENDING,
        /// <summary>
        /// 493 (Undecipherable)
        /// </summary>
        UA_SC_UNDECIPHERABLE,

        //Server Failure 5xx

        /// <summary>
        /// 500 (Internal Server Error)
        /// </summary>
        UA_SC_INTERNAL_SERVER_ERROR,
        /// <summary>
        /// 501 (Not Implemented)
        /// </summary>
        UA_SC_NOT_IMPLEMENTED,
        /// <summary>
        /// 502 (Bad Gateway)
        /// </summary>
        UA_SC_BAD_GATEWAY,
        /// <summary>
        /// 503 (Service Unavailable)
        /// </summary>
        UA_SC_SERVICE_UNAVAILABLE,
        /// <summary>
        /// 504 (Server Timeout)
        /// </summary>
        UA_SC_SERVER_TIMEOUT,
        /// <summary>
        /// 505 (Version Not Supported)
        /// </summary>
        UA_SC_VERSION_NOT_SUPPORTED,
        /// <summary>
        /// 513 (Message Too Large)
        /// </summary>
        UA_SC_MESSAGE_TOO_LARGE,
        /// <summary>
        /// 580 (Precondition Failure)
        /// </summary>
        UA_SC_PRECONDITION_FAILURE,

        //Global Failures 6xx

        /// <summary>
        /// 600 (Busy Everywhere)
        /// </summary>
        UA_SC_BUSY_EVERYWHERE,
        /// <summary>
        /// 603 (Decline)
        /// </summary>
        UA_SC_DECLINE,
        /// <summary>
        /// 604 (Does Not Exist Anywhere)
        /// </summary>
        UA_SC_DOES_NOT_EXIST_ANYWHERE,
        /// <summary>
        /// 606 (Not Acceptable)
        /// </summary>
        UA_SC_NOT_ACCEPTABLE_ANYWHERE,

        ///<summary>
        ///Custom
        ///</summary>

        /// <summary>
        /// Transaction timeout, not created by remote application
        /// </summary>
        UA_SC_TSX_TIMEOUT,
        /// <summary>
        /// Transport failure, not created by remote application
        /// </summary>
        UA_SC_TSX_TRANSPORT_ERROR;

        /**
         * Takes a numeric SIP status code, not an enum ordinal, despite the parameter name. For
         * example, fromInt(200) returns UA_SC_OK, whose ordinal is 5, and fromInt(5) returns null.
         * Any code without a case, such as 199 or 409, yields null, so callers must check for it.
         * A constant added to the enum is never produced here unless it also gets a case. Being
         * private, it cannot be called by name from Java code outside this enum.
         */
        private static UAStatusCode fromInt(int ordinal) {
            switch (ordinal) {
                case 100: return UAStatusCode.UA_SC_TRYING;
                case 180: return UAStatusCode.UA_SC_RINGING;
                case 181: return UAStatusCode.UA_SC_CALL_BEING_FORWARDED;
                case 182: return UAStatusCode.UA_SC_QUEUED;
                case 183: return UAStatusCode.UA_SC_PROGRESS;
                case 200: return UAStatusCode.UA_SC_OK;
                case 202: return UAStatusCode.UA_SC_ACCEPTED;
                case 300: return UAStatusCode.UA_SC_MULTIPLE_CHOICES;
                case 301: return UAStatusCode.UA_SC_MOVED_PERMANENTLY;
                case 302: return UAStatusCode.UA_SC_MOVED_TEMPORARILY;
                case 305: return UAStatusCode.UA_SC_USE_PROXY;
                case 308: return UAStatusCode.UA_SC_TSX_TIMEOUT;
                case 380: return UAStatusCode.UA_SC_ALTERNATIVE_SERVICE;
                case 400: return UAStatusCode.UA_SC_BAD_REQUEST;
                case 401: return UAStatusCode.UA_SC_UNAUTHORIZED;
                case 402: return UAStatusCode.UA_SC_PAYMENT_REQUIRED;
                case 403: return UAStatusCode.UA_SC_FORBIDDEN;
                case 404: return UAStatusCode.UA_SC_NOT_FOUND;
                case 405: return UAStatusCode.UA_SC_METHOD_NOT_ALLOWED;
                case 406: return UAStatusCode.UA_SC_NOT_ACCEPTABLE;
                case 407: return UAStatusCode.UA_SC_PROXY_AUTHENTICATION_REQUIRED;
                case 408: return UAStatusCode.UA_SC_REQUEST_TIMEOUT;
                case 410: return UAStatusCode.UA_SC_GONE;
                case 413: return UAStatusCode.UA_SC_REQUEST_ENTITY_TOO_LARGE;
                case 414: return UAStatusCode.UA_SC_REQUEST_URI_TOO_LONG;
                case 415: return UAStatusCode.UA_SC_UNSUPPORTED_MEDIA_TYPE;
                case 416: return UAStatusCode.UA_SC_UNSUPPORTED_URI_SCHEME;
                case 420: return UAStatusCode.UA_SC_BAD_EXTENSION;
                case 421: return UAStatusCode.UA_SC_EXTENSION_REQUIRED;
                case 422: return UAStatusCode.UA_SC_SESSION_TIMER_TOO_SMALL;
                case 423: return UAStatusCode.UA_SC_INTERVAL_TOO_BRIEF;
                case 480: return UAStatusCode.UA_SC_TEMPORARILY_UNAVAILABLE;
                case 481: return UAStatusCode.UA_SC_CALL_TSX_DOES_NOT_EXIST;
                case 482: return UAStatusCode.UA_SC_LOOP_DETECTED;
                case 483: return UAStatusCode.UA_SC_TOO_MANY_HOPS;
                case 484: return UAStatusCode.UA_SC_ADDRESS_INCOMPLETE;
                case 485: return UAStatusCode.UA_AC_AMBIGUOUS;
                case 486: return UAStatusCode.UA_SC_BUSY_HERE;
                case 487: return UAStatusCode.UA_SC_REQUEST_TERMINATED;
                case 488: return UAStatusCode.UA_SC_NOT_ACCEPTABLE_HERE;
                case 489: return UAStatusCode.UA_SC_BAD_EVENT;
                case 490: return UAStatusCode.UA_SC_REQUEST_UPDATED;
                case 491: return UAStatusCode.UA_SC_REQUEST_PENDING;
                case 493: return UAStatusCode.UA_SC_UNDECIPHERABLE;
                case 500: return UAStatusCode.UA_SC_INTERNAL_SERVER_ERROR;
                case 501: return UAStatusCode.UA_SC_NOT_IMPLEMENTED;
                case 502: return UAStatusCode.UA_SC_BAD_GATEWAY;
                case 503: return UAStatusCode.UA_SC_SERVICE_UNAVAILABLE;
                case 504: return UAStatusCode.UA_SC_SERVER_TIMEOUT;
                case 505: return UAStatusCode.UA_SC_VERSION_NOT_SUPPORTED;
                case 513: return UAStatusCode.UA_SC_MESSAGE_TOO_LARGE;
                case 580: return UAStatusCode.UA_SC_PRECONDITION_FAILURE;
                case 600: return UAStatusCode.UA_SC_BUSY_EVERYWHERE;
                case 603: return UAStatusCode.UA_SC_DECLINE;
                case 604: return UAStatusCode.UA_SC_DOES_NOT_EXIST_ANYWHERE;
                case 606: return UAStatusCode.UA_SC_NOT_ACCEPTABLE_ANYWHERE;
                // Returning null rather than a fallback constant keeps an unlisted code from being
                // reported as some other status.
                default: return null;
            }
        }
    }

    public enum UACallFlag {
        UA_CALL_UNHOLD, UA_CALL_UPDATE_CONTACT, UA_CALL_INCLUDE_DISABLED_MEDIA
    }

    public enum UARedirectOption {
        UA_REDIRECT_REJECT, UA_REDIRECT_ACCEPT, UA_REDIRECT_PENDING, UA_REDIRECT_STOP
    }

    /**
     * Ordinals run from 0 for UA_AUD_DEV_CAP_EXT_FORMAT to 13 for UA_AUD_DEV_CAP_PLC.
     * UA_AUD_DEV_CAP_MAX, at ordinal 14, marks the end rather than naming a capability. Its
     * ordinal therefore equals the number of real capabilities, and it must stay last.
     */
    public enum UAAudioDeviceCapability {
        /** Device support extended format */
        UA_AUD_DEV_CAP_EXT_FORMAT,
        /** Device support querying input latency */
        UA_AUD_DEV_CAP_INPUT_LATENCY,
        /** Device support querying output latency */
        UA_AUD_DEV_CAP_OUTPUT_LATENCY,
        /** Device support input volume setting */
        UA_AUD_DEV_CAP_INPUT_VOLUME_SETTING,
        /** Device support output volume setting */
        UA_AUD_DEV_CAP_OUTPUT_VOLUME_SETTING,
        /** Device support input volume meter */
        UA_AUD_DEV_CAP_INPUT_SIGNAL_METER,
        /** Device support output volume meter */
        UA_AUD_DEV_CAP_OUTPUT_SIGNAL_METER,
        /** Device support input path setting (mic/speaker etc.) */
        UA_AUD_DEV_CAP_INPUT_ROUTE,
        /** Device support output path setting (mic/speaker etc.) */
        UA_AUD_DEV_CAP_OUTPUT_ROUTE,
        /** Device support echo cancelation */
        UA_AUD_DEV_CAP_EC,
        /** Device support echo cancellation tail length setting */
        UA_AUD_DEV_CAP_EC_TAIL,
        /** Device support voice activity detection */
        UA_AUD_DEV_CAP_VAD,
        /** Device support comfort noise generation */
        UA_AUD_DEV_CAP_CNG,
        /** Device support packet lost concealment */
        UA_AUD_DEV_CAP_PLC,
        /** End marker of the capability values */
        UA_AUD_DEV_CAP_MAX
    }

    /** ICE Transport operation */
    public enum UAICEStatusTransportOperation {
        /// <summary>
        /// Initialization operation.
        /// </summary>
        UA_ICE_STRANS_OP_INIT,
        /// <summary>
        /// Negotiation (connectivity check) operation.
        /// </summary>
        UA_ICE_STRANS_OP_NEGOTIATION,
        /// <summary>
        /// Keep-alive operation.
        /// </summary>
        UA_ICE_STRANS_OP_KEEP_ALIVE
    }

    // States of events subscription.
    public enum UAEventSubscriptionState {
        /// <summary>
        /// Initial state.
        /// </summary>
        UA_EVSUB_STATE_NULL,
        /// <summary>
        /// SUBSCRIBE has been sent.
        /// </summary>
        UA_EVSUB_STATE_SENT,
        /// <summary>
        /// 2xx response to SUBSCRIBE has been received.
        /// </summary>
        UA_EVSUB_STATE_ACCEPTED,
        /// <summary>
        /// NOTIFY request has been received saying that subscription had
        /// been accepted but no authorization decision was made yet.
        /// </summary>
        UA_EVSUB_STATE_PENDING,
        /// <summary>
        /// NOTIFY request received saying that subscription has been 
        /// both accepted and authorized.
        /// </summary>
        UA_EVSUB_STATE_ACTIVE,
        /// <summary>
        /// NOTIFY request received with "Subscription-Status" header set
        /// to "terminated".
        /// </summary>
        UA_EVSUB_STATE_TERMINATED,
        /// <summary>
        /// Unknown subscription state (e.g.NOTIFY "Subscription-Status" header
        /// value is unknown to the subscription module).
        /// </summary>
        UA_EVSUB_STATE_UNKNOWN
    }

    /** Transport state */
    public enum UATransportState {
        /**
         * CONNECTED has ordinal 0 and DISCONNECTED ordinal 1.
         */
        UA_TP_STATE_CONNECTED,
        UA_TP_STATE_DISCONNECTED
    }

    // Use of the SIP session timer.
    public enum UASIPTimerUse{
        /**
         * Disabled use of timer.
         */
        UA_SIP_TIMER_INACTIVE,
        /**
         * Optional used.
         */
        UA_SIP_TIMER_OPTIONAL,
        /**
         * Advise use: use when we know that the remote endpoint supports
         * timer. Note: careful if the remote endpoint doesn't support and
         * it rejects the call because of that even though in theory it
         * should just ignore the timer.
         */
        SUA_SIP_TIMER_REQUIRED, // use with caution
        /**
         * Always. When always is enabled all call requests and reponses have
         * the timer included and if not present when receiving a request the
         * local endpoint will start advertising one even if not present.
         */
        UA_SIP_TIMER_ALWAYS
    } ;

    // Which method is chosen for rewriting the Contact heading
    // in SIP messages.
    public enum UAContactRewriteMethod {
        /**
         * Always update Contact header, and remove the original contact on
         * unregistration.
         */
        UA_SIP_CONTACT_REWRITE_FULL_DESTROY,
        /**
         * Only update Contact header of REGISTER request, and do not remove
         * the original contact on unregistration. Subsequent dialog-related
         * requests will use the updated Contact.
         */
        UA_SIP_CONTACT_REWRITE_SINGLE_DIALOG
    };

    // Use SRTP?
    // 0: SRTP not used,
    // 1: SRTP optional, and
    // 2: SRTP mandatory.
    // If SRTP is used (1 or 2), then the secure transport must also be
    // specified.
    public enum UAPJMediaSRTPUse {
        /**
         * Ordinals 0, 1 and 2 line up with the numbered meanings in the comment above, so the
         * order of these three constants carries meaning.
         */
        UA_SRTP_DISABLED,
        UA_SRTP_OPTIONAL,
        UA_SRTP_MANDATORY
    }

    /* Secure signaling to use with SRTP.
     * 0: SRTP does not require secure signaling.
     * 1: SRTP requires secure transport such as TLS.
     * 2: SRTP requires secure transport to be used end-to-end
     *    (i.e. all the way from caller to callee).
     */
    public enum UASRTPSecureSignaling {
        /**
         * As with the SRTP use values, ordinals 0 to 2 match the numbered list above, so these
         * must stay in this order.
         */
        UA_SRTP_SEC_SIG_NONE,
        UA_SRTP_SEC_TRANSPORT,
        UA_SRTP_SEC_E2E_TRANSPORT
    }

    /**
     * Transport type.
     * WARNING!!! Do not change the ordering of this enums!
     */
    public enum UATransportType {
        /// <summary>
        /// Unspecified.
        /// </summary>
        UA_TRANSPORT_UNSPECIFIED,
        /// <summary>
        /// UDP transport type.
        /// </summary>
        UA_TRANSPORT_UDP,
        /// <summary>
        /// TCP transport type.
        /// </summary>
        UA_TRANSPORT_TCP,
        /// <summary>
        /// TLS transport type.
        /// </summary>
        UA_TRANSPORT_TLS,
        /// <summary>
        /// SCTP transport type.
        /// </summary>
        UA_TRANSPORT_SCTP,
        /// <summary>
        /// Loop transport type.
        /// </summary>
        UA_TRANSPORT_LOOP,
        /// <summary>
        /// Datagram Loop transport type.
        /// </summary>
        UA_TRANSPORT_LOOP_DGRAM,
        /// <summary>
        /// Start of other transport type.
        /// </summary>
        UA_TRANSPORT_START_OTHER,
        /// <summary>
        /// The IPv6 flag.
        /// </summary>
        UA_TRANSPORT_IPV6,
        /// <summary>
        /// IPv6 UDP transport type.
        /// </summary>
        UA_TRANSPORT_UDP6,
        /// <summary>
        /// IPv6 TCP transport type.
        /// </summary>
        UA_TRANSPORT_TCP6
    }

    public enum UARegInfoState {
        /** Full information */
        UA_REGINFO_FULL,
        /** Partial information */
        UA_REGINFO_PARTIAL
    } ;

    public enum UARegInfoRegistrationState {
        /** Init */
        UA_REGINFO_REGISTRATION_INIT,
        /** Active */
        UA_REGINFO_REGISTRATION_ACTIVE,
        /** Terminated */
        UA_REGINFO_REGISTRATION_TERMINATED
    } ;

    public enum UARegInfoContactState {
        /** Active */
        UA_REGINFO_CONTACT_ACTIVE,
        /** Terminated */
        UA_REGINFO_CONTACT_TERMINATED
    } ;

    /**
     * Nine events, from ordinal 0 for REGISTERED to 8 for REJECTED. They say why a contact
     * changed, while UARegInfoContactState only records whether it is active or terminated.
     */
    public enum UARegInfoContactEvent {
        /** Registered */
        UA_REGINFO_CONTACT_EVT_REGISTERED,
        /** Created */
        UA_REGINFO_CONTACT_EVT_CREATED,
        /** Refreshed */
        UA_REGINFO_CONTACT_EVT_REFRESHED,
        /** Shortened */
        UA_REGINFO_CONTACT_EVT_SHORTENED,
        /** Expired */
        UA_REGINFO_CONTACT_EVT_EXPIRED,
        /** Deactivated */
        UA_REGINFO_CONTACT_EVT_DEACTIVATED,
        /** Probation */
        UA_REGINFO_CONTACT_EVT_PROBATION,
        /** Unregistered */
        UA_REGINFO_CONTACT_EVT_UNREGISTERED,
        /** Rejected */
        UA_REGINFO_CONTACT_EVT_REJECTED
    } ;

    public enum UARole {
        /**
         * Only two roles exist. Per the comments, UAC is the side that starts the call and UAS the
         * side that receives it.
         */
        UAROLE_UAC,         // ua initiate the call
        UAROLE_UAS          // ua terminate the call
    }

    // [START_STATE: NULL]
    // [MIDDLE_STATE: CALLING, INCOMING, EARLY, CONNECTING]
    // [FINAL_STATE: CONFIRMED]
    // [DISCONNECTED: DISCONNECTED]
    public enum UAInviteState {
        /**
         * Declared in the order a session moves through, from NULL at ordinal 0 to DISCONNECTED at
         * ordinal 6. CALLING and INCOMING are the sending and receiving sides of the same stage,
         * not two consecutive steps.
         */
        UA_INV_STATE_NULL,           // Before INVITE is sent or received
        UA_INV_STATE_CALLING,        // After INVITE is sent
        UA_INV_STATE_INCOMING,       // After INVITE is received.
        UA_INV_STATE_EARLY,          // After response with To tag.
        UA_INV_STATE_CONNECTING,     // After 2xx is sent/received.
        UA_INV_STATE_CONFIRMED,      // After ACK is sent/received.
        UA_INV_STATE_DISCONNECTED    // Session is terminated.
    }

}
