/*
 * Exposes group chat operations to Java by forwarding almost every call to native methods, with
 * results handed back through the small callback interfaces declared at the end of the class.
 * Convenience overloads fill in defaults (ChatMessage.Tech.TECH_NONE and an empty opaque tag) and
 * then call the full native form. Event subscriptions work as a handle registry: each subscribe
 * call registers the callback natively once and stores the returned long handle, and each
 * unsubscribe call takes that handle back out and passes it to the matching native release method.
 * Each event kind has its own registry, and that registry object is also the lock that guards it.
 * Filtered registries key a subscription by callback plus group chat URI, and for message
 * participant state also by message ID.
 */
package com.dortatra.wcl.api;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * One instance is tied to a COMLib and holds fifteen independent subscription registries: seven
 * unfiltered maps and eight filtered collections, one per event kind in each family.
 */
public class GroupChatAPI
{
  /**
   * Package-private, so only code in com.dortatra.wcl.api constructs this class, passing the COMLib it
   * belongs to.
   */
  GroupChatAPI(COMLib comlib)
  {
    m_comlib = comlib;
  }

  /**
   * Resends with ChatMessage.Tech.TECH_NONE, so it behaves like calling the native two-argument
   * resendMessage with that value passed explicitly.
   */
  public void resendMessage(int messageID)
  {
    resendMessage(messageID, ChatMessage.Tech.TECH_NONE);
  }

  /**
   * Shortest send form: it supplies TECH_NONE for tech and an empty string for opaqueTag, then
   * calls the six-argument native sendMessage.
   */
  public void sendMessage(SendMessageCallback                    callback,
                          URI                                    groupChat,
                          byte[]                                 content,
                          MediaType                              contentType)
  {
    sendMessage(callback, groupChat, content, contentType, ChatMessage.Tech.TECH_NONE, "");
  }

  /**
   * Same as the four-argument form except that the caller's opaqueTag is passed through, while
   * tech still defaults to TECH_NONE.
   */
  public void sendMessage(SendMessageCallback                    callback,
                          URI                                    groupChat,
                          byte[]                                 content,
                          MediaType                              contentType,
                          String                                 opaqueTag)
  {
    sendMessage(callback, groupChat, content, contentType, ChatMessage.Tech.TECH_NONE, opaqueTag);
  }

  /**
   * Lets the caller choose the tech while opaqueTag defaults to the empty string, the same default
   * used by the other overloads in this class.
   */
  public void sendMessage(SendMessageCallback                    callback,
                          URI                                    groupChat,
                          byte[]                                 content,
                          MediaType                              contentType,
                          ChatMessage.Tech                       tech)
  {
    sendMessage(callback, groupChat, content, contentType, tech, "");
  }

  /**
   * Full send entry point that every Java sendMessage overload reaches. The outcome arrives
   * through SendMessageCallback.onMessageSent as a GroupChatMessage rather than as a return value.
   */
  public native void sendMessage(SendMessageCallback                    callback,
                                 URI                                    groupChat,
                                 byte[]                                 content,
                                 MediaType                              contentType,
                                 ChatMessage.Tech                       tech,
                                 String                                 opaqueTag);
  /**
   * Resends an existing message by its integer ID with an explicit tech. Unlike sending, it takes
   * no callback, so this call itself reports nothing back to the caller.
   */
  public native void resendMessage(int                                  messageID,
                                   ChatMessage.Tech                     tech);
  /**
   * Marks a message as displayed by ID only; no group chat URI and no callback are involved.
   */
  public native void setMessageDisplayed(int                            messageID);
  /**
   * Reports this side's typing state for one group chat. The matching local notification is
   * EventSelfIsTypingCallback, which can be subscribed globally or per chat.
   */
  public native void sendIsTyping(URI                                   groupChat,
                                  boolean                               isTyping);

  /**
   * The only public method here that returns its result directly instead of through a callback: it
   * answers whether the given participant is typing in the given group chat.
   */
  public native boolean getParticipantIsTyping(URI                      groupChat,
                                               URI                      participant);

  /**
   * Creates a chat with an empty opaque tag; the result comes back through
   * GroupChatUpdatedCallback, the same callback type used by startGroupChat and setSubject.
   */
  public void createGroupChat(GroupChatUpdatedCallback           callback, 
                              GroupChatInfo.GroupChatType        type, 
                              Set<URI>                           participants,
                              byte[]                             subject)
  {
    createGroupChat(callback, type, participants, subject, "");
  }

