/*
 * Stores MMS messages received from a sync source in the Android MMS provider and keeps their
 * status in step. insert turns the payload into a PDU with convertToMMS and setHeaders, persists
 * it in the inbox or sent box, then calls update to write the message id, date, status and read
 * flags. update also adds delivery and read-report indications for recipients whose reported state
 * is newer than what the database holds. delete and deleteMultiple remove rows by provider id. One
 * ISqliteWrapper and DeviceController, created in the constructor, are shared by the persister
 * calls and by MmsDatabase.
 */
package com.dortatra.wcl.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Pair;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.jni.NativeRef;
import com.dortatra.wcl.sdk.mms.MmsDatabase;
import com.dortatra.wcl.sdk.mms.util.Utils;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.util.KitKatHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.database.sqlite.SqliteWrapper;
import wit.com.google.android.mms.InvalidHeaderValueException;
import wit.com.google.android.mms.pdu.DeliveryInd;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.PduPart;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.ReadOrigInd;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * Pairs a native object, whose pointer is kept in the inherited m_native, with the Android objects
 * needed to read and write MMS rows.
 */
class MMSSyncConsumer extends NativeRef
{
  /**
   * Marker for parameters that take one of the STATE_ constants; source retention means it carries
   * no meaning at run time.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface State {}

  private static final String TAG = "COMLib.Sync.MMSConsumer";
  //MediaType for MMS.
  private static final MediaType MMS_MEDIA_TYPE = new MediaType("application/vnd.wap.mms-message");
  //List of supported media major types.
  private static final String[] SUPPORTED_TYPES = {"audio", "image", "video"};

  /**
   * In update, only TRANSFERRING, TRANSFERRED, EXPIRED and FAILED change the status columns;
   * DELIVERED and DISPLAYED are read only as per-recipient states.
   */
  static final int STATE_NONE = 0;
  static final int STATE_TRANSFERRING = 1;
  static final int STATE_TRANSFERRED = 2;
  static final int STATE_EXPIRED = 3;
  static final int STATE_FAILED = 4;
  static final int STATE_DELIVERED = 5;
  static final int STATE_DISPLAYED = 6;
  static final int STATE_PENDING_ACCEPT = 7;

  private final Context mContext;
  private final ContentResolver mResolver;
  private final ISqliteWrapper mSqliteWrapper;
  private final DeviceController mDeviceController;
  private final MmsDatabase mMmsDatabase;

  /**
   * The pointer comes from the caller; every other field is built here from the application
   * context and platform service.
   */
  private MMSSyncConsumer(final long ptr)
  {
    m_native = ptr;
    mContext = COMLibApp.getContext();
    mSqliteWrapper = new SqliteWrapper();
    mResolver = mContext.getContentResolver();
    mDeviceController = PlatformService.getInstance().deviceController();
    mMmsDatabase = new MmsDatabase(mContext, mDeviceController, mSqliteWrapper);
  }

  /**
   * Zeroes the pointer without freeing anything here, so the object stays usable only for code
   * that does not need the native side.
   */
  private void release()
  {
    m_native = 0;
  }

    //Check if the app is the default SMS app.
  private static boolean isDefaultApp()
  {
    final Context context = COMLibApp.getContext();
    return KitKatHelper.isDefaultSmsApp(context);
  }

