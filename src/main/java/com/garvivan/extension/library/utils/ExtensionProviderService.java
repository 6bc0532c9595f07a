/*
 * Runs requests from other apps against one extension implementation and reports results back to
 * the caller. Each request names its caller as a "package:<name>" type, and onHandleIntent routes
 * its action to the ExtensionRequestReceiver built in onCreate. When the extras carry a
 * ResultReceiver, the outcome is sent back through it. Without one, the action runs
 * fire-and-forget. CREATE_OBJECT is split in two: the request is handed to the receiver and the
 * method returns, and the reply arrives later as an ACTION_CREATE_OBJECT intent carrying the
 * original extras as a blackbox. getInfo resolves the mimetype from this package's internal
 * extension list.
 */
package com.garvivan.extension.library.utils;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs on IntentService's single worker thread, so requests are handled one at a time in arrival
 * order. Subclasses supply the actual behaviour through createExtensionRequestReceiver.
 */
public abstract class ExtensionProviderService extends IntentService implements ExtensionObjectSerializer.FileDeserializerHelper {
    /**
     * Keys shared by callers, this service and ExtensionRequestReceiver for intent extras and
     * result bundles. The ACTION_ constants are intent actions rather than extra keys.
     */
    public static final String EXTRA_TEXT = "action_extra_text";
    public static final String EXTRA_TITLE = "action_extra_title";
    public static final String EXTRA_RAW_TEXT = "action_extra_raw_text";
    public static final String EXTRA_REGEX_TEXT = "action_extra_regex_text";
    public static final String EXTRA_ORIGINAL_ACTION = "action_extra_original_action";
    public static final String EXTRA_ORIGINAL_TYPE = "action_extra_original_type";
    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String EXTRA_OBJECT_ID = "object_id";
    public static final String EXTRA_MAXSIZE = "action_extra_maxsize";
    public static final String EXTRA_BEST_MATCH = "action_extra_best_match";
    public static final String EXTRA_OBJECT_URI = "action_extra_object_uri";
    public static final String EXTRA_OBJECT_MIMETYPE = "action_extra_object_mimetype";
    public static final String EXTRA_SENDER = "action_extra_sender";
    public static final String EXTRA_RECEIVER = "action_extra_receiver";
    public static final String EXTRA_USERID = "action_extra_user_id";
    public static final String EXTRA_MIMETYPE = "action_extra_mimetype";
    public static final String EXTRA_WEBVIEW_URL = "action_extra_webview_url";
    public static final String EXTRA_REMOTE_VIEWS = "action_extra_remoteviews";
    public static final String EXTRA_RESULT = "action_extra_result";
    public static final String EXTRA_BLACKBOX = "action_extra_blackbox";
    public static final String EXTRA_FILES = "action_extra_files";
    public static final String EXTRA_RESULT_RECEIVER = "action_extra_result_receiver";
    public static final String ACTION_INIT_FINISHED = "action_init_finished";
    public static final String ACTION_CREATE_OBJECT = "action_create_object";
    public static final String EXTRA_ORIGINAL_INTENT = "action_extra_original_intent";
    public static final String EXTRA_BUNDLE = "object_bundle";
    public static final String EXTRA_ORIGINAL_ID = "action_extra_original_id";
    /**
     * Created once in onCreate and used for every request afterwards; onStartCommand and
     * onHandleIntent both assume it is already set.
     */
    private ExtensionRequestReceiver mExtensionRequestReceiver;
    private static final String LOGTAG = ExtensionProviderService.class.getName();

