package com.dortatra.wcl.api.incallsharing;

import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.URI;

import java.util.Date;

/**
 * Object container used to hold various data types used in the in call sharing framework
 *
 */
public class InCallSharingData
{
   /**
    * Both ids start at INVALID_ID (-1) until they are set. Test against INVALID_ID rather than 0
    * to tell whether an id was assigned.
    */
   private int mId = INVALID_ID;
   private int mFileId = INVALID_ID;
   private long mHistoryOrder;
   private Date mHistoryTimestamp;
   private GeoURI mLocation;
   private String mMessage;
   private URI mPeer;
   private Date mTimestamp;
   /**
    * The defaults describe an object that has not been filled in yet: unknown type, unknown reason
    * and idle state.
    */
   private Type mSharingType = Type.TYPE_UNKNOWN;
   private StateReason mStateReason = StateReason.STATE_REASON_UNKNOWN;
   private State mState = State.STATE_IDLE;
   /**
    * Defaults to false, so an object is treated as outgoing unless it is marked incoming.
    */
   private boolean mIncoming = false;
   /**
    * Defaults to true, unlike most flags here, so data counts as displayed unless it is explicitly
    * cleared.
    */
   private boolean mDisplayed = true;
   /**
    * This class has no setter for this field; it starts as false.
    */
   private boolean m_spam;

   public static final int INVALID_ID = -1;

   /**
    * Type of data being shared
    *
    */
   public enum Type
   {
      /**
       * Value '0' - File transfer
       */
      TYPE_FILE,

      /**
       * Value '1' - Location share
       */
      TYPE_LOCATION,

      /**
       * Value '2' - Text message
       */
      TYPE_MESSAGE,

      /**
       * Value '3' - Other type
       */
      TYPE_UNKNOWN
      ;

      /**
       * Convert an int to InCallSharingData.Type
       *
       * @param i the int to look up
       * @return a constant in InCallSharingData.Type
       */
      private static Type fromInt(int i)
      {
         // The case values must match the declaration order of the constants (0 = TYPE_FILE … 3 =
         // TYPE_UNKNOWN). Reordering the enum breaks the mapping. Any other int returns null, not
         // TYPE_UNKNOWN, so callers must handle null.
         switch (i)
         {
            case 0:
               return TYPE_FILE;
            case 1:
               return TYPE_LOCATION;
            case 2:
               return TYPE_MESSAGE;
            case 3:
               return TYPE_UNKNOWN;
            default:
               return null;
         }
      }
   }

   /**
    * State reason for why the in call sharing operation as failed
    *
    */
   public enum StateReason
   {
      /**
       * Fail reason is unknown
       */
      STATE_REASON_UNKNOWN,

      /**
       * SMS reached the maximum limit of attempts
       */
      STATE_REASON_SMS_LIMIT,

      /**
       * SMS waiting on wap push authorization
       */
      STATE_REASON_SMS_AUTH,

      /**
       * SMS waiting on full delivery using data
       */
      STATE_REASON_SMS_DELIVERY;

      /**
       * Convert an int to InCallSharingData.StateReason
       *
       * @param i the int to look up
       * @return a constant in InCallSharingData.StateReason
       */
      private static StateReason fromInt(int i)
      {
         // 0 maps to STATE_REASON_UNKNOWN, which is also the field default. Values outside 0–3
         // return null rather than a reason.
         switch (i)
         {
            case 0:
               return STATE_REASON_UNKNOWN;
            case 1:
               return STATE_REASON_SMS_LIMIT;
            case 2:
               return STATE_REASON_SMS_AUTH;
            case 3:
               return STATE_REASON_SMS_DELIVERY;
            default:
               return null;
         }
      }
   }

   /**
    * State of the in call sharing tracking
    *
    */
   public enum State
   {
      /**
       * Value '0' - No file being transferred (also used for other types like location or text)
       */
      STATE_IDLE,
      /**
       * Value '1' - Currently sending the specified file
       */
      STATE_TRANSFERRING,
      /**
       * Value '2' - Sending a file has completed successfully
       */
      STATE_TRANSFERRED,
      /**
       * Value '3' - Could not complete the send (see the state reason for additional info)
       */
      STATE_FAILED;

      /**
       * Convert an int to InCallSharingData.State
       *
       * @param i the int to look up
       * @return a constant in InCallSharingData.State
       */
      private static State fromInt(int i)
      {
         // The ints follow the declaration order of State. Values outside 0–3 return null, so keep
         // cases and constants in step.
         switch (i)
         {
            case 0:
               return STATE_IDLE;
            case 1:
               return STATE_TRANSFERRING;
            case 2:
               return STATE_TRANSFERRED;
            case 3:
               return STATE_FAILED;
            default:
               return null;
         }
      }
   }

   public int getFileId()
   {
      return mFileId;
   }

   public void setFileId(int fileId)
   {
      mFileId = fileId;
   }

   public int getId()
   {
      return mId;
   }

   public void setId(int id)
   {
      mId = id;
   }

   public boolean isDisplayed()
   {
      return mDisplayed;
   }

   public void setDisplayed(boolean displayed)
   {
      mDisplayed = displayed;
   }

   public boolean isIncoming()
   {
      return mIncoming;
   }

   public void setIncoming(boolean incoming)
   {
      mIncoming = incoming;
   }
   
   public boolean isSpam()
   {
      return m_spam;
   }

   public long getHistoryOrder()
   {
      return mHistoryOrder;
   }

   public void setHistoryOrder(long historyOrder)
   {
      mHistoryOrder = historyOrder;
   }

   public Date getHistoryTimestamp()
   {
      return mHistoryTimestamp;
   }

   public void setHistoryTimestamp(Date historyTimestamp)
   {
      mHistoryTimestamp = historyTimestamp;
   }

   public GeoURI getLocation()
   {
      return mLocation;
   }

   public void setLocation(GeoURI location)
   {
      mLocation = location;
   }

   public String getMessage()
   {
      return mMessage;
   }

   public void setMessage(String message)
   {
      mMessage = message;
   }

   public URI getPeer()
   {
      return mPeer;
   }

   public void setPeer(URI peer)
   {
      mPeer = peer;
   }

   public Type getSharingType()
   {
      return mSharingType;
   }

   public void setSharingType(Type sharingType)
   {
      mSharingType = sharingType;
   }

   public State getState()
   {
      return mState;
   }

   public void setState(State state)
   {
      mState = state;
   }

   public StateReason getStateReason()
   {
      return mStateReason;
   }

   public void setStateReason(StateReason stateReason)
   {
      mStateReason = stateReason;
   }

   public Date getTimestamp()
   {
      return mTimestamp;
   }

   public void setTimestamp(Date timestamp)
   {
      mTimestamp = timestamp;
   }
}