    // Set the common headers over the pdu.
  private static GenericPdu setHeaders(final GenericPdu pdu, final String networkId, final String from, final String[] to)
  {
    // A null PDU, for example when PduParser cannot parse the data, passes through as null so that
    // insert returns -1.
    if (pdu == null)
      return null;
    if (pdu instanceof SendReq)
    {
      final SendReq sendReq = (SendReq) pdu;
      // The network id becomes the transaction id, encoded with the platform default charset.
      sendReq.setTransactionId(networkId.getBytes());
      try
      {
        // Each report header is 128 when its global setting is on and 129 when it is off.
        sendReq.setReadReport(COMLibApp.getGlobalSettings().isMmsRequestReadReportActive() ? 128 : 129);
        sendReq.setDeliveryReport(COMLibApp.getGlobalSettings().isMmsRequestDeliveryReportActive() ? 128 : 129);
      }
      catch (final InvalidHeaderValueException e)
      {
        ReportManagerAPI.error(TAG, "setHeaders | unable to set read and delivery report headers", e);
      }
    }

    final GenericPdu retPdu = pdu;
    // Notification indications get the same transaction id; PDU types other than SendReq and
    // NotificationInd only receive the from and to addresses.
    if (retPdu instanceof NotificationInd)
    {
      ((NotificationInd) retPdu).setTransactionId(networkId.getBytes());
    }

      // A missing sender is stored as an empty encoded value, so the from header is always set.
      if (from == null)
      {
          retPdu.setFrom(new EncodedStringValue(""));
      } else
      {
          retPdu.setFrom(new EncodedStringValue(from));
      }
    // The to array must not be null, since Arrays.asList would throw.
    Utils.setPduTo(retPdu, Arrays.asList(to));
    return retPdu;
  }

  private static GenericPdu convertToMMS(final String networkId, final String from, final String[] to,
                                         final String name, final byte[] data, final MediaType mediaType) {
    // Any type other than the MMS message type is wrapped as the single part of a new multipart
    // send request; the MMS type means the data is already a full PDU and is parsed as is.
    if (!mediaType.equals(MMS_MEDIA_TYPE)) {
      PduPart part = null;
      final String majorType = mediaType.getMajortype();
      // The major type is compared without case, so "IMAGE/png" is accepted while "text/plain" is
      // rejected and gives null.
      for (final String type : SUPPORTED_TYPES)
      {
        if (type.equalsIgnoreCase(majorType))
        {
          part = new PduPart();
          break;
        }
      }
      if (part == null)
      {
        ReportManagerAPI.error(TAG, "unsupported mms media-type: " + mediaType);
        return null;
      }
      part.setName(name.getBytes());
      part.setContentType(mediaType.toString().getBytes());
      part.setData(data);
      final PduBody body = new PduBody();
      body.addPart(part);
      final SendReq mms = new SendReq();
      mms.setBody(body);
      mms.setContentType("application/vnd.wap.multipart.mixed".getBytes());
      return setHeaders(mms, networkId, from, to);
    }
    else
      return setHeaders(new PduParser(data).parse(), networkId, from, to);
  }

  private long insert(final String networkId, final String messageId, final long timestamp,
                      @State final int state, final boolean isRead, final boolean isIncoming, final int subId,
                      final String from, final String[] to, final String name, final byte[] data, final MediaType mediaType,
                      final List<Pair<URI, Integer>> recipientsStates)
  {
    // A null PDU, from an unsupported type or a failed parse, ends the insert with -1 before
    // anything is written.
    final GenericPdu pdu = convertToMMS(networkId, from, to, name, data, mediaType);
    if (pdu == null)
      return -1;

    // The box decides where the persister files the row: incoming messages go to the inbox, all
    // others to the sent box.
    Uri uri = isIncoming ? Telephony.Mms.Inbox.CONTENT_URI : Telephony.Mms.Sent.CONTENT_URI;
    try{
      final PduPersister pduPersister = PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper);
      uri = pduPersister.persist(pdu, uri, subId);
    }catch (final Exception e){
    ReportManagerAPI.error(TAG, "insert | failed to insert new mms", e);
    return -1;
    }

