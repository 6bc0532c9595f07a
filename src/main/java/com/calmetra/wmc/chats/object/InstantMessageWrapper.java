package com.calmetra.wmc.chats.object;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatMessage;

import java.util.Date;

/**
 * Object that wraps an @{@link ChatMessage} item
 */
public class InstantMessageWrapper {

  /**
   * Tech enum. Possible values are:
   * TECH_IM - IM
   * TECH_XMS - SMS
   * TECH_STDALONE - SMS (Standalone)
   * TECH_NONE - No tech
   */
  public enum InstantMessageWrapperTech {
    TECH_IM,
    TECH_XMS,
    TECH_STDALONE,
    TECH_NONE
  }

  /**
   * State enum. Possible values are
   * STATE_SENT
   * STATE_DELIVERED
   * STATE_DISPLAYED
   * STATE_FAILED
   * STATE_PENDING
   * STATE_UNDEFINED
   * STATE_SENDING
   */
  public enum InstantMessageWrapperState {
    STATE_SENT,
    STATE_DELIVERED,
    STATE_DISPLAYED,
    STATE_FAILED,
    STATE_PENDING,
    STATE_UNDEFINED,
    STATE_SENDING
  }

  /**
   * 1-1 chat message
   */
  private ChatMessage mMessage;

  /**
   * Group chat message
   */
  private GroupChatMessage mGCMessage;

  /**
   * Constructor
   *
   * @param message @{@link ChatMessage} object
   */
  public InstantMessageWrapper(ChatMessage message) {
    // Exactly one of mMessage and mGCMessage is set, depending on the constructor. Getters test
    // mMessage first, so a wrapper built from a null ChatMessage reads from the null group message
    // and throws.
    mMessage = message;
  }

  /**
   * Constructor
   *
   * @param message @{@link GroupChatMessage} object
   */
  public InstantMessageWrapper(GroupChatMessage message) {
    mGCMessage = message;
  }

  /**
   * Returns the message text
   *
   * @return Text
   */
  public String getText() {
    return mMessage != null ? mMessage.getContent() : mGCMessage.getContent();
  }

  /**
   * Returns the date
   *
   * @return Date
   */
  public Date getTimestamp() {
    // For 1-1 messages this is getTimestamp, not the history timestamp that EntryWrapper shows.
    return mMessage != null ? mMessage.getTimestamp() : mGCMessage.getTimestamp();
  }

  /**
   * Returns the state of the message
   *
   * @return State of the message
   */
  public InstantMessageWrapperState getState() {
    // Library states without a case here fall through both switches to STATE_UNDEFINED.
    if (mMessage != null) {
      switch (mMessage.getState()) {
        case STATE_DELIVERED:
          return InstantMessageWrapperState.STATE_DELIVERED;
        case STATE_DISPLAYED:
          return InstantMessageWrapperState.STATE_DISPLAYED;
        case STATE_FAILED:
          return InstantMessageWrapperState.STATE_FAILED;
        case STATE_PENDING:
          return InstantMessageWrapperState.STATE_PENDING;
        case STATE_SENT:
          return InstantMessageWrapperState.STATE_SENT;
        case STATE_SENDING:
          return InstantMessageWrapperState.STATE_SENDING;
      }
    } else {
      // For group messages only the message's own state counts here, not the per-participant
      // states.
      switch (mGCMessage.getOwnState()) {
        case GCM_STATE_DELIVERED:
          return InstantMessageWrapperState.STATE_DELIVERED;
        case GCM_STATE_DISPLAYED:
          return InstantMessageWrapperState.STATE_DISPLAYED;
        case GCM_STATE_FAILED:
          return InstantMessageWrapperState.STATE_FAILED;
        case GCM_STATE_PENDING:
          return InstantMessageWrapperState.STATE_PENDING;
        case GCM_STATE_SENT:
          return InstantMessageWrapperState.STATE_SENT;
        case GCM_STATE_SENDING:
          return InstantMessageWrapperState.STATE_SENDING;
      }
    }

    return InstantMessageWrapperState.STATE_UNDEFINED;
  }

  /**
   * Returns the chat message
   * @return 1-1 chat message, null for group chat messages
   */
  public ChatMessage getChatMessage() {
    return mMessage;
  }

  /**
   * Returns the technology of the message
   *
   * @return Technology of the message
   */
  public InstantMessageWrapperTech getTech() {
    if (mMessage != null) {
      switch (mMessage.getTech()) {
        case TECH_IM:
          return InstantMessageWrapperTech.TECH_IM;
        case TECH_XMS:
          return InstantMessageWrapperTech.TECH_XMS;
        case TECH_STDALONE:
          return InstantMessageWrapperTech.TECH_STDALONE;
        case TECH_NONE:
          return InstantMessageWrapperTech.TECH_NONE;
      }
    } else {
      switch (mGCMessage.getTech()) {
        case TECH_IM:
          return InstantMessageWrapperTech.TECH_IM;
        case TECH_XMS:
          return InstantMessageWrapperTech.TECH_XMS;
        case TECH_STDALONE:
          return InstantMessageWrapperTech.TECH_STDALONE;
        case TECH_NONE:
          return InstantMessageWrapperTech.TECH_NONE;
      }
    }

    // Any tech value without a case is reported as TECH_NONE.
    return InstantMessageWrapperTech.TECH_NONE;
  }

  /**
   * Group messages always report TIMEOUT_STATE_NONE. A timeout state only comes from 1-1 messages.
   */
  public ChatMessage.TimeoutState getTimeoutState() {
    return mMessage != null ?
        mMessage.getTimeoutState() :
        ChatMessage.TimeoutState.TIMEOUT_STATE_NONE;
  }

}