  /**
   * Full create form. Participants is a Set, so duplicate URIs are already collapsed by the set
   * before they reach native code; the subject is raw bytes.
   */
  public native void createGroupChat(GroupChatUpdatedCallback           callback, 
                                     GroupChatInfo.GroupChatType        type, 
                                     Set<URI>                           participants,
                                     byte[]                             subject,
                                     String                             opaqueTag);

  /**
   * Start counterpart of createGroupChat with the same parameters and the same empty-tag default.
   */
  public void startGroupChat(GroupChatUpdatedCallback          callback,
                             GroupChatInfo.GroupChatType       type,
                             Set<URI>                          participants,
                             byte[]                            subject)
  {
    startGroupChat(callback, type, participants, subject, "");
  }

  /**
   * Full start form that the four-argument overload delegates to, with the caller's opaque tag
   * passed through.
   */
  public native void startGroupChat(GroupChatUpdatedCallback          callback,
                                    GroupChatInfo.GroupChatType       type,
                                    Set<URI>                          participants,
                                    byte[]                            subject,
                                    String                            opaqueTag);

  /**
   * Looks up a chat by its type and participant set with no opaque tag argument; unlike the create
   * and start overloads, this variant is itself native and does not delegate to the four-argument
   * form.
   */
  public native void getGroupChatInfo(GroupChatInfoCallback         callback, 
                                      GroupChatInfo.GroupChatType   type,
                                      Set<URI>                      participants);
  /**
   * Lookup by type and participants that also passes an opaque tag.
   */
  public native void getGroupChatInfo(GroupChatInfoCallback         callback,
                                      GroupChatInfo.GroupChatType   type,
                                      Set<URI>                      participants,
                                      String                        opaqueTag);
  /**
   * Lookup by group chat URI. The refresh flag is passed straight to native code, and the answer
   * arrives through GroupChatInfoCallback like the other two overloads.
   */
  public native void getGroupChatInfo(GroupChatInfoCallback         callback,
                                      URI                           groupChat,
                                      boolean                       refresh);
  /**
   * Takes a List rather than a Set, so order and duplicates are preserved as given. Matches come
   * back as a List of GroupChatInfo through GroupChatsInfoCallback.
   */
  public native void getGroupChatsWithParticipants(GroupChatsInfoCallback callback,
                                                   List<URI>          participants);
  /**
   * Single-participant convenience wrapper around the list-based native lookup.
   */
  public void getGroupChatsWithParticipant(GroupChatsInfoCallback callback,
                                           URI                    participant)
  {
    // A new list is built on each call and holds exactly the one participant URI, which is passed
    // unchecked, so a null participant becomes a one-element list containing null.
    List<URI> participants = new ArrayList<URI>();
    participants.add(participant);

    getGroupChatsWithParticipants(callback, participants);
  }

  /**
   * Fetches one message by chat URI and integer message ID, delivering it through
   * GroupChatMessageCallback.
   */
  public native void getGroupChatMessage(GroupChatMessageCallback   callback,
                                         URI                        groupChat, 
                                         int                        messageID); 

  /**
   * Registers a callback for updates from every group chat. Identity is HashMap key equality on
   * the callback, so a second subscribe with an equal callback does nothing.
   */
  public void subscribeEventGroupChatUpdated(EventGroupChatUpdatedCallback eventCallback)
  {
    synchronized (eventGroupChatUpdatedSubscriptions)
    {
      // Without this check a repeat subscribe would make a second native registration and put
      // would overwrite the first handle, so that handle could never be passed to an unsubscribe.
      // Holding the lock across the check and the native call keeps two threads from both passing
      // the check.
      if (!eventGroupChatUpdatedSubscriptions.containsKey(eventCallback))
      {
        eventGroupChatUpdatedSubscriptions.put(eventCallback, jniSubscribeEventGroupChatUpdated(eventCallback));
      }
    }
  }