    public ExtensionProviderService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so the receiver exists before any start command can reach
        // onStartCommand.
        mExtensionRequestReceiver = createExtensionRequestReceiver();
        super.onCreate();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // On Android O and later, a service launched through startForegroundService must call
        // startForeground promptly. CommunicationHelper decides from the intent whether this start
        // needs it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CommunicationHelper.shouldStartAsForeground(intent)) {
            String channelId = mExtensionRequestReceiver.getNotificationChannelId(this);
            // The notification uses a fixed id and the channel chosen by the receiver, whose
            // default is a constant string.
            startForeground(6661, NotificationUtils.createForegroundNotification(this, null, channelId));
        }
        // IntentService's onStartCommand queues the intent for the worker thread and returns. The
        // foreground state is removed straight after that call returns.
        int ret = super.onStartCommand(intent, flags, startId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CommunicationHelper.shouldStartAsForeground(intent)) {
            stopForeground(true);
        }
        return ret;
    }

    @android.support.annotation.Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all requests arrive as started intents.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is only logged.
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            Log.d(LOGTAG, "Handling intent with action " + action + ", data=" + intent.getDataString() + ", type = " + type);
            // Only intents whose MIME type has the form "package:<caller>" are processed as
            // requests. For example, "package:com.example.app" yields "com.example.app", because
            // substring(8) skips the 8 characters of "package:".
            if (type != null && type.startsWith("package:")) {
                String callerPackageName = type.substring(8);
                Log.d(LOGTAG, "Caller packagename " + callerPackageName);
                // A bare "package:" leaves an empty name; the caller is warned by toast and the
                // request is dropped.
                if (TextUtils.isEmpty(callerPackageName)) {
                    NotificationUtils.showToast(this, "Service called with no caller package name info", Toast.LENGTH_SHORT);
                    Log.d(LOGTAG, "Service called with no caller package name info");
                } else {
                    try {
                        // createPackageContext throws NameNotFoundException when the caller
                        // package is not installed, which sends the request to the catch block
                        // below with nothing else done.
                        Context packageContext = createPackageContext(callerPackageName, 0);
                        // This service's own class loader is used to unmarshal extras, so library
                        // classes such as ResultReceiver and RemoteViews can be read.
                        ClassLoader cl = getClassLoader();
                        String mimetype = null;
                        String objectId = null;
                        String[] session_ids = null;
                        String[] object_ids = null;
                                Bundle extras = intent.getExtras();
                                Object resultReceiver = null;
                                if (extras != null) {
                                    // The class loader must be set before the first get on the
                                    // bundle, because reading triggers unparcelling.
                                    extras.setClassLoader(cl);
                                    Log.d(LOGTAG, "Extras: " + extras);
                                            mimetype = intent.getStringExtra(ExtensionProviderService.EXTRA_MIMETYPE);
                                            // Without an explicit mimetype, this package's only
                                            // extension is used. getInfo(null) throws
                                            // IllegalStateException when the package declares more
                                            // than one extension.
                                            if (mimetype == null)
                                                mimetype = getInfo(null).mimetype;
                                    // A single EXTRA_OBJECT_ID is wrapped into a one-element array
                                    // so the action branches can loop over ids uniformly. A
                                    // missing id leaves the array null.
                                    if (object_ids == null) {
                                        objectId = extras.getString(EXTRA_OBJECT_ID);
                                        Log.d(LOGTAG, "Requested object id = " + objectId);
                                        if (objectId != null) {
                                            object_ids = new String[]{objectId};
                                        }
                                    }
                                    // EXTRA_SESSION_ID is wrapped the same way, into a one-element
                                    // array or null.
                                    if (session_ids == null) {
                                        String sessionId = extras.getString(ExtensionProviderService.EXTRA_SESSION_ID);
                                        Log.d(LOGTAG, "Requested session id = " + sessionId);
                                        if (sessionId != null) {
                                            session_ids = new String[]{sessionId};
                                        }
                                    }
                                    resultReceiver = extras.getParcelable(ExtensionProviderService.EXTRA_RESULT_RECEIVER);
                                } else {
                                    Log.d(LOGTAG, "No extras");
                                }
                                // Anything under EXTRA_RESULT_RECEIVER that is not a
                                // ResultReceiver, including a missing value, selects the branch
                                // with no reply.
                                if (!(resultReceiver instanceof ResultReceiver)) {
                                    //No result receiver - we're called from intent
                                    resultReceiver = null;
                                }
                                // This stays the reply code unless a branch below sets RESULT_OK,
                                // so unknown actions and failed work report RESULT_CANCELED.
                                int resultCode = Activity.RESULT_CANCELED;

                                // The no-reply branch: actions are executed and nothing is sent
                                // back, except for ACTION_CREATE_OBJECT, which forwards a stored
                                // receiver.
                                if (resultReceiver == null) {
                                    if ("VIEW".equals(action)) {
                                        // VIEW runs only when exactly one object id is present;
                                        // otherwise nothing happens.
                                        if (object_ids != null && object_ids.length == 1) {
                                            mExtensionRequestReceiver.view(this, mimetype, object_ids[0]);
                                        }
                                    } else if ("SETTINGS".equals(action)) {
                                        mExtensionRequestReceiver.showSettings(this, mimetype);
                                    } else if ("SHARE".equals(action)) {
                                        if (object_ids != null && object_ids.length > 0) {
                                            for (String id : object_ids) {
                                                mExtensionRequestReceiver.shareObject(this, mimetype, id);
                                            }
                                        }
                                    } else if ("CLOSE_SESSION".equals(action)) {
                                        if (session_ids != null) {
                                            for (String sessionId : session_ids) {
                                                Log.d(LOGTAG, "Closing session " + sessionId);
                                                mExtensionRequestReceiver.closeSession(this, mimetype, sessionId);
                                            }
                                        }
                                    } else if (ACTION_CREATE_OBJECT.equals(action)) {
                                        Log.d(LOGTAG, "Create object result received in service");
                                        Bundle blackbox = extras.getBundle(EXTRA_BLACKBOX);
                                        String title = extras.getString(EXTRA_TITLE);
                                        String text = extras.getString(EXTRA_TEXT);
                                        String resultMimetype = extras.getString(EXTRA_MIMETYPE);
                                        Parcelable[] files = extras.getParcelableArray(EXTRA_FILES);
                                        blackbox.setClassLoader(cl);
                                        // The caller's ResultReceiver travelled inside the
                                        // blackbox, because the CREATE_OBJECT request extras were
                                        // handed on whole to createObject.
                                        Parcelable resultReceiverParcel = blackbox.getParcelable(ExtensionProviderService.EXTRA_RESULT_RECEIVER);
                                        if (resultReceiverParcel instanceof ResultReceiver) {
                                            ResultReceiver rr = (ResultReceiver) resultReceiverParcel;
                                            Bundle result = new Bundle();
                                            result.setClassLoader(cl);
                                            // The reply starts as a copy of the blackbox, so every
                                            // key the caller sent returns to it, and specific keys
                                            // are overwritten below.
                                            result.putAll(blackbox);
                                            // The mimetype of the created object is reported under
                                            // EXTRA_OBJECT_MIMETYPE. EXTRA_MIMETYPE is reset to
                                            // the value the caller originally sent.
                                            if (resultMimetype != null) {
                                                result.putString(EXTRA_OBJECT_MIMETYPE, resultMimetype);
                                            }
                                            String type_ = blackbox.getString(ExtensionProviderService.EXTRA_MIMETYPE);
                                            result.putString(ExtensionProviderService.EXTRA_MIMETYPE, type_);
                                            // The created object's id is EXTRA_OBJECT_ID from
                                            // createObjectResult. It was picked up by the generic
                                            // id wrapping above.
                                            if (object_ids != null && object_ids.length == 1) {
                                                result.putString(ExtensionProviderService.EXTRA_OBJECT_ID, object_ids[0]);
                                            } else {
                                                Log.w(LOGTAG, "CREATE OBJECT returned with no id");
                                            }
                                            result.putString(ExtensionProviderService.EXTRA_TITLE, title);
                                            result.putString(ExtensionProviderService.EXTRA_TEXT, text);
                                            String sender = blackbox.getString(EXTRA_SENDER);
                                            String receiver = blackbox.getString(EXTRA_RECEIVER);
                                            // When the blackbox has no receiver, the user id is
                                            // used as the receiver.
                                            if (TextUtils.isEmpty(receiver)) {
                                                receiver = blackbox.getString(EXTRA_USERID);
                                            }
                                            result.putString(EXTRA_SENDER, sender);
                                            result.putString(EXTRA_RECEIVER, receiver);
                                            resultReceiverParcel = intent.getBundleExtra(ExtensionProviderService.EXTRA_RESULT);
                                            // The extension's result bundle is copied into a new
                                            // bundle so the shared files can be added under
                                            // EXTRA_FILES without touching the incoming one. Files
                                            // are attached only when at least one is present.
                                            if (resultReceiverParcel instanceof Bundle) {
                                                Bundle result_ = (Bundle) resultReceiverParcel;
                                                Bundle bundle = new Bundle();
                                                bundle.setClassLoader(cl);
                                                bundle.putAll(result_);
                                                if (files != null && files.length > 0) {
                                                    bundle.putParcelableArray(ExtensionProviderService.EXTRA_FILES, files);
                                                }
                                                result.putBundle(ExtensionProviderService.EXTRA_RESULT, bundle);
                                            } else {
                                                Log.d(LOGTAG, "No result available");
                                            }
                                            Log.d(LOGTAG, "Sending createobject result back " + result);
                                            // This path always replies RESULT_OK once a receiver
                                            // is found. A missing receiver only produces a
                                            // warning.
                                            rr.send(Activity.RESULT_OK, result);
                                        } else {
                                            Log.w(LOGTAG, "CREATE OBJECT returned but no resultreceiver was available");
                                        }
                                    } else if ("INIT".equals(action)) {
                                        mExtensionRequestReceiver.init(this, mimetype);
                                    } else if ("DELETE".equals(action)) {
                                        // DELETE handles object ids and session ids independently,
                                        // so one request can delete both. The boolean results are
                                        // ignored here.
                                        if (object_ids != null && object_ids.length > 0) {
                                            for (String id : object_ids) {
                                                mExtensionRequestReceiver.deleteObject(this, mimetype, id);
                                            }
                                        }
                                        if (session_ids != null && session_ids.length > 0) {
                                            for (String sessionId : session_ids) {
                                                mExtensionRequestReceiver.deleteSession(this, mimetype, sessionId);
                                            }
                                        }
                                    } else if ("DELETE_ALL_USER_CONTENT".equals(action)) {
                                        // The user whose content is removed comes from
                                        // EXTRA_USERID, which may be null.
                                        mExtensionRequestReceiver.deleteAllUserContent(this, mimetype, extras.getString(EXTRA_USERID));
                                    } else if ("DIAL".equals(action)) {
                                        // For DIAL, the number to call is carried in EXTRA_USERID.
                                        String phoneNumber = extras.getString(EXTRA_USERID);
                                        mExtensionRequestReceiver.dial(this, mimetype, phoneNumber);
                                    } else {
                                        Log.w(LOGTAG, "Extension service called with no result receiver and invalid action: " + action);
                                    }
                                } else {
                                        // The reply always starts as a copy of all request extras,
                                        // plus the original action and the resolved mimetype,
                                        // before the action adds its own keys.
                                        Bundle result = new Bundle(intent.getExtras());
                                        result.setClassLoader(cl);
                                        result.putString(EXTRA_ORIGINAL_ACTION, action);
                                        result.putString(EXTRA_MIMETYPE, mimetype);
                                    if ("GET_REMOTE_VIEW".equals(action)) {
                                        // Object ids take precedence over session ids. A request
                                        // carrying both returns only object views.
                                        if (object_ids != null && object_ids.length > 0) {
                                            try {
                                                // Array.newInstance on the loaded RemoteViews class
                                                // creates a real RemoteViews[]. That lets the cast
                                                // to Parcelable[] below succeed, where a plain
                                                // Object[] would throw ClassCastException.
                                                Class cls = cl.loadClass(RemoteViews.class.getName());
                                                RemoteViews rv;
                                                List list = new LinkedList();
                                                for (String id : object_ids) {
                                                    // Views are collected in id order. A null from
                                                    // getRemoteView is stored as a null element.
                                                    rv = mExtensionRequestReceiver.getRemoteView(this, mimetype /*Actually used for providerType*/, id);
                                                    list.add(rv);
                                                }
                                                Object[] arr = (Object[]) Array.newInstance(cls, list.size());
                                                for (int i = 0; i < list.size(); i++) {
                                                    arr[i] = list.get(i);
                                                }
                                                resultCode = Activity.RESULT_OK;
                                                result.putParcelableArray(EXTRA_REMOTE_VIEWS, (Parcelable[]) arr);
                                            } catch (ClassNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        } else if (session_ids != null && session_ids.length > 0) {
                                            // Sessions the receiver cannot resolve (null) are
                                            // skipped. Replies pair each view with a URL at the
                                            // same index in EXTRA_REMOTE_VIEWS and
                                            // EXTRA_WEBVIEW_URL.
                                            try {
                                                Class cls = cl.loadClass(RemoteViews.class.getName());
                                                List<RemoteSession> list = new ArrayList<>();
                                                for (String sessionId : session_ids) {
                                                    RemoteSession remoteSession = mExtensionRequestReceiver.getRemoteSession(this, mimetype /*Actually used for providerType*/, sessionId);
                                                    if (remoteSession != null)
                                                        list.add(remoteSession);
                                                }
                                                // When no session resolves, no arrays are added and
                                                // the reply keeps RESULT_CANCELED.
                                                if (!list.isEmpty()) {

                                                    Object[] rvs = (Object[]) Array.newInstance(cls, session_ids.length);
                                                    String[] urls = new String[session_ids.length];
                                                    int index = 0;
                                                    for (RemoteSession remoteSession : list) {
                                                        rvs[index] = remoteSession.remoteViews;
                                                        urls[index] = remoteSession.url;
                                                        index++;
                                                    }
                                                    resultCode = Activity.RESULT_OK;
                                                    result.putParcelableArray(EXTRA_REMOTE_VIEWS, (Parcelable[]) rvs);
                                                    result.putStringArray(EXTRA_WEBVIEW_URL, urls);
                                                } else {
                                                    Log.d(LOGTAG, "No session(s) found");
                                                }
                                            } catch (ClassNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if ("VIEW".equals(action)) {
                                        // In the reply branch, VIEW still requires exactly one id.
                                        // The reply code stays RESULT_CANCELED even when the view
                                        // is opened.
                                        if (object_ids != null && object_ids.length == 1) {
                                            mExtensionRequestReceiver.view(this, mimetype, object_ids[0]);
                                        } else {
                                            Log.w(LOGTAG, "Extension Service called with action VIEW and no id");
                                        }
                                    } else if ("DELETE".equals(action)) {
                                        if (object_ids != null && object_ids.length > 0) {
                                            for (String id : object_ids) {
                                                mExtensionRequestReceiver.deleteObject(this, mimetype, id);
                                            }
                                        }
                                        if (session_ids != null && session_ids.length > 0) {
                                            for (String sessionId : session_ids) {
                                                mExtensionRequestReceiver.deleteSession(this, mimetype, sessionId);
                                            }
                                        }
                                    } else if ("SETTINGS".equals(action)) {
                                        mExtensionRequestReceiver.showSettings(this, mimetype);
                                    } else if ("SHARE".equals(action)) {
                                        if (object_ids != null && object_ids.length > 0) {
                                            for (String id : object_ids) {
                                                mExtensionRequestReceiver.shareObject(this, mimetype, id);
                                            }
                                        } else {
                                            Log.w(LOGTAG, "Extension Service called with action SHARE and no id");
                                        }
                                    } else if ("CREATE_OBJECT".equals(action)) {
                                        // The original action and the "package:" type are stored
                                        // in the extras passed to createObject. createObjectResult
                                        // reads EXTRA_ORIGINAL_TYPE from them to address the reply
                                        // intent back through this service.
                                        extras.putString(EXTRA_ORIGINAL_ACTION, action);
                                        extras.putString(EXTRA_ORIGINAL_TYPE, type);
                                        String sender = extras.getString(EXTRA_SENDER);
                                        String receiver = extras.getString(EXTRA_RECEIVER);
                                        if (TextUtils.isEmpty(receiver)) {
                                            receiver = extras.getString(EXTRA_USERID);
                                        }
                                        Log.d(LOGTAG, "Creating object from user " + sender + " to " + receiver);
                                        // A missing EXTRA_MAXSIZE is passed as 0.
                                        mExtensionRequestReceiver.createObject(this, mimetype, extras, sender, receiver, extras.getLong(EXTRA_MAXSIZE, 0), extras.getString(EXTRA_BEST_MATCH));
                                        // Returns without replying. The caller's receiver is
                                        // answered later by the ACTION_CREATE_OBJECT branch once
                                        // the extension calls createObjectResult.
                                        return;
                                    } else if ("CLOSE_SESSION".equals(action)) {
                                        if (session_ids != null) {
                                            for (String sessionId : session_ids) {
                                                Log.d(LOGTAG, "Closing session " + sessionId);
                                                mExtensionRequestReceiver.closeSession(this, mimetype, sessionId);
                                            }
                                        }
                                    } else if ("OBJECT_RECEIVED".equals(action)) {
                                        // Here the sender, rather than the receiver, falls back to
                                        // EXTRA_USERID.
                                        String sender = extras.getString(EXTRA_SENDER);
                                        if (TextUtils.isEmpty(sender)) {
                                            sender = extras.getString(EXTRA_USERID);
                                        }
                                        String receiver = extras.getString(EXTRA_RECEIVER);
                                        Uri fileUri = extras.getParcelable(EXTRA_OBJECT_URI);
                                        Bundle bundle = extras.getBundle(EXTRA_BUNDLE);
                                        String extensionIdentifier = null;
                                        boolean deserialize = true;
                                        String regex = extras.getString(EXTRA_REGEX_TEXT);
                                        Uri[] uris = null;
                                        // A non-empty regex text replaces the incoming bundle with
                                        // one holding only that text, and any file URI is then
                                        // ignored.
                                        if (!TextUtils.isEmpty(regex)) {
                                            bundle = new Bundle();
                                            bundle.putString(EXTRA_REGEX_TEXT, regex);
                                        } else if (fileUri != null) {
                                            // Any failure while unpacking the file URI skips
                                            // objectReceived entirely. The reply then carries
                                            // RESULT_CANCELED and a null EXTRA_OBJECT_ID.
                                            try {
                                                // Passing this as the helper lets the serializer
                                                // call back into this service's
                                                // FileDeserializerHelper methods while unpacking.
                                                uris = ExtensionObjectSerializer.deserializeFiles(this, fileUri, this);
                                            } catch (Throwable t) {
                                                Log.e(LOGTAG, "Error deserializing file(s)", t);
                                                deserialize = false;
                                            }
                                        }
                                        if (deserialize) {
                                            extensionIdentifier = mExtensionRequestReceiver.objectReceived(this, mimetype, bundle, sender, receiver, uris);
                                            Log.d(LOGTAG, "Object received from sender " + sender + ", to receiver " + receiver + ", extension id " + extensionIdentifier);
                                            // Success means the receiver returned a non-null
                                            // identifier, which is sent back as EXTRA_OBJECT_ID.
                                            if (extensionIdentifier != null) {
                                                resultCode = Activity.RESULT_OK;
                                            }
                                        }
                                        result.putString(EXTRA_OBJECT_ID, extensionIdentifier);
                                    } else if ("DELETE_ALL_USER_CONTENT".equals(action)) {
                                        boolean ok = mExtensionRequestReceiver.deleteAllUserContent(this, mimetype, extras.getString(EXTRA_USERID));
                                        // RESULT_OK only when the receiver reports that the
                                        // deletion succeeded.
                                        if (ok)
                                            resultCode = Activity.RESULT_OK;
                                    } else {
                                        Log.w(LOGTAG, "Extension Service called with invalid action " + action);
                                    }
                                    // Every action in this branch replies exactly once, including
                                    // unknown actions and failures. CREATE_OBJECT is the
                                    // exception, having returned above.
                                    Log.d(LOGTAG, "Sending back to resultreceiver " + result);
                                    ((ResultReceiver) resultReceiver).send(resultCode, result);
                                }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Reached when the caller package named in the type cannot be found.
                        Log.e(LOGTAG, "Impossible to use caller classloader", e);
                        NotificationUtils.showToast(this, "Impossible to use caller classloader", Toast.LENGTH_SHORT);
                    }
                }

            } else if (ACTION_INIT_FINISHED.equals(action)) {
                Intent initFinishedIntent = new Intent("com.garvivan.extensions.init.finished");
                initFinishedIntent.setData(Uri.parse("package:" + getPackageName()));
                Log.d(LOGTAG, "Sending intent " + initFinishedIntent);
                sendBroadcast(initFinishedIntent);
            } else {
                Log.e(LOGTAG, "No caller packagename specified on action " + action);
                // Any other intent lacking a "package:" type is rejected with a log entry and a
                // toast.
                NotificationUtils.showToast(this, "No caller packagename specified, must use package:<packagename> as intent data", Toast.LENGTH_SHORT);
            }
        } else {
            Log.w(LOGTAG, "Empty intent received");
        }
    }

    /**
     * Called once from onCreate; the returned instance serves every request for the service's
     * lifetime.
     */
    public abstract ExtensionRequestReceiver createExtensionRequestReceiver();

    /**
     * Looks up this package's extension by mimetype, case-insensitively, with the first match
     * winning. A null mimetype is allowed only when the package has exactly one extension: with
     * one extension it returns that one, and with two it throws. An unknown mimetype, or an empty
     * or null list, also throws IllegalStateException, so callers never receive null.
     */
    private ExtensionInfo getInfo(String mimetype) {
        List<ExtensionInfo> extensionInfos = ExtensionsManager.getInstance(this).getMyInternalExtensionsInfo();
        ExtensionInfo extensionInfo = null;
        if (extensionInfos != null && !extensionInfos.isEmpty()) {
            if (mimetype != null) {
                for (ExtensionInfo info : extensionInfos) {
                    if (info != null && mimetype.equalsIgnoreCase(info.mimetype)) {
                        extensionInfo = info;
                        break;
                    }
                }
                if (extensionInfo == null)
                    throw new IllegalStateException("No extension found with requested type: " + mimetype);
            } else {
                if (extensionInfos.size() == 1) {
                    extensionInfo = extensionInfos.get(0);
                } else {
                    throw new IllegalStateException("Multiple extensions in the same apk should always specify an extension type");
                }
            }
        } else {
            throw new IllegalStateException("No extension(s) found inside this package " + getPackageName());
        }
        return extensionInfo;
    }

    /**
     * Throws IllegalStateException under the same conditions as getInfo.
     */
    public int getExtensionVersionCode(String mimetype) {
        return getInfo(mimetype).versionCode;
    }

    /**
     * Throws IllegalStateException under the same conditions as getInfo.
     */
    public String getExtensionLabel(String mimetype) {
        return getInfo(mimetype).label;
    }
}
