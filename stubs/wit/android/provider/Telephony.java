/*
 * Stand-in (outside code, not served): the SMS/MMS provider contract the SDK was built against.
 * The platform's columns and URIs are handed on from android.provider.Telephony; the W* entries
 * name this app's own providers (authorities under the app's package name).
 */
package wit.android.provider;

import android.content.Context;
import android.net.Uri;

public final class Telephony {
    private Telephony() {
    }

    public static final class Sms {
        public static final Uri CONTENT_URI = android.provider.Telephony.Sms.CONTENT_URI;
        public static final String _ID = android.provider.Telephony.Sms._ID;
        public static final String ADDRESS = android.provider.Telephony.Sms.ADDRESS;
        public static final String BODY = android.provider.Telephony.Sms.BODY;
        public static final String DATE = android.provider.Telephony.Sms.DATE;
        public static final String PROTOCOL = android.provider.Telephony.Sms.PROTOCOL;
        public static final String READ = android.provider.Telephony.Sms.READ;
        public static final String SEEN = android.provider.Telephony.Sms.SEEN;
        public static final String STATUS = android.provider.Telephony.Sms.STATUS;
        public static final int STATUS_COMPLETE = android.provider.Telephony.Sms.STATUS_COMPLETE;
        public static final int STATUS_FAILED = android.provider.Telephony.Sms.STATUS_FAILED;

        private Sms() {
        }

        public static final class Inbox {
            public static final Uri CONTENT_URI = android.provider.Telephony.Sms.Inbox.CONTENT_URI;

            private Inbox() {
            }
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = android.provider.Telephony.Sms.Sent.CONTENT_URI;

            private Sent() {
            }
        }
    }

    public static final class Mms {
        public static final Uri CONTENT_URI = android.provider.Telephony.Mms.CONTENT_URI;
        public static final Uri REPORT_STATUS_URI = android.provider.Telephony.Mms.REPORT_STATUS_URI;
        public static final String _ID = android.provider.Telephony.Mms._ID;
        public static final String DATE = android.provider.Telephony.Mms.DATE;
        public static final String EXPIRY = android.provider.Telephony.Mms.EXPIRY;
        public static final String MESSAGE_BOX = android.provider.Telephony.Mms.MESSAGE_BOX;
        public static final String MESSAGE_ID = android.provider.Telephony.Mms.MESSAGE_ID;
        public static final String MESSAGE_TYPE = android.provider.Telephony.Mms.MESSAGE_TYPE;
        public static final String READ_STATUS = android.provider.Telephony.Mms.READ_STATUS;
        public static final String RESPONSE_STATUS = android.provider.Telephony.Mms.RESPONSE_STATUS;
        public static final String STATUS = android.provider.Telephony.Mms.STATUS;

        private Mms() {
        }

        public static final class Inbox {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Inbox.CONTENT_URI;

            private Inbox() {
            }
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Sent.CONTENT_URI;

            private Sent() {
            }
        }

        public static final class Outbox {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Outbox.CONTENT_URI;

            private Outbox() {
            }
        }

        public static final class Draft {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Draft.CONTENT_URI;

            private Draft() {
            }
        }
    }

    public static final class Carriers {
        public static final Uri CONTENT_URI = android.provider.Telephony.Carriers.CONTENT_URI;

        private Carriers() {
        }
    }

    /** This app's MMS store provider. */
    public static final class WMms {
        private WMms() {
        }

        public static String authority(Context context) {
            return context.getPackageName() + ".mms";
        }
    }

    /** This app's MMS/SMS threads provider. */
    public static final class WMmsWSms {
        private WMmsWSms() {
        }

        public static String authority(Context context) {
            return context.getPackageName() + ".mms-sms";
        }
    }

    /** This app's provider of the links between native MMS ids and network ids. */
    public static final class WMmsSync {
        private WMmsSync() {
        }

        public static String authority(Context context) {
            return context.getPackageName() + ".mms-sync";
        }

        public static Uri contentUri(Context context) {
            return contentUriBuilder(context).build();
        }

        public static Uri.Builder contentUriBuilder(Context context) {
            return new Uri.Builder().scheme("content").authority(authority(context));
        }
    }
}
