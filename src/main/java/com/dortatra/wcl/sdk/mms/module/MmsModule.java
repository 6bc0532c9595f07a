/*
 * Bridges Android's MMS provider and a native sync agent reached through JniXMSAgent. Outgoing
 * requests are stored as native MMS rows, incoming and pending PDUs are handed to the agent as
 * NativeMMS records, and agent status changes are reported back. mIsStarted and the per-type
 * counts in mRegisteredHandlers decide whether work goes to the agent, goes to the chat API, or is
 * only recorded in MmsDatabase as a native-id to network-id link. registerHandler raises those
 * counts before it replays pending rows, because the replay reads them. Most shared state is
 * guarded by mMmsLock; the handler configuration is guarded by the instance monitor instead.
 */
package com.dortatra.wcl.sdk.mms.module;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ChatAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.mms.MmsConfig;
import com.dortatra.wcl.sdk.mms.MmsDatabase;
import com.dortatra.wcl.sdk.mms.XmlMmsParser;
import com.dortatra.wcl.sdk.mms.entities.MmsSettings;
import com.dortatra.wcl.sdk.mms.transaction.IPushHandler;
import com.dortatra.wcl.sdk.mms.transaction.PushHandlerFactory;
import com.dortatra.wcl.sdk.mms.transaction.PushReceiver;
import com.dortatra.wcl.sdk.mms.transaction.TransactionService;
import com.dortatra.wcl.sdk.mms.util.DownloadManager;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.sdk.mms.util.RateController;
import com.dortatra.wcl.sdk.mms.util.Utils;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.dortatra.wcl.sync.JniXMSAgent;
import com.dortatra.wcl.sync.NativeMMS;
import com.dortatra.wcl.sync.live.mms.WclMmsContentAuthorityTranslator;
import com.dortatra.wcl.sync.live.mms.WclMmsContentSubIdColumnTranslator;
import com.dortatra.wcl.util.KitKatHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.database.sqlite.SqliteWrapper;
import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.PduPart;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendReq;

public class MmsModule {
    private static final String TAG = "COMLib.Sync.Live.MMSModule";
    /**
     * Set by registerHandler and cleared by unregisterHandler however many registrations remain,
     * always under mMmsLock. While it is false, the incoming and status paths only record links in
     * MmsDatabase instead of calling the agent.
     */
    private boolean mIsStarted;
    /**
     * Last default-SMS-app state seen by onEnterForeground. It starts false, so the first
     * foreground call while the app is default counts as a change and posts work. It is read and
     * written outside mMmsLock.
     */
    private boolean mIsDefaultSmsApp = false;
    /**
     * Monitor for mIsStarted, mRegisteredHandlers, provider inserts of send requests and
     * deletions; it is public, so other code can hold it too. Java monitors are reentrant, so
     * nested synchronized blocks in this class do not block themselves. One example is
     * handleSyncPendingMms reaching deleteMmsFromDatabase while it already holds the lock.
     */
    public final Object mMmsLock = new Object();
    private final DeviceController mDeviceController;
    public static final boolean ACTION_XCRYPT_ENABLE = true;
    /**
     * Written by setMMSConfiguration and read by getMMSConfiguration, both synchronized on this
     * instance rather than on mMmsLock. It is null until set, and getMmscSettings then returns
     * empty settings for config type 1.
     */
    private MmsHandlerConfig mMmsHandlerConfig;
    private Context mContext;
    /**
     * Holds the native id to network id links and wraps provider queries. Every path here that
     * hands a message to the agent or stores one first records its link through it.
     */
    private MmsDatabase mmsDatabase;

    private final IPushHandler mPushHandler;
    private ISqliteWrapper mSqliteWrapper;
    /**
     * Carrier settings looked up by MCC and MNC, used by getMmscSettings for every config type
     * other than 1.
     */
    private XmlMmsParser mmscSettings;
    /**
     * Registration count per RegisterType, keyed by the type's bit value. SparseIntArray.get
     * returns 0 for an absent key, so an unregistered type reads as 0, which is why the checks
     * compare with > 0.
     */
    private final SparseIntArray mRegisteredHandlers;

    /**
     * Builds one SqliteWrapper with the authority and sub-id column translators and passes that
     * same instance to MmsDatabase, the push handler, RateController and DownloadManager, so all
     * provider access uses the same translations. It also registers the local push receivers. No
     * handler is counted, and mIsStarted stays false until registerHandler runs.
     */
    public MmsModule(Context context, DeviceController deviceController) {
        mContext = context;
        mDeviceController = deviceController;
        mSqliteWrapper = new SqliteWrapper(new  WclMmsContentAuthorityTranslator(), new WclMmsContentSubIdColumnTranslator());
        mmscSettings = new XmlMmsParser(context);
        mRegisteredHandlers = new SparseIntArray();

        mmsDatabase = new MmsDatabase(context, deviceController, mSqliteWrapper);

        mPushHandler = PushHandlerFactory.make(mContext, mDeviceController, mSqliteWrapper);
        RateController.init(context, mSqliteWrapper);
        PushReceiver.LocalReceivers.register(mContext);

        DownloadManager.init(context, deviceController, mSqliteWrapper);
    }

    /**
     * Reads under mMmsLock so that other threads see the value last written by registerHandler or
     * unregisterHandler.
     */
    public boolean isStarted() {
        synchronized (mMmsLock) {
            return mIsStarted;
        }
    }

    /**
     * Does nothing until registerHandler has started the module; the lock is released before the
     * default-app check. TransactionService work is posted only on a false-to-true change of the
     * default-app state, so repeated foreground events while already default post nothing.
     */
    public void onEnterForeground() {
        synchronized (mMmsLock) {
            if (!mIsStarted) {
                return;
            }
        }

        ReportManagerAPI
            .trace(TAG,
                   "onEnterForeground"
                  );

        boolean isDefaultSmsApp = KitKatHelper.isDefaultSmsApp(COMLibApp.getContext());
        if (isDefaultSmsApp != mIsDefaultSmsApp) {
            mIsDefaultSmsApp = isDefaultSmsApp;
            if (mIsDefaultSmsApp) {
                // when the user set our app as the default sms app, we should check if there work to do
                TransactionService.postWork(mContext);
            }
        }
    }

    /**
     * registerTypes is a bit mask of RegisterType values; for example, 9 (TEXT_SEND |
     * MEDIA_RECEIVE) adds one to the TEXT_SEND and MEDIA_RECEIVE counts. The counts must be raised
     * before handleSyncPendingMms runs, since it decides from them which pending rows to replay.
     * The whole sequence holds mMmsLock, so no send or sync sees a half-registered state.
     */
    public void registerHandler(final int registerTypes) {
        synchronized (mMmsLock) {
            ReportManagerAPI
                .info(TAG,
                      "registerHandler"
                      + " | start mmsmodule"
                      + " | type="
                      + registerTypes
                     );

            TransactionService.postWork(mContext);

            // Set after posting work and before the counts change, all inside the lock, so other
            // threads see the started flag and the new counts together.
            mIsStarted = true;

            addToHandlerList(registerTypes);

            // retrieve existing pending messages
            handleSyncPendingMms();
        }
    }

    /**
     * Clears mIsStarted even when other registrations remain, so one unregister stops agent
     * processing. The counts are decremented separately and never drop below zero.
     */
    public void unregisterHandler(final int registerTypes) {
        synchronized (mMmsLock) {
            ReportManagerAPI
                .info(TAG,
                      "unregisterHandler"
                      + " | stop mmsmodule"
                      + " | types="
                      + registerTypes
                     );

            mIsStarted = false;

            // unregister mms handlers
            removeFromHandlerList(registerTypes);
        }
    }

    /**
     * A setting of -1 means auto-accept is off, and the method then returns false whatever
     * timeMillis is.
     */
    public boolean canAutoAccept(long timeMillis) {
        long cfgTime = COMLibApp.getGlobalSettings().getMmsAutoAcceptCfgTimeMillis();
        // The roaming setting replaces the normal one only when the normal one is not -1, so
        // turning off the normal setting also turns auto-accept off while roaming.
        if (PlatformService.getInstance()
            .isCellularNetworkRoaming() && (cfgTime != -1)) {
            cfgTime = COMLibApp.getGlobalSettings().getMmsRoamingAutoAcceptCfgTimeMillis();
        }

        ReportManagerAPI
            .debug(TAG,
                   "canAutoAccept | cfgTime="
                   + cfgTime
                   + " | mmsTime="
                   + timeMillis
                  );

        // Example: not roaming with cfgTime 5000, a timeMillis of 8000 gives true and 3000 gives
        // false.
        return (cfgTime != -1) && (timeMillis >= cfgTime);
    }

