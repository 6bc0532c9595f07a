/*
 * Queues MMS work intents, gates the ones that need an MMS data connection on one SIM slot at a
 * time with a shared reference count, and runs them as JobIntentService work. postWork adds a
 * PendingTransaction to a static queue from a background task, and postNextPending drains that
 * queue, starting connectivity for each transaction request and stopping at the first one that
 * cannot get a connection. onHandleWork does one of three things: scans the database for pending
 * messages (no extras), runs a queued transaction request, or wraps raw extras into a bundle and
 * reposts them as a request. Finished transactions call update, which broadcasts the result
 * locally, and decrementNetworkCount releases the connection after each request. A connectivity
 * receiver drains the queue again on network changes and is unregistered once the queue is empty.
 */
package com.dortatra.wcl.sdk.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.MmsConfig;
import com.dortatra.wcl.sdk.mms.MmsDatabase;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.mms.util.RateController;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sync.live.mms.WclMmsContentAuthorityTranslator;
import com.dortatra.wcl.sync.live.mms.WclMmsContentSubIdColumnTranslator;
import com.dortatra.wcl.util.KitKatHelper;
import com.dortatra.wcl.util.ObjectPrinter;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.database.sqlite.SqliteWrapper;
import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.PduPersister;

/**
 * <p>
 * This class encapsulates the transaction service which is responsible for processing outgoing and incoming MMS messages.
 * </p>
 *
 * @see MmsSystemEventReceiver
 * @see RetryScheduler
 */
public class TransactionService extends JobIntentService implements Observer {
  private static final String TAG = "COMLib.Sync.Live.TransactionService";
  private static final boolean DEBUG = true;
  /**
   * Extra keys put on the TRANSACTION_COMPLETED broadcasts by update and sendNotification; SLOTID
   * is also read from work intents in postNextPending and onHandleWork.
   */
  public static final String STATE = "state";
  public static final String LOCALID = "localId";
  public static final String SLOTID = "slotId";
  public static final String TYPE = "type";
  public static final String STATE_URI = "uri";
  public static final String MANUAL_DOWNLOAD = "manualDownload";
  public static final String SERVER_TIMESTAMP = "historyTimestamp";
  public static final String XMMS_STATUS = "xMmsStatus";
  /**
   * Slot whose MMS connection is currently held; it only matters while sActiveNetworkCount is
   * above zero, and it is read and written under the sPendingQueue lock.
   */
  private static int sActiveSlotId = 0;
  /**
   * Count of transaction requests that have started connectivity and not yet released it;
   * postNextPending adds one per request and decrementNetworkCount removes one, ending
   * connectivity when the last holder finishes.
   */
  private static int sActiveNetworkCount = 0;

  private final MmsModule mMmsModule;
  private final DeviceController mDeviceController;
  private final ISqliteWrapper mSqliteWrapper;
  private final MmsDatabase mMmsDatabase;
  /**
   * Static FIFO of work waiting to be handed to enqueueWork; its monitor also guards sActiveSlotId
   * and sActiveNetworkCount, so the slot check and the count change happen together.
   */
  private static final Queue<PendingTransaction> sPendingQueue = new LinkedList<>();
  /**
   * Action of a ready transaction request; PendingTransaction treats only this action as needing
   * connectivity, and onHandleWork routes it to handleTransactionRequest.
   */
  private static final String EVENT_TRANSACTION_REQUEST = "com.dortatra.wcl.sdk.mms.EVENT_TRANSACTION_REQUEST";

  /**
   * Every enqueueWork call passes this same job id, as JobIntentService expects for a single
   * service class.
   */
  private static final int TRANSACTION_JOB_ID = 666;

  /**
   * Receives the TOAST_* codes sent by onNetworkUnavailable; ToastHandler turns each code into an
   * error key.
   */
  private final Handler mToastHandler;
  private static final int TOAST_NONE = -1;
  private static final int TOAST_MSG_QUEUED = 1;
  private static final int TOAST_DOWNLOAD_LATER = 2;