    // The provider id is the last path segment of the persisted URI.
    final long id = ContentUris.parseId(uri);
    // A failed field update is only logged; the row already exists, so its id is still returned.
    if (!update(id, messageId, timestamp, state, isRead, subId, recipientsStates))
    {
      ReportManagerAPI.warn(TAG, "insert | failed to update fields of newly inserted mms at " + uri);
    }
    else
    {
      ReportManagerAPI.trace(TAG, "insert | stored mms at " + uri);
    }
    return id;
  }

  private boolean update(final long nativeId, final String messageId, final long timestamp, @State final int state, final boolean isRead, final int subId,
                         final List<Pair<URI, Integer>> recipientsStates)
  {
    boolean result = true;
    // The capacity is only a size hint; the state switch may add up to two more values.
    final ContentValues contentValues = new ContentValues(3 + (isRead ? 2 : 0));
    contentValues.put("m_id", messageId);
    // The provider stores seconds, so a timestamp of 5000 ms is written as 5.
    contentValues.put("date", timestamp / 1000);

    switch (state){
      case STATE_TRANSFERRING:
      {
        contentValues.putNull("resp_st");
        contentValues.put("st", 133);
        break;
      }
      case STATE_TRANSFERRED:
      {
        contentValues.put("resp_st", 128);
        contentValues.put("st", 129);
        break;
      }
      case STATE_EXPIRED:{
        contentValues.put("st", 128);
        break;
      }
      case STATE_FAILED:
      {
        contentValues.put("st", 135);
        contentValues.put("resp_st", 224);
        break;
      }
    }
    if (isRead){
      contentValues.put("read", 1);
      contentValues.put("seen", 1);
    }

      // No matching row gives a count of zero, which makes the result false, but recipient reports
      // are still processed below.
      final int count = mResolver.update(ContentUris.withAppendedId(wit.android.provider.Telephony.Mms.CONTENT_URI, nativeId), contentValues, null, null);
      if (count == 0)
      {
          result = false;
      }
      if (!result){
        ReportManagerAPI.error(TAG, "failed to update mms: nativeId: " + nativeId + "; messageId: " + messageId + "; timestamp: " + timestamp + "; status: " + state + "; read: " + isRead);
      }
      if (!recipientsStates.isEmpty()){
        // Known report flags are keyed by the URI that the native buildURI makes from each stored
        // address, so they can be matched with the URIs in recipientsStates.
        final List<Pair<String, MmsDatabase.MmsReportStatus>> statusList = mMmsDatabase.getRecipientsReportStatus(nativeId);
        final Map<URI, MmsDatabase.MmsReportStatus> statusMap = new HashMap<>();
        for (final Pair<String,MmsDatabase.MmsReportStatus> pair : statusList){
          try{
            // An address that is null or cannot be built is logged and left out, so its recipient
            // is treated as having no reports yet.
            final URI recipient = pair.first == null ? null : buildURI(pair.first);
            if (recipient == null){
              ReportManagerAPI.error(TAG, "invalid recipient: " + pair.first);
            }else{
              statusMap.put(recipient,pair.second);
            }
          }catch (final IllegalArgumentException e){
            ReportManagerAPI.error(TAG, "invalid URI exception: " + e);
          }

        }

        for (final Pair<URI,Integer> pair: recipientsStates){
          final MmsDatabase.MmsReportStatus status = statusMap.get(pair.first);
          // DISPLAYED implies delivery, so a recipient shown as DISPLAYED with delivered and read
          // both false gets a delivery indication and then a read indication.
          if ((pair.second == STATE_DELIVERED || pair.second == STATE_DISPLAYED) && (status == null || !status.delivered)){
            if (!createDeliveryInd(messageId, pair.first.toString(1), timestamp, subId)){
              // The first failed indication ends processing, and the remaining recipients are
              // skipped.
              return false;
            }
          }
          if (pair.second == STATE_DISPLAYED && (status == null || !status.read)){
            if (!createReadOrigInd(messageId, pair.first.toString(1), timestamp, subId)){
              return false;
            }
          }
        }
      }
    return result;
  }

  private boolean createDeliveryInd(final String messageId, final String to, final long timestamp, final int subId)
  {
    // Both indications refer to the original message by its message id, so an empty id is refused
    // before anything is written.
    if (TextUtils.isEmpty(messageId)){
      ReportManagerAPI.error(TAG, "createDeliveryInd | messageId must not be empty");
      return false;
    }
    try {
      final DeliveryInd deliveryInd = new DeliveryInd();
      // The date is converted from milliseconds to seconds, as in update.
      deliveryInd.setDate(timestamp / 1000);
      deliveryInd.setMessageId(messageId.getBytes());
      deliveryInd.setStatus(129);
      Utils.setPduTo(deliveryInd, Arrays.asList(to));

      final PduPersister pduPersister = PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper);
      // The indication is persisted first; its row then gets a thread id and fixed flags through a
      // second update.
      final Uri uri = pduPersister.persist(deliveryInd, Telephony.Mms.Inbox.CONTENT_URI, subId);

      // A thread id of -1 means none was found; the call then reports failure, and the row already
      // persisted stays.
      final long threadId = mMmsDatabase.findThreadId(deliveryInd, 134);
      if (threadId == -1)
      {
        ReportManagerAPI.error(TAG, "createDeliveryInd | invalid threadId");
        return false;
      }
      final ContentValues contentValues = new ContentValues(4);
      contentValues.put("read", 1);
      contentValues.put("text_only", 1);
      contentValues.put("m_size", 0);
      contentValues.put("thread_id", threadId);

      mSqliteWrapper.update(mContext, mResolver, uri, contentValues, null, null);
      ReportManagerAPI.trace(TAG, "createDeliveryInd | insert deliveryInd | uri=" + uri);
    }catch (final Exception e){
      ReportManagerAPI.error(TAG, "createDeliveryInd", e);
      return false;
    }
    return true;
  }

  private boolean createReadOrigInd(final String messageId, final String to, final long timestamp, final int subId)
  {
    if (TextUtils.isEmpty(messageId)){
      ReportManagerAPI.error(TAG, "createReadOrigInd | messageId must not be empty");
      return false;
    }
    try{
      final ReadOrigInd readOrigInd = new ReadOrigInd();
      readOrigInd.setDate(timestamp / 1000);
      readOrigInd.setMessageId(messageId.getBytes());
      readOrigInd.setReadStatus(128);
      // The recipient who read the message is set as the sender of the read indication.
      Utils.setPduFrom(readOrigInd, to);
      Utils.setPduTo(readOrigInd, Arrays.asList("insert-address-token"));

      final PduPersister pduPersister = PduPersister.getPduPersister(mContext, mDeviceController, mSqliteWrapper);
      final Uri uri = pduPersister.persist(readOrigInd, Telephony.Mms.Inbox.CONTENT_URI, subId);

      final long threadId = mMmsDatabase.findThreadId(readOrigInd, 136);
      if (threadId == -1)
      {
        ReportManagerAPI.error(TAG, "createReadOrigInd | invalid threadId");
        return false;
      }
      final ContentValues contentValues = new ContentValues(4);
      contentValues.put("read", 1);
      contentValues.put("text_only", 1);
      contentValues.put("m_size", 0);
      contentValues.put("thread_id", threadId);

      mSqliteWrapper.update(mContext, mResolver, uri, contentValues, null, null);
      ReportManagerAPI.trace(TAG, "createReadOrigInd | insert readOrigInd | uri=" + uri);
      return true;

    }catch (final Exception e){
      ReportManagerAPI.error(TAG, "createReadOrigInd", e);
    }
    return false;
  }

  private void delete(final long id)
  {
    final int count = mResolver.delete(ContentUris.withAppendedId(wit.android.provider.Telephony.Mms.CONTENT_URI, id), null, null);
    // Any count other than one is logged, and no exception is thrown.
    if (count != 1)
    {
      ReportManagerAPI.error(TAG, "failed to delete mms with id=" + id);
    }
  }

  private void deleteMultiple(final ByteBuffer ids)
  {
    // The buffer is read as 64-bit ids in native byte order, so 16 bytes give two ids and trailing
    // bytes short of eight are ignored; this also sets the order of the caller's buffer.
    final LongBuffer longBuffer = ids.order(ByteOrder.nativeOrder()).asLongBuffer();
    while (longBuffer.hasRemaining())
    {
      final long id = longBuffer.get();
      // Each id is deleted on its own, so one failure is logged and the loop goes on with the
      // rest.
      final int count = mResolver.delete(ContentUris.withAppendedId(wit.android.provider.Telephony.Mms.CONTENT_URI, id), null, null);
      if (count != 1)
      {
        ReportManagerAPI.error(TAG, "failed to delete mms with id=" + id);
      }
    }
  }

  private native URI buildURI(String address);
}