    /**
     * Picks MMSC settings for a SIM slot, mapping slot -1 to slot 0 first. Config type 1 takes the
     * URL, proxy and notification URL rewrite prefixes from MmsHandlerConfig for the current IP
     * network; any other type looks the carrier up by MCC and MNC. Every path that finds nothing
     * falls back to getMmscEmptySettings, so the result is never null.
     */
    public MmsSettings getMmscSettings(int sim) {
        if (sim == -1) {
            sim = 0;
        }

        SIMSlotInfo slotInfo = mDeviceController.getTelephonyManager().getSIMSlotInfo(sim);
        String mcc, mnc;

        // With no slot info both codes become empty strings. Config type 1 still copies them into
        // its result, while the lookup path skips the parser and returns empty settings.
        mcc = (slotInfo != null ? slotInfo.getMCC() : "");
        mnc = (slotInfo != null ? slotInfo.getMNC() : "");

        MmsSettings mmsSets = null;
        MmsHandlerConfig mmsHandlerConfig = getMMSConfiguration();
        int networkType = PlatformService.getInstance().network().getIPNetworkType();
        int mmsConfigType = MmsConfig.getMmsConfigType();
        // mmscEnabled is the IP network connection state. For config type 1, a disconnected
        // network yields empty settings even when a configuration is present.
        boolean mmscEnabled = PlatformService.getInstance().network().isIPNetworkConnected();

        ReportManagerAPI
            .debug(TAG,
                   "getMmscSettings | ipNetworkType="
                   + networkType
                   + " | isIPNetworkConnected="
                   + mmscEnabled
                   + " | configType="
                   + mmsConfigType
                  );

        switch (mmsConfigType) {
            case 1:
                if(mmsHandlerConfig != null && mmscEnabled) {
                    // Network types 1 and 2 select the cellular and wifi halves of the
                    // configuration; each half is used only when its own validity check passes,
                    // and any other type gets empty settings. Example: type 2 with
                    // isWifiConfigValid false returns empty settings even if the cellular half is
                    // valid.
                    switch (networkType) {
                        case 1: // cellular
                            if (mmsHandlerConfig.isCellularConfigValid()) {
                                mmsSets = getMmscCellularSettings(mcc, mnc, mmsHandlerConfig);
                            } else {
                                mmsSets = getMmscEmptySettings();
                            }
                            break;
                        case 2: // wifi
                            if (mmsHandlerConfig.isWifiConfigValid()) {
                                mmsSets = getMmscWifiSettings(mcc, mnc, mmsHandlerConfig);
                            } else {
                                mmsSets = getMmscEmptySettings();
                            }
                            break;
                        default:
                            mmsSets = getMmscEmptySettings();
                            break;
                    }
                } else {
                    mmsSets = getMmscEmptySettings();
                }
                break;
            default:
                // A null slotInfo means the parser is not queried, and the null result then
                // becomes empty settings below.
                if (slotInfo != null) {
                    mmsSets = mmscSettings.getSetting(mcc, mnc);
                }
                if (mmsSets == null) {
                    mmsSets = getMmscEmptySettings();
                }
                break;
        }

        ReportManagerAPI
            .debug(TAG,
                   "Retrieved:" + mmsSets
                  );

        return mmsSets;
    }

    /**
     * Empty settings carry empty MCC and MNC; every other field keeps whatever a new MmsSettings
     * holds.
     */
    private MmsSettings getMmscEmptySettings() {
        MmsSettings mmsSettings = new MmsSettings();
        mmsSettings.setMcc("");
        mmsSettings.setMnc("");
        return mmsSettings;
    }

    /**
     * Copies the wifi fields of the configuration, including the prefix pair used to rewrite
     * notification URLs, and stamps the SIM's MCC and MNC. The null branch only matters for direct
     * calls, since getMmscSettings checks the configuration first.
     */
    private MmsSettings getMmscWifiSettings(String mcc, String mnc, MmsHandlerConfig mmsHandlerConfig) {
        MmsSettings mmsSets;
        if (mmsHandlerConfig == null) {
            mmsSets = getMmscEmptySettings();
        } else {
            mmsSets = new MmsSettings();
            mmsSets.setUrl(mmsHandlerConfig.getWifiMmsc());
            mmsSets.setProxyHost(mmsHandlerConfig.getWifiMmsProxy());
            mmsSets.setProxyPort(mmsHandlerConfig.getWifiMmsPort());
            mmsSets.setProxyUsr(mmsHandlerConfig.getWifiProxyUsr());
            mmsSets.setProxyPwd(mmsHandlerConfig.getWifiProxyPwd());
            mmsSets.setNotificationIndUrlPrefixToReplace(mmsHandlerConfig.getWifiMmsNotificationIndUrlPrefixToReplace());
            mmsSets.setNotificationIndUrlReplacementPrefix(mmsHandlerConfig.getWifiMmsNotificationIndUrlReplacementPrefix());
            mmsSets.setMcc(mcc);
            mmsSets.setMnc(mnc);
        }
        return mmsSets;
    }

    /**
     * Same mapping as getMmscWifiSettings, but taken from the cellular fields of the
     * configuration.
     */
    private MmsSettings getMmscCellularSettings(String mcc, String mnc, MmsHandlerConfig mmsHandlerConfig) {
        MmsSettings mmsSets;
        if (mmsHandlerConfig == null) {
            mmsSets = getMmscEmptySettings();
        } else {
            mmsSets = new MmsSettings();
            mmsSets.setUrl(mmsHandlerConfig.getCellularMmsc());
            mmsSets.setProxyHost(mmsHandlerConfig.getCellularMmsProxy());
            mmsSets.setProxyPort(mmsHandlerConfig.getCellularMmsPort());
            mmsSets.setProxyUsr(mmsHandlerConfig.getCellularProxyUsr());
            mmsSets.setProxyPwd(mmsHandlerConfig.getCellularProxyPwd());
            mmsSets.setNotificationIndUrlPrefixToReplace(mmsHandlerConfig.getCellularMmsNotificationIndUrlPrefixToReplace());
            mmsSets.setNotificationIndUrlReplacementPrefix(mmsHandlerConfig.getCellularMmsNotificationIndUrlReplacementPrefix());
            mmsSets.setMcc(mcc);
            mmsSets.setMnc(mnc);
        }
        return mmsSets;
    }

    /**
     * Maps network ids to message ids through their linked native ids. An id with no parseable
     * native id is dropped, so the result can be shorter than the input.
     */
    public List<String> getMmsMessageIds(List<String> networkIdList) {
        ReportManagerAPI
            .debug(TAG,
                   "getMmsMessageIds"
                   + " | networkIdList="
                   + networkIdList
                  );

        return getMmsMessageIdsInternal(networkIdList);
    }

    /**
     * Sends a text-only message. When the module is stopped or no TEXT_SEND registration exists,
     * the text is stored as an outgoing native MMS row and linked to networkId; otherwise it goes
     * out through the chat API. Everything runs under mMmsLock, so registration cannot change
     * mid-send. Any failure, including a null or non-numeric store URI, yields
     * ERROR_INVALID_PARAMS. SUCCESS means stored or handed to the chat API, not delivered.
     */
    public SEND_MMS_RESULTS sendHeadlessMms(final String networkId, final String dest, final String data, MediaType mediaType, int slotId) {
        synchronized (mMmsLock) {
            // In the storing branch, the storeSendReq call passes an extra true argument that
            // sendMmsInternal does not pass. Rows whose headless column is 1 are later resent
            // through the chat API by handleSyncPendingMms once TEXT_SEND is registered.
            if (!mIsStarted || (mRegisteredHandlers.get(RegisterType.TEXT_SEND.mValue) <= 0)) {
                SendReq sendReq;
                long nativeId;
                try {
                    sendReq = new SendReq();

                    if (!Utils.addTextBodyToSendRequest(mContext, sendReq, data)) {
                        return SEND_MMS_RESULTS.ERROR_INVALID_PARAMS;
                    }

                    // The sender comes from core setting 300, read with the slot id as a string;
                    // slot 1, for example, reads with "1". sendMmsInternal and storeSyncedMessages
                    // use the same lookup.
                    String from = COMLibApp.comLibCoreInstance().apis().coreSettings().getStringValue(300,
                                                                                                      Integer.toString(slotId));

                    Utils.setupSendReq(networkId, from, new String[]{dest}, sendReq);
                    Uri uri = Utils.storeSendReq(mContext, mDeviceController, mSqliteWrapper, sendReq, slotId, true);

                    if (uri == null) {
                        ReportManagerAPI
                            .debug(TAG,
                                   "sendHeadlessMms"
                                   + " | failed to store request"
                                  );

                        return SEND_MMS_RESULTS.ERROR_INVALID_PARAMS;
                    }

                    // The provider URI ends in the new row id, which becomes the native id in the
                    // link. A non-numeric segment throws here and is caught below.
                    nativeId = Long.parseLong(uri.getLastPathSegment());
                    mmsDatabase.storeNativeIdNetworkIdLink(String.valueOf(nativeId), networkId, true);

                } catch (Exception e) {
                    ReportManagerAPI
                        .error(TAG,
                               "sendHeadlessMms"
                               + " | unable to setup send request",
                               e
                              );

                    return SEND_MMS_RESULTS.ERROR_INVALID_PARAMS;
                }
            } else {
                // String.getBytes() encodes the text with the platform default charset before it
                // reaches the chat API.
                try {
                    // text only mms are "downgraded" to text messages and sent through the chat api
                    sendChatMessage(dest, data.getBytes(), mediaType);
                } catch (Exception e) {
                    ReportManagerAPI
                        .error(TAG,
                               "sendHeadlessMms"
                               + " | networkId="
                               + networkId
                               + " | data="
                               + data
                               + " | slotId="
                               + slotId,
                               e
                              );

                    return SEND_MMS_RESULTS.ERROR_INVALID_PARAMS;
                }
            }
        }

        return SEND_MMS_RESULTS.SUCCESS;
    }