  /**
   * Same register-once pattern for participant list changes, guarded by its own map, so this
   * registry never blocks the other event kinds.
   */
  public void subscribeEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback eventCallback)
  {
    synchronized (eventGroupChatParticipantsUpdatedSubscriptions)
    {
      if (!eventGroupChatParticipantsUpdatedSubscriptions.containsKey(eventCallback))
      {
        eventGroupChatParticipantsUpdatedSubscriptions.put(eventCallback, jniSubscribeEventGroupChatParticipantsUpdated(eventCallback));
      }
    }
  }

  /**
   * Register-once subscription for messages added in any group chat; the native handle is kept
   * until unsubscribeEventGroupChatMessageAdded removes it.
   */
  public void subscribeEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback eventCallback)
  {
    synchronized (eventGroupChatMessageAddedSubscriptions)
    {
      if (!eventGroupChatMessageAddedSubscriptions.containsKey(eventCallback))
      {
        eventGroupChatMessageAddedSubscriptions.put(eventCallback, jniSubscribeEventGroupChatMessageAdded(eventCallback));
      }
    }
  }

  /**
   * Register-once subscription for message updates in any group chat.
   */
  public void subscribeEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback eventCallback)
  {
    synchronized (eventGroupChatMessageUpdatedSubscriptions)
    {
      if (!eventGroupChatMessageUpdatedSubscriptions.containsKey(eventCallback))
      {
        eventGroupChatMessageUpdatedSubscriptions.put(eventCallback, jniSubscribeEventGroupChatMessageUpdated(eventCallback));
      }
    }
  }

  /**
   * Register-once subscription for this side's typing notifications across all group chats.
   */
  public void subscribeEventSelfIsTyping(EventSelfIsTypingCallback eventCallback)
  {
    synchronized (eventSelfIsTypingSubscriptions)
    {
      if (!eventSelfIsTypingSubscriptions.containsKey(eventCallback))
      {
        eventSelfIsTypingSubscriptions.put(eventCallback, jniSubscribeEventSelfIsTyping(eventCallback));
      }
    }
  }

  /**
   * Register-once subscription for other participants' typing notifications across all group
   * chats.
   */
  public void subscribeEventParticipantIsTyping(EventParticipantIsTypingCallback eventCallback)
  {
    synchronized (eventParticipantIsTypingSubscriptions)
    {
      if (!eventParticipantIsTypingSubscriptions.containsKey(eventCallback))
      {
        eventParticipantIsTypingSubscriptions.put(eventCallback, jniSubscribeEventParticipantIsTyping(eventCallback));
      }
    }
  }

  /**
   * Register-once subscription for picture changes in any group chat.
   */
  public void subscribeEventPictureUpdated(EventPictureUpdatedCallback eventCallback)
  {
    synchronized (eventPictureUpdatedSubscriptions)
    {
      if (!eventPictureUpdatedSubscriptions.containsKey(eventCallback))
      {
        eventPictureUpdatedSubscriptions.put(eventCallback, jniSubscribeEventPictureUpdated(eventCallback));
      }
    }
  }

  /**
   * Filtered form: the duplicate check is on the pair of callback and chat URI, so one callback
   * can be subscribed to chats X and Y and gets two separate native handles.
   */
  public void subscribeFilteredEventGroupChatUpdated(EventGroupChatUpdatedCallback eventCallback, URI groupChat)
  {
    synchronized (filteredEventGroupChatUpdatedSubscriptions)
    {
      // Only a pair that is already stored is skipped; the same callback with a new chat goes on
      // to register natively.
      if (!filteredEventGroupChatUpdatedSubscriptions.contains(eventCallback, groupChat))
      {
        filteredEventGroupChatUpdatedSubscriptions.put(eventCallback, groupChat,
                                                       jniSubscribeFilteredEventGroupChatUpdated(eventCallback, groupChat));
      }
    }
  }

  /**
   * Per-chat participant update subscription keyed by callback and chat URI.
   */
  public void subscribeFilteredEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback eventCallback, URI groupChat)
  {
    synchronized (filteredEventGroupChatParticipantsUpdatedSubscriptions)
    {
      if (!filteredEventGroupChatParticipantsUpdatedSubscriptions.contains(eventCallback, groupChat))
      {
        filteredEventGroupChatParticipantsUpdatedSubscriptions.put(eventCallback, groupChat, 
                                                                   jniSubscribeFilteredEventGroupChatParticipantsUpdated(eventCallback, groupChat));
      }
    }
  }

  /**
   * Per-chat message-added subscription keyed by callback and chat URI.
   */
  public void subscribeFilteredEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback eventCallback, URI groupChat)
  {
    synchronized (filteredEventGroupChatMessageAddedSubscriptions)
    {
      if (!filteredEventGroupChatMessageAddedSubscriptions.contains(eventCallback, groupChat))
      {
        filteredEventGroupChatMessageAddedSubscriptions.put(eventCallback, groupChat,
                                                            jniSubscribeFilteredEventGroupChatMessageAdded(eventCallback, groupChat));
      }
    }
  }

  /**
   * Per-chat message-updated subscription keyed by callback and chat URI.
   */
  public void subscribeFilteredEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback eventCallback, URI groupChat)
  {
    synchronized (filteredEventGroupChatMessageUpdatedSubscriptions)
    {
      if (!filteredEventGroupChatMessageUpdatedSubscriptions.contains(eventCallback, groupChat))
      {
        filteredEventGroupChatMessageUpdatedSubscriptions.put(eventCallback, groupChat,
                                                              jniSubscribeFilteredEventGroupChatMessageUpdated(eventCallback, groupChat));
      }
    }
  }

  /**
   * The only filter with a third key: a subscription is specific to one message in one chat, so
   * message 5 and message 6 in the same chat register separately.
   */
  public void subscribeFilteredEventGroupChatMessageParticipantStateUpdated(EventGroupChatMessageParticipantStateUpdatedCallback eventCallback, 
                                                                            URI          groupChat, 
                                                                            int          messageID)
  {
    synchronized (filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions)
    {
      // The int message ID is boxed with Integer.valueOf because this collection's third type
      // parameter is Integer; the native call below still receives the primitive int.
      if (!filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions.contains(eventCallback, groupChat, Integer.valueOf(messageID)))
      {
        filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions.put(eventCallback, groupChat, Integer.valueOf(messageID),
                                                                              jniSubscribeFilteredEventGroupChatMessageParticipantStateUpdated(eventCallback, 
                                                                                                                                               groupChat, 
                                                                                                                                               messageID));
      }
    }
  }

  /**
   * Per-chat subscription to this side's typing state, keyed by callback and chat URI.
   */
  public void subscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback eventCallback, URI groupChat)
  {
    synchronized (filteredEventSelfIsTypingSubscriptions)
    {
      if (!filteredEventSelfIsTypingSubscriptions.contains(eventCallback, groupChat))
      {
        filteredEventSelfIsTypingSubscriptions.put(eventCallback, groupChat,
                                                   jniSubscribeFilteredEventSelfIsTyping(eventCallback, groupChat));
      }
    }
  }

  /**
   * Per-chat subscription to other participants' typing state.
   */
  public void subscribeFilteredEventParticipantIsTyping(EventParticipantIsTypingCallback eventCallback, URI groupChat)
  {
    synchronized (filteredEventParticipantIsTypingSubscriptions)
    {
      if (!filteredEventParticipantIsTypingSubscriptions.contains(eventCallback, groupChat))
      {
        filteredEventParticipantIsTypingSubscriptions.put(eventCallback, groupChat,
                                                          jniSubscribeFilteredEventParticipantIsTyping(eventCallback, groupChat));
      }
    }
  }

  /**
   * Per-chat picture update subscription.
   */
  public void subscribeFilteredEventPictureUpdated(EventPictureUpdatedCallback eventCallback, URI groupChat)
  {
    synchronized (filteredEventPictureUpdatedSubscriptions)
    {
      if (!filteredEventPictureUpdatedSubscriptions.contains(eventCallback, groupChat))
      {
        filteredEventPictureUpdatedSubscriptions.put(eventCallback, groupChat,
                                                     jniSubscribeFilteredEventPictureUpdated(eventCallback, groupChat));
      }
    }
  }

  /**
   * Removes the stored handle and releases it natively. If the callback was never subscribed or
   * was already removed, remove returns null and native code is not called, so a repeat
   * unsubscribe does nothing.
   */
  public void unsubscribeEventGroupChatUpdated(EventGroupChatUpdatedCallback eventCallback)
  {
    synchronized (eventGroupChatUpdatedSubscriptions)
    {
      // Removing under the same lock that subscribe holds keeps a concurrent subscribe from seeing
      // a stale entry between the removal and the native release.
      Long reference = eventGroupChatUpdatedSubscriptions.remove(eventCallback);
      if (reference != null)
      {
        jniUnsubscribeEventGroupChatUpdated(reference);
      }
    }
  }

  /**
   * Handle-release counterpart of subscribeEventGroupChatParticipantsUpdated.
   */
  public void unsubscribeEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback eventCallback)
  {
    synchronized (eventGroupChatParticipantsUpdatedSubscriptions)
    {
      Long reference = eventGroupChatParticipantsUpdatedSubscriptions.remove(eventCallback);
      if (reference != null)
      {
        jniUnsubscribeEventGroupChatParticipantsUpdated(reference);
      }
    }
  }

  /**
   * Releases the message-added handle for this callback if one is stored.
   */
  public void unsubscribeEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback eventCallback)
  {
    synchronized (eventGroupChatMessageAddedSubscriptions)
    {
      Long reference = eventGroupChatMessageAddedSubscriptions.remove(eventCallback);
      if (reference != null)
      {
        jniUnsubscribeEventGroupChatMessageAdded(reference);
      }
    }
  }

  /**
   * Releases the message-updated handle for this callback if one is stored.
   */
  public void unsubscribeEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback eventCallback)
  {
    synchronized (eventGroupChatMessageUpdatedSubscriptions)
    {
      Long reference = eventGroupChatMessageUpdatedSubscriptions.remove(eventCallback);
      if (reference != null)
      {
        jniUnsubscribeEventGroupChatMessageUpdated(reference);
      }
    }
  }

  /**
   * Releases the self-typing handle for this callback if one is stored.
   */
  public void unsubscribeEventSelfIsTyping(EventSelfIsTypingCallback eventCallback)
  {
    synchronized (eventSelfIsTypingSubscriptions)
    {
      Long reference = eventSelfIsTypingSubscriptions.remove(eventCallback);
      if (reference != null)
      {
        jniUnsubscribeEventSelfIsTyping(reference);
      }
    }
  }

  /**
   * Releases the participant-typing handle for this callback if one is stored.
   */
  public void unsubscribeEventParticipantIsTyping(EventParticipantIsTypingCallback eventCallback)
  {
    synchronized (eventParticipantIsTypingSubscriptions)
    {
      Long reference = eventParticipantIsTypingSubscriptions.remove(eventCallback);
      if (reference != null)
      {
        jniUnsubscribeEventParticipantIsTyping(reference);
      }
    }
  }

  /**
   * Releases the picture-updated handle for this callback if one is stored.
   */
  public void unsubscribeEventPictureUpdated(EventPictureUpdatedCallback eventCallback)
  {
    synchronized (eventPictureUpdatedSubscriptions)
    {
      Long reference = eventPictureUpdatedSubscriptions.remove(eventCallback);
      if (reference != null)
      {
        jniUnsubscribeEventPictureUpdated(reference);
      }
    }
  }

  /**
   * Takes only the callback, not a chat URI, so it cannot drop a single chat: every handle in the
   * list the collection returns for that callback is released. In the X and Y example, both
   * handles go.
   */
  public void unsubscribeFilteredEventGroupChatUpdated(EventGroupChatUpdatedCallback eventCallback)
  {
    synchronized (filteredEventGroupChatUpdatedSubscriptions)
    {
      List<Long> refCons = filteredEventGroupChatUpdatedSubscriptions.remove(eventCallback);

      // Each handle is released one at a time while the lock is held, so no new filtered
      // subscription for this kind can slip in halfway through the loop.
      for (Long refCon : refCons)
      {
        jniUnsubscribeFilteredEventGroupChatUpdated(refCon);
      }
    }
  }

  /**
   * Drops this callback's participant update subscriptions across every chat it was filtered on.
   */
  public void unsubscribeFilteredEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback eventCallback)
  {
    synchronized (filteredEventGroupChatParticipantsUpdatedSubscriptions)
    {
      List<Long> refCons = filteredEventGroupChatParticipantsUpdatedSubscriptions.remove(eventCallback);

      for (Long refCon : refCons)
      {
        jniUnsubscribeFilteredEventGroupChatParticipantsUpdated(refCon);
      }
    }
  }

  /**
   * Drops this callback's message-added subscriptions across every chat it was filtered on.
   */
  public void unsubscribeFilteredEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback eventCallback)
  {
    synchronized (filteredEventGroupChatMessageAddedSubscriptions)
    {
      List<Long> refCons = filteredEventGroupChatMessageAddedSubscriptions.remove(eventCallback);

      for (Long refCon : refCons)
      {
        jniUnsubscribeFilteredEventGroupChatMessageAdded(refCon);
      }
    }
  }

  /**
   * Drops this callback's message-updated subscriptions across every chat it was filtered on.
   */
  public void unsubscribeFilteredEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback eventCallback)
  {
    synchronized (filteredEventGroupChatMessageUpdatedSubscriptions)
    {
      List<Long> refCons = filteredEventGroupChatMessageUpdatedSubscriptions.remove(eventCallback);

      for (Long refCon : refCons)
      {
        jniUnsubscribeFilteredEventGroupChatMessageUpdated(refCon);
      }
    }
  }

  /**
   * Drops the callback's participant-state subscriptions for every chat and message ID pair it
   * holds; individual messages cannot be targeted here.
   */
  public void unsubscribeFilteredEventGroupChatMessageParticipantStateUpdated(EventGroupChatMessageParticipantStateUpdatedCallback eventCallback)
  {
    synchronized (filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions)
    {
      List<Long> refCons = filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions.remove(eventCallback);

      for (Long refCon : refCons)
      {
        jniUnsubscribeFilteredEventGroupChatMessageParticipantStateUpdated(refCon);
      }
    }
  }

  /**
   * Drops this callback's per-chat self-typing subscriptions.
   */
  public void unsubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback eventCallback)
  {
    synchronized (filteredEventSelfIsTypingSubscriptions)
    {
      List<Long> refCons = filteredEventSelfIsTypingSubscriptions.remove(eventCallback);

      for (Long refCon : refCons)
      {
        jniUnsubscribeFilteredEventSelfIsTyping(refCon);
      }
    }
  }

  /**
   * Drops this callback's per-chat participant-typing subscriptions.
   */
  public void unsubscribeFilteredEventParticipantIsTyping(EventParticipantIsTypingCallback eventCallback)
  {
    synchronized (filteredEventParticipantIsTypingSubscriptions)
    {
      List<Long> refCons = filteredEventParticipantIsTypingSubscriptions.remove(eventCallback);

      for (Long refCon : refCons)
      {
        jniUnsubscribeFilteredEventParticipantIsTyping(refCon);
      }
    }
  }

  /**
   * Drops this callback's per-chat picture subscriptions.
   */
  public void unsubscribeFilteredEventPictureUpdated(EventPictureUpdatedCallback eventCallback)
  {
    synchronized (filteredEventPictureUpdatedSubscriptions)
    {
      List<Long> refCons = filteredEventPictureUpdatedSubscriptions.remove(eventCallback);

      for (Long refCon : refCons)
      {
        jniUnsubscribeFilteredEventPictureUpdated(refCon);
      }
    }
  }

  /**
   * Invites a list of URIs into a chat; the result is reduced to a single success flag for the
   * whole list.
   */
  public native void inviteParticipants(GroupChatParticipantActionCallback callback, 
                                        URI                                groupChat,
                                        List<URI>                          toInvite);

  /**
   * Removes a list of URIs with the same single-flag result type as inviting.
   */
  public native void removeParticipants(GroupChatParticipantActionCallback callback, 
                                        URI                                groupChat,
                                        List<URI>                          toRemove);

  /**
   * Changes the subject, given as raw bytes like in create and start; the updated chat comes back
   * through GroupChatUpdatedCallback.
   */
  public native void setSubject(GroupChatUpdatedCallback callback, URI groupChat, byte[] subject);

  /**
   * Sets the chat picture from a file store path and reports the updated chat through its own
   * callback type, separate from subject changes.
   */
  public native void setPicture(GroupChatPictureUpdatedCallback callback, URI groupChat, FileStorePath image);

  /**
   * Leaves a chat and reports a boolean result through GroupChatLeaveCallback.
   */
  public native void leaveGroupChat(GroupChatLeaveCallback callback, URI groupChat);

  /**
   * Accept and reject take only the chat URI and no callback.
   */
  public native void acceptGroupChat(URI groupChat);
  public native void rejectGroupChat(URI groupChat);

  /**
   * Set once by the constructor; the native methods are instance methods, so native code receives
   * this object and can reach the field from there.
   */
  private          COMLib                               m_comlib;
  /**
   * Each unfiltered map goes from callback to the native handle returned at subscribe time; a key
   * is present exactly while its native registration is held. Each map is also the lock for its
   * own subscribe and unsubscribe.
   */
  private          HashMap<EventGroupChatUpdatedCallback, Long>                                    eventGroupChatUpdatedSubscriptions                                 = new HashMap<EventGroupChatUpdatedCallback, Long>();
  private          HashMap<EventGroupChatParticipantsUpdatedCallback, Long>                        eventGroupChatParticipantsUpdatedSubscriptions                     = new HashMap<EventGroupChatParticipantsUpdatedCallback, Long>();
  private          HashMap<EventGroupChatMessageAddedCallback, Long>                               eventGroupChatMessageAddedSubscriptions                            = new HashMap<EventGroupChatMessageAddedCallback, Long>();
  private          HashMap<EventGroupChatMessageUpdatedCallback, Long>                             eventGroupChatMessageUpdatedSubscriptions                          = new HashMap<EventGroupChatMessageUpdatedCallback, Long>();
  private          HashMap<EventSelfIsTypingCallback, Long>                                        eventSelfIsTypingSubscriptions                                     = new HashMap<EventSelfIsTypingCallback, Long>();
  private          HashMap<EventParticipantIsTypingCallback, Long>                                 eventParticipantIsTypingSubscriptions                              = new HashMap<EventParticipantIsTypingCallback, Long>();
  private          HashMap<EventPictureUpdatedCallback, Long>                                      eventPictureUpdatedSubscriptions                                   = new HashMap<EventPictureUpdatedCallback, Long>();
  /**
   * Filtered registries take callback, chat URI and a third key type; Void marks kinds with no
   * third key, and only the participant-state registry uses Integer.
   */
  private          FilteredEventCallbackCollection<EventGroupChatUpdatedCallback, URI, Void>                                                 filteredEventGroupChatUpdatedSubscriptions                         = new FilteredEventCallbackCollection<EventGroupChatUpdatedCallback, URI, Void>();
  private          FilteredEventCallbackCollection<EventGroupChatParticipantsUpdatedCallback, URI, Void>                                     filteredEventGroupChatParticipantsUpdatedSubscriptions             = new FilteredEventCallbackCollection<EventGroupChatParticipantsUpdatedCallback, URI, Void>();
  private          FilteredEventCallbackCollection<EventGroupChatMessageAddedCallback, URI, Void>                                            filteredEventGroupChatMessageAddedSubscriptions                    = new FilteredEventCallbackCollection<EventGroupChatMessageAddedCallback, URI, Void>();
  private          FilteredEventCallbackCollection<EventGroupChatMessageUpdatedCallback, URI, Void>                                            filteredEventGroupChatMessageUpdatedSubscriptions                  = new FilteredEventCallbackCollection<EventGroupChatMessageUpdatedCallback, URI, Void>();
  private          FilteredEventCallbackCollection<EventGroupChatMessageParticipantStateUpdatedCallback, URI, Integer>                        filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions  = new FilteredEventCallbackCollection<EventGroupChatMessageParticipantStateUpdatedCallback, URI, Integer>();
  private          FilteredEventCallbackCollection<EventSelfIsTypingCallback, URI, Void>                                                      filteredEventSelfIsTypingSubscriptions                             = new FilteredEventCallbackCollection<EventSelfIsTypingCallback, URI, Void>();
  private          FilteredEventCallbackCollection<EventParticipantIsTypingCallback, URI, Void>                                               filteredEventParticipantIsTypingSubscriptions                      = new FilteredEventCallbackCollection<EventParticipantIsTypingCallback, URI, Void>();
  private          FilteredEventCallbackCollection<EventPictureUpdatedCallback, URI, Void>                                               filteredEventPictureUpdatedSubscriptions                           = new FilteredEventCallbackCollection<EventPictureUpdatedCallback, URI, Void>();
  
  /**
   * Each returns the long handle that is stored and later passed to the matching jniUnsubscribe
   * method.
   */
  private native long jniSubscribeEventGroupChatUpdated(EventGroupChatUpdatedCallback eventCallback);
  private native long jniSubscribeEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback eventCallback);
  private native long jniSubscribeEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback eventCallback);
  private native long jniSubscribeEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback eventCallback);
  private native long jniSubscribeEventSelfIsTyping(EventSelfIsTypingCallback eventCallback);
  private native long jniSubscribeEventParticipantIsTyping(EventParticipantIsTypingCallback eventCallback);
  private native long jniSubscribeEventPictureUpdated(EventPictureUpdatedCallback eventCallback);

  /**
   * Filtered registration takes the chat URI so native code can restrict delivery; the returned
   * handle belongs to that one callback and chat pair.
   */
  private native long jniSubscribeFilteredEventGroupChatUpdated(EventGroupChatUpdatedCallback eventCallback, URI groupChat);
  private native long jniSubscribeFilteredEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback eventCallback, URI groupChat);
  private native long jniSubscribeFilteredEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback eventCallback, URI groupChat);
  private native long jniSubscribeFilteredEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback eventCallback, URI groupChat);
  private native long jniSubscribeFilteredEventGroupChatMessageParticipantStateUpdated(EventGroupChatMessageParticipantStateUpdatedCallback eventCallback, URI groupChat, int messageID);
  private native long jniSubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback eventCallback, URI groupChat);
  private native long jniSubscribeFilteredEventParticipantIsTyping(EventParticipantIsTypingCallback eventCallback, URI groupChat);
  private native long jniSubscribeFilteredEventPictureUpdated(EventPictureUpdatedCallback eventCallback, URI groupChat);

  /**
   * Each release method takes a handle previously returned by the matching jniSubscribe method for
   * the same event kind.
   */
  private native void jniUnsubscribeEventGroupChatUpdated(long reference);
  private native void jniUnsubscribeEventGroupChatParticipantsUpdated(long reference);
  private native void jniUnsubscribeEventGroupChatMessageAdded(long reference);
  private native void jniUnsubscribeEventGroupChatMessageUpdated(long reference);
  private native void jniUnsubscribeEventSelfIsTyping(long reference);
  private native void jniUnsubscribeEventParticipantIsTyping(long reference);
  private native void jniUnsubscribeEventPictureUpdated(long reference);

  /**
   * Filtered release methods take one handle per call, which is why the Java side loops over the
   * handle list.
   */
  private native void jniUnsubscribeFilteredEventGroupChatUpdated(long refCon);
  private native void jniUnsubscribeFilteredEventGroupChatParticipantsUpdated(long refCon);
  private native void jniUnsubscribeFilteredEventGroupChatMessageAdded(long refCon);
  private native void jniUnsubscribeFilteredEventGroupChatMessageUpdated(long refCon);
  private native void jniUnsubscribeFilteredEventGroupChatMessageParticipantStateUpdated(long refCon);
  private native void jniUnsubscribeFilteredEventSelfIsTyping(long refCon);
  private native void jniUnsubscribeFilteredEventParticipantIsTyping(long refCon);
  private native void jniUnsubscribeFilteredEventPictureUpdated(long refCon);

  /**
   * Receives the sent message as a GroupChatMessage.
   */
  public interface SendMessageCallback
  {
    public void onMessageSent(GroupChatMessage message);
  }

  /**
   * Shared by createGroupChat, startGroupChat and setSubject to deliver the resulting chat state.
   */
  public interface GroupChatUpdatedCallback
  {
    public void onGroupChatUpdated(GroupChatInfo groupChat);
  }

  public interface GroupChatPictureUpdatedCallback
  {
    public void onGroupChatPictureUpdated(GroupChatInfo groupChat);
  }

  /**
   * Shared by inviteParticipants and removeParticipants; one flag covers the whole list of URIs.
   */
  public interface GroupChatParticipantActionCallback
  {
    public void onGroupChatParticipantAction(boolean success);
  }

  /**
   * Result type of getGroupChatsWithParticipants and its single-participant wrapper.
   */
  public interface GroupChatsInfoCallback
  {
    public void onGroupChatInfos(List<GroupChatInfo> groupChats);
  }

  /**
   * Result type shared by all three getGroupChatInfo overloads.
   */
  public interface GroupChatInfoCallback
  {
    public void onGroupChatInfo(GroupChatInfo groupChat);
  }

  public interface GroupChatMessageCallback
  {
    public void onGroupChatMessage(GroupChatMessage message);
  }

  public interface GroupChatLeaveCallback
  {
    public void onGroupChatLeft(boolean result);
  }

  /**
   * The same callback type serves both the unfiltered and the per-chat subscription, so one object
   * can be registered in both registries at once.
   */
  public interface EventGroupChatUpdatedCallback
  {
    public void onEventGroupChatUpdated(GroupChatInfo groupChat);
  }

  public interface EventGroupChatParticipantsUpdatedCallback
  {
    public void onEventGroupChatParticipantsUpdated(URI gc, GroupChatParticipantsBundle participants);
  }

  public interface EventGroupChatMessageAddedCallback
  {
    public void onEventGroupChatMessageAdded(URI gc, GroupChatMessage message);
  }

  public interface EventGroupChatMessageUpdatedCallback
  {
    public void onEventGroupChatMessageUpdated(URI gc, GroupChatMessage message);
  }

  /**
   * Reports one participant's state for one message together with when that state changed; the
   * filtered subscription for it is keyed down to the message ID.
   */
  public interface EventGroupChatMessageParticipantStateUpdatedCallback
  {
    public void onEventGroupChatMessageParticipantStateUpdated(URI gc, int msgId, URI participant, ChatMessage.State state, Date stateChangeDate);
  }

  public interface EventSelfIsTypingCallback
  {
    public void onEventSelfIsTyping(URI gc, boolean isTyping);
  }

  /**
   * Unlike the self-typing callback, it also names which participant changed state.
   */
  public interface EventParticipantIsTypingCallback
  {
    public void onEventParticipantIsTyping(URI gc, URI participant, boolean isTyping);
  }

  public interface EventPictureUpdatedCallback
  {
    public void onEventPictureUpdated(GroupChatInfo groupChat);
  }

}
