package com.calmetra.wmc.chats.ui;

import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;

import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.callcomposer.CallComposerEntry;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.mms.MMSParserWrapper;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntryBuilder;
import com.calmetra.wmc.chats.object.MessageEntryMissedMessagesSeparator;
import com.calmetra.wmc.chats.object.MessageEntrySeparator;
import com.calmetra.wmc.chats.object.MessageLoadMore;
import com.calmetra.wmc.components.CustomListView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * Base fragment for the chat screens, in charge of their UI and of loading the chat history.
 */
public abstract class BaseChatFragment extends BaseFragment
		implements AdapterView.OnItemLongClickListener,
		           ChatControllerCallback,
		           ChatBackgroundControllerCallback,
		           LocationControllerCallback,
		           VCardControllerCallback,
		           CapabilitiesControllerCallback,
		           FileTransferControllerCallback,
		           ContactsControllerCallback,
		           PluginControllerCallback,
		           IQuickShareCallback,
		           MediaAPI.EventAudioRecordingCallback {

	/**
	 * Hosting activity
	 */
	protected FragmentActivity mActivity;
	/**
	 * Conversation list view
	 */
	protected CustomListView mConversationList;
	/**
	 * URI of the chat contact
	 */
	public URI mContactUri;
	/**
	 * Chat adapter
	 */
	protected ChatAdapter mAdapter;

	/**
	 * Queue of incoming messages received while the conversation history is being loaded
	 */
	protected List<Object> pendingMessages;

	/**
	 * Whether the list scrolls to the separator of missed messages.
	 */
	protected boolean mScrollAtMissedMessagesSeparator;
	/**
	 * Whether the history is being loaded
	 */
	protected boolean loadingHistory = false;

	/**
	 * Whether a "load more" entry needs to be added to the message list
	 */
	private boolean mNeedAddMore;
	/**
	 * Position of the first visible item in the conversation list.
	 */
	private int mFirstVisiblePosition;
	/**
	 * The number of messages currently loaded from the history.
	 */
	private int mCurrentNumberOfMessages;

	/**
	 * MMS PDU cache by IDs
	 */
	private Hashtable<Integer, MMSParserWrapper> mMmsCache;

	/**
	 * Fetch history according to the {@link #mContactUri}
	 *
	 * @param withParticipantStatus
	 * 	true if is necessary to return status message, for example join and leave a conference
	 * @param runnable
	 * 	action to be performed after the task load history
	 */
	protected void loadHistory(final boolean withParticipantStatus, final IAction runnable) {
		// Load the call only if it is not a group chat
		boolean includeCall = !(this instanceof GroupChatFragment);

		HistoryFilter historyFilter = new HistoryFilter();
		historyFilter.setUri(mContactUri);
		historyFilter.setTypes(ChatManager.getInstanceInternal()
				.getHistoryFilter(withParticipantStatus, false, includeCall, false));
		if (includeCall) {
			historyFilter.setRelationTypes(ChatManager.getInstanceInternal()
					.getRelationTypesHistoryFilter());
		}

		historyFilter.setOffset(0L);
		// The count is never below MAX_MESSAGE_COUNT. After "load more" has raised
		// mCurrentNumberOfMessages above it, a reload fetches that many again, so the list does
		// not shrink back to one page.
		if (mCurrentNumberOfMessages < ChatController.MAX_MESSAGE_COUNT) {
			historyFilter.setCount(ChatController.MAX_MESSAGE_COUNT);
		} else {
			historyFilter.setCount(mCurrentNumberOfMessages);
		}

		// The flag is set before the asynchronous call. The callback clears it on every path,
		// including the early return.
		loadingHistory = true;
		final long initTime = System.currentTimeMillis();

		HistoryAPI.loadHistoryFiltered(new HistoryAPI.HistoryLoadedCallback() {
			@Override
			public void onHistoryLoaded(final List<Entry> messages) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
						TAG,
						"loadHistory | callback time=" + (System.currentTimeMillis() - initTime));
				// With no result or no adapter, only the flag is cleared. Queued pending messages
				// stay in the queue for a later load.
				if (messages == null || mAdapter == null) {
					// Reset attributes
					loadingHistory = false;
					return;
				}

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
						"onHistoryLoaded message count=" + messages.size());

				boolean groupChat = GroupChatUtils.isGroupChatURI(mContactUri);

				// Add messages to the history list
				Vector<MessageEntry> items = new Vector<MessageEntry>();
				for (Entry next : messages) {
					items.add(MessageEntryBuilder.createMessageEntry(mActivity,
							BaseChatFragment.this,
							next));
				}

				if (!groupChat) {
					// Store MMS of file transfer entries
					for (Entry next : messages) {
						// Type 2 entries are cast to FileTransferEntry in addMmsCache, so this
						// check guards that cast.
						if (next != null && next.getType() == 2) {
							addMmsCache(next);
						}
					}
				}

				// Stacking must run before the missed-messages separator is inserted. The stacking
				// checks call getMessage().getEntry() on every neighbour without a null check.
				stackMessages(items);

				int offset = -1;
				if (BaseChatFragment.this instanceof GroupChatFragment) {
					// Add a separator for messages not yet read
					offset = addMissedMessagesSeparator(items);
					// The separator now sits at offset, so offset + 1 is the first unread message
					// itself.
					if (offset != -1) {
						offset++;
					}
				}

				// Set final list of messages to the chat's adapter
				mAdapter.setMessages(items);

				// Reset attributes
				loadingHistory = false;

				// With no activity attached, nothing is merged or scrolled and the runnable is not
				// performed. When it is attached, the runnable may run before the posted block
				// does.
				if (mActivity != null) {
					final int finalOffset = offset;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Add pending messages to the adapter
							handlePendingMessages();

							// Select messages for delete and send
							selectForDeleteAfterLoadingHistory();
							sendMessage();

							// Check whether we need to display the "Load more" button (when chat history has reached its limit)
							if ((mCurrentNumberOfMessages == -1 && messages.size() == ChatController.MAX_MESSAGE_COUNT)
									|| (mCurrentNumberOfMessages != -1 && messages.size() == mCurrentNumberOfMessages)) {
								mNeedAddMore = true;
							}

							// This is stored only after the comparison above, so the next reload
							// is judged against the size of this load.
							mCurrentNumberOfMessages = messages.size();

							if (finalOffset != -1) {
								mFirstVisiblePosition = finalOffset;
								scrollConversation(3, true);
							} else {
								if (mFirstVisiblePosition == -1) {
									scrollConversation(1, true);
								} else {
									scrollConversation(3, true);
								}
							}

							setPendingTooltip();
						}
					});
					if (runnable != null) {
						runnable.performAction(null);
					}
				}
			}
		},
				historyFilter,
				true);
	}

	/**
	 * Method that performs the management of pending messages.
	 */
	private void handlePendingMessages() {
		// The queue is locked while it is drained, so entries queued concurrently wait until the
		// clear. pendingMessages and mAdapter must both be non-null here.
		synchronized (pendingMessages) {
			if (pendingMessages.size() > 0) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
						TAG,
						"onHistoryLoaded pendingMessages count=" + pendingMessages.size());
				for (Object entry : pendingMessages) {
					if (entry instanceof ChatMessageEntry) {
						mAdapter.updateOrAddMessage((ChatMessageEntry) entry, false);
					}
					else if (entry instanceof LocationEntry) {
						mAdapter.updateOrAddLocation((LocationEntry) entry, true, false);
					}
					else if (entry instanceof FileTransferEntry) {
						mAdapter.updateOrAddFileTransfer((FileTransferEntry) entry, true, false);
					}
					else if (entry instanceof GroupChatMessageEntry) {
						mAdapter.updateOrAddGroupChatMessage((GroupChatMessageEntry) entry, true, false);
					}
					else if (entry instanceof CallEntry) {
						mAdapter.updateOrAddCall((CallEntry) entry, false);
					}
					else if (entry instanceof CallComposerEntry) {
						mAdapter.updateOrAddCallComposer((CallComposerEntry) entry, false);
					}
				}

				// Separators are rebuilt once, after every pending entry has been merged.
				mAdapter.addSeparators();

				// The queue is cleared only after all entries were handed to the adapter.
				pendingMessages.clear();
			}
		}
	}

	/**
	 * Adds a separator before the first unread incoming message, holding the number of unread
	 * incoming messages.
	 *
	 * @param entries
	 * 	list of messages
	 * @return position of the separator, or -1 if there are no unread messages
	 */
	private int addMissedMessagesSeparator(Vector<MessageEntry> entries) {
		int cont = 0;
		int offset = -1;

		// Walking backwards leaves offset at the lowest index, which is the earliest unread
		// incoming message. cont counts every unread incoming message.
		for (int i = entries.size() - 1; i >= 0; i--) {
			MessageEntry entry = entries.get(i);
			// Rows without a message, such as separators, are neither counted nor chosen.
			if (entry.getMessage() == null) {
				continue;
			}
			Entry e = entries.get(i).getMessage().getEntry();
			if (e.isIncoming() && !(e.isDisplayed())) {
				cont++;
				offset = i;
			}
		}

		if (offset != -1) {
			// Inserting here shifts every later entry down by one position.
			entries.add(offset, new MessageEntryMissedMessagesSeparator(mActivity, cont));
			mScrollAtMissedMessagesSeparator = true;
		} else {
			mScrollAtMissedMessagesSeparator = false;
		}

		return offset;
	}

	/**
	 * Verifica as mensagens anteriores e seguintes a mensagem atual e a tecnica de stacking criando
	 * o Stackmode para a mensagem, de acordo com os intervalos de tempo configurados no modulo "Recent".
	 *
	 * @param entries
	 * 	lista das mensagens
	 */
	private void stackMessages(Vector<MessageEntry> entries) {
		// In delete mode the stack modes are left exactly as they were.
		if (!isInDeleteMode()) {
			int outgoing = ModuleManager.getIntArgumentByName("Recent", "outgoing_chat_stacking_time_range");
			int incoming = ModuleManager.getIntArgumentByName("Recent", "incoming_chat_stacking_time_range");

			// Example: a configured range of 5 minutes becomes 300000 ms.
			outgoing *= 60 * 1000; // minutes to millisecond
			incoming *= 60 * 1000; // minutes to millisecond

			// A single entry has no neighbour and is never stacked. The i == 0 branch relies on an
			// element at i + 1 existing.
			if (entries.size() > 1) {
				MessageEntry msgBefore, msgAfter;
				MessageEntry currentEntry;

				for (int i = 0; i < entries.size(); i++) {
					currentEntry = entries.elementAt(i);

					if (i == 0) {
						msgAfter = entries.elementAt(i + 1);
						// The time range is chosen by the direction of the current message, not of
						// its neighbour.
						int timeRange = currentEntry.isIncoming() ? incoming : outgoing;
						boolean bottom = isBottomStacked(currentEntry, msgAfter, timeRange);

						if (bottom) {
							currentEntry.setStackMode(MessageEntry.STACK_MODE.BOTTOM);
						}
					} else if (i == entries.size() - 1) {
						msgBefore = entries.elementAt(i - 1);
						int timeRange = currentEntry.isIncoming() ? incoming : outgoing;
						boolean top = isTopStacked(currentEntry, msgBefore, timeRange);

						if (top) {
							currentEntry.setStackMode(MessageEntry.STACK_MODE.TOP);
						}
					} else {
						msgBefore = entries.elementAt(i - 1);
						msgAfter = entries.elementAt(i + 1);
						int timeRange = currentEntry.isIncoming() ? incoming : outgoing;
						boolean top = isTopStacked(currentEntry, msgBefore, timeRange);
						boolean bottom = isBottomStacked(currentEntry, msgAfter, timeRange);

						// Modes are only ever set here, never cleared. An entry that stacks on
						// neither side keeps the mode it already had.
						if (top && bottom) {
							currentEntry.setStackMode(MessageEntry.STACK_MODE.TOP_BOTTOM);
						} else if (top) {
							currentEntry.setStackMode(MessageEntry.STACK_MODE.TOP);
						} else if (bottom) {
							currentEntry.setStackMode(MessageEntry.STACK_MODE.BOTTOM);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks if the message is stacked on top of the previous message in the history
	 * according to the time range of the stacking.
	 * 
	 * @param currentEntry
	 *            Stacked current message
	 * @param lastEntry
	 *            Previous message
	 * @param timeMinutes
	 *            Time range for the stacking check
	 * @return boolean value indicating whether it is stackable on top
	 */
	public boolean isTopStacked(MessageEntry currentEntry, MessageEntry lastEntry, int timeMinutes) {
		Entry currentMessage = currentEntry.getMessage().getEntry();
		Entry lastMessage = lastEntry.getMessage().getEntry();

		boolean bCurrentMessageIncoming = currentMessage.isIncoming();
		boolean bLastMessageIncoming = lastMessage.isIncoming();

		// Messages on different sides of the conversation never stack.
		boolean sameSide = (bCurrentMessageIncoming == bLastMessageIncoming);

		boolean rangeMessages = Utils.isHourRange(currentMessage.getTimestamp(),
				lastMessage.getTimestamp(),
				timeMinutes);

		boolean groupChat = this instanceof GroupChatFragment;

		boolean sameParticipant = true;

		// In group chats, neighbours stack only when they come from the same peer. When both
		// messages are outgoing, the peer is not compared.
		if ((bCurrentMessageIncoming || bLastMessageIncoming) && groupChat) {
			String peerCurrent = ChatUtils.getPeerFromEntry(currentMessage);
			String peerLast = ChatUtils.getPeerFromEntry(lastMessage);

			sameParticipant = peerCurrent.equals(peerLast);
		}

		return (sameSide && rangeMessages && sameParticipant);
	}

	/**
	 * Verifica o empilhamento da mensagem no modo bottom, ou seja, na parte inferior.
	 * 
	 * @param currentEntry
	 *            Mensagem atual a ser empilhada
	 * @param nextEntry
	 *            Segunda mensagem a ser empilhada
	 * @param timeMinutes
	 *            Tempo para verificacao do empilhamento
	 * @return valor boolean indicando se eh empilhavel na parte inferior
	 */
	public boolean isBottomStacked(MessageEntry currentEntry, MessageEntry nextEntry, int timeMinutes) {
		Entry currentMessage = currentEntry.getMessage().getEntry();
		Entry nextMessage = nextEntry.getMessage().getEntry();

		boolean bCurrentMessageIncoming = currentMessage.isIncoming();
		boolean bNextMessageIncoming = nextMessage.isIncoming();

		boolean sameSide = (bCurrentMessageIncoming == bNextMessageIncoming);

		boolean rangeMessages = Utils.isHourRange(currentMessage.getTimestamp(),
				nextMessage.getTimestamp(),
				timeMinutes);

		boolean groupChat = this instanceof GroupChatFragment;

		boolean sameParticipant = true;

		if ((bCurrentMessageIncoming || bNextMessageIncoming) && groupChat) {
			String current = ChatUtils.getPeerFromEntry(currentMessage);
			String next = ChatUtils.getPeerFromEntry(nextMessage);

			sameParticipant = current.equals(next);
		}

		return (sameSide && rangeMessages && sameParticipant);
	}

	/**
	 * Add the MMS cache.
	 * 
	 * @param message
	 *            FileTransfer object
	 */
	public void addMmsCache(Entry message) {
		// Callers must pass a FileTransferEntry, otherwise this cast throws ClassCastException.
		FileTransferEntry ft = (FileTransferEntry) message;
		// Only XMS or tech-less transfers are read back as MMS files.
		if (ft.getData().getTech() == FileTransferInfo.Tech.FT_TECH_XMS
				|| ft.getData().getTech() == FileTransferInfo.Tech.FT_TECH_NONE) {
			FileTransferInfo data = ft.getData();
			GenericPdu pdu = MmsConverter.fileToPdu(mActivity, FileStore.fullpath(data.getFilePath()));
			if (pdu != null) {
				// Parts are only parsed for outgoing MMS or for received ones that finished transferring
				MmsPartParser mmsPartParser = null;
				// Incoming MMS that have not finished transferring are cached with a null part
				// parser.
				if (!ft.isIncoming()
					|| data.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
					|| data.getState() == FileTransferInfo.State.FT_STATE_DELIVERED
					|| data.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED) {
					MultimediaMessagePdu multimediaMessagePdu;
					// A notification PDU returns without caching anything at all.
					if (pdu instanceof NotificationInd) {
						return;
					} else {
						if(!ft.isIncoming()) {
							// An outgoing PDU is expected to be a SendReq and an incoming one a
							// RetrieveConf. Any other PDU class throws on these casts.
							multimediaMessagePdu = (SendReq) pdu;
						} else {
							multimediaMessagePdu = (RetrieveConf) pdu;
						}

                        mmsPartParser = new MmsPartParser(multimediaMessagePdu,
                                data.getId(), data.isIncoming());
                    }
				}
				// The cache is keyed by transfer id, so a repeated id replaces the earlier
				// wrapper.
				if (mMmsCache != null) {
					mMmsCache.put(data.getId(), new MMSParserWrapper(pdu, mmsPartParser));
				}
			}
		}
	}

	/**
	 * Returns the MMS cache.
	 *
	 * @param id
	 *            id mms cache
	 */
	public MMSParserWrapper getMmsCache(int id) {
		// Returns null for an id that was never cached.
		return mMmsCache.get(id);
	}

	/**
	 * This method loads more chat messages into the chat list
	 */
	public void loadMoreRecents() {
		HistoryFilter historyFilter = new HistoryFilter();
		historyFilter.setUri(mContactUri);

		if (this instanceof GroupChatFragment) {
			GroupChatInfo.GroupChatType chatType = ((GroupChatFragment) this).getGroupChatInfo().getType();
			historyFilter.setTypes(ChatManager.getInstanceInternal()
					.getHistoryFilter(chatType != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST,
							false,
							false,
							false));
		} else {
			historyFilter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(true, false, true, false));
			historyFilter.setRelationTypes(ChatManager.getInstanceInternal()
					.getRelationTypesHistoryFilter());
		}

		// The next page starts after the messages the adapter already holds.
		historyFilter.setOffset(mAdapter.getMessagesCount());
		historyFilter.setCount(ChatController.MAX_MESSAGE_COUNT);

		final long initTime = System.currentTimeMillis();

		HistoryAPI.loadHistoryFiltered(new HistoryAPI.HistoryLoadedCallback() {

			@Override
			public void onHistoryLoaded(final List<Entry> messages) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
						TAG,
						"loadMoreRecents | callback time=" + (System.currentTimeMillis() - initTime));
				if (messages == null || mAdapter == null) {
					return;
				}

				boolean groupChat = GroupChatUtils.isGroupChatURI(mContactUri);

				// Handles MMSs if chat is not a group chat
				if (!groupChat) {
					for (Entry next : messages) {
						if (next.getType() == 2) {
							addMmsCache(next);
						}
					}
				}

				// Update number of loaded messages
				mCurrentNumberOfMessages += messages.size();

				// Keep the current number of items in the adapter
				final int lastCounter = mAdapter.getCount();

				// Sort messages
				Collections.sort(messages, ChatUtils.getEntryDescendingOrderComparator());

				if (mActivity != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mAdapter != null) {
								// Check whether this list contains a "Load More" button. If so, then we must remove it.
								if (mAdapter.getCount() > 0) {
									MessageEntry obj = mAdapter.getItem(0);
									if (!(obj instanceof MessageLoadMore)) {
										for (MessageEntry entry : mAdapter.getConversationMessages()) {
											if (entry instanceof MessageLoadMore) {
												mAdapter.removeMessageEntry(entry);
												break;
											}
										}
									} else {
										mAdapter.removeMessageEntry(obj);
									}
								}

								// As we are adding more recent messages to the beginning of the list, we must
								// check whether the first item in the list (before adding new items) is a date,
								// otherwise we must remove it. Later, a new one is computed.
								if (mAdapter.getCount() > 0) {
									// A leading date separator is dropped because prepended
									// messages can change it. addSeparators recomputes it.
									MessageEntry obj = mAdapter.getItem(0);
									if(obj instanceof MessageEntrySeparator) {
										mAdapter.removeMessageEntry(obj);
									}
								}

								// Add items to adapter
								for (Entry entry : messages) {
									// Each type code is matched to the entry class it is cast to.
									// Codes 4 and 65536 are both merged as calls, and unknown
									// codes are logged and skipped.
									switch (entry.getType()) {
										case 1:
											mAdapter.updateOrAddMessage((ChatMessageEntry) entry, false);
											break;
										case 2:
											mAdapter.updateOrAddFileTransfer((FileTransferEntry) entry,
													false,
													false);
											break;
										case 8:
											mAdapter.updateOrAddGroupChatMessage((GroupChatMessageEntry) entry,
													false,
													false);
											break;
										case 4:
										case 65536:
											mAdapter.updateOrAddCall((CallEntry) entry, false);
											break;
										case 16:
											mAdapter.updateOrAddLocation((LocationEntry) entry, false, false);
											break;
										case 64:
											mAdapter.addGroupChatParticipantEvent(entry, false);
											break;
										case 8192:
											mAdapter.updateOrAddCallComposer((CallComposerEntry) entry, false);
											break;
										default:
											ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN,
													TAG,
													"Unsupported message type!");
											break;
									}
								}

								// When pending messages exist, handlePendingMessages adds the
								// separators itself, so they are not added twice.
								if (pendingMessages.isEmpty()) {
									mAdapter.addSeparators();
								} else {
									handlePendingMessages();
								}

								// Check whether this is a list with the maximum number of entries.
								// If so, we must add a "Load More" button so that the user can
								// load more messages from the history.
								if (messages.size() == ChatController.MAX_MESSAGE_COUNT) {
									mAdapter.addLoadMore();
								}

								// Select messages for delete and send
								selectForDeleteAfterLoadingHistory();

								// Number of items added to the list, used as the new selection
								int offset = mAdapter.getCount() - lastCounter;
								if(offset != -1) {
									mFirstVisiblePosition = offset;
									mConversationList.setSelection(offset);
								}
							}
						}
					});
				}
			}
		}, historyFilter, true);
	}

}