    /**
     * Only logs and delegates. mediaType must be non-null, since its major and minor types are
     * read for the log.
     */
    public SEND_MMS_RESULTS sendMms(String networkId, String[] recipents, String localPath, MediaType mediaType, int slotId) {
        ReportManagerAPI
            .debug(TAG,
                   "MediaType="
                   + mediaType.getMajortype()
                   + "/"
                   + mediaType.getMinortype()
                  );

        return sendMmsInternal(networkId, recipents, localPath, mediaType, slotId);
    }

    /**
     * Returns 1 when no native id is linked to networkId. Otherwise it passes on the result of
     * retrieveMmsFromNotificationInd: 0 when the download starts, 1 on failure, 2 when the
     * notification has expired.
     */
    public int retrieveMms(String networkId, int slotId) {
        String nativeId = mmsDatabase.loadNativeId(networkId);

        ReportManagerAPI
            .debug(TAG,
                   "retrieveMms"
                   + " | networkId="
                   + networkId
                   + " | nativeId="
                   + nativeId
                   + " | slotId="
                   + slotId
                  );

        return TextUtils.isEmpty(nativeId) ? 1 : retrieveMmsFromNotificationInd(nativeId, networkId, slotId);
    }

    /**
     * Turns a notification, send request or retrieve confirmation PDU into a NativeMMS for the
     * agent; any other PDU type is ignored. The order is fixed: work out sender, recipients, size
     * and date; ensure a network id; mark the native row read; write the PDU to a file; link the
     * native and network ids. Only then, and only while the module is running, is the record
     * handed to the agent.
     */
    public void processIncomingMms(GenericPdu pdu, String networkId, int status, int slotId, final long nativeId) {
        if ((pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) &&
                (pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_SEND_REQ) &&
                (pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF)) {
            ReportManagerAPI
                .debug(TAG,
                       "processIncomingMms"
                       + " | ignoring"
                       + " | type="
                       + pdu.getMessageType()
                      );
            return;
        }

        // isStarted is read once, so the whole method sees one value even if the module stops
        // meanwhile. Address normalization and the agent hand-off both depend on it.
        final boolean isRunning = isStarted();
        boolean ignore = false;

        long size = 0;
        String from = null;
        boolean isIncoming = true;
        ArrayList<String> recipients = new ArrayList<>();
        // The date is in seconds, matching SendReq.getDate(), and is multiplied by 1000 when
        // stored in the record. Incoming types keep the current time.
        long date = System.currentTimeMillis() / 1000;

        switch (pdu.getMessageType()) {
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                NotificationInd notificationInd = (NotificationInd) pdu;

                if (isRunning) {
                    normalizeNotificationIndAddress(notificationInd, slotId);
                }

                // Only a notification declares a size. For the other types size stays 0, and the
                // written file's size is used instead.
                size = notificationInd.getMessageSize();

            default: // PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND falls through
                if (pdu.getFrom() != null) {
                    from = pdu.getFrom().getString();
                }
                if (TextUtils.isEmpty(from)) {
                    ReportManagerAPI
                        .error(TAG,
                               "processIncomingMms"
                               + " | ignoring message from empty contact"
                              );
                    ignore = true;
                }
                break;

            // An outgoing request keeps from null and records only its first To address as
            // recipient. No sender check is made for this type.
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                isIncoming = false;
                date = ((SendReq) pdu).getDate();
                if (((SendReq) pdu).getTo() != null && ((SendReq) pdu).getTo().length > 0) {
                    recipients.add(((SendReq) pdu).getTo()[0].getString());
                }
                break;

            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                RetrieveConf retrieveConf = (RetrieveConf) pdu;
                if (isRunning) {
                    normalizeRetrieveConfAddress(retrieveConf, slotId);
                }
                // Every To address of a retrieved message becomes a recipient; when running, they
                // have already been through normalization.
                EncodedStringValue[] recipientsEncoded = retrieveConf.getTo();
                if (recipientsEncoded != null) {
                    for (EncodedStringValue recipient : recipientsEncoded) {
                        recipients.add(recipient.getString());
                    }
                }

                if (pdu.getFrom() != null) {
                    from = pdu.getFrom().getString();
                }
                if (TextUtils.isEmpty(from)) {
                    ReportManagerAPI
                        .error(TAG,
                               "processIncomingMms"
                               + " | ignoring message from empty contact"
                              );
                    ignore = true;
                }
                break;
        }

        // A missing network id is recovered from an existing link for the native id, or else a
        // random UUID is made. The links stored later therefore always carry a non-empty network
        // id.
        if (TextUtils.isEmpty(networkId)) {
            ReportManagerAPI
                .warn(TAG,
                      "processIncomingMms | null networkId"
                      + " | try to load networkId from sync db"
                     );
            // try to load the networkId from the local database, else generate a new one
            String outNetworkId = mmsDatabase.loadNetworkId(String.valueOf(nativeId));
            if (TextUtils.isEmpty(outNetworkId)) {
                networkId = UUID.randomUUID().toString();
            } else {
                networkId = outNetworkId;
            }

        }

        // mark mms as read
        mmsDatabase.markNativeMmsAsRead(String.valueOf(nativeId),
                                        System.currentTimeMillis(),  //current time
                                        false,
                                        true);

        // The file name depends only on the PDU type, through Utils.generateMmsName.
        final int type = pdu.getMessageType();
        final String fileName = Utils.generateMmsName(type);

        ReportManagerAPI
            .debug(TAG,
                   "processIncomingMms"
                   + " | nativeId="
                   + nativeId
                   + " | networkId="
                   + networkId
                   + " | from="
                   + from
                   + " | peers="
                   + recipients.toString()
                   + " | isRunning="
                   + isRunning
                   + " | state="
                   + status
                   + " | filename="
                   + fileName
                   + " | type="
                   + pdu.getMessageType()
                   + " | ignore="
                   + ignore
                  );

        // An ignored message still has its native row marked read above, but it gets no file and
        // no link.
        if (ignore) {
            return;
        }

        // If the PDU cannot be written, the method stops before any link is stored.
        if (!MmsConverter.pduToFile(mContext,
                                    pdu,
                                    fileName,
                                    mSqliteWrapper
                                   )) {
            ReportManagerAPI
                .error(TAG,
                       "processIncomingMms | failed saving pdu to file"
                      );
            return;
        }

        // store the native id <-> network id link before processing it
        mmsDatabase.storeNativeIdNetworkIdLink(String.valueOf(nativeId), networkId, true);

        // This class uses the true flag wherever a link is recorded without the agent processing
        // the message: here, in sendHeadlessMms, and in the stopped branch of
        // processMmsStatusChange. When stopped, processing ends with that link.
        if (!isRunning) {
            ReportManagerAPI
                .warn(TAG,
                      "processIncomingMms | xmsagent not running"
                     );
            return;
        }

        final NativeMMS nativeMms = new NativeMMS();
        nativeMms.setNetworkId(networkId);
        nativeMms.setRecipients(recipients);
        nativeMms.setFrom(from);
        nativeMms.setIncoming(isIncoming);
        nativeMms.setState(status);
        nativeMms.setTimestamp(date * 1000L);
        nativeMms.setNativeId(nativeId);
        nativeMms.setFilePath(fileName);
        nativeMms.setFileType("application/vnd.wap.mms-message");
        // Example: a notification declaring 30000 bytes stores 30000. A retrieve confirmation,
        // whose size stays 0, stores the size of the written file.
        nativeMms.setFileSize((size > 0 ? size : FileStore.size(new FileStorePath(fileName))));
        nativeMms.setSlotId(slotId);

        final List<Long> nativeIds = new ArrayList<>();
        nativeIds.add(nativeId);
        // Looks up the message id of this single native row; the record carries it only when the
        // first result is non-null.
        final List<String> msgIds = mmsDatabase.getMmsMessageIds(nativeIds);

        if (!msgIds.isEmpty() && (msgIds.get(0) != null)) {
            nativeMms.setMessageId(msgIds.get(0));
        }

        // save native id <-> network id link before handing the mms to the agent
        mmsDatabase.storeNativeIdNetworkIdLink(String.valueOf(nativeId), networkId, false);

        JniXMSAgent.processMms( new JniXMSAgent.ProcessMMSDoneCallback() {
            @Override
            public void onProcessMMSDone(boolean processed) {
                ReportManagerAPI
                    .debug(TAG,
                           "processIncomingMms"
                           + " | check if MMS can be deleted from temporary database"
                           + " | processed="
                           + processed
                           + "; nativeId="
                           + nativeId
                           + "; state="
                           + status
                          );

                // Nothing is deleted when processed is false. Otherwise states 3, 5 and 6 delete
                // the native row, states 0, 1, 2, 4 and 7 keep it, and unknown states are only
                // logged.
                if (processed) {
                    switch (status) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                            break;
                        case 3:
                        case 5:
                        case 6:
                            deleteMmsFromDatabaseInternal(String.valueOf(nativeId));
                            break;
                        default:
                            ReportManagerAPI
                                .warn(TAG,
                                      "processIncomingMms"
                                      + " | unknown state="
                                      + status
                                     );
                            break;
                    }
                }
            }
        }, nativeMms);
    }

    /**
     * This form always passes 0 as xMmsStatus and calls the agent without checking isStarted.
     */
    public void processMmsStatusChange(final String networkId, final String peer, final int status) {
        // do not pass xMmsStatus
        processMmsStatusChange(networkId, peer, status, 0);
    }

    /**
     * Used when the native id is known. If the module is stopped, the pair is only linked with the
     * true flag; otherwise the status goes to the agent and nativeId is not used.
     */
    public void processMmsStatusChange(String nativeId, String networkId, String peer, final int state, int xMmsStatus) {
        if (!isStarted()) {
            ReportManagerAPI
                .error(TAG,
                       "processMmsStatusChange"
                       + " | handler not started"
                       + " | networkId="
                       + networkId
                      );

            mmsDatabase.storeNativeIdNetworkIdLink(nativeId, networkId, true);
        } else {
            processMmsStatusChange(networkId, peer, state, xMmsStatus);
        }
    }

    /**
     * Sends a status for networkId, with an optional peer, to the agent; a null network id does
     * nothing. When the agent reports the change processed, states 3 and 6 delete the linked
     * native row. Unlike processIncomingMms, this method keeps the row in state 5.
     */
    public void processMmsStatusChange(final String networkId, final String peer, final int state, int xMmsStatus) {
        ReportManagerAPI
            .debug(TAG,
                   "processMmsStatusChange"
                   + " | id="
                   + networkId
                   + " | peer="
                   + peer
                   + " | state="
                   + state
                   + " | xMmsStatus="
                   + xMmsStatus
                  );
        if (null != networkId) {
            JniXMSAgent.processMmsStatusChange( new JniXMSAgent.ProcessMMSStatusChangeDoneCallback() {
                @Override
                public void onProcessMMSStatusChangeDone(boolean processed) {
                    ReportManagerAPI
                        .debug(TAG,
                               "processMmsStatusChange"
                               + " | check if MMS can be deleted from temporary database"
                               + " | processed="
                               + processed
                               + "; nativeId="
                               + networkId
                               + "; state="
                               + state
                              );

                    if (processed) {
                        try {
                            switch (state) {
                                case 0:
                                case 1:
                                case 2:
                                case 4:
                                case 5:
                                case 7:
                                    break;
                                case 3:
                                case 6:
                                    // load the nativeId linked to this network id
                                    final String nativeId = mmsDatabase.loadNativeId(networkId);
                                    if (TextUtils.isEmpty(nativeId)) {
                                        ReportManagerAPI
                                            .warn(TAG,
                                                  "processMmsStatusChange"
                                                  + " | unable to load nativeId"
                                                 );
                                    } else {
                                        deleteMmsFromDatabaseInternal(nativeId);
                                    }
                                    break;
                                default:
                                    ReportManagerAPI
                                        .warn(TAG,
                                              "processMmsStatusChange"
                                              + " | unknown state="
                                              + state
                                             );
                                    break;
                            }
                        } catch (Exception e) {
                            ReportManagerAPI
                                .error(TAG,
                                       "processMmsStatusChange"
                                       + " | error",
                                       e);
                        }
                    }
                }
            }, networkId, peer, state, xMmsStatus);
        }
    }

    private List<String> getMmsMessageIdsInternal(List<String> networkIdList) {
        List<Long> nativeIdList = new ArrayList<>();

        for (String networkId : networkIdList) {
            String sId = null;

            Long nativeId;
            try {
                sId = mmsDatabase.loadNativeId(networkId);
                // loadNativeId can return null or an empty string when no link exists.
                // Long.parseLong throws NumberFormatException for both, so such ids are skipped
                // rather than failing the whole list.
                nativeId = Long.parseLong(sId);
            } catch (NumberFormatException e) {
                ReportManagerAPI.warn(TAG, "getMmsMessageIdsInternal | unable to parse value=" + sId);
                continue;
            }

            nativeIdList.add(nativeId);
        }

        return mmsDatabase.getMmsMessageIds(nativeIdList);
    }

    /**
     * Builds, stores and sends an MMS, but only when the app is the default SMS app. Errors are
     * returned only for problems found before the push handler is called. A push failure is
     * reported to the agent as state 4 while the method still returns SUCCESS; a successful push
     * reports state 1. Exceptions outside that inner block become ERROR_CONNECTIVITY_ERROR.
     */
    private SEND_MMS_RESULTS sendMmsInternal(final String networkId, final String[] recipients, final String localPath,
                                             MediaType mediaType, int slotId) {

        if (!KitKatHelper.isDefaultSmsApp(mContext)) {
            ReportManagerAPI
                .warn(TAG,
                      "sendMmsInternal | could not send mms, not default application"
                     );
            return SEND_MMS_RESULTS.ERROR_NOT_DEFAULT_APP;
        }

        try {
            final SendReq sendReq;

            // A ready-made MMS file is parsed back into a SendReq, and only its addressing is
            // rebuilt. A null parse result gives ERROR_INVALID_PARAMS; a PDU of another type fails
            // the cast and ends in the outer catch.
            if ("application/vnd.wap.mms-message".equals(mediaType.toString())) {
                sendReq = (SendReq) MmsConverter.fileToPdu(mContext, localPath);

                if (sendReq == null) {
                    return SEND_MMS_RESULTS.ERROR_INVALID_PARAMS;
                }

                String from = COMLibApp.comLibCoreInstance().apis().coreSettings().getStringValue(300,
                                                                                                  Integer.toString(slotId));
                Utils.setupSendReq(networkId, from, recipients, sendReq);
            } else {
                sendReq = new SendReq();

                // For a text major type, localPath is passed to addTextBodyToSendRequest, the same
                // call sendHeadlessMms makes with its data string. Other types are first checked
                // by mediaSourceValid, and any non-SUCCESS result is returned unchanged.
                boolean isText = mediaType.getMajortype().equalsIgnoreCase("text");

                if (isText) {  // MESSAGE_TYPE_TEXT
                    if (!Utils.addTextBodyToSendRequest(mContext, sendReq, localPath)) {
                        ReportManagerAPI
                            .debug(TAG,
                                   "failed to add body part!");
                        return SEND_MMS_RESULTS.ERROR_INVALID_PARAMS;
                    }
                }

                if (!isText) {
                    SEND_MMS_RESULTS sendMmsResults = Utils.mediaSourceValid(localPath, mediaType);
                    if (sendMmsResults != SEND_MMS_RESULTS.SUCCESS) {
                        return sendMmsResults;
                    }

                    if (!Utils.addBodyToSendRequest(mContext, sendReq, localPath, mediaType)) {
                        ReportManagerAPI
                            .debug(TAG,
                                   "failed to add body part!");
                        return SEND_MMS_RESULTS.ERROR_INVALID_PARAMS;
                    }
                }

                String from = COMLibApp.comLibCoreInstance().apis().coreSettings().getStringValue(300,
                                                                                                  Integer.toString(slotId));
                Utils.setupSendReq(networkId, from, recipients, sendReq);
            }

            ReportManagerAPI
                .debug(TAG,
                       "sendMmsInternal"
                       + " | received a request to send a mms"
                       + " | networkId=" + networkId
                       + " | data=" + localPath
                       + " | from=" + (sendReq.getFrom() != null ? sendReq.getFrom().getString() : "null")
                       + " | recipients=" + Arrays.toString(sendReq.getTo())
                       + " | mediaType=" + mediaType
                       + " | slotId=" + slotId
                      );

            // setupSendReq builds the To list from the recipients; an empty list stops here,
            // before anything is stored.
            if (sendReq.getTo().length == 0) {
                ReportManagerAPI
                    .debug(TAG,
                           "invalid recipients");
                return SEND_MMS_RESULTS.ERROR_INVALID_PARAMS;
            }

            final Uri uri;
            // Only the provider insert holds mMmsLock; building the request and sending it happen
            // outside the lock.
            synchronized (mMmsLock) {
                uri = Utils.storeSendReq(mContext, mDeviceController, mSqliteWrapper, sendReq, slotId);
                if (uri == null) {
                    ReportManagerAPI
                        .debug(TAG,
                               "failed to store request!");
                    return SEND_MMS_RESULTS.ERROR_INVALID_PARAMS;
                }

            }

            // nativeId stays 0 when the last segment of the URI is not numeric.
            long nativeId = 0;
            try {
                nativeId = Long.parseLong(uri.getLastPathSegment());

            } catch (NumberFormatException e) {
                ReportManagerAPI
                    .error(TAG,
                           "sendMmsInternal | unable to parse nativeId from uri=" + uri,
                           e);
            }

            // The link is stored before the push handler is called, so it already exists when
            // status callbacks look up the native id.
            mmsDatabase.storeNativeIdNetworkIdLink(String.valueOf(nativeId), networkId, false);

            try {
                mPushHandler.sendMms(sendReq, uri, recipients, networkId, slotId);
                processMmsStatusChange(networkId, null, 1);
            } catch (Exception e) {
                ReportManagerAPI
                    .error(TAG,
                           "sendMmsInternal"
                           + " | unable to send mms",
                           e);
                processMmsStatusChange(networkId, null, 4);
            }

        } catch (Exception e) {
            ReportManagerAPI
                .debug(TAG,
                       "Unable to start MMS Connectivity. Aborting MMS Transaction",
                       e
                      );
            return SEND_MMS_RESULTS.ERROR_CONNECTIVITY_ERROR;
        }
        return SEND_MMS_RESULTS.SUCCESS;
    }

    /**
     * Loads the stored PDU for the native id and asks the push handler to download from its
     * content location. It returns 1 when the PDU is not a notification or the download call
     * throws, 2 after deleting an expired notification, and 0 once the download has started.
     */
    private int retrieveMmsFromNotificationInd(final String nativeId, final String networkId, int slotId) {
        ReportManagerAPI
            .debug(TAG,
                   "retrieveMmsFromNotificationInd | nativeId="
                   + nativeId
                  );

        final GenericPdu pdu = mmsDatabase.retrieveMmsPdu(nativeId);

        final int messageType = pdu.getMessageType();
        if (messageType != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            ReportManagerAPI
                .error(TAG,
                       "retrieveMmsFromNotificationInd"
                       + " | not expected pdu type="
                       + messageType
                      );

            return 1;
        }

        final NotificationInd nInd = (NotificationInd) pdu;
        final Pair<Integer, Long> data = nInd.getExpiry();
        ReportManagerAPI
            .debug(TAG,
                   "retrieveMmsFromNotificationInd"
                   + " | expiry="
                   + String.valueOf(data.second)
                  );
        // Expiry is in seconds, and a value of 0 or less skips the check. Example: an expiry of
        // 1000 seconds becomes 1,000,000 ms, which is before the current time, so the row is
        // deleted and 2 is returned.
        long expiryTimeMillis = TimeUnit.SECONDS.toMillis(data.second);
        if (expiryTimeMillis > 0 && System.currentTimeMillis() > expiryTimeMillis) {
            // expired notification
            deleteMmsFromDatabase(nativeId);
            return 2;
        }

        // The URI points at the inbox row of the native id. The content location bytes become a
        // String using the platform default charset.
        Uri uri = Uri.parse(Telephony.Mms.Inbox.CONTENT_URI + "/" + nativeId);
        try {
            mPushHandler.downloadMms(uri, new String(nInd.getContentLocation()), networkId, slotId, true);
            return 0;
        } catch (Exception e) {
            ReportManagerAPI
                .error(TAG,
                       "retrieveMmsFromNotificationInd"
                       + " | unable to download mms",
                       e
                      );

            return 1;
        }
    }

    /**
     * Public entry to deleting a native row; an empty id is logged and ignored.
     */
    public void deleteMmsFromDatabase(String nativeId) {
        deleteMmsFromDatabaseInternal(nativeId);
    }

    /**
     * Runs under mMmsLock; the int result from MmsDatabase is only logged.
     */
    private void deleteMmsFromDatabaseInternal(String nativeId) {
        synchronized (mMmsLock) {
            ReportManagerAPI
                .info(TAG,
                      "deleteMmsFromDatabaseInternal"
                      + " | nativeId="
                      + nativeId
                     );

            if (!TextUtils.isEmpty(nativeId)) {
                int result = mmsDatabase.deleteMmsFromDatabaseInternal(nativeId);
                ReportManagerAPI
                    .debug(TAG,
                           "deleteMmsFromDatabaseInternal"
                           + " | success="
                           + result
                          );
            }
        }
    }

    /**
     * Same pattern as deleteMmsFromDatabaseInternal, but it calls the MmsDatabase content-delete
     * method. It is used after the agent has processed a pending message.
     */
    private void deleteMmsContentFromDatabaseInternal(String nativeId) {
        synchronized (mMmsLock) {
            ReportManagerAPI
                .info(TAG,
                      "deleteMmsContentFromDatabaseInternal"
                      + " | nativeId="
                      + nativeId
                     );

            if (!TextUtils.isEmpty(nativeId)) {
                int result = mmsDatabase.deleteMmsContentFromDatabaseInternal(nativeId);
                ReportManagerAPI
                    .debug(TAG,
                           "deleteMmsContentFromDatabaseInternal"
                           + " | success="
                           + result
                          );
            }
        }
    }

    /**
     * Replays every native id that MmsDatabase reports as sync pending, all under mMmsLock. Each
     * id reads one provider row, which is dispatched in priority order: headless text,
     * notification, delivery report, read report, any inbox row, then a sent request with an OK
     * response. Each branch needs its handler type registered, so a row whose type is not
     * registered is left as it is. A failure on one row is logged and the loop continues.
     */
    private void handleSyncPendingMms() {
        synchronized (mMmsLock) {
            ReportManagerAPI
                .info(TAG,
                      "handleSyncPendingMms"
                     );

            // Registration is read once, before the loop.
            final boolean isSendTextHandlerEnable = (mRegisteredHandlers.get(RegisterType.TEXT_SEND.mValue) > 0);

            final boolean isReceiveMediaHandlerEnable = (mRegisteredHandlers.get(RegisterType.MEDIA_RECEIVE.mValue) > 0);

            // load pending mms native ids
            final List<String> nativeIds = mmsDatabase.loadSyncPendingNativeIds();
            ReportManagerAPI
                .debug(TAG,
                       "handleSyncPendingMms | pending mms count="
                       + nativeIds.size()
                      );
            for (final String nativeId : nativeIds) {
                Cursor c = null;

                final Uri uri = Telephony.Mms.CONTENT_URI.buildUpon().appendPath(nativeId).build();
                String subIdColumn = mSqliteWrapper.translateSlotIdColumnName(mDeviceController.getMMSProvider().getSlotIdDBColumnName());
                // projection has length 1, but toArray allocates a larger array when the list
                // holds more items, so it does not limit the columns.
                String[] projection = new String[1];
                List<String> projectionList = new ArrayList<>();
                // The column order fixes the cursor indexes used below: 0 id, 1 message box, 2
                // date, 3 message type, 4 expiry, 5 read status, 6 response status, 7 status, 8
                // message id, 9 headless, and 10 the slot column when the provider has one.
                projectionList.add(Telephony.Mms._ID);
                projectionList.add(Telephony.Mms.MESSAGE_BOX);
                projectionList.add(Telephony.Mms.DATE);
                projectionList.add(Telephony.Mms.MESSAGE_TYPE);
                projectionList.add(Telephony.Mms.EXPIRY);
                projectionList.add(Telephony.Mms.READ_STATUS);
                projectionList.add(Telephony.Mms.RESPONSE_STATUS);
                projectionList.add(Telephony.Mms.STATUS);
                projectionList.add(Telephony.Mms.MESSAGE_ID);
                projectionList.add("headless");
                // The slot column is added last and only when the provider names one, so index 10
                // is read only when supportsSubId is true.
                boolean supportsSubId  = !TextUtils.isEmpty(subIdColumn);
                if (supportsSubId) {
                    projectionList.add(subIdColumn);
                }
                try {
                    c = mSqliteWrapper.query(mContext,
                                             mContext.getContentResolver(),
                                             uri,
                                             projectionList.toArray(projection),
                                             null,
                                             null,
                                             Telephony.Mms._ID + " ASC"
                                            );
                    // A row that is not found is skipped; continue still runs the finally block,
                    // which closes a non-null cursor.
                    if ((c == null) || !c.moveToFirst()) {
                        ReportManagerAPI
                            .warn(TAG,
                                  "handleSyncPendingMms | pending mms not found"
                                  + " | uri="
                                  + uri
                                 );
                        continue;
                    }

                    boolean handledSync = false;

                    final int type = c.getInt(3);
                    final int respNo = c.getInt(6);
                    final boolean isHeadless = c.getInt(9) == 1;
                    // Message box 1 is the inbox, so isIncoming marks received rows.
                    final boolean isIncoming = c.getInt(1) == 1;

                    // The slot stays -1 when the provider has no slot column or the value does not
                    // convert; the pending handlers then leave the record's slot unset.
                    int slotId = -1;
                    if (supportsSubId) {
                        Integer dbSlotId = mDeviceController.getMMSProvider().convertSlotIdFromDBValue(c.getString(10));
                        if (dbSlotId != null) {
                            slotId = dbSlotId;
                        }
                    }

                    // Branch order matters. A headless row goes to the chat path even if it would
                    // match a later type. A headless row without TEXT_SEND registered falls
                    // through to the later checks. The inbox branch only catches incoming rows
                    // that are not notifications, delivery reports or read reports.
                    if (isHeadless && isSendTextHandlerEnable) {
                        handleSyncPendingHeadlessMms(c);

                        handledSync = true;

                    } else if ((type == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) && isReceiveMediaHandlerEnable) {
                        handleSyncPendingNotificationIndMms(c, slotId);

                        handledSync = true;

                    } else if ((type == PduHeaders.MESSAGE_TYPE_DELIVERY_IND) && isReceiveMediaHandlerEnable) {
                        handleSyncPendingDeliveryIndMms(c);

                        handledSync = true;
                    } else if ((type == PduHeaders.MESSAGE_TYPE_READ_ORIG_IND) && isReceiveMediaHandlerEnable) {
                        handleSyncPendingReadOrigIndMms(c);

                        handledSync = true;
                    } else if (isIncoming && isReceiveMediaHandlerEnable) {
                        handleSyncPendingMms(c, type, slotId);

                        handledSync = true;
                    } else if ((type == PduHeaders.MESSAGE_TYPE_SEND_REQ) && (respNo == PduHeaders.RESPONSE_STATUS_OK)
                            && isReceiveMediaHandlerEnable) {
                        // A sent request with an OK response is reported as state 2 for its linked
                        // network id.
                        final String networkId = mmsDatabase.loadNetworkId(String.valueOf(nativeId));

                        // report the status of the mms previously stored in our database
                        processMmsStatusChange(networkId, null, 2);

                        handledSync = true;
                    }

                    // Only rows that were dispatched are relinked, with the false flag and the
                    // network id already linked to them.
                    if (handledSync) {
                        // save native id <-> network id link
                        mmsDatabase.storeNativeIdNetworkIdLink(nativeId, mmsDatabase.loadNetworkId(nativeId), false);
                    }
                } catch (Exception e) {
                    ReportManagerAPI
                        .error(TAG,
                               "handleSyncPendingMms"
                               + " | unable to sync pending mms"
                               + " | uri="
                               + uri,
                               e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
    }

    /**
     * Resends a stored headless request through the chat API as text/plain, using the first body
     * part as the text and the first To address as the destination. The finally block deletes the
     * row whenever its id was read, so it is not replayed. That includes the early return for an
     * empty To list and any failure.
     */
    private void handleSyncPendingHeadlessMms(Cursor c) {
        long nativeId = -1;

        try {
            nativeId = c.getLong(0);
            final Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, nativeId);
            final GenericPdu pdu = PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper).load(uri);

            if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_SEND_REQ) {
                final SendReq sendReq = (SendReq) pdu;

                // Only part 0 is sent; any further parts are ignored.
                final PduPart part = sendReq.getBody().getPart(0);
                final byte[] text = part.getData();

                final EncodedStringValue[] encodedTo = sendReq.getTo();
                if (encodedTo == null || encodedTo.length == 0) {
                    ReportManagerAPI
                        .warn(TAG,
                              "handleSyncPendingHeadlessMms | invalid to list from pdu");
                    return;
                }

                final String dest = encodedTo[0].getString();

                sendChatMessage(dest, text, new MediaType("text/plain"));

            } else {
                ReportManagerAPI
                    .warn(TAG,
                          "handleSyncPendingHeadlessMms"
                          + " | unexpected headless mms type"
                          + " | messageType="
                          + pdu.getMessageType()
                         );
            }

        } catch (Exception e) {
            ReportManagerAPI
                .error(TAG,
                       "handleSyncPendingHeadlessMms"
                       + " | unable to send mms",
                       e
                      );
        } finally {
            synchronized (mMmsLock) {
                // delete it from our database so we don't try syncing it again
                if (nativeId >= 0) {
                    deleteMmsFromDatabase(String.valueOf(nativeId));
                }
            }
        }
    }

    /**
     * Reports a pending notification to the agent as an unread incoming record with state 7. The
     * sender is normalized first, and a row without a sender is skipped before any file is
     * written.
     */
    private void handleSyncPendingNotificationIndMms(Cursor c, int slotId) throws Exception {
        final long nativeId = c.getLong(0);
        // The date column is in seconds; it is read as an int and converted to milliseconds when
        // the record is built.
        final long date = c.getInt(2);
        final String networkId = mmsDatabase.loadNetworkId(String.valueOf(nativeId));

        final Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, nativeId);
        final NotificationInd pdu = (NotificationInd) PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper).load(uri);

        normalizeNotificationIndAddress(pdu, slotId);

        final String from = Utils.getPduFrom(pdu);
        if (TextUtils.isEmpty(from)) {
            ReportManagerAPI
                .warn(TAG,
                      "handleSyncPendingNotificationIndMms"
                      + " | from not found for nativeId="
                      + nativeId
                     );
            return;
        }

        final String fileName = Utils.generateMmsName(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
        if (!MmsConverter.pduToFile(mContext,
                                    pdu,
                                    fileName,
                                    mSqliteWrapper
                                   )) {
            ReportManagerAPI
                .warn(TAG,
                      "handleSyncPendingNotificationIndMms"
                      + " | ignoring mms"
                      + " | unable to create .mms="
                      + fileName
                     );
        } else {
            final NativeMMS nativeMms = new NativeMMS();
            nativeMms.setNetworkId(networkId);
            nativeMms.setIncoming(true);
            nativeMms.setRead(false);
            nativeMms.setState(7);
            nativeMms.setTimestamp(date * 1000L);
            nativeMms.setNativeId(nativeId);
            nativeMms.setFilePath(fileName);
            nativeMms.setFileType("application/vnd.wap.mms-message");

            if (slotId > -1) {
                nativeMms.setSlotId(slotId);
            }

            // The literal insert-address-token is not passed on as the sender.
            if (!TextUtils.equals(from, "insert-address-token")) {
                nativeMms.setFrom(from);
            }

            ReportManagerAPI
                .debug(TAG,
                       "handleSyncPendingNotificationIndMms"
                       + " | nativeMms="
                       + nativeMms
                      );

            // With a null callback, nothing here deletes the row or its content after processing.
            JniXMSAgent.processMms(null, nativeMms);
        }
    }

    /**
     * Reports a pending non-notification row to the agent. An incoming row needs a sender and an
     * outgoing row needs recipients, or the row is skipped. The state is 4 when the response
     * status is at or above the permanent-failure code, and 2 otherwise. An OK response, any lower
     * code, and 0 when no response was stored all map to 2.
     */
    private void handleSyncPendingMms(Cursor c, final int type, int slotId) throws Exception {
        final boolean isIncoming = c.getInt(1) == 1;
        final boolean isRead = c.getInt(5) == PduHeaders.READ_STATUS_READ;
        final int respNo = c.getInt(6);
        final long nativeId = c.getLong(0);
        final long date = c.getInt(2);

        final Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, nativeId);
        final GenericPdu pdu = PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper).load(uri);

        final String networkId = mmsDatabase.loadNetworkId(String.valueOf(nativeId));

        final int state;

        if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
            normalizeRetrieveConfAddress((RetrieveConf) pdu, slotId);
        }

        String from = Utils.getPduFrom(pdu);
        ArrayList<String> recipients = Utils.getPduTo(pdu);

        if (isIncoming && TextUtils.isEmpty(from)) {
            ReportManagerAPI
                .warn(TAG,
                      "handleSyncPendingMms"
                      + " | from not found for nativeId="
                      + nativeId
                     );
            return;
        } else if (!isIncoming && recipients.isEmpty()) {
            ReportManagerAPI
                .warn(TAG,
                      "handleSyncPendingMms"
                      + " | recipients not found for nativeId="
                      + nativeId
                     );
            return;
        }

        final String fileName = Utils.generateMmsName(type);
        if (!MmsConverter.pduToFile(mContext,
                                    pdu,
                                    fileName,
                                    mSqliteWrapper
                                   )) {
            ReportManagerAPI
                .warn(TAG,
                      "handleSyncPendingMms"
                      + " | ignoring mms"
                      + " | unable to create .mms="
                      + fileName
                     );
        } else {
            if (respNo >= PduHeaders.RESPONSE_STATUS_ERROR_PERMANENT_FAILURE) {
                state = 4;
            } else {
                state = 2;
            }

            final NativeMMS nativeMms = new NativeMMS();
            nativeMms.setNetworkId(networkId);
            nativeMms.setRecipients(recipients);
            nativeMms.setIncoming(isIncoming);
            nativeMms.setRead(isRead);
            nativeMms.setState(state);
            nativeMms.setTimestamp(date * 1000L);
            nativeMms.setNativeId(nativeId);
            nativeMms.setFilePath(fileName);
            nativeMms.setFileType("application/vnd.wap.mms-message");

            if (slotId > -1) {
                nativeMms.setSlotId(slotId);
            }

            // An empty or placeholder sender is left unset on the record.
            if (!TextUtils.isEmpty(from) && !TextUtils.equals(from, "insert-address-token")) {
                nativeMms.setFrom(from);
            }

            final List<Long> nativeIds = new ArrayList<>();
            nativeIds.add(nativeId);
            final List<String> msgIds = mmsDatabase.getMmsMessageIds(nativeIds);

            if (!msgIds.isEmpty() && (msgIds.get(0) != null)) {
                nativeMms.setMessageId(msgIds.get(0));
            }

            ReportManagerAPI
                .debug(TAG,
                       "handleSyncPendingMms"
                       + " | nativeMms="
                       + nativeMms
                      );

            // Once the agent reports processed, only the content of the native row is deleted,
            // through deleteMmsContentFromDatabaseInternal; the row itself stays.
            JniXMSAgent.processMms(new JniXMSAgent.ProcessMMSDoneCallback() {
                @Override
                public void onProcessMMSDone(boolean processed) {
                    ReportManagerAPI
                        .debug(TAG,
                               "handleSyncPendingMms"
                               + " | delete MMS from temporary database"
                               + " | processed="
                               + processed
                               + "; nativeId="
                               + nativeId
                              );

                    if (processed) {
                        deleteMmsContentFromDatabaseInternal(String.valueOf(nativeId));
                    }
                }
            }, nativeMms);
        }
    }

    /**
     * Turns a pending read report into a status change on the original message. The report's
     * message id finds the parent row, and the parent's link gives the network id.
     * READ_STATUS_READ in the read-status column becomes state 6 and any other value 2, with the
     * report's sender passed as peer. A missing parent or link is only logged.
     */
    private void handleSyncPendingReadOrigIndMms(Cursor c) {
        String networkId = null;
        final int responseStatus = c.getInt(5);
        final long nativeId = c.getLong(0);
        final String messageId = c.getString(8);
        final String from = mmsDatabase.getMessageFromAddress(nativeId);

        long parentNativeId = mmsDatabase.findNativeIdByMessageId(messageId);
        if (parentNativeId > 0) {
            networkId =  mmsDatabase.loadNetworkId(String.valueOf(parentNativeId));
        }

        if (TextUtils.isEmpty(networkId)) {
            ReportManagerAPI
                .warn(TAG,
                      "handleSyncPendingReadOrigIndMms"
                      + " | networkId not found for nativeId="
                      + parentNativeId
                      + " | messageId="
                      + messageId
                     );
        } else {
            final int state;
            switch (responseStatus) {
                case PduHeaders.READ_STATUS_READ:
                    state = 6;
                    break;
                default:
                    state = 2;
                    break;
            }
            processMmsStatusChange(networkId, from, state);

        }

    }

    /**
     * Turns a pending delivery report into one status change per To address of the report row, all
     * on the parent's network id found through the message id. The state comes from
     * Utils.getMmsStateFromDeliveryInd applied to the status column; with no parent link, nothing
     * is reported.
     */
    private void handleSyncPendingDeliveryIndMms(Cursor c) {
        String networkId = null;
        final int status = c.getInt(7);
        final long nativeId = c.getLong(0);
        final String messageId = c.getString(8);

        long parentNativeId = mmsDatabase.findNativeIdByMessageId(messageId);
        final ArrayList<String> recipients = mmsDatabase.getMessageToAddresses(nativeId);
        if (parentNativeId > 0) {
            networkId =  mmsDatabase.loadNetworkId(String.valueOf(parentNativeId));
        }

        if (TextUtils.isEmpty(networkId)) {
            ReportManagerAPI
                .warn(TAG,
                      "handleSyncPendingDeliveryIndMms"
                      + " | networkId not found for nativeId="
                      + parentNativeId
                     );
        } else {
            final int state = Utils.getMmsStateFromDeliveryInd(status);
            for (final String recipient : recipients) {
                processMmsStatusChange(networkId, recipient, state);
            }
        }
    }

    /**
     * A null list is logged and dropped; any other list is stored under mMmsLock by
     * storeSyncedMessages.
     */
    public void handleSyncedMessages(ArrayList<NativeMMS> syncedMms) {
        if (null == syncedMms) {
            ReportManagerAPI
                .warn(TAG,
                      "handleSyncedMessages | invalid native mms list"
                     );
            return;
        }
        storeSyncedMessages(syncedMms);
    }

    /**
     * Writes synced messages into the native provider and links each new row to its network id. A
     * message is skipped when its state is 0, 1, 3 or 6, when it is incoming with state 2, when
     * its network id already has a native link, or when it has no PDU bytes. Example: an outgoing
     * message in state 2 with data and no link is stored in the sent folder.
     */
    private void storeSyncedMessages(ArrayList<NativeMMS> syncedMms) {
        synchronized (mMmsLock) {
            if ((null == syncedMms) || syncedMms.isEmpty()) {
                return;
            }

            for (final NativeMMS nativeMms : syncedMms) {
                int state = nativeMms.getState();

                if ((state == 0) ||
                        (state == 3) ||
                        (state == 1) ||
                        (state == 6) ||
                        (state == 2 && nativeMms.isIncoming())) {
                    continue;
                }

                String networkId = nativeMms.getNetworkId();
                // Checking the link first keeps a second sync of the same network id from
                // inserting another row.
                if (!TextUtils.isEmpty(mmsDatabase.loadNativeId(networkId))) {
                    continue;
                }

                final byte[] pduData = Utils.getPduFromNativeMms(nativeMms);
                if (pduData.length <= 0) {
                    continue;
                }

                try {
                    boolean isStored = false;
                    final Uri folder;
                    final PduPersister persister = PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper);
                    Uri resultUri = null;

                    // Incoming messages go to the inbox folder and outgoing ones to the sent
                    // folder; the record's slot id is passed to persist.
                    if (nativeMms.isIncoming()) {
                        folder = Telephony.Mms.Inbox.CONTENT_URI;
                    } else {
                        folder = Telephony.Mms.Sent.CONTENT_URI;
                    }

                    // With MMS file data, the parsed PDU keeps its body, but To and From are
                    // replaced with the record's values. Otherwise only outgoing messages are
                    // stored, as a SendReq rebuilt from the record's addressing; an incoming
                    // message of another file type is not stored.
                    if (TextUtils.equals("application/vnd.wap.mms-message", nativeMms.getFileType())) {
                        PduParser parser = new PduParser(pduData);
                        GenericPdu pdu = parser.parse();

                        Utils.setPduTo(pdu, nativeMms.getRecipients());
                        Utils.setPduFrom(pdu, nativeMms.getFrom());

                        resultUri = persister.persist(pdu, folder, nativeMms.getSlotId(), false, null);

                        isStored = true;

                    } else if (!nativeMms.isIncoming()) { // ->sending

                        SendReq sendReq = new SendReq();
                        Utils.setPduFrom(sendReq, nativeMms.getFrom());

                        // The array is sized to the recipient list, so toArray fills it in place.
                        String[] recipients = new String[nativeMms.getRecipients().size()];

                        String from = COMLibApp.comLibCoreInstance().apis().coreSettings().getStringValue(300,
                                                                                                          Integer.toString(nativeMms.getSlotId()));
                        Utils.setupSendReq(nativeMms.getNetworkId(), from, nativeMms.getRecipients().toArray(recipients), sendReq);

                        resultUri = persister.persist(sendReq, folder, nativeMms.getSlotId(), false, null);

                        // When the record has a message id, the stored row gets that id and its
                        // message type is changed to SEND_CONF.
                        if (!TextUtils.isEmpty(nativeMms.getMessageId())) {
                            ContentValues values = new ContentValues();
                            values.put(Telephony.Mms.MESSAGE_ID, nativeMms.getMessageId());
                            values.put(Telephony.Mms.MESSAGE_TYPE, PduHeaders.MESSAGE_TYPE_SEND_CONF);

                            mSqliteWrapper.update(mContext, mContext.getContentResolver(), resultUri, values, null, null);

                        }

                        isStored = true;
                    }

                    // The last segment of resultUri is the new row id, which is linked with the
                    // false flag.
                    if (isStored) {
                        mmsDatabase.storeNativeIdNetworkIdLink(resultUri.getLastPathSegment(), networkId, false);
                    }

                } catch (Exception e) {
                    // A message that fails is logged, and the loop goes on to the next one.
                    ReportManagerAPI
                        .error(TAG,
                               "storeSyncedMessage | error parsing pdu",
                               e);
                }
            }
        }
    }

    /**
     * Stores the mms configuration used to build the mmsc settings.
     */
    public synchronized void setMMSConfiguration(MmsHandlerConfig mmsHandlerConfig) {
        ReportManagerAPI
            .debug(TAG,
                   "setMMSConfiguration"
                   + " | config="
                   + mmsHandlerConfig
                  );
        mMmsHandlerConfig = mmsHandlerConfig;
    }

    /**
     * getMMSConfiguration
     * Helper to retrieve mmsHandlerConfig
     */
    public synchronized MmsHandlerConfig getMMSConfiguration() {
        return mMmsHandlerConfig;
    }

    /**
     * Adds one to the count of every type whose bit is set in registerTypes. For example, 12
     * (TEXT_RECEIVE | MEDIA_RECEIVE) raises those two counts and leaves the others unchanged.
     */
    private void addToHandlerList(final int registerTypes) {
        synchronized (mMmsLock) {
            for (RegisterType type : RegisterType.values()) {
                if ((type.mValue & registerTypes) != 0) {
                    int registerCount = mRegisteredHandlers.get(type.mValue);
                    mRegisteredHandlers.put(type.mValue, ++registerCount);
                }
            }
        }
    }

    /**
     * Removes one from each selected count and leaves counts at 0 unchanged, so an unregister
     * without a matching register cannot make a count negative.
     */
    private void removeFromHandlerList(final int registerTypes) {
        synchronized (mMmsLock) {
            for (RegisterType type : RegisterType.values()) {
                if ((type.mValue & registerTypes) != 0) {
                    int registerCount = mRegisteredHandlers.get(type.mValue);
                    if (registerCount != 0) {
                        mRegisteredHandlers.put(type.mValue, --registerCount);
                    }
                }
            }
        }
    }

    /**
     * Builds the peer URI from dest, converts it to the MMS schema and hands the bytes to the chat
     * API; the callback only logs the sent message id. Exceptions thrown while building or sending
     * propagate to the caller.
     */
    private void sendChatMessage(String dest, byte[] data, MediaType mediaType) throws Exception {
        URI peer = COMLibApp.uri().builder(dest).build();
        peer = COMLibApp.uri().utils().convertURI(peer, URI.Schema.SCHEMA_MMS);

        COMLibApp.comLibInstance().apis().chat().sendMessage(new ChatAPI.SendMessageCallback() {
            @Override
            public void onMessageSent(ChatMessage chatMessage) {
                ReportManagerAPI
                    .info(TAG,
                          "sendChatMessage | onMessageSent"
                          + " | id="
                          + chatMessage.getId()
                         );
            }
        }, peer, data, mediaType);
    }

    /**
     * Replaces any To or From address the agent rejects for this slot with a fixed anonymous
     * address; valid addresses are kept as the same objects. Null entries in the To array stay
     * null in the copy. A null or empty To array and a null From are left as they are.
     */
    private void normalizeRetrieveConfAddress(RetrieveConf retrieveConf, int slotId) {
        //Normalize RetrieveConf's To field
        EncodedStringValue[] tos = retrieveConf.getTo();
        if (tos != null && tos.length > 0) {
            EncodedStringValue tmpTos[] = new EncodedStringValue[tos.length];
            for (int i = 0; i < tos.length; i++) {
                EncodedStringValue to = tos[i];
                if (to != null) {
                    if (JniXMSAgent.isValidMmsAddress(to.getString(), slotId)) {
                        tmpTos[i] = to;
                    } else {
                        ReportManagerAPI
                            .warn(TAG,
                                  "Invalid To detected in RetrieveConf, replace with anonymous"
                                 );
                        tmpTos[i] = new EncodedStringValue("anonymous@anonymous.invalid");
                    }
                }
            }
            retrieveConf.setTo(tmpTos);
        }

        EncodedStringValue from = retrieveConf.getFrom();
        if (from != null) {
            EncodedStringValue tmpFrom;
            if (JniXMSAgent.isValidMmsAddress(from.getString(), slotId)) {
                tmpFrom = from;
            } else {
                ReportManagerAPI
                    .warn(TAG,
                          "Invalid From detected in RetrieveConf, replace with anonymous"
                         );
                tmpFrom = new EncodedStringValue("anonymous@anonymous.invalid");
            }
            retrieveConf.setFrom(tmpFrom);
        }
    }

    /**
     * Applies the same check as normalizeRetrieveConfAddress to the single From address of a
     * notification; a null From is left as it is.
     */
    private void normalizeNotificationIndAddress(NotificationInd nInd, int slotId) {
        //Normalize NotificationInd's From field
        EncodedStringValue from = nInd.getFrom();
        if (from != null) {
            EncodedStringValue tmpFrom;
            if (JniXMSAgent.isValidMmsAddress(from.getString(), slotId)) {
                tmpFrom = from;
            } else {
                ReportManagerAPI
                    .warn(TAG,
                          "Invalid from detected in NotificationInd, replace with anonymous"
                         );
                tmpFrom = new EncodedStringValue("anonymous@anonymous.invalid");
            }
            nInd.setFrom(tmpFrom);
        }
    }

    /**
     * Result of the send methods; SUCCESS means the request was stored or handed off, not that it
     * was delivered.
     */
    public enum SEND_MMS_RESULTS {
        SUCCESS,
                ERROR_CONNECTIVITY_ERROR,
                ERROR_INVALID_PARAMS,
                ERROR_FILE_NOT_FOUND,
                ERROR_FILE_TOO_BIG,
                ERROR_FILE_NOT_MATCH_MEDIA_TYPE,
                ERROR_CANNOT_RESIZE_FILE,
                ERROR_NOT_DEFAULT_APP
    }

    /**
     * Each value is a distinct bit, so callers can combine types in one int mask. mValue is both
     * the mask bit and the key in mRegisteredHandlers.
     */
    private enum RegisterType {
        TEXT_SEND(1),
        MEDIA_SEND(2),
        TEXT_RECEIVE(4),
        MEDIA_RECEIVE(8);

        public int mValue;

        RegisterType(int value) {
            mValue = value;
        }
    }
}