  /**
   * Constructor. Initialize all members.
   */
  public TransactionService() {
    ReportManagerAPI.trace(TAG, "init transactionservice");
    mToastHandler = new ToastHandler();
    mMmsModule = PlatformService.getInstance().mmsModule();
    mDeviceController = PlatformService.getInstance().deviceController();
    // One wrapper instance is shared by MmsDatabase, the persister and every transaction built by
    // this service, so they all use the same authority and sub-id column translators.
    mSqliteWrapper = new SqliteWrapper(
        new WclMmsContentAuthorityTranslator(),
        new WclMmsContentSubIdColumnTranslator());
    mMmsDatabase = new MmsDatabase(COMLibApp.getContext(), mDeviceController, mSqliteWrapper);
  }

  /**
   * Posts an empty work intent, which makes the service process the pending messages.
   *
   * @param context host
   */
  public static void postWork(Context context) {
    // An intent with no action and no extras reaches the getExtras() == null branch of
    // onHandleWork, which scans the pending-message table.
    postWork(context, new Intent());
  }

  /**
   * Start a *TransactionService*.
   *
   * @param context host
   * @param work    msg
   */
  public static void postWork(final Context context, final Intent work) {
    // Queueing and draining run on a background thread, so the caller returns at once; a request
    // that cannot start stays queued for a later drain.
    AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        // Whether this work waits for connectivity is decided here, from the intent's action.
        PendingTransaction pendingTransaction = new PendingTransaction(work);
        sPendingQueue.add(pendingTransaction);
        // Drains immediately; if the head cannot start, it waits until ConnectivityReceiver or the
        // next postWork call triggers another drain.
        postNextPending(context);
        return null;
      }
    };
    aTask.execute();
  }

  /**
   * Enqueues pending work until a transaction needs a connection that cannot be started now.
   *
   * @param context context
   */
  private static void postNextPending(Context context) {
    synchronized (sPendingQueue) {
      // An empty queue means nothing is waiting for a network change, so the receiver is released.
      if (!sPendingQueue.isEmpty()) {
        while (!sPendingQueue.isEmpty()) {
          // peek rather than poll: every break below leaves this item at the head to be retried.
          PendingTransaction nextTransaction = sPendingQueue.peek();
          if (DEBUG) {
            ReportManagerAPI.trace(TAG, "postNextPending | work=" + ObjectPrinter.toString(nextTransaction.intent) + " | sActiveSlotId=" + sActiveSlotId + " | sActiveNetworkCount=" + sActiveNetworkCount
                + " | sPendingQueue=" + sPendingQueue.size());
          }

          if (nextTransaction.needsConnectivity) {
            // Check if conn allows for message to be processed
            try {
              int slotId;
              // A request without a slot extra is treated as slot 0.
              if ((slotId = nextTransaction.intent.getIntExtra(SLOTID, -1)) == -1) {
                ReportManagerAPI.warn(TAG, "postNextPending | invalid slot detected, fallback to slot 0");
                slotId = 0;
              }

              // Only one slot holds a connection at a time. With sActiveSlotId 0 and a count of 2,
              // a request for slot 1 stops the drain, while another request for slot 0 proceeds
              // and raises the count to 3.
              if (sActiveSlotId != slotId && sActiveNetworkCount > 0) {
                break;
              }

              // The receiver is registered before connectivity is started, so a later network
              // change drains again if startConnectivity returns a non-zero status.
              ConnectivityReceiver.registerConnectivityReceiver();

              DeviceController deviceController = PlatformService.getInstance().deviceController();
              // Any non-zero status leaves the request queued and ends this drain.
              int status = deviceController.getMMSManager().startConnectivity(slotId);
              if (status != 0) {
                break;
              }

              // Records the slot and takes a reference, which decrementNetworkCount releases after
              // onHandleWork has handled this request.
              sActiveSlotId = slotId;
              ++sActiveNetworkCount;

            }
            catch (Exception e) {
              ReportManagerAPI.error(TAG, "postNextPending | cannot check mms connectivity", e);
              // A failure while checking connectivity also leaves the head queued.
              break;
            }
          }
          else {
            // Work that needs no connection is removed and enqueued at once, and the loop goes on
            // to the next item.
            sPendingQueue.poll();
            enqueueWork(context, TransactionService.class, TRANSACTION_JOB_ID, nextTransaction.intent);
            continue;
          }
          // Removes the head that was peeked, now that its connection has been counted.
          sPendingQueue.poll();
          ReportManagerAPI.info(TAG, "postNextPending | postWork | work=" + ObjectPrinter.toString(nextTransaction.intent));
          enqueueWork(context, TransactionService.class, TRANSACTION_JOB_ID, nextTransaction.intent);
        }
      }
      else {
        ConnectivityReceiver.unregisterConnectivityReceiver();
      }
    }
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connMgr == null) {
      ReportManagerAPI.warn(TAG, "onHandleWork | unable to load ConnectivityManager");
      return;
    }

    boolean isDefaultApp = KitKatHelper.isDefaultSmsApp(getApplicationContext());
    // The work is dropped here, but a transaction request still releases its network count before
    // returning.
    if (!isDefaultApp) {
      ReportManagerAPI.warn(TAG, "onHandleWork | not default sms app");
      if (EVENT_TRANSACTION_REQUEST.equals(intent.getAction())) {
        decrementNetworkCount();
      }
      return;
    }

    boolean networkAvailable;
    // Config type 1 treats the network as available without asking; any other type requires an
    // available TYPE_MOBILE_MMS network.
    switch (MmsConfig.getMmsConfigType()) {
      case 1:
        networkAvailable = true;
        break;
      default:
        final NetworkInfo ni = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
        networkAvailable = (ni != null && ni.isAvailable());
        break;
    }

    if (intent.getExtras() == null) {
      // No extras: load the pending message list from the database and process it.
      if (!handlePendingOperations(networkAvailable)) {
        // Nothing was posted and nothing is waiting, so there is no reason to keep listening for
        // connectivity.
        synchronized (sPendingQueue) {
          if (sPendingQueue.isEmpty()) {
            ConnectivityReceiver.unregisterConnectivityReceiver();
          }
        }
      }
    }
    else if (EVENT_TRANSACTION_REQUEST.equals(intent.getAction())) {
      // handleTransactionRequest catches its own exceptions, so the decrement below runs for every
      // request that gets here and pairs with the increment made in postNextPending.
      handleTransactionRequest(intent);
      synchronized (sPendingQueue) {
        if (DEBUG) {
          ReportManagerAPI.trace(TAG, "onHandleWork | ending EVENT_TRANSACTION_REQUEST | sActiveNetworkCount=" + sActiveNetworkCount);
        }
      }
      decrementNetworkCount(); // mark connection process is done
    }
    else {
      // Post the new transaction request to the processing service.
      Intent i = new Intent(EVENT_TRANSACTION_REQUEST);
      // Raw extras become a TransactionBundle; the slot is copied separately because
      // postNextPending reads SLOTID from the intent, not from the bundle.
      TransactionBundle bundle = new TransactionBundle(intent.getExtras());
      i.putExtra("bundleData", bundle);
      i.putExtra(SLOTID, intent.getIntExtra(SLOTID, -1));
      // Reposting sends the request through the queue and its connectivity gate; this branch takes
      // no network count itself.
      postWork(getApplicationContext(), i);
    }
  }

  /**
   * Builds a transaction of the bundle's type, validates it, then attaches and processes it.
   * Whenever the transaction ends up null, because creation failed, validation failed, the type
   * was unknown or an exception was thrown, the finally block reports a status change for the
   * local id.
   */
  private void handleTransactionRequest(Intent intent) {
    Transaction transaction = null;
    TransactionBundle bundle;
    int transactionType = -1;
    String contentUri = null;
    String localId = null;

    try {
      // If the extra is absent, the call on the next line throws, the catch block runs with
      // localId still null, and no status change is reported.
      bundle = intent.getParcelableExtra("bundleData");
      localId = bundle.getLocalId();
      if (DEBUG) {
        ReportManagerAPI.trace(TAG, "handleTransactionRequest | mmscUrl=" + bundle.getMmscUrl() + " | proxyPort=" + bundle.getProxyAddress());
      }

      // Create appropriate transaction
      String mmsc = bundle.getMmscUrl();
      TransactionSettings transactionSettings;
      // An MMSC URL carried in the bundle is used with its proxy; otherwise settings are loaded
      // for the bundle's slot through the MMS module.
      if (mmsc != null) {
        transactionSettings = new TransactionSettings(mmsc, bundle.getProxyAddress(), bundle.getProxyPort());
      }
      else {
        transactionSettings = new TransactionSettings(this, mMmsModule, null, bundle.getSlotId());
      }

      transactionType = bundle.getTransactionType();
      if (DEBUG) {
        ReportManagerAPI.trace(TAG, "handleTransactionRequest | transactionType=" + decodeTransactionType(transactionType));
      }

      // The type codes here match decodeTransactionType and getTransactionType: 0 retrieve, 1
      // send, 2 read report, 3 notify response, 4 acknowledge.
      switch (transactionType) {
        case 1: // send
          contentUri = bundle.getUri();
          if (DEBUG) {
            ReportManagerAPI.debug(TAG, "creating SEND_TRANSACTION transaction with uri=" + contentUri);
          }
          transaction = new SendTransaction(this, mDeviceController, mSqliteWrapper, transactionSettings, bundle.getUri(),
                                            bundle.getSlotId());
          break;

        case 0: // retrieve
          contentUri = bundle.getUri();
          if (DEBUG) {
            ReportManagerAPI.debug(TAG, "creating RETRIEVE_TRANSACTION transaction with uri=" + contentUri);
          }
          transaction = new RetrieveTransaction(this, mMmsModule, mDeviceController, mSqliteWrapper, transactionSettings, bundle.getUri(), bundle.getSlotId(), bundle.isManualDownload(false));
          transaction.setLocalId(bundle.getLocalId());
          break;

        case 2: // read report
          contentUri = bundle.getUri();
          if (DEBUG) {
            ReportManagerAPI.debug(TAG, "creating READREC_TRANSACTION transaction with uri=" + contentUri);
          }
          transaction = new ReadRecTransaction(this, mDeviceController, mSqliteWrapper, transactionSettings, bundle.getUri(),
                                               bundle.getSlotId());
          break;

        case 3: // notify response
          contentUri = bundle.getUri();
          int slotId = bundle.getSlotId();
          int status = bundle.getRetrieveStatus(131);
          if (DEBUG) {
            ReportManagerAPI.debug(TAG, "creating NOTIFYRESPIND_TRANSACTION transaction with uri=" + contentUri + " | status=" + status + " | slotId=" + slotId);
          }

          // Without a content URI no transaction is created, which leads to a failure status in
          // the finally block.
          if (contentUri != null) {
            transaction = new DeliveryNotificationTransaction(this, mMmsModule, mDeviceController, mSqliteWrapper, transactionSettings, contentUri, slotId, status);
          }
          break;

        case 4: // acknowledge
          contentUri = bundle.getUri();
          slotId = bundle.getSlotId();
          if (DEBUG) {
            ReportManagerAPI.debug(TAG, "creating ACKNOWLEDGEIND_TRANSACTION transaction with uri=" + contentUri + " | slotId=" + slotId);
          }

          if (contentUri != null) {
            transaction = new AcknowledgeNotificationTransaction(this, mMmsModule, mDeviceController, mSqliteWrapper, transactionSettings, contentUri, slotId);
          }
          break;

          // The return still runs the finally block, so an unknown type also reports a status
          // change when a local id is present.
          default:
            ReportManagerAPI.warn(TAG, "invalid transaction type | transactionType=" + transactionType);
            return;
      }

      // Process the transaction
      if (DEBUG) {
        ReportManagerAPI.debug(TAG, "creating transaction=" + decodeTransactionType(transactionType) + " | localId=" + bundle.getLocalId());
      }

      if (transaction != null) {
        // The local id is set for every type, so update and sendNotification can put it on their
        // broadcasts.
        transaction.setLocalId(bundle.getLocalId());
        if (transaction.isValid()) {
          if (DEBUG) {
            ReportManagerAPI.debug(TAG, "handleTransactionRequest | transaction=" + transaction + " | sActiveSlotId=" + sActiveSlotId + " | slotId=" + transaction.getSlotId());
          }

          // Attaching before process registers this service to receive update when the transaction
          // completes.
          transaction.attach(this);
          transaction.process();
        }
        else {
          // A transaction that fails validation is released and set to null, so it is reported as
          // failed below.
          transaction.release(this);
          transaction = null;
        }
      }
      else {
        ReportManagerAPI.error(TAG, "handleTransactionRequest | unable to create requested transaction");
      }
    }
    catch (Exception e) {
      ReportManagerAPI.warn(TAG, "Exception occurred while handling message", e);
      try {
        // Detaching stops a transaction that threw from later calling update on this service.
        if (transaction != null) {
          transaction.detach(this);
          transaction = null;
        }
      }
      catch (Throwable t) {
        ReportManagerAPI.error(TAG, "Unexpected Throwable.", t);
        transaction = null;
      }
    }
    finally {
      if (transaction == null) {
        ReportManagerAPI.trace(TAG, "Transaction was null. Stopping self");

        // If creating or validating the transaction failed, update the message state.
        if (!TextUtils.isEmpty(localId)) {
          // A failed send reports status 4, and every other type reports status 7.
          mMmsModule.processMmsStatusChange(localId, null, (transactionType == 1) ? 4 : 7);
        }
      }
    }
  }

  /**
   * Reads the messages due by the current time from the pending table and posts one transaction
   * request per eligible row. It returns true only if at least one request was posted, and false
   * when there are no rows, when the network is unavailable, or when every row is skipped.
   */
  private boolean handlePendingOperations(boolean networkAvailable) {
    boolean messagesQueued = false;
    PduPersister persister =
        PduPersister.getPduPersister(this, mDeviceController, mSqliteWrapper);
    long defaultRetryDate = System.currentTimeMillis();
    Cursor cursor = persister.getPendingMessages(defaultRetryDate);
    try {
      if (cursor == null || cursor.getCount() == 0) {
        if (DEBUG) {
          ReportManagerAPI.trace(TAG, "handlePendingOperations | no pending messages");
        }
        // With nothing pending, the retry alarm is set again and connection-state listening stops.
        RetryScheduler.setRetryAlarm(this, mDeviceController, mSqliteWrapper);
        MmsSystemEventReceiver.unRegisterForConnectionStateChanges();
        return false;
      }

      int count = cursor.getCount();
      ReportManagerAPI.trace(TAG, "handlePendingOperations | process pending messages | count=" + count);

      int columnIndexOfId = cursor.getColumnIndexOrThrow("_id");
      int columnIndexOfMsgId = cursor.getColumnIndexOrThrow("msg_id");
      int columnIndexOfMsgType = cursor.getColumnIndexOrThrow("msg_type");

      // Registers so that a change in connection state can start another pass later.
      if (!networkAvailable) {
        ReportManagerAPI.trace(TAG, "handlePendingOperations | register for conn state changes");
        MmsSystemEventReceiver.registerForConnectionStateChanges();
      }

      while (cursor.moveToNext()) {
        long msgID = cursor.getLong(columnIndexOfId);
        int msgType = cursor.getInt(columnIndexOfMsgType);
        int transactionType = getTransactionType(msgType);
        long id = cursor.getLong(columnIndexOfMsgId);

        // Only the first row's type decides the toast; the scan stops there, no row is marked, and
        // the finally block closes the cursor.
        if (!networkAvailable) {
          ReportManagerAPI.warn(TAG, "handlePendingOperations | network unavailable");
          onNetworkUnavailable(transactionType);
          return false;
        }

        if (DEBUG) {
          ReportManagerAPI.info(TAG, "handlePendingOperations | transactionType=" + decodeTransactionType(transactionType) + " | pendingId=" + msgID + " | nativeId=" + id);
        }

        // Unknown types are skipped. A retrieve row needs an err_type from 0 to 9 and is posted if
        // that value is non-zero or auto-accept allows it: err_type 3 is posted, err_type 0 with
        // auto-accept off is skipped, and err_type 10 is skipped.
        switch (transactionType) {
          case -1:
            // Unknown message type
            continue;
          case 0: // retrieve
            int error = cursor.getInt(cursor.getColumnIndexOrThrow("err_type"));
            if (!isTransientFailure(error)) {
              ReportManagerAPI.trace(TAG, "handlePendingOperations | is not transient failure | failureType=" + error);
              continue;
            }

            long autoAcceptMmsDate = mMmsDatabase.getAutoAcceptMmsDateMillis(id);
            boolean canBeAutoAccepted = mMmsModule.canAutoAccept(autoAcceptMmsDate);
            if (error != 0 || canBeAutoAccepted) {
              // Deal with transient error. Allow it to fall through
              if (DEBUG) {
                ReportManagerAPI.trace(TAG, "handlePendingOperations | failureType=" + error + " | canAutoAccept=" + canBeAutoAccepted);
              }
            }
            else {
              if (DEBUG) {
                ReportManagerAPI.trace(TAG, "handlePendingOperations | auto retrieve disabled");
              }
              continue;
            }
          // A retrieve row that passed its checks falls through to here, like send and read-report
          // rows.
          case 1: // send
          case 2: // read report
            // Fall through
            default:
              break;

        }

        // The message URI is built from msg_id, while _id identifies the pending row.
        Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id);

        String networkId = mMmsDatabase.loadNetworkId(String.valueOf(id));
        // Rows without a network id are skipped without being marked, so they stay pending.
        if (TextUtils.isEmpty(networkId)) {
          ReportManagerAPI.trace(TAG, "handlePendingOperations | db link not available | uri=" + uri + " | pendingId=" + msgID);
          continue;
        }

        int slotId = mMmsDatabase.retrieveSlotId(id);
        ReportManagerAPI.trace(TAG, "handlePendingOperations | localId=" + networkId + " | uri=" + uri + " | pendingId=" + msgID + " | slotId=" + slotId);
        TransactionBundle trBundle = new TransactionBundle(transactionType, uri.toString(), networkId, slotId);

        // Each row is marked as processing before its request is queued, and only then is
        // messagesQueued set.
        PduPersister.getPduPersister(this, mDeviceController, mSqliteWrapper).markProcessing(msgID, 86520000L);
        messagesQueued = true;

        // Process message now
        Intent i = new Intent(EVENT_TRANSACTION_REQUEST);
        i.putExtra("bundleData", trBundle);
        i.putExtra(SLOTID, slotId);
        postWork(getApplicationContext(), i);
      }
    }
    finally {
      if (null != cursor) {
        cursor.close();
      }
    }
    return messagesQueued;
  }

  /**
   * The range is inclusive at 0 and exclusive at 10: 0 and 9 are transient, while -1 and 10 are
   * not.
   */
  private static boolean isTransientFailure(int type) {
    return type < 10 && type >= 0;
  }

  /**
   * Maps a PDU message type to this service's transaction type code; -1 means unknown, and
   * handlePendingOperations skips such rows.
   */
  private int getTransactionType(int msgType) {
    switch (msgType) {
      case 130: // m-notification-ind
        return 0;
      case 135: // m-read-rec-ind
        return 2;

      case 128: // m-send-req
        return 1;

      default:
        ReportManagerAPI.warn(TAG, "getTransactionType | unknown message type: " + msgType);
        return -1;

    }
  }

  /**
   * Only retrieve (download later) and send (message queued) produce a toast; other types show
   * nothing.
   */
  private void onNetworkUnavailable(int transactionType) {
    if (DEBUG) {
      ReportManagerAPI.trace(TAG, "onNetworkUnavailable | transactionType=" + decodeTransactionType(transactionType));
    }

    int toastType = TOAST_NONE;
    if (transactionType == 0) {
      toastType = TOAST_DOWNLOAD_LATER;
    }
    else if (transactionType == 1) {
      toastType = TOAST_MSG_QUEUED;
    }

    if (toastType != TOAST_NONE) {
      mToastHandler.sendEmptyMessage(toastType);
    }
  }

  /**
   * Called by a transaction when it completes; broadcasts the result and detaches this service from it.
   *
   * @param observable transaction
   */
  @Override
  public void update(Observable observable) {
    // The observable is cast directly, so only Transaction instances are expected to notify this
    // observer.
    Transaction transaction = (Transaction) observable;
    try {

      synchronized (sPendingQueue) {
        if (DEBUG) {
          ReportManagerAPI.trace(TAG, "update | ending transaction | transaction=" + transaction + " | sActiveNetworkCount=" + sActiveNetworkCount);
        }
      }

      Intent intent = new Intent(COMLibApp.getContext(), PushReceiver.class);
      intent.setAction("com.dortatra.wcl.sdk.mms.TRANSACTION_COMPLETED");
      intent.putExtra(TYPE, transaction.getType());
      intent.putExtra(SLOTID, transaction.getSlotId());
      intent.putExtra(LOCALID, transaction.getLocalId());

      TransactionState state = transaction.getState();
      int result = state.getState();
      intent.putExtra(STATE, result);
      intent.putExtra(STATE_URI, state.getContentUri());
      intent.putExtra(MANUAL_DOWNLOAD, state.isManualDownload());
      intent.putExtra(SERVER_TIMESTAMP, state.getHistoryTimestamp());
      intent.putExtra(XMMS_STATUS, state.getXMmsStatus());

      if (DEBUG) {
        ReportManagerAPI.trace(TAG, "update | transaction complete | type=" + transaction.getType() + " | state=" + result + " | localId=" + transaction.getLocalId());
      }

      // Update rate controller after a successful send
      if (result == TransactionState.SUCCESS && transaction.getType() == 1) {
        RateController.getInstance().update();
      }

      // Notify PushReceiver that the MMS was sent/downloaded
      if (result != TransactionState.FAILED ||
          (transaction.getType() == 3) ||
          (transaction.getType() == 4) ||
          (transaction.getType() == 0)) {

        if (DEBUG) {
          ReportManagerAPI.trace(TAG, "update | broadcast transaction | result=" + result);
        }

        LocalBroadcastManager.getInstance(COMLibApp.getContext()).sendBroadcast(intent);
      }

    }
    finally {
      // The detach and the unregistering run even if building or sending the broadcast throws.
      transaction.detach(this);
      MmsSystemEventReceiver.unRegisterForConnectionStateChanges();
    }
  }

  /**
   * Broadcasts the result of a transaction to PushReceiver.
   *
   * @param ctx         context
   * @param transaction transaction
   * @param result      result
   */
  public static void sendNotification(Context ctx, Transaction transaction,
                                      int result) {
    // Sends a shorter broadcast than update: it uses the result passed in rather than the state's
    // result, and it carries no manual-download, timestamp or X-Mms-Status extras.
    TransactionState state = transaction.getState();
    Intent intent = new Intent(ctx, PushReceiver.class);
    intent.setAction("com.dortatra.wcl.sdk.mms.TRANSACTION_COMPLETED");
    intent.putExtra(STATE, result);
    intent.putExtra(TYPE, transaction.getType());
    intent.putExtra(LOCALID, transaction.getLocalId());
    intent.putExtra(SLOTID, transaction.getSlotId());
    intent.putExtra(STATE_URI, state.getContentUri());

    if (DEBUG) {
      ReportManagerAPI.trace(TAG, "sendNotification | transaction complete | localId=" + transaction.getLocalId() + " | state=" + result + " | slotId=" + transaction.getSlotId());
    }
    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
  }

  /**
   * Decrement the reference count for the network.
   */
  protected void decrementNetworkCount() {
    // Connectivity ends only when this caller is the last holder, and the count drops even if
    // endConnectivity throws. With a count of 2 the connection stays up and the count becomes 1;
    // with a count of 1 the connection for sActiveSlotId ends and the count becomes 0.
    synchronized (sPendingQueue) {
      try {
        if (sActiveNetworkCount <= 1) {
          mDeviceController.getMMSManager().endConnectivity(sActiveSlotId);
        }
      }
      catch (Exception e) {
        ReportManagerAPI.error(TAG, "decrementNetworkCount | " + e.getMessage(), e);
      }
      finally {
        --sActiveNetworkCount;
      }

      if (DEBUG) {
        ReportManagerAPI.info(TAG, "decrementNetworkCount | sActiveSlotId=" + sActiveSlotId + " | sActiveNetworkCount=" + sActiveNetworkCount);
      }
    }
  }

  /**
   * Gets human readable transaction type as string.
   *
   * @param transactionType The transaction type.
   * @return The string representation of the transaction type.
   */
  private static String decodeTransactionType(int transactionType) {
    // Used only in log messages; any code outside 0 to 4 gives the invalid label.
    return transactionType == 0 ? "RETRIEVE_TRANSACTION" :
           transactionType == 1 ? "SEND_TRANSACTION" :
           transactionType == 2 ? "READREC_TRANSACTION" :
           transactionType == 3 ? "NOTIFYRESPIND_TRANSACTION" :
           transactionType == 4 ? "ACKNOWLEDGEIND_TRANSACTION" :
           "invalid transaction type";
  }

  /**
   * Wrapper class for all data needed for processing a pending transaction.
   */
  private static class PendingTransaction {

    /**
     * Set once in the constructor: true only for EVENT_TRANSACTION_REQUEST intents, which must win
     * a connection in postNextPending before they are enqueued.
     */
    boolean needsConnectivity;
    Intent intent;

    PendingTransaction(Intent i) {
      intent = i;
      needsConnectivity = EVENT_TRANSACTION_REQUEST.equals(i.getAction());
    }
  }

  /**
   * Handles the display of toasts.
   */
  private static class ToastHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      String errorKey = null;
      // Codes other than the two toast types leave errorKey null and show nothing.
      if (msg.what == TOAST_MSG_QUEUED) {
        errorKey = "message_queued";
      }
      else if (msg.what == TOAST_DOWNLOAD_LATER) {
        errorKey = "download_later";
      }
      if (errorKey != null) {
        PlatformService.showErrorKey(errorKey);
      }
    }
  }

  /**
   * Listens for connectivity changes and retries posting the pending queue.
   */
  private static class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * compareAndSet makes registering and unregistering happen at most once per state change, even
     * when threads race; only the caller that flips the flag touches sReceiver.
     */
    private static final AtomicBoolean sIsStarted = new AtomicBoolean(false);
    private static ConnectivityReceiver sReceiver;

    /**
     * Registers ConnectivityReceiver to the system if not already registered.
     */
    public static void registerConnectivityReceiver() {
      if (sIsStarted.compareAndSet(false, true)) {
        sReceiver = new ConnectivityReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ReportManagerAPI.debug(TAG, "registerConnectivityReceiver");

        // Registered through COMLibApp's context rather than the service's, with no permission and
        // no handler.
        COMLibApp.getContext().registerReceiver(sReceiver, intentFilter, null, null);
      }
    }

    /**
     * Unregisters ConnectivityReceiver from the system if not already unregistered.
     */
    public static void unregisterConnectivityReceiver() {
      // The flag is cleared before unregistering, so a failed unregister still leaves the receiver
      // marked as stopped.
      if (sIsStarted.compareAndSet(true, false)) {
        try {
          ReportManagerAPI.debug(TAG, "unregisterConnectivityReceiver");
          COMLibApp.getContext().unregisterReceiver(sReceiver);
          sReceiver = null;
        }
        catch (RuntimeException e) {
          // Can receive this exception when this Receiver was already unregistered
          ReportManagerAPI.debug(TAG, "ConnectivityReceiver not registered");
        }
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      ReportManagerAPI.trace(TAG, "ConnectivityReceiver | onReceive | networkInfo=" + networkInfo);

      // Any broadcast that carries network info triggers a drain, whether it reports a connection
      // or a disconnection; postNextPending decides whether each request can start.
      if (networkInfo != null) {
        AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... voids) {
            // Runs off the main thread because postNextPending takes the queue lock and starts
            // connectivity.
            postNextPending(COMLibApp.getContext());
            return null;
          }
        };
        aTask.execute();
      }
    }
  }
}
