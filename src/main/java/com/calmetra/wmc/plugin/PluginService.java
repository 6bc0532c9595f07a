/*
 * Acts as both the extension consumer service and its own callback helper, turning extension
 * library events into app calls. Object and message add, update and delete events are logged and
 * passed to PluginAgent. A modified message also goes to PluginApi, and session start, change and
 * close go only to PluginApi. The configuration it returns turns on signature checks and
 * endorsement, and it shares this instance's logger adapter and permission handler. That handler
 * stores and reads permission state through AppPermissionUtils.
 */
package com.calmetra.wmc.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.garvivan.extension.library.configuration.ExtensionConsumerConfiguration;
import com.garvivan.extension.library.configuration.ILog;
import com.garvivan.extension.library.configuration.IPermissionHandler;
import com.garvivan.extension.library.utils.ExtensionConsumerService;
import com.garvivan.extension.library.utils.ExtensionConsumerServiceHelper;
import com.garvivan.extension.library.utils.ExtensionEndorser;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.permission.AppPermissionUtils;
import com.dortatra.wcl.sdk.plugin.PluginAgent;
import com.calmetra.wmc.R;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * PluginService implementation.
 */
public class PluginService extends ExtensionConsumerService implements ExtensionConsumerServiceHelper {

    /**
     * Maps the library's log levels onto Logger: verbose and debug become debug, wtf becomes
     * error, and the info overload that takes a Throwable logs only the message.
     */
    private ILog logger = new ILog() {
        @Override
        public void println(int level, String tag, String message) {
            Logger.debug(tag, message);
        }

        @Override
        public void v(String tag, String msg) {
            Logger.debug(tag, msg);
        }

        @Override
        public void v(String tag, String msg, Throwable tr) {
            Logger.warn(tag, msg, tr);
        }

        @Override
        public void d(String tag, String msg) {
            Logger.debug(tag, msg);
        }

        @Override
        public void d(String tag, String msg, Throwable tr) {
            Logger.warn(tag, msg, tr);
        }

        @Override
        public void i(String tag, String msg) {
            Logger.info(tag, msg);
        }

        @Override
        public void i(String tag, String msg, Throwable tr) {
            Logger.info(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            Logger.warn(tag, msg);
        }

        @Override
        public void w(String tag, Throwable tr) {
            Logger.warn(tag, "", tr);
        }

        @Override
        public void w(String tag, String msg, Throwable tr) {
            Logger.warn(tag, msg, tr);
        }

        @Override
        public void e(String tag, String msg) {
            Logger.error(tag, msg);
        }

        @Override
        public void e(String tag, String msg, Throwable tr) {
            Logger.error(tag, msg, tr);
        }

        @Override
        public void wtf(String tag, String msg) {
            Logger.error(tag, msg);
        }

        @Override
        public void wtf(String tag, Throwable tr) {
            Logger.error(tag, "", tr);
        }

        @Override
        public void wtf(String tag, String msg, Throwable tr) {
            Logger.error(tag, msg, tr);
        }

        @Override
        public String getStackTraceString(Throwable tr) {
            // Returns only the throwable's message rather than a formatted stack trace, and null
            // for a null throwable.
            return tr == null ? null : tr.getMessage();
        }
    };

    private IPermissionHandler permissionHandler = new IPermissionHandler() {

        @Override
        public void onPermissionRequestedByInternalExtension(Context context, String permission) {
            // Records that the permission has now been requested, so later checks can tell a first
            // request from a repeat one.
            AppPermissionUtils.setPermissionFirstTimeSP(context, permission);
        }

        @Override
        public boolean isPermissionDeniedPermanentlyForInternalExtension(Activity activity, String permission) {
            // The activity is wrapped in a SoftReference because that is the parameter type
            // AppPermissionUtils.isDontAskMeAgain takes.
            return AppPermissionUtils.isDontAskMeAgain(new SoftReference<Activity>(activity), permission);
        }
    };

    public PluginService() {
        // Passes a fixed name to the superclass constructor.
        super("Plugin Service");
    }

    @Override
    public ExtensionConsumerServiceHelper getExtensionConsumerServiceHelper() {
        // Returns this instance, so the library delivers every helper callback below to this same
        // object.
        return this;
    }

    @Override
    public void showMessageReceived(Context context, String mimetype, String pluginId, String text) {
        Logger.debug("PluginService", "showMessageReceived | id : " + mimetype + " | mimetype : " + pluginId + " | sender : " + text);
        // Arguments go on in the order the method receives them: mimetype, then pluginId, then
        // text.
        PluginManager.getInstance().showChatNotification(mimetype, pluginId, text);
    }

    @Override
    public String newObjectReceived(Context context, String id, String extensionMimeType,
                                    String rawContent, String formattedContent, Integer timeStamp,
                                    String objectMimeType, String extensionId, String streamUri,
                                    Bundle extensionInfo) {
        Logger.debug("PluginService", "newObjectReceived | id : " + id
                + " | sender : " + extensionMimeType
                + " | title : " + rawContent
                + " | preview : " + formattedContent
                + " | iconId : " + timeStamp
                + " | uri : " + objectMimeType
                + " | mimetype : " + extensionId
                + " | pluginFetchUrl : " + streamUri);

        // Object events have no sender or receiver, so both are null and the
        // notification-displayed flag is false.
        PluginAgent.onMessageReceived(id, null, null, extensionMimeType, rawContent, formattedContent,
                timeStamp, objectMimeType, extensionId, streamUri, false, extensionInfo);

        // The incoming id is returned unchanged as the result.
        return id;
    }

    @Override
    public void modifiedObjectReceived(Context context, String id, String extensionMimeType,
                                       String rawContent, String formattedContent, Integer timeStamp,
                                       String objectMimeType, String extensionId, String streamUri,
                                       Bundle extensionInfo) {
        Logger.debug("PluginService", "modifiedObjectReceived | id : " + id
                + " | sender : " + extensionMimeType
                + " | title : " + rawContent
                + " | preview : " + formattedContent
                + " | iconId : " + timeStamp
                + " | uri : " + objectMimeType
                + " | mimetype : " + extensionId
                + " | pluginFetchUrl : " + streamUri);

        // Updates use the same null sender and receiver as new objects.
        PluginAgent.onMessageUpdated(id, null, null, extensionMimeType, rawContent, formattedContent,
                timeStamp, objectMimeType, extensionId, streamUri, extensionInfo);
    }

    @Override
    public void deletedObjectReceived(Context context, String id, String extensionMimeType,
                                      String rawContent, String formattedContent, Integer timeStamp,
                                      String objectMimeType, String extensionId, String streamUri,
                                      Bundle extensionInfo) {
        Logger.debug("PluginService", "deletedObjectReceived | id : " + id
                + " | sender : " + extensionMimeType
                + " | title : " + rawContent
                + " | preview : " + formattedContent
                + " | iconId : " + timeStamp
                + " | uri : " + objectMimeType
                + " | mimetype : " + extensionId
                + " | pluginFetchUrl : " + streamUri);

        PluginAgent.onMessageDeleted(id, null, null, extensionMimeType, rawContent, formattedContent,
                timeStamp, objectMimeType, extensionId, streamUri, extensionInfo);
    }

    @Override
    public String newMessageReceived(Context context, String id, String sender, String receiver,
                                     String extensionMimeType, String rawContent,
                                     String formattedContent, Integer timeStamp, String objectMimeType,
                                     String extensionId, String streamUri, Boolean isNotificationDisplayed,
                                     Bundle extensionInfo) {
        Logger.debug("PluginService", "newMessageReceived | id : " + id
                + " | messageSender : " + sender
                + " | messageReceiver : " + receiver
                + " | sender : " + extensionMimeType
                + " | title : " + rawContent
                + " | preview : " + formattedContent
                + " | iconId : " + timeStamp
                + " | uri : " + objectMimeType
                + " | mimetype : " + extensionId
                + " | pluginFetchUrl : " + streamUri
                + " | userNotified : " + isNotificationDisplayed);

        // A null Boolean is treated as false, which avoids an unboxing NullPointerException.
        PluginAgent.onMessageReceived(id, sender, receiver, extensionMimeType, rawContent, formattedContent,
                timeStamp, objectMimeType, extensionId, streamUri, isNotificationDisplayed != null && isNotificationDisplayed,
                extensionInfo);

        return id;
    }

    @Override
    public void modifiedMessageReceived(Context context, String id, String sender, String receiver,
                                        String extensionMimeType, String rawContent,
                                        String formattedContent, Integer timeStamp,
                                        String objectMimeType, String extensionId, String streamUri,
                                        Bundle extensionInfo) {
        Logger.debug("PluginService", "modifiedMessageReceived | id : " + id
                + " | messageSender : " + sender
                + " | messageReceiver : " + receiver
                + " | sender : " + extensionMimeType
                + " | title : " + rawContent
                + " | preview : " + formattedContent
                + " | iconId : " + timeStamp
                + " | uri : " + objectMimeType
                + " | mimetype : " + extensionId
                + " | pluginFetchUrl : " + streamUri);

        // PluginAgent is updated before PluginApi is told about the change.
        PluginAgent.onMessageUpdated(id, sender, receiver, extensionMimeType, rawContent, formattedContent,
                timeStamp, objectMimeType, extensionId, streamUri, extensionInfo);

        PluginApi.notifyModifiedMessage(id, sender, receiver, extensionMimeType, rawContent, formattedContent,
                timeStamp, objectMimeType, extensionId, streamUri, extensionInfo);
    }

    @Override
    public void deletedMessageReceived(Context context, String id, String sender, String receiver,
                                       String extensionMimeType, String rawContent,
                                       String formattedContent, Integer timeStamp,
                                       String objectMimeType, String extensionId, String streamUri,
                                       Bundle extensionInfo) {
        Logger.debug("PluginService", "deletedMessageReceived | id : " + id
                + " | messageSender : " + sender
                + " | messageReceiver : " + receiver
                + " | sender : " + extensionMimeType
                + " | title : " + rawContent
                + " | preview : " + formattedContent
                + " | iconId : " + timeStamp
                + " | uri : " + objectMimeType
                + " | mimetype : " + extensionId
                + " | pluginFetchUrl : " + streamUri);

        PluginAgent.onMessageDeleted(id, sender, receiver, extensionMimeType, rawContent, formattedContent,
                timeStamp, objectMimeType, extensionId, streamUri, extensionInfo);
    }

    @Override
    public void newSessionReceived(Context context, String sessionId, String extensionId,
                                   String streamUri, String objectMimeType, Integer timestamp,
                                   String participant) {
        Logger.debug("PluginService", "newSessionReceived | sessionId : " + sessionId
                + " | title : " + streamUri
                + " | subtitle : " + objectMimeType
                + " | icon : " + timestamp
                + " | mimetype : " + participant);

        // Session events go only to PluginApi, with every field passed on unchanged.
        PluginApi.notifySessionStarted(sessionId, extensionId, streamUri,
                objectMimeType, timestamp, participant);
    }

    @Override
    public void modifiedSessionReceived(Context context, String sessionId, String extensionId,
                                        String streamUri, String objectMimeType, Integer timestamp,
                                        String participant) {
        Logger.debug("PluginService", "modifiedSessionReceived | sessionId : " + sessionId
                + " | title : " + streamUri
                + " | subtitle : " + objectMimeType
                + " | icon : " + timestamp
                + " | mimetype : " + participant);

        PluginApi.notifySessionChanged(sessionId, extensionId, streamUri,
                objectMimeType, timestamp, participant);
    }

    @Override
    public void closedSessionReceived(Context context, String sessionId, String extensionId,
                                      String streamUri, String objectMimeType, Integer timestamp,
                                      String participant) {
        Logger.debug("PluginService", "closedSessionReceived | sessionId : " + sessionId
                + " | title : " + streamUri
                + " | subtitle : " + objectMimeType
                + " | icon : " + timestamp
                + " | mimetype : " + participant);

        PluginApi.notifySessionClosed(sessionId, extensionId, streamUri,
                objectMimeType, timestamp, participant);
    }

    @Override
    public void refreshViews(Context context, String extensionId) {
        // Only logs; no views are refreshed here.
        Logger.debug("PluginService", "refreshViews");
    }

    @Override
    public ExtensionConsumerConfiguration createExtensionConsumerConfiguration(Context context) {
        // Each call builds a new configuration object, but all of them share this service's logger
        // and permissionHandler fields.
        return new ExtensionConsumerConfiguration() {
            @Override
            public boolean isSignatureCheckEnabled(Context context) {
                return true;
            }

            @Override
            public boolean isEndorsementEnabled(Context context) {
                return true;
            }

            @Override
            public List<ExtensionEndorser> getExtensionEndorsers(Context context) {
                List<ExtensionEndorser> endorserList = new LinkedList<>();
                // The endorser is read from the endorsement_key XML resource. Any exception is
                // logged and the method returns null instead of a list.
                try {
                    endorserList.add(ExtensionEndorser.createFromXml("EndorsementKey",
                            context.getResources().getXml(R.xml.endorsement_key)));
                    return endorserList;
                } catch (Exception e) {
                    Logger.error("PluginService", "Error creating endorsers", e);
                }
                return null;
            }

            @Override
            public String getAnonymizerSalt(Context context) {
                return "<ANONYMIZER_SALT>";
            }

            @Override
            public Collection<String> getNestedUriParametersToAnonymize(final Context context) {
                // Only the "users" parameter is listed as a nested URI parameter to anonymize.
                final Collection<String> nestedParams = new HashSet<String>();

                nestedParams.add("users");

                return nestedParams;
            }

            @Override
            public boolean isAlwaysAnonymizeEnabled(Context context) {
                // Both anonymizer switches below are off.
                return false;
            }

            @Override
            public boolean isAnonymizerLogsEnabled(Context context) {
                return false;
            }

            @Override
            public ILog getLogger(Context context) {
                return logger;
            }

            @Override
            public IPermissionHandler getPermissionHandler(Context context) {
                return permissionHandler;
            }
        };
    }
}
