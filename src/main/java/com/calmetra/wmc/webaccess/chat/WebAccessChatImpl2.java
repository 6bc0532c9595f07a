/*
 * Bridges the messaging library's history, chat, group chat, file transfer, geolocation, call and
 * enriched calling APIs to a web client by turning library records into WebConversation and
 * WebEntry objects. Request methods such as getConversations, getHistory and deleteMessages load
 * history asynchronously and answer through the callback they are given. The event callbacks
 * registered in subscribe push added, updated and deleted entries and unread counts to a single
 * listener. Most conversions dispatch on the history entry type, read the entry's data as chat,
 * group chat, file transfer, location, call composer, post-call, call or participant data, and
 * share helpers that turn library states into strings such as "sent" or "displayed". The listener
 * and the map of live calls are the shared state: subscribe must run before events reach the
 * listener, and unsubscribe clears it so later events are dropped.
 */
package com.calmetra.wmc.webaccess.chat;

import android.content.Intent;
import android.media.ExifInterface;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.garvivan.extension.manager.ExtensionsManager;
import com.garvivan.extension.manager.ObjectView;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactSearchResult;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatAction;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryChatListEntryData;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.CallAPI;
import com.dortatra.wcl.api.ChatAPI;
import com.dortatra.wcl.api.EnrichedCallingAPI;
import com.dortatra.wcl.api.FileTransferAPI;
import com.dortatra.wcl.api.GeolocationAPI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposer;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposerFT;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCallFT;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.activechat.ChatUtils;
import com.calmetra.wmc.activechat.WebAccessConstants;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.chats.HistoryEntryComparators;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeletedEntryInfo;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.webaccess.WebAccessUtils;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessHistory;
import com.calmetra.wmc.webaccess.listeners.WebAccessHistoryEventsListener;
import com.calmetra.wmc.webaccess.objects.WebConversation;
import com.calmetra.wmc.webaccess.objects.WebEntry;
import com.calmetra.wmc.webaccess.objects.WebState;
import com.calmetra.wmc.webaccess.objects.WebUri;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers itself as the callback for each library event interface it implements, and serves one
 * listener at a time. Peers are named to the web side by the full URI string for group chats and
 * by the URI username for everything else.
 */
public class WebAccessChatImpl2 implements CallAPI.CallStateEventCallback, ChatAPI.EventMessageAddedCallback, ChatAPI.EventMessageUpdatedCallback,
		EnrichedCallingAPI.EventIncomingPostCallCallback, EnrichedCallingAPI.EventPostCallStateChangeCallback, FileTransferAPI.EventFileTransferAddedCallback,
		FileTransferAPI.EventFileTransferStateChangedCallback, GeolocationAPI.EventIncomingLocationCallback, GeolocationAPI.EventLocationStateChangedCallback,
		GroupChatAPI.EventGroupChatMessageAddedCallback, GroupChatAPI.EventGroupChatMessageUpdatedCallback, HistoryAPI.EventEntriesChangedCallback,
		HistoryAPI.EventURIUnreadCountCallback, IWebAccessHistory {

	/**
	 * Receives pushed events. It is null before subscribe and after unsubscribe, and every
	 * notifying method checks it, so events arriving then are built and then discarded.
	 */
	private WebAccessHistoryEventsListener listener;

	/**
	 * Handles returned by the subscribe calls that hand one back, kept so unsubscribe can pass
	 * them. Chat, group chat and call registrations return none here and are removed by passing
	 * this object instead.
	 */
	private EventSubscription entriesChangedSubscription;
	private EventSubscription incomingLocationSubscription;
	private EventSubscription locationStateSubscription;
	private EventSubscription incomingPostCallSubscription;
	private EventSubscription postCallStateSubscription;
	private EventSubscription fileTransferStateSubscription;
	private EventSubscription fileTransferAddedSubscription;
	private EventSubscription uriUnreadCountSubscription;

	/**
	 * Latest snapshot of each call that is not yet disconnected, keyed by call id. updateCallEntry
	 * writes it from call state events and getCurrentCalls reads it; it is a concurrent map, so
	 * reads can run alongside updates.
	 */
	private Map<Integer, WebEntry> callEntries = new ConcurrentHashMap<>();

	/**
	 * Stores the listener, starts with an empty call map and registers for each event type.
	 * Calling it again without unsubscribe registers again and overwrites the stored handles.
	 */
	@Override
	public void subscribe(WebAccessHistoryEventsListener listener) {
		this.listener = listener;
		// Calls from an earlier session are forgotten, so getCurrentCalls reports only calls seen
		// after this subscription.
		callEntries = new ConcurrentHashMap<>();
		entriesChangedSubscription = COMLibApp.comLibCoreInstance().apis().history().subscribeEventEntriesChanged(this);
		COMLibApp.comLibInstance().apis().chat().subscribeEventMessageAdded(this);
		COMLibApp.comLibInstance().apis().chat().subscribeEventMessageUpdated(this);
		incomingLocationSubscription = COMLibApp.comLibInstance().apis().geolocation()
				.subscribeIncomingLocationEvent(this, 3);
		locationStateSubscription = COMLibApp.comLibInstance().apis().geolocation()
				.subscribeLocationStateChangedEvent(this, 3);
		COMLibApp.comLibInstance().apis().groupChat().subscribeEventGroupChatMessageAdded(this);
		COMLibApp.comLibInstance().apis().groupChat().subscribeEventGroupChatMessageUpdated(this);
		incomingPostCallSubscription = COMLibApp.comLibInstance().apis().enrichedCalling().subscribeIncomingPostCallEvent(this);
		postCallStateSubscription = COMLibApp.comLibInstance().apis().enrichedCalling().subscribePostCallStateChangedEvent(this);
		COMLibApp.comLibInstance().apis().call().subscribeCallStateEvent(this);
		uriUnreadCountSubscription = COMLibApp.comLibCoreInstance().apis().history().subscribeEventURIUnreadCount(this);
		fileTransferStateSubscription = COMLibApp.comLibInstance().apis().fileTransfer().subscribeFileTransferStateChangedEvent(this);
		fileTransferAddedSubscription = COMLibApp.comLibInstance().apis().fileTransfer().subscribeFileTransferAddedEvent(this);
	}

	/**
	 * Reverses each registration made in subscribe, using the stored handle where one exists and
	 * this object otherwise, then drops the listener.
	 */
	@Override
	public void unsubscribe() {
		COMLibApp.comLibCoreInstance().apis().history().unsubscribe(entriesChangedSubscription);
		COMLibApp.comLibInstance().apis().chat().unsubscribeEventMessageAdded(this);
		COMLibApp.comLibInstance().apis().chat().unsubscribeEventMessageUpdated(this);
		COMLibApp.comLibInstance().apis().geolocation().unsubscribe(incomingLocationSubscription);
		COMLibApp.comLibInstance().apis().geolocation().unsubscribe(locationStateSubscription);
		COMLibApp.comLibInstance().apis().groupChat().unsubscribeEventGroupChatMessageAdded(this);
		COMLibApp.comLibInstance().apis().groupChat().unsubscribeEventGroupChatMessageUpdated(this);
		COMLibApp.comLibCoreInstance().apis().history().unsubscribe(uriUnreadCountSubscription);
		COMLibApp.comLibInstance().apis().enrichedCalling().unsubscribe(incomingPostCallSubscription);
		COMLibApp.comLibInstance().apis().enrichedCalling().unsubscribe(postCallStateSubscription);
		COMLibApp.comLibInstance().apis().call().unsubscribeCallStateEvent(this);
		COMLibApp.comLibInstance().apis().fileTransfer().unsubscribe(fileTransferStateSubscription);
		COMLibApp.comLibInstance().apis().fileTransfer().unsubscribe(fileTransferAddedSubscription);
		// Cleared last, so no listener gets events once the registrations are gone; callbacks
		// already running see null and skip notification.
		listener = null;
	}

	/**
	 * Loads one page of the chat list, with one conversation per entry. Example: offset 40 and
	 * count 20 ask the history for 21 entries starting at 40. If 21 come back there is a further
	 * page, and the 21st entry is dropped before conversion.
	 */
	@Override
	public void getConversations(final int offset, final int count, final ConversationsLoadedCallback callback) {
		COMLibApp.comLibCoreInstance().apis().history().loadChatList(new HistoryAPI.ChatListLoadedCallback() {

			@Override
			public void onChatListLoaded(final List<HistoryChatListEntry> list) {
				boolean hasMore = false;
				if (list.size() == count + 1) {
					hasMore = true;
					// Removes the probe entry in place, so the page holds exactly count
					// conversations.
					list.remove(list.size() - 1);
				}
				final boolean finalHasMore = hasMore;
				// Group conversations need their GroupChatInfo (state, participants, subject)
				// before conversion, so the answer is sent only once every group lookup has
				// returned.
				loadGroupChatInfos(list, new GroupChatInfoCallback() {

					@Override
					public void onReady(Map<URI, GroupChatInfo> groupInfos) {
						callback.onConversationsLoaded(toConversations(list, groupInfos), finalHasMore);
					}
				});
			}
		}, ChatUtils.getHistoryFilter(offset, count + 1, false, false));
	}

	/**
	 * Loads the newest entry of one conversation and answers with a one-element list, or with a
	 * null list when the conversation has no entries.
	 */
	@Override
	public void getConversation(String convId, final ConversationsLoadedCallback callback) {
		HistoryFilter historyFilter = ChatUtils.getHistoryFilter(0, 1, false, false);
		URI.Builder uriBuilder = COMLibApp.comLibInstance().uri().builder(convId);
		URI uri;
		// An id that is not a valid URI is treated as a plain number and wrapped as an sms URI
		// with that username. getHistory, deleteMessages and allMessagesDisplayed use the same
		// rule.
		if (AppUtils.isValidUri(convId)) {
			uri = uriBuilder.build();
		} else {
			uri = new URI.Builder().setUsername(convId).setScheme("sms").build();
		}
		// A blocked peer is looked up with the SPAM spam filter type instead of the filter's
		// default.
		if (BlacklistManager.getInstance().isBlocked(uri)) {
			historyFilter.setSpamFilter(HistoryFilter.SpamFilterType.SPAM);
		}
		COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {

			@Override
			public void onChatLoaded(final List<HistoryEntry> entries) {
				loadGroupChatInfos(entries, new GroupChatInfoCallback() {

					@Override
					public void onReady(Map<URI, GroupChatInfo> groupInfos) {
						// Callers must handle a null list here, whereas the list loaders always
						// answer with a list, possibly empty.
						if (entries.isEmpty()) {
							callback.onConversationsLoaded(null, false);
						} else {
							callback.onConversationsLoaded(Collections.singletonList(toConversation(entries.get(0),
									groupInfos.get(entries.get(0).getURI()))), false);
						}
					}
				});
			}
		}, uri, historyFilter);
	}

	/**
	 * Fetches the chat list entries changed since the given timestamp (milliseconds, as passed to
	 * Date), without paging, and always reports hasMore as false.
	 */
	@Override
	public void updateConversations(long timestamp, final ConversationsLoadedCallback callback) {
		HistoryFilter historyFilter = ChatUtils.getHistoryFilter(0, 0, false, true);
		historyFilter.setStartTime(new Date(timestamp));
		COMLibApp.comLibCoreInstance().apis().history().loadChatList(new HistoryAPI.ChatListLoadedCallback() {

			@Override
			public void onChatListLoaded(final List<HistoryChatListEntry> list) {

				loadGroupChatInfos(list, new GroupChatInfoCallback() {

					@Override
					public void onReady(Map<URI, GroupChatInfo> groupInfos) {
						callback.onConversationsLoaded(toConversations(list, groupInfos), false);
					}
				});
			}
		}, historyFilter);
	}

	/**
	 * Fetches GroupChatInfo for every group entry in the list, then calls back once with a map
	 * from URI to info. Non-group entries are ignored, and with no group entries the callback runs
	 * at once with an empty map. The callback fires only when the last pending entry is removed,
	 * so if any lookup never answers, it never runs.
	 */
	private void loadGroupChatInfos(final List<? extends HistoryEntry> entries, final GroupChatInfoCallback callback) {
		// Concurrent collections are used because the info callbacks write to the map and remove
		// from the list while the loop below may still be iterating. CopyOnWriteArrayList iterates
		// over a snapshot, so those removals do not disturb the loop.
		final Map<URI, GroupChatInfo> groupChatInfos = new ConcurrentHashMap<>();
		final List<HistoryEntry> groupEntries = new CopyOnWriteArrayList<>();
		for (HistoryEntry entry : entries) {
			if (entry.isGC()) {
				groupEntries.add(entry);
			}
		}
		if (groupEntries.isEmpty()) {
			callback.onReady(groupChatInfos);
		} else {
			for (final HistoryEntry entry : groupEntries) {
				COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {

					@Override
					public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
						// Two group entries with the same URI write the same key, and the later
						// answer wins.
						groupChatInfos.put(entry.getURI(), groupChatInfo);
						groupEntries.remove(entry);
						if (groupEntries.isEmpty()) {
							callback.onReady(groupChatInfos);
						}
					}
				}, entry.getURI(), false);
			}
		}
	}

	/**
	 * Converts entries in order, looking up each one's group info by URI. One-to-one entries get a
	 * null info. For a group entry whose info is missing, toConversation returns null, and that
	 * null is added to the list as it is.
	 */
	private List<WebConversation> toConversations(List<? extends HistoryEntry> historyChatList, Map<URI, GroupChatInfo> groupChatInfos) {
		List<WebConversation> list = new ArrayList<>();
		for (HistoryEntry entry : historyChatList) {
			GroupChatInfo groupChatInfo = groupChatInfos.get(entry.getURI());
			list.add(toConversation(entry, groupChatInfo));
		}
		return list;
	}

	/**
	 * Builds a conversation summary and a last-message entry from one history entry. Group chats
	 * take their peer from the full URI string, and their subject, state, tech and participants
	 * from the GroupChatInfo. One-to-one chats take the URI username and an alias. The last
	 * message's state, tech, kind and preview come from the same helpers used for entries.
	 */
	private WebConversation toConversation(HistoryEntry entry, GroupChatInfo groupChatInfo) {
		WebConversation.Builder builder;
		if (GroupChatUtils.isGroupChatURI(entry.getURI())) {
			if (groupChatInfo == null) {
				// No group conversation is built without its info; the caller receives null.
				return null;
			}
			String state = "";
			// Each state name is the enum name, lowercased and without its GC_STATE_ prefix. A
			// state outside this switch leaves the empty string.
			switch (groupChatInfo.getState()) {
				case GC_STATE_CLOSED:
					state = "closed";
					break;
				case GC_STATE_CONNECTED:
					state = "connected";
					break;
				case GC_STATE_CONNECTING:
					state = "connecting";
					break;
				case GC_STATE_DISCONNECTED:
					state = "disconnected";
					break;
				case GC_STATE_INVITED:
					state = "invited";
					break;
				case GC_STATE_INVITING:
					state = "inviting";
					break;
				case GC_STATE_NONE:
					state = "none";
					break;
			}
			List<Pair<WebUri, WebState>> groupIds = new ArrayList<>();
			for (GroupChatParticipant participant : groupChatInfo.getParticipants()) {
				groupIds.add(new Pair<>(new WebUri.Builder().setPeer(participant.getUri().getUsername()).setAlias(
						AliasManagerHolder.getInstance().getAlias(participant.getUri())).build(), new WebState.Builder().setState(
						ChatUtils.getParticipantState(participant.getState())).build()));
			}
			// Broadcast groups are tagged xms; every other group type is im.
			String tech = groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST ? "xms" : "im";
			String subject = groupChatInfo.getSubject();
			// A null or whitespace-only subject falls back to the localized default group chat
			// label.
			if (groupChatInfo.getSubject() == null || TextUtils.isEmpty(subject.trim())) {
				subject = WmcApplication.getContext().getString(R.string.recent_start_group_chat);
			}
			builder = new WebConversation.Builder().setUri(new WebUri.Builder().setPeer(entry.getURI().toString()).build())
					.setTextPreview(getPreviewText(entry))
					.setUnreadCount(COMLibApp.comLibCoreInstance().apis().history().getURIUnreadCount(entry.getURI()))
					.setTimestamp(entry.getHistoryTimestamp().getTime()).setSubject(subject).setState(state).setTech(tech)
					.setParticipants(groupIds).setType(getEntryKind(entry));
		} else {
			builder = new WebConversation.Builder()
					.setUri(new WebUri.Builder().setPeer(entry.getURI().getUsername())
									.setAlias(AliasManagerHolder.getInstance().getAlias(entry.getURI())).build()).setTextPreview(getPreviewText(entry))
					.setUnreadCount(COMLibApp.comLibCoreInstance().apis().history().getURIUnreadCount(entry.getURI()))
					.setTimestamp(entry.getHistoryTimestamp().getTime()).setType(getEntryKind(entry));
		}
		WebEntry.Builder lastMessageBuilder = new WebEntry.Builder();
		lastMessageBuilder.setTimestamp(entry.getHistoryTimestamp().getTime()).setIncoming(HistoryEntryUtils.isIncoming(entry))
				.setType(getEntryKind(entry)).setTech(getTech2(entry)).setState(getEntryState(entry));
		// Only file transfer, call composer and post-call entries carry a mime type on the last
		// message. For other types fileTransferType stays null and no mime type is set.
		MediaType fileTransferType = null;
		switch (entry.getHistoryId().getEntryType()) {
			// An entry comes in one of two wrappers: chat list entries are read through
			// HistoryChatListEntryData and plain history entries through HistoryEntryData. That is
			// why every data read first checks which wrapper it has.
			case 2: {
				FileTransferInfo fileTransferInfo = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<FileTransferInfo>) entry).getData()
						: ((HistoryEntryData<FileTransferInfo>) entry).getData();
				fileTransferType = fileTransferInfo.getFileType();
				break;
			}
			case 65536: {
				EnrichedCallingCallComposerFT callComposerFT = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<EnrichedCallingCallComposerFT>) entry).getData()
						: ((HistoryEntryData<EnrichedCallingCallComposerFT>) entry).getData();
				FileTransferInfo preCallFT = callComposerFT.getFileTransfer();
				// Media type priority for a call composer: an attached file with a pre-call file
				// id other than -1 comes first. Next is a location whose longitude and latitude
				// are both non-zero, then text/plain when a subject exists. A composer with none
				// of these gets no mime type.
				if (preCallFT != null && callComposerFT.getPreCallFileId() != -1) {
					fileTransferType = preCallFT.getFileType();
				} else if (callComposerFT.getLocation() != null && callComposerFT.getLocation().getLongitude() != 0 && callComposerFT.getLocation().getLatitude() != 0) {
					fileTransferType = WebAccessConstants.rcsPushLocationMediaType;
				} else if (!TextUtils.isEmpty(callComposerFT.getSubject())) {
					fileTransferType = AppUtils.getTextPlainMediaType();
				}
				break;
			}
			case 131072: {
				EnrichedCallingPostCallFT postCallFT = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<EnrichedCallingPostCallFT>) entry).getData()
						: ((HistoryEntryData<EnrichedCallingPostCallFT>) entry).getData();
				FileTransferInfo audioMessageFT = postCallFT.getFileTransfer();
				// A post-call entry without an audio file is still given the text/plain type.
				if (audioMessageFT != null) {
					fileTransferType = audioMessageFT.getFileType();
				} else {
					fileTransferType = AppUtils.getTextPlainMediaType();
				}
				break;
			}
		}
		if (fileTransferType != null) {
			// Sticker types are reported as subtype/minortype instead of the full type string.
			// fileTransferEntry and sendFileTransferUpdatedEvent apply the same rule.
			if (MediaTypeUtils.isStickerType(fileTransferType)) {
				lastMessageBuilder.setMimeType(fileTransferType.getSubtype() + "/" + fileTransferType.getMinortype());
			} else {
				lastMessageBuilder.setMimeType(fileTransferType.toString());
			}
		}
		builder.setLastMessage(lastMessageBuilder.build());
		return builder.build();
	}

	/**
	 * Maps an entry to its web type name. Type 1 gives chat or group_chat; 2 gives plugin,
	 * group_file_transfer or file_transfer; 16384 gives location or group_location; 65536 gives
	 * call_composer; 131072 gives call_unanswered. Any other type yields an empty string.
	 */
	private String getEntryKind(HistoryEntry entry) {
		String type = "";
		switch (entry.getHistoryId().getEntryType()) {
			case 1:
				type = entry.isGC() ? "group_chat" : "chat";
				break;
			case 2:
				FileTransferInfo fileTransferInfo = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<FileTransferInfo>) entry).getData()
						: ((HistoryEntryData<FileTransferInfo>) entry).getData();
				// Plugin transfers are recognized before the group check, so a plugin transfer in
				// a group chat is still plain plugin.
				if (PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(), fileTransferInfo)) {
					type = "plugin";
				} else {
					// A transfer counts as a group transfer when the entry is flagged as group
					// chat or its URI is a group chat URI.
					type = entry.isGC() || GroupChatUtils.isGroupChatURI(entry.getURI()) ? "group_file_transfer" : "file_transfer";
				}
				break;
			case 16384:
				type = GroupChatUtils.isGroupChatURI(entry.getURI()) ? "group_location" : "location";
				break;
			case 65536:
				type = "call_composer";
				break;
			case 131072:
				type = "call_unanswered";
				break;
		}
		return type;
	}

	/**
	 * Produces the text shown as the conversation preview. Files and locations get localized
	 * notification text, worded by whether the item is incoming and not yet displayed. Type 512
	 * always previews as empty, and types without a case fall back to
	 * HistoryEntryUtils.getMessage.
	 */
	private String getPreviewText(HistoryEntry entry) {
		String previewText = "";
		switch (entry.getHistoryId().getEntryType()) {
			case 1:
				// The group flag picks GroupChatMessage or ChatMessage, then the wrapper kind
				// picks how the data is read; all four paths return the message content.
				previewText = entry.isGC() ? entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<GroupChatMessage>) entry).getData()
						.getContent() : ((HistoryEntryData<GroupChatMessage>) entry).getData().getContent() : entry instanceof HistoryChatListEntry ?
						((HistoryChatListEntryData<ChatMessage>) entry).getData().getContent() : ((HistoryEntryData<ChatMessage>) entry).getData()
						.getContent();
				break;
			case 2:
				FileTransferInfo fileTransferInfo = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<FileTransferInfo>) entry).getData()
						: ((HistoryEntryData<FileTransferInfo>) entry).getData();
				previewText = FileTransferUtils2.getNotificationMessageFromFile(WmcApplication.getContext(), fileTransferInfo, fileTransferInfo.isIncoming
						() && !fileTransferInfo.isDisplayed());
				break;
			case 512:
				previewText = "";
				break;
			case 16384:
				Location location = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<Location>) entry).getData() : ((HistoryEntryData<Location>) entry)
						.getData();
				previewText = WmcApplication.getContext().getString(location.isIncoming() && !location.isDisplayed() ? R.string.notification_unread_new_location
						: R.string.notification_new_location);
				break;
			case 65536:
				EnrichedCallingCallComposerFT callComposerFT = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<EnrichedCallingCallComposerFT>) entry).getData()
						: ((HistoryEntryData<EnrichedCallingCallComposerFT>) entry).getData();
				FileTransferInfo preCallFT = callComposerFT.getFileTransfer();
				// Same priority as the mime type in toConversation: the pre-call file first, then
				// a location with both coordinates non-zero, then the subject.
				if (preCallFT != null && callComposerFT.getPreCallFileId() != -1) {
					previewText = FileTransferUtils2.getNotificationMessageFromFile(WmcApplication.getContext(), preCallFT,
							HistoryEntryUtils.isIncoming(entry) && !HistoryEntryUtils.isDisplayed(entry));
				} else if (callComposerFT.getLocation() != null && callComposerFT.getLocation().getLongitude() != 0 && callComposerFT.getLocation().getLatitude
						() != 0) {
					previewText = HistoryEntryUtils.isIncoming(entry) && !HistoryEntryUtils.isDisplayed(entry) ? WmcApplication.getContext()
							.getString(R.string.notification_unread_new_location) : WmcApplication.getContext()
							.getString(R.string.notification_new_location);
				} else {
					previewText = callComposerFT.getSubject();
				}
				break;
			case 131072:
				EnrichedCallingPostCallFT postCallFT = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<EnrichedCallingPostCallFT>) entry)
						.getData() : ((HistoryEntryData<EnrichedCallingPostCallFT>) entry).getData();
				FileTransferInfo audioMessageFT = postCallFT.getFileTransfer();
				// Here the audio file is used only when the voice note file id is not -1;
				// otherwise the reason text becomes the preview.
				if (audioMessageFT != null && postCallFT.getVoiceNoteFileId() != -1) {
					previewText = FileTransferUtils2.getNotificationMessageFromFile(WmcApplication.getContext(), audioMessageFT,
							HistoryEntryUtils.isIncoming(entry) && !HistoryEntryUtils.isDisplayed(entry));
				} else {
					previewText = postCallFT.getReason();
				}
				break;
			default:
				previewText = HistoryEntryUtils.getMessage(entry);
		}
		return previewText;
	}

	/**
	 * Returns xms when the message or transfer tech is the XMS value, and im otherwise. Locations
	 * are compared against the file transfer XMS tech. Call composer and post-call entries are
	 * always im, and other types give an empty string.
	 */
	private String getTech2(HistoryEntry entry) {
		String tech = "";
		switch (entry.getHistoryId().getEntryType()) {
			case 1:
				tech = entry.isGC() ? entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<GroupChatMessage>) entry).getData().getTech() ==
						ChatMessage.Tech.TECH_XMS ? "xms" : "im" : ((HistoryEntryData<GroupChatMessage>) entry).getData().getTech() ==
						ChatMessage.Tech.TECH_XMS ? "xms" : "im" : entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<ChatMessage>) entry)
						.getData().getTech() == ChatMessage.Tech.TECH_XMS ? "xms" : "im" : ((HistoryEntryData<ChatMessage>) entry).getData().getTech() ==
						ChatMessage.Tech.TECH_XMS ? "xms" : "im";
				break;
			case 2:
				tech = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<FileTransferInfo>) entry).getData().getTech() ==
						FileTransferInfo.Tech.FT_TECH_XMS ? "xms" : "im" : ((HistoryEntryData<FileTransferInfo>) entry).getData().getTech() ==
						FileTransferInfo.Tech.FT_TECH_XMS ? "xms" : "im";
				break;
			case 16384:
				tech = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<Location>) entry).getData().getTech() ==
						FileTransferInfo.Tech.FT_TECH_XMS ? "xms" : "im" : ((HistoryEntryData<Location>) entry).getData().getTech() ==
						FileTransferInfo.Tech.FT_TECH_XMS ? "xms" : "im";
				break;
			case 65536:
			case 131072:
				tech = "im";
				break;
		}
		return tech;
	}

	/**
	 * Fills a throwaway WebEntry builder through the shared state helpers and reads its state
	 * back. This way conversation summaries and entries report the same state strings.
	 */
	private String getEntryState(HistoryEntry entry) {
		WebEntry.Builder builder = new WebEntry.Builder();
		switch (entry.getHistoryId().getEntryType()) {
			case 1:
				if (entry.isGC()) {
					GroupChatMessage groupChatMessage = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<GroupChatMessage>) entry).getData()
							: ((HistoryEntryData<GroupChatMessage>) entry).getData();
					applyGroupMessageState(groupChatMessage, builder);
				} else {
					ChatMessage chatMessage = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<ChatMessage>) entry).getData()
							: ((HistoryEntryData<ChatMessage>) entry).getData();
					applyChatState(chatMessage, builder);
				}
				break;
			case 2:
				FileTransferInfo fileTransferInfo = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<FileTransferInfo>) entry).getData()
						: ((HistoryEntryData<FileTransferInfo>) entry).getData();
				applyFileTransferState(fileTransferInfo, builder);
				break;
			case 16384:
				Location location = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<Location>) entry).getData() : ((HistoryEntryData<Location>) entry)
						.getData();
				applyFileTransferState(location, builder);
				break;
			case 65536:
				EnrichedCallingCallComposer callComposer = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<EnrichedCallingCallComposer>) entry)
						.getData() : ((HistoryEntryData<EnrichedCallingCallComposer>) entry).getData();
				builder.setState(getCallComposerState(callComposer));
				break;
			case 131072:
				EnrichedCallingPostCall postCall = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<EnrichedCallingPostCall>) entry).getData()
						: ((HistoryEntryData<EnrichedCallingPostCall>) entry).getData();
				builder.setState(getPostCallState(postCall));
				break;
		}
		return builder.build().getState();
	}

	/**
	 * Loads one page of a conversation's entries, newest first, optionally restricted by the
	 * mimeType filter. Without a mime filter, the history itself pages with count + 1 to probe for
	 * more. With one, the history is queried for every entry of the matching types, and paging
	 * happens after conversion in paginateEntries, where rejected entries have already been
	 * dropped.
	 */
	@Override
	public void getHistory(String convId, final int offset, final int count, Map<String, List<String>> filters, final EntriesLoadedCallback callback) {
		final HistoryFilter historyFilter = ChatUtils.getHistoryFilter(offset, count + 1, true, true);
		URI.Builder uriBuilder = COMLibApp.comLibInstance().uri().builder(convId);
		final URI uri;
		if (AppUtils.isValidUri(convId)) {
			uri = uriBuilder.build();
		} else {
			uri = new URI.Builder().setUsername(convId).setScheme("sms").build();
		}
		if (BlacklistManager.getInstance().isBlocked(uri)) {
			historyFilter.setSpamFilter(HistoryFilter.SpamFilterType.SPAM);
		}
		// Relation types are requested so that toWebEntry can read each entry's relation count and
		// mark it as in-call.
		historyFilter.setRelationTypes(ChatManager.getInstanceInternal().getRelationTypesHistoryFilter());
		historyFilter.addFlag(1);
		final List<MediaType> mediaTypes = new ArrayList<>();
		if (!filters.isEmpty()) {
			List<String> filterMimetypes = filters.get("mimeType");
			if (filterMimetypes != null) {
				// The type mask is rebuilt from zero and widened by one bit per requested mime
				// type, so only entry types that can hold those media are loaded.
				historyFilter.setTypes(0);
				// Load every entry; paging is applied after filtering by mime type
				historyFilter.setCount(0L);
				historyFilter.setOffset(0L);
				for (String mimetypeStr : filterMimetypes) {
					MediaType mimeType = new MediaType(mimetypeStr);
					mediaTypes.add(mimeType);
					if (mimeType.equals(WebAccessConstants.rcsPushLocationMediaType)) {
						historyFilter.setTypes(historyFilter.getTypes() | 16384);
					} else if ("audio".equalsIgnoreCase(mimeType.getMajortype())) {
						historyFilter.setTypes(historyFilter.getTypes() | 2 | 0x20000);
					} else if ("image".equalsIgnoreCase(mimeType.getMajortype())) {
						historyFilter.setTypes(historyFilter.getTypes() | 2);
					} else {
						historyFilter.setTypes(historyFilter.getTypes() | 2);
					}
				}
			}
		}
		COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {

			@Override
			public void onChatLoaded(List<HistoryEntry> list) {
				// Sorted newest first before paging, so offsets count from the most recent entry.
				Collections.sort(list, HistoryEntryComparators.getEntryDescendingOrderComparator());
				// With a mime filter, paginateEntries replaces this value whenever the offset
				// falls inside the filtered list.
				boolean hasMore = list.size() == count + 1;
				paginateEntries(list, hasMore, mediaTypes, offset, count, callback);
			}
		}, uri, historyFilter);
	}

	/**
	 * Returns every entry of a conversation since the given timestamp, unpaged and unfiltered,
	 * with hasMore false and filteredCount -1. Unlike getHistory, it adds no flag and does not
	 * sort the list.
	 */
	@Override
	public void updateHistory(final String peer, final long timestamp, final EntriesLoadedCallback callback) {
		HistoryFilter historyFilter = ChatUtils.getHistoryFilter(0, 0, true, true);
		historyFilter.setStartTime(new Date(timestamp));
		final URI uri;
		// Unlike the other lookups, a valid phone number, besides a valid URI, decides here whether
		// the peer is built as a URI or wrapped as an "sms" URI.
		if (PhoneNumberUtils.isValidNumber(peer) || AppUtils.isValidUri(peer)) {
			uri = COMLibApp.comLibInstance().uri().builder(peer).build();
		} else {
			uri = new URI.Builder().setUsername(peer).setScheme("sms").build();
		}
		historyFilter.setRelationTypes(ChatManager.getInstanceInternal().getRelationTypesHistoryFilter());
		if (BlacklistManager.getInstance().isBlocked(uri)) {
			historyFilter.setSpamFilter(HistoryFilter.SpamFilterType.SPAM);
		}
		COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {

			@Override
			public void onChatLoaded(List<HistoryEntry> list) {
				paginateEntries(list, false, new ArrayList<MediaType>(), 0, 0, callback);
			}
		}, uri, historyFilter);
	}

	/**
	 * Converts the entries and, only when a mime filter is active, applies offset and count to the
	 * converted list. filteredCount is -1 without a filter, and otherwise the number of entries
	 * that passed it. Example: 12 matches with offset 10 and count 5 cut end 15 down to 12, make
	 * hasMore false, return entries 10 and 11, and report filteredCount 12. With offset 12 or more
	 * the page is empty and hasMore keeps the value passed in.
	 */
	private void paginateEntries(List<HistoryEntry> list, boolean hasMore, List<MediaType> mediaTypes, int offset, int count, EntriesLoadedCallback callback) {
		List<WebEntry> entries = toWebEntries(list, mediaTypes);
		int filteredCount = -1;
		if (!mediaTypes.isEmpty()) {
			filteredCount = entries.size();
			int end = offset + count;
			if (offset >= entries.size()) {
				entries = new ArrayList<>();
			} else {
				if ((end) > entries.size()) {
					end = entries.size();
				}
				hasMore = end != entries.size();
				// subList returns a view of the converted list, and that view is handed straight
				// to the callback.
				entries = entries.subList(offset, end);
			}
		}
		callback.onEntriesLoaded(entries, hasMore, filteredCount);
	}

	/**
	 * Entries that toWebEntry rejects or cannot convert come back null and are left out, so the
	 * result can be shorter than the input.
	 */
	List<WebEntry> toWebEntries(List<HistoryEntry> list, List<MediaType> mediaTypes) {
		List<WebEntry> entries = new ArrayList<>();
		for (HistoryEntry entry : list) {
			WebEntry webEntry = toWebEntry(entry, mediaTypes);
			if (webEntry != null) {
				entries.add(webEntry);
			}
		}
		return entries;
	}

	/**
	 * Converts one history entry, or returns null when its type has no case or the mime filter
	 * rejects it. An empty mediaTypes list turns all filtering off. Every built entry also gets
	 * its history position as order, and an in-call flag when it has at least one
	 * ON_CALL_SAME_PEER relation.
	 */
	WebEntry toWebEntry(HistoryEntry entry, List<MediaType> mediaTypes) {
		WebEntry.Builder builder = null;
		switch (entry.getHistoryId().getEntryType()) {
			case 1:
				builder = entry.isGC() ? groupChatEntry(entry) : buildChatEntry(entry);
				break;
			case 2:
				FileTransferInfo fileTransferInfo = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<FileTransferInfo>) entry).getData()
						: ((HistoryEntryData<FileTransferInfo>) entry).getData();
				// With a filter, a transfer is skipped when it is a sticker, when it is incoming
				// and neither transferred nor delivered or displayed, or when its type matches no
				// allowed type.
				if (!mediaTypes.isEmpty() && (MediaTypeUtils.isStickerType(fileTransferInfo.getFileType()) || (fileTransferInfo.isIncoming() &&
						fileTransferInfo.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRED && fileTransferInfo.getDispositionState() !=
						FileTransferInfo.DispositionState.DISPOSITION_STATE_DELIVERED &&
						fileTransferInfo.getDispositionState() != FileTransferInfo.DispositionState.DISPOSITION_STATE_DISPLAYED) ||
						!isMediaTypeAllowed(mediaTypes, fileTransferInfo.getFileType()))) {
					break;
				}
				builder = fileTransferEntry(entry, fileTransferInfo);
				break;
			case 16384:
				Location location = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<Location>) entry).getData() : ((HistoryEntryData<Location>) entry)
						.getData();
				// && binds tighter than ||. A location is therefore skipped when it is incoming
				// and not yet transferred, delivered or displayed, or when the location push type
				// is not allowed.
				if (!mediaTypes.isEmpty() && (location.isIncoming() && location.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRED && location.getDispositionState
						() != FileTransferInfo.DispositionState.DISPOSITION_STATE_DELIVERED &&
						location.getDispositionState() != FileTransferInfo.DispositionState.DISPOSITION_STATE_DISPLAYED ||
						!isMediaTypeAllowed(mediaTypes, WebAccessConstants.rcsPushLocationMediaType))) {
					break;
				}
				builder = locationEntry(entry, location);
				break;
			// Call begin and end markers carry only their type, plus the order and in-call flag
			// added below.
			case 16:
				builder = new WebEntry.Builder();
				builder.setType("call_begin");
				break;
			case 32:
				builder = new WebEntry.Builder();
				builder.setType("call_end");
				break;
			case 1024:
				builder = participantEventEntry(entry);
				break;
			case 65536:
				EnrichedCallingCallComposerFT callComposerFT = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<EnrichedCallingCallComposerFT>) entry)
						.getData() : ((HistoryEntryData<EnrichedCallingCallComposerFT>) entry).getData();
				FileTransferInfo callComposerPreCallFT = callComposerFT.getFileTransfer();
				// A call composer passes the filter if either of its media is allowed. That means
				// a location with both coordinates non-zero while the location type is allowed, or
				// a pre-call file with an id other than -1 whose type is allowed. It is skipped
				// only when both tests fail.
				if (!mediaTypes.isEmpty() && (!isMediaTypeAllowed(mediaTypes, WebAccessConstants.rcsPushLocationMediaType) || callComposerFT.getLocation() == null ||
						callComposerFT.getLocation().getLatitude() == 0 || callComposerFT.getLocation().getLongitude() == 0) &&
						(callComposerPreCallFT == null || callComposerFT.getPreCallFileId() == -1 || !isMediaTypeAllowed(mediaTypes, callComposerPreCallFT.getFileType
								()))) {
					break;
				}
				builder = callComposerEntry(entry, callComposerFT, callComposerPreCallFT);
				break;
			case 131072:
				EnrichedCallingPostCallFT postCallFT = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<EnrichedCallingPostCallFT>) entry)
						.getData() : ((HistoryEntryData<EnrichedCallingPostCallFT>) entry).getData();
				FileTransferInfo postCallPreCallFT = postCallFT.getFileTransfer();
				// A post-call entry passes only when it has a voice note file with an id other
				// than -1 and an allowed type; reason-only entries are dropped whenever a filter
				// is active.
				if (!mediaTypes.isEmpty() && (postCallPreCallFT == null || postCallFT.getVoiceNoteFileId() == -1 || !isMediaTypeAllowed(mediaTypes,
						postCallPreCallFT.getFileType()))) {
					break;
				}
				builder = postCallEntry(entry, postCallFT, postCallPreCallFT);
				break;
		}
		WebEntry entryVo = null;
		if (builder != null) {
			builder.setOrder(entry.getHistoryPosition());
			boolean inCall = entry.getRelationCount(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER) > 0;
			builder.setInCall(inCall);
			entryVo = builder.build();
		}
		return entryVo;
	}

	private boolean isMediaTypeAllowed(List<MediaType> allowedMediaTypes, MediaType mediaType) {
		for (MediaType allowedMediaType : allowedMediaTypes) {
			if (allowedMediaType.equals(mediaType) || (allowedMediaType.getMajortype().equals(mediaType.getMajortype()) &&
					allowedMediaType.getMinortype().equals("*")) || (allowedMediaType.getMajortype().equals("*") && allowedMediaType.getMinortype().equals("*")) ||
					(allowedMediaType.getMajortype().equals("*") && allowedMediaType.getMinortype().equals(mediaType.getMinortype()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a chat entry from a history entry. It sets the same fields as chatMessageEntry and
	 * adds the history position as order.
	 */
	private WebEntry.Builder buildChatEntry(HistoryEntry historyEntry) {
		ChatMessage chatMessage = historyEntry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<ChatMessage>) historyEntry).getData()
				: ((HistoryEntryData<ChatMessage>) historyEntry).getData();
		WebEntry.Builder builder = new WebEntry.Builder();
		if (chatMessage.getTech() == ChatMessage.Tech.TECH_XMS) {
			builder.setTech("xms");
		} else {
			builder.setTech("im");
		}
		builder.setId(chatMessage.getId());
		builder.setTextPreview(chatMessage.getContent());
		builder.setTimestamp(chatMessage.getHistoryTimestamp().getTime());
		builder.setIncoming(chatMessage.getIncoming());
		builder.setOrder(historyEntry.getHistoryPosition());
		// For one-to-one messages the sender is given only as an alias, with no peer username.
		builder.setFrom(new WebUri.Builder().setAlias(AliasManagerHolder.getInstance().getAlias(chatMessage.getPeer())).build());
		builder.setType("chat");
		applyChatState(chatMessage, builder);
		return builder;
	}

	/**
	 * Builds a chat entry straight from a ChatMessage event. There is no history entry here, so no
	 * order is set.
	 */
	private WebEntry.Builder chatMessageEntry(ChatMessage chatMessage) {
		WebEntry.Builder builder = new WebEntry.Builder();
		if (chatMessage.getTech() == ChatMessage.Tech.TECH_XMS) {
			builder.setTech("xms");
		} else {
			builder.setTech("im");
		}
		builder.setId(chatMessage.getId());
		builder.setTextPreview(chatMessage.getContent());
		builder.setTimestamp(chatMessage.getHistoryTimestamp().getTime());
		builder.setIncoming(chatMessage.getIncoming());
		builder.setFrom(new WebUri.Builder().setAlias(AliasManagerHolder.getInstance().getAlias(chatMessage.getPeer())).build());
		builder.setType("chat");
		applyChatState(chatMessage, builder);
		return builder;
	}

	/**
	 * Sets the state string, state timestamp and displayed flag of a one-to-one message. Outgoing
	 * messages in the pending, sending or sent states report pending when the message timed out,
	 * or when an IM message cannot be delivered right now. Delivery counts as possible only while
	 * registered and with known capabilities, and then only if the peer is online with IM, or is
	 * RCSe while chat to offline users is configured.
	 */
	private void applyChatState(ChatMessage chatMessage, WebEntry.Builder builder) {
		switch (chatMessage.getState()) {
			case STATE_NONE:
				builder.setState("none");
				break;
			case STATE_PENDING:
			case STATE_SENDING:
			case STATE_SENT: {
				boolean canDeliverMessage = false;
				Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(chatMessage.getPeer().getUsername(), false, null);
				if (capabilities != null && ControlManager.getInstance().isRegistered()) {
					canDeliverMessage = (capabilities.isOnline() && capabilities.hasIm()) || (capabilities.isRCSe() &&
							ConfigurationCache2.getInstance().isChatToOfflineAvailable());
				}
				boolean isXmsMessage = chatMessage.getTech() == ChatMessage.Tech.TECH_XMS;
				// Example: an IM message in STATE_SENT to a peer with unknown capabilities reports
				// pending. The same message sent as XMS reports sent, because XMS is pending only
				// on timeout.
				boolean isPending = chatMessage.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT || (!canDeliverMessage && !isXmsMessage);
				if (isPending) {
					builder.setState("pending");
				} else if (chatMessage.getState() == ChatMessage.State.STATE_SENDING) {
					builder.setState("sending");
				} else {
					builder.setState("sent");
				}
				break;
			}
			case STATE_RECEIVED:
				// A received message reports displayed once it has been displayed, so its web
				// state can change without any library state change.
				if (chatMessage.getDisplayed()) {
					builder.setState("displayed");
				} else {
					builder.setState("received");
				}
				break;
			case STATE_FAILED:
				builder.setState("failed");
				break;
			case STATE_DELIVERED:
				builder.setState("delivered");
				break;
			case STATE_DISPLAYED:
				builder.setState("displayed");
				break;
		}
		builder.setStateTimestamp(chatMessage.getStateTimestamp().getTime());
		builder.setDisplayed(chatMessage.getDisplayed());
	}

	/**
	 * Builds a full file transfer entry. historyEntry may be null for event-driven transfers, and
	 * then no order is set. Plugin transfers get the plugin type and a preview from their object
	 * view instead of file metadata, which replaces the notification preview set first.
	 */
	private WebEntry.Builder fileTransferEntry(HistoryEntry historyEntry, FileTransferInfo info) {
		WebEntry.Builder builder = new WebEntry.Builder();
		builder.setId(info.getId());
		builder.setTextPreview(FileTransferUtils2.getNotificationMessageFromFile(WmcApplication.getContext(), info, info.isIncoming() && !info.isDisplayed()));
		builder.setTimestamp(info.getHistoryTimestamp().getTime());
		builder.setIncoming(info.isIncoming());
		if (historyEntry != null) {
			builder.setOrder(historyEntry.getHistoryPosition());
		}
		// In group chats the sender is given with username and alias; one-to-one transfers get
		// only the alias.
		if (GroupChatUtils.isGroupChatURI(info.getPeer())) {
			builder.setType("group_file_transfer");
			builder.setFrom(new WebUri.Builder().setPeer(info.getFrom().getUsername())
							.setAlias(AliasManagerHolder.getInstance().getAlias(info.getFrom())).build());
		} else {
			builder.setType("file_transfer");
			builder.setFrom(new WebUri.Builder().setAlias(AliasManagerHolder.getInstance().getAlias(info.getFrom())).build());
		}
		if (PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(), info)) {
			builder.setType("plugin");
			builder.setTextPreview(getFileTransferPreview(info));
		} else {
			applyFileMetadata(info, builder);
		}
		if (MediaTypeUtils.isStickerType(info.getFileType())) {
			builder.setMimeType(info.getFileType().getSubtype() + "/" + info.getFileType().getMinortype());
		} else {
			builder.setMimeType(info.getFileType().toString());
		}
		// A duration is computed only for audio or video, judged from the stored path and the file
		// type.
		if (MediaTypeUtils.isAudioMediaType(info.getFilePath().getPath(), info.getFileType()) ||
				MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
			builder.setDuration(AppUtils.getMediaDuration(info, FileStore.fullpath(info.getFilePath()), WmcApplication.getContext()));
		}
		// A transfer over an sms URI is tagged xms even when its own tech is not XMS.
		if (info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS || URI.Schema.fromString(info.getPeer().getScheme()) == URI.Schema.SCHEMA_SMS) {
			builder.setTech("xms");
		} else {
			builder.setTech("im");
		}
		applyFileTransferState(info, builder);
		builder.setFileName(info.getFileName());
		builder.setFileSize(FileTransferUtils2.getFileSize(info));
		return builder;
	}

	/**
	 * Produces the text for a plugin transfer. Inline base64 content is decoded and returned as a
	 * string. Otherwise the extension manager's object view supplies a bundle, and its title and
	 * text are joined with a space: title "Poll" with text "Vote" gives "Poll Vote". Either one
	 * alone is used as it is. When both are empty, or the bundle is missing, the base64 string
	 * from AppUtils is used, and no object view at all gives an empty string.
	 */
	private String getFileTransferPreview(FileTransferInfo info) {
		String fileTransferPreview;
		if (FileStore.isBase64(info.getFilePath())) {
			fileTransferPreview = new String(FileStoreBase64.extract(info.getFilePath()));
		} else {
			ObjectView objectView = ExtensionsManager.getInstance(WmcApplication.getContext()).getObjectView(WmcApplication.getContext(),
					FileStore.fullpath(info.getFilePath()), info.getFileType().toString(), null, null, false);
			if (objectView != null) {
				if (objectView.getObjectBundle() == null) {
					fileTransferPreview = AppUtils.getBase64String(info);
				} else {
					fileTransferPreview = objectView.getObjectBundle().getString("action_extra_title");
					String extraText = objectView.getObjectBundle().getString("action_extra_text");
					if (TextUtils.isEmpty(extraText)) {
						if (TextUtils.isEmpty(fileTransferPreview)) {
							fileTransferPreview = AppUtils.getBase64String(info);
						}
					} else if (TextUtils.isEmpty(fileTransferPreview)) {
						fileTransferPreview = extraText;
					} else {
						fileTransferPreview += " " + extraText;
					}
				}
			} else {
				fileTransferPreview = "";
			}
		}
		return fileTransferPreview;
	}

	/**
	 * Adds download links, a thumbnail and the image orientation. Links from the metadata are
	 * attached only while the file has not expired. The whole metadata block is guarded, so any
	 * error there is logged and leaves the links unset. The local file part runs whether or not
	 * metadata exists.
	 */
	private void applyFileMetadata(FileTransferInfo info, WebEntry.Builder builder) {
		HashMap<FileTransferInfo.MetaDataType, String> metadata = info.getMetaData();
		if (!metadata.isEmpty()) {
			try {
				// The validity is read as local time to the minute, in the device's default locale
				// and time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
				Date validDate = null;
				try {
					if (metadata.containsKey(3)) {
						builder.setValidity(metadata.get(3));
						validDate = sdf.parse(metadata.get(Integer.valueOf(3)));
					}
				} catch (ParseException ex) {
					Logger.debug("WebAccessChatImpl", "Unable to parse validity for file transfer; id: " + info.getId() + "; code: " + ex.getMessage());
				}
				// A missing or unparsable validity counts as not expired, so the links are still
				// attached.
				if (validDate == null || validDate.after(new Date())) {
					if (metadata.containsKey(2)) {
						builder.setFileUrl(metadata.get(2));
					} else if (MediaTypeUtils.isDropboxType(info.getFileType()) && FileStore.isBase64(info.getFilePath())) {
						String fileUrl = new String(FileStoreBase64.extract(info.getFilePath()));
						fileUrl = AppUtils.extractLink(fileUrl);
						builder.setFileUrl(fileUrl);
					}
					if (metadata.containsKey(7)) {
						builder.setThumbUrl(metadata.get(7));
					}
				}
			} catch (Exception e) {
				Logger.debug("WebAccessChatImpl", "Unable to parse file transfer metadata: " + info.getMetaData());
			}
		}
		// hasFile is set only for a file that exists locally, has a resolvable path and is not
		// empty. The orientation comes from the file's EXIF data, falling back to
		// ORIENTATION_UNDEFINED when the tag is missing. If reading fails, the orientation stays
		// unset while hasFile is still set.
		if (FileStore.exists(info.getFilePath())) {
			String filePath = FileStore.fullpath(info.getFilePath());
			if (!TextUtils.isEmpty(filePath)) {
				File f = new File(filePath);
				if (f.length() > 0) {
					try {
						ExifInterface exifInterface = new ExifInterface(f.getAbsolutePath());
						int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
						builder.setOrientation(orientation);
					} catch (IOException e) {
						Logger.debug("WebAccessChatImpl", "Unable to obtain exif for file:" + f.getAbsolutePath());
					}
					builder.setHasFile(true);
				}
			}
		}
	}

	/**
	 * Sets the state string, the state timestamp (taken from the disposition timestamp) and the
	 * displayed flag for transfers and locations. Example: an outgoing transfer in
	 * FT_STATE_TRANSFERRED with disposition SENT and deliver partial state FULL reports delivered.
	 * An incoming one with disposition DELIVERED and no full display reports received.
	 */
	private void applyFileTransferState(FileTransferInfo info, WebEntry.Builder builder) {
		// Partial delivery/display states take precedence over the transfer state
		if (info.getDeliverPartialState() == FileTransferInfo.PartialState.SOME) {
			builder.setState("partially_delivered");
		} else if (info.getDisplayPartialState() == FileTransferInfo.PartialState.SOME) {
			builder.setState("partially_displayed");
		} else {
			// A transfer state without a case here leaves the state unset.
			switch (info.getState()) {
				case FT_STATE_IDLE:
					builder.setState("pending");
					break;
				case FT_STATE_PENDING_ACCEPT:
					builder.setState("pending_accept");
					break;
				case FT_STATE_PRE_PROCESSING:
				case FT_STATE_TRANSFER_QUEUE:
				case FT_STATE_CONNECTING:
				case FT_STATE_TRANSFERRING:
				case FT_STATE_SENDING:
					builder.setState("sending");
					break;
				case FT_STATE_TRANSFERRED:
				case FT_STATE_POST_PROCESSING:
					// For finished transfers the disposition decides. Under the NONE or SENT
					// dispositions, a FULL partial state outranks direction, and delivered is
					// checked before displayed.
					switch (info.getDispositionState()) {
						case DISPOSITION_STATE_NONE:
						case DISPOSITION_STATE_SENT:
							if (info.getDeliverPartialState() == FileTransferInfo.PartialState.FULL) {
								builder.setState("delivered");
							} else if (info.getDisplayPartialState() == FileTransferInfo.PartialState.FULL) {
								builder.setState("displayed");
							} else if (info.isIncoming()) {
								builder.setState("received");
							} else {
								builder.setState("sent");
							}
							break;
						case DISPOSITION_STATE_DISPLAYED:
							builder.setState("displayed");
							break;
						case DISPOSITION_STATE_DELIVERED:
							if (info.getDisplayPartialState() == FileTransferInfo.PartialState.FULL) {
								builder.setState("displayed");
							} else if (info.isIncoming()) {
								builder.setState("received");
							} else {
								builder.setState("delivered");
							}
							break;
						case DISPOSITION_STATE_FAILED:
							builder.setState("failed");
							break;
					}
					break;
				// Pending resume counts as failed, together with failures, cancellations and
				// expiry.
				case FT_STATE_PENDING_RESUME:
				case FT_STATE_FAILED:
				case FT_STATE_CANCELLED_LOCALLY:
				case FT_STATE_CANCELLED_REMOTELY:
				case FT_STATE_EXPIRED:
					builder.setState("failed");
					break;
			}
		}
		builder.setStateTimestamp(info.getDispositionStateTimestamp().getTime());
		builder.setDisplayed(info.isDisplayed());
	}

	/**
	 * Builds one pair per participant, holding its disposition name and timestamp. Dispositions
	 * without a case, such as NONE, report none.
	 */
	private List<Pair<WebUri, WebState>> getFileParticipantStates(FileTransferInfo info) {
		List<Pair<WebUri, WebState>> list = new ArrayList<>();
		for (Map.Entry<URI, Pair<FileTransferInfo.DispositionState, Date>> entry : info.getParticipantsStates().entrySet()) {
			WebState.Builder builder = null;
			Pair<FileTransferInfo.DispositionState, Date> state = entry.getValue();
			switch (state.first) {
				case DISPOSITION_STATE_SENT:
					builder = new WebState.Builder().setState("sent");
					break;
				case DISPOSITION_STATE_DISPLAYED:
					builder = new WebState.Builder().setState("displayed");
					break;
				case DISPOSITION_STATE_DELIVERED:
					builder = new WebState.Builder().setState("delivered");
					break;
				case DISPOSITION_STATE_FAILED:
					builder = new WebState.Builder().setState("failed");
					break;
				default:
					builder = new WebState.Builder().setState("none");
					break;
			}
			if (builder != null) {
				builder.setStateTimestamp(state.second.getTime());
				list.add(new Pair<>(new WebUri.Builder().setPeer(entry.getKey().getUsername()).build(), builder.build()));
			}
		}
		return list;
	}

	/**
	 * Builds one pair per participant with a listed message state. A state outside the switch
	 * leaves the builder null, and that participant is left out.
	 */
	private List<Pair<WebUri, WebState>> getGroupParticipantStates(GroupChatMessage message) {
		List<Pair<WebUri, WebState>> list = new ArrayList<>();
		for (Map.Entry<URI, Pair<ChatMessage.State, Date>> entry : message.getParticipantsStates().entrySet()) {
			WebState.Builder builder = null;
			switch (entry.getValue().first) {
				case STATE_NONE:
					builder = new WebState.Builder().setState("none");
					break;
				case STATE_PENDING:
					builder = new WebState.Builder().setState("pending");
					break;
				case STATE_SENDING:
					builder = new WebState.Builder().setState("sending");
					break;
				case STATE_SENT:
					builder = new WebState.Builder().setState("sent");
					break;
				case STATE_RECEIVED:
					builder = new WebState.Builder().setState("received");
					break;
				case STATE_FAILED:
					builder = new WebState.Builder().setState("failed");
					break;
				case STATE_DELIVERED:
					builder = new WebState.Builder().setState("delivered");
					break;
				case STATE_DISPLAYED:
					builder = new WebState.Builder().setState("displayed");
					break;
			}
			if (builder != null) {
				builder.setStateTimestamp(entry.getValue().second.getTime());
				list.add(new Pair<>(new WebUri.Builder().setPeer(entry.getKey().getUsername()).build(), builder.build()));
			}
		}
		return list;
	}

	/**
	 * Builds a location entry. The code passes a Location wherever a FileTransferInfo is expected,
	 * so locations share the transfer state mapping. historyEntry may be null for events, and then
	 * no order is set.
	 */
	private WebEntry.Builder locationEntry(HistoryEntry historyEntry, Location location) {
		WebEntry.Builder builder = new WebEntry.Builder();
		builder.setId(location.getId());
		builder.setTextPreview(
				WmcApplication.getContext().getString(location.isIncoming() && !location.isDisplayed() ? R.string.notification_unread_new_location
						: R.string.notification_new_location));
		builder.setTimestamp(location.getHistoryTimestamp().getTime());
		builder.setIncoming(location.isIncoming());
		if (historyEntry != null) {
			builder.setOrder(historyEntry.getHistoryPosition());
		}
		builder.setLatitude(location.getLatitude());
		builder.setLongitude(location.getLongitude());
		builder.setAddress(location.getAddress());
		// A location type outside these three leaves the location type unset.
		switch (location.getLocationType()) {
			case LOC_OWN_LOCATION:
				builder.setLocationType("own");
				break;
			case LOC_PLACE:
				builder.setLocationType("place");
				break;
			case LOC_UNKNOWN:
				builder.setLocationType("unknown");
				break;
		}
		if (location.getTech() == FileTransferInfo.Tech.FT_TECH_XMS || URI.Schema.fromString(location.getPeer().getScheme()) == URI.Schema.SCHEMA_SMS) {
			builder.setTech("xms");
		} else {
			builder.setTech("im");
		}
		if (GroupChatUtils.isGroupChatURI(location.getPeer())) {
			builder.setType("group_location");
			builder.setFrom(new WebUri.Builder().setPeer(location.getFrom().getUsername())
							.setAlias(AliasManagerHolder.getInstance().getAlias(location.getFrom())).build());
		} else {
			builder.setType("location");
			builder.setFrom(new WebUri.Builder().setAlias(AliasManagerHolder.getInstance().getAlias(location.getFrom())).build());
		}
		applyFileTransferState(location, builder);
		return builder;
	}

	/**
	 * Builds a call composer entry. The preview comes from the attached file when its pre-call
	 * file id is not -1, otherwise from a location with both coordinates non-zero, otherwise from
	 * the subject. File details, coordinates and subject are each added on their own when present,
	 * so one entry can carry several of them. The state timestamp is the composer's own timestamp.
	 */
	private WebEntry.Builder callComposerEntry(HistoryEntry historyEntry, EnrichedCallingCallComposer callComposer, FileTransferInfo postCallFT) {
		WebEntry.Builder builder = new WebEntry.Builder();
		builder.setId(callComposer.getId());
		if (postCallFT != null && callComposer.getPreCallFileId() != -1) {
			builder.setTextPreview(FileTransferUtils2.getNotificationMessageFromFile(WmcApplication.getContext(), postCallFT,
					callComposer.isIncoming() && !callComposer.isDisplayed()));
		} else if (callComposer.getLocation() != null && callComposer.getLocation().getLongitude() != 0 && callComposer.getLocation().getLatitude() != 0) {
			if (callComposer.isIncoming() && !callComposer.isDisplayed()) {
				builder.setTextPreview(WmcApplication.getContext().getString(R.string.notification_unread_new_location));
			} else {
				builder.setTextPreview(WmcApplication.getContext().getString(R.string.notification_new_location));
			}
		} else {
			builder.setTextPreview(callComposer.getSubject());
		}
		builder.setTimestamp(callComposer.getHistoryTimestamp().getTime());
		builder.setIncoming(callComposer.isIncoming());
		builder.setDisplayed(callComposer.isDisplayed());
		if (historyEntry != null) {
			builder.setOrder(historyEntry.getHistoryPosition());
		}
		builder.setFrom(new WebUri.Builder().setAlias(AliasManagerHolder.getInstance().getAlias(callComposer.getPeer())).build());
		builder.setTech("im");
		builder.setState(getCallComposerState(callComposer));
		builder.setStateTimestamp(callComposer.getTimestamp().getTime());
		builder.setType("call_composer");
		// File details appear only under the same pre-call file test that chose the preview.
		if (postCallFT != null && callComposer.getPreCallFileId() != -1) {
			applyFileMetadata(postCallFT, builder);
			builder.setFileName(postCallFT.getFileName());
			builder.setFileSize(FileTransferUtils2.getFileSize(postCallFT));
			builder.setMimeType(postCallFT.getFileType().toString());
		}
		if (callComposer.getLocation() != null && callComposer.getLocation().getLatitude() != 0 && callComposer.getLocation().getLongitude() != 0) {
			builder.setLatitude(callComposer.getLocation().getLatitude());
			builder.setLongitude(callComposer.getLocation().getLongitude());
		}
		if (!TextUtils.isEmpty(callComposer.getSubject())) {
			builder.setSubject(callComposer.getSubject());
		}
		builder.setImportant(callComposer.isImportant());
		return builder;
	}

	/**
	 * RECEIVED, SENT and READY all map by direction: incoming and displayed gives displayed,
	 * incoming and not displayed gives received, and outgoing gives sent. States without a case
	 * give none.
	 */
	private String getCallComposerState(EnrichedCallingCallComposer callComposer) {
		switch (callComposer.getState()) {
			case STATE_IDLE:
			case STATE_PENDING:
				return "pending";
			case STATE_RECEIVED:
				return callComposer.isIncoming() ? callComposer.isDisplayed() ? "displayed" : "received" : "sent";
			case STATE_TRANSFERRING:
				return "sending";
			case STATE_SENT:
				return callComposer.isIncoming() ? callComposer.isDisplayed() ? "displayed" : "received" : "sent";
			case STATE_FAILED:
				return "failed";
			case STATE_READY:
				return callComposer.isIncoming() ? callComposer.isDisplayed() ? "displayed" : "received" : "sent";
		}
		return "none";
	}

	/**
	 * Builds a post-call entry. With a voice note file whose id is not -1, the file supplies the
	 * preview, metadata, name, size, mime type and duration. Otherwise the reason text is the
	 * preview and no file fields are set.
	 */
	private WebEntry.Builder postCallEntry(HistoryEntry historyEntry, EnrichedCallingPostCall postCall, FileTransferInfo postCallFT) {
		WebEntry.Builder builder = new WebEntry.Builder();
		builder.setId(postCall.getId());
		if (postCallFT != null && postCall.getVoiceNoteFileId() != -1) {
			builder.setTextPreview(FileTransferUtils2.getNotificationMessageFromFile(WmcApplication.getContext(), postCallFT, postCall.isIncoming() && !postCall
					.isDisplayed()));
			applyFileMetadata(postCallFT, builder);
			builder.setFileName(postCallFT.getFileName());
			builder.setFileSize(FileTransferUtils2.getFileSize(postCallFT));
			builder.setMimeType(postCallFT.getFileType().toString());
			builder.setDuration(AppUtils.getMediaDuration(postCallFT, FileStore.fullpath(postCallFT.getFilePath()), WmcApplication.getContext()));
		} else {
			builder.setTextPreview(postCall.getReason());
		}
		builder.setTimestamp(postCall.getHistoryTimestamp().getTime());
		builder.setIncoming(postCall.isIncoming());
		builder.setDisplayed(postCall.isDisplayed());
		if (historyEntry != null) {
			builder.setOrder(historyEntry.getHistoryPosition());
		}
		builder.setFrom(new WebUri.Builder().setAlias(AliasManagerHolder.getInstance().getAlias(postCall.getPeer())).build());
		builder.setTech("im");
		builder.setState(getPostCallState(postCall));
		builder.setStateTimestamp(postCall.getTimestamp().getTime());
		builder.setType("call_unanswered");
		return builder;
	}

	/**
	 * Uses the same mapping as getCallComposerState, except that there is no READY case here;
	 * unlisted states give none.
	 */
	private String getPostCallState(EnrichedCallingPostCall postCall) {
		switch (postCall.getState()) {
			case STATE_IDLE:
			case STATE_PENDING:
				return "pending";
			case STATE_RECEIVED:
				return postCall.isIncoming() ? postCall.isDisplayed() ? "displayed" : "received" : "sent";
			case STATE_TRANSFERRING:
				return "sending";
			case STATE_SENT:
				return postCall.isIncoming() ? postCall.isDisplayed() ? "displayed" : "received" : "sent";
			case STATE_FAILED:
				return "failed";
		}
		return "none";
	}

	/**
	 * Builds a group message entry from a history entry, with the history position as order.
	 * groupMessageEntry builds the same fields from an event message, without order.
	 */
	private WebEntry.Builder groupChatEntry(HistoryEntry historyEntry) {
		GroupChatMessage groupChatMessage = ((historyEntry instanceof HistoryChatListEntry) ? ((HistoryChatListEntryData<GroupChatMessage>) historyEntry).getData() :
				((HistoryEntryData<GroupChatMessage>) historyEntry).getData());
		WebEntry.Builder builder = new WebEntry.Builder();
		builder.setId(groupChatMessage.getId());
		builder.setTextPreview(groupChatMessage.getContent());
		builder.setTimestamp(groupChatMessage.getHistoryTimestamp().getTime());
		builder.setIncoming(groupChatMessage.getIncoming());
		builder.setOrder(historyEntry.getHistoryPosition());
		// Group senders carry both username and alias, unlike one-to-one chat entries.
		builder.setFrom(new WebUri.Builder().setPeer(groupChatMessage.getFrom().getUsername())
				.setAlias(AliasManagerHolder.getInstance().getAlias(groupChatMessage.getFrom())).build());
		if (groupChatMessage.getTech() == ChatMessage.Tech.TECH_XMS) {
			builder.setTech("xms");
		} else {
			builder.setTech("im");
		}
		applyGroupMessageState(groupChatMessage, builder);
		builder.setType("group_chat");
		return builder;
	}

	private WebEntry.Builder groupMessageEntry(GroupChatMessage groupChatMessage) {
		WebEntry.Builder builder = new WebEntry.Builder();
		builder.setId(groupChatMessage.getId());
		builder.setTextPreview(groupChatMessage.getContent());
		builder.setTimestamp(groupChatMessage.getHistoryTimestamp().getTime());
		builder.setIncoming(groupChatMessage.getIncoming());
		builder.setFrom(new WebUri.Builder().setPeer(groupChatMessage.getFrom().getUsername())
				.setAlias(AliasManagerHolder.getInstance().getAlias(groupChatMessage.getFrom()))
				.build());
		if (groupChatMessage.getTech() == ChatMessage.Tech.TECH_XMS) {
			builder.setTech("xms");
		} else {
			builder.setTech("im");
		}
		applyGroupMessageState(groupChatMessage, builder);
		builder.setType("group_chat");
		return builder;
	}

	/**
	 * Sets the state string and displayed flag of a group message; no state timestamp is set here.
	 * A SOME partial state wins over any message state. A FULL partial state upgrades sent to
	 * delivered or displayed, and delivered to displayed. Example: STATE_SENT with deliver state
	 * FULL gives delivered.
	 */
	private void applyGroupMessageState(GroupChatMessage groupChatMessage, WebEntry.Builder builder) {
		// Partial delivery/display states take precedence over the message state
		if (groupChatMessage.getDeliverPartialState() == GroupChatMessage.PartialState.SOME) {
			builder.setState("partially_delivered");
		} else if (groupChatMessage.getDisplayPartialState() == GroupChatMessage.PartialState.SOME) {
			builder.setState("partially_displayed");
		} else {
			switch (groupChatMessage.getState()) {
				case STATE_NONE:
					builder.setState("none");
					break;
				case STATE_PENDING:
					builder.setState("pending");
					break;
				case STATE_SENDING:
					builder.setState("sending");
					break;
				case STATE_SENT:
					if (groupChatMessage.getDeliverPartialState() == GroupChatMessage.PartialState.FULL) {
						builder.setState("delivered");
					} else if (groupChatMessage.getDisplayPartialState() == GroupChatMessage.PartialState.FULL) {
						builder.setState("displayed");
					} else {
						builder.setState("sent");
					}
					break;
				case STATE_RECEIVED:
					builder.setState("received");
					break;
				case STATE_FAILED:
					builder.setState("failed");
					break;
				case STATE_DELIVERED:
					if (groupChatMessage.getDisplayPartialState() == GroupChatMessage.PartialState.FULL) {
						builder.setState("displayed");
					} else {
						builder.setState("delivered");
					}
					break;
				case STATE_DISPLAYED:
					builder.setState("displayed");
					break;
			}
		}
		builder.setDisplayed(groupChatMessage.getDisplayed());
	}

	/**
	 * Builds a participant event entry from a group action. Every URI in the action parameters
	 * becomes a participant with its alias, and the action type becomes added, invited or left;
	 * other action types leave the state unset. The id is always 1 and the tech always im.
	 */
	private WebEntry.Builder participantEventEntry(HistoryEntry entry) {
		WebEntry.Builder builder = new WebEntry.Builder();
		builder.setId(1);
		builder.setTimestamp(entry.getHistoryTimestamp().getTime());
		builder.setOrder(entry.getHistoryPosition());
		List<WebUri> list = new ArrayList<>();
		GroupChatAction participant = ((HistoryEntryData<GroupChatAction>) entry).getData();
		List<URI> participants = AppUtils
				.makeURI(participant.getActionParams());
		for (URI uri : participants) {
			list.add(new WebUri.Builder().setPeer(uri.getUsername()).setAlias(AliasManagerHolder.getInstance().getAlias(uri))
					.build());
		}
		builder.setParticipants(list);
		switch (participant.getActionType()) {
			case PARTICIPANT_ADDED:
				builder.setState("added");
				break;
			case REINVITED_BACK:
			case PARTICIPANT_INVITED:
				builder.setState("invited");
				break;
			case PARTICIPANT_LEFT:
				builder.setState("left");
				break;
		}
		builder.setTech("im");
		builder.setType("participant");
		return builder;
	}

	/**
	 * Builds a call entry with the call id, peer, timestamp, duration, direction, missed flag and
	 * state name. States without a case leave the state unset, and the caller sets the type.
	 */
	private WebEntry.Builder callEntry(Call call) {
		WebEntry.Builder builder = new WebEntry.Builder();
		builder.setId(call.getId());
		builder.setUri(new WebUri.Builder().setPeer(call.getPeer().getUsername()).build());
		builder.setTimestamp(call.getHistoryTimestamp().getTime());
		builder.setIncoming(call.getIncoming());
		builder.setDuration(call.getDuration());
		builder.setMissed(call.getMissed());
		builder.setFrom(new WebUri.Builder().setAlias(AliasManagerHolder.getInstance().getAlias(call.getPeer())).build());
		switch (call.getState()) {
			case STATE_CALLING:
				builder.setState("calling");
				break;
			case STATE_RINGING:
				builder.setState("ringing");
				break;
			case STATE_CONNECTING:
				builder.setState("connecting");
				break;
			case STATE_CONNECTED:
				builder.setState("connected");
				break;
			case STATE_DISCONNECTED:
				builder.setState("disconnected");
				break;
		}
		return builder;
	}

	/**
	 * Deletes entries of one conversation. With hasMore false, exactly the given entries are
	 * deleted. With hasMore true, the given entries are the ones kept: the whole conversation is
	 * loaded and every other entry is deleted.
	 */
	@Override
	public void deleteMessages(String convId, Boolean hasMore, final List<WebEntry> entries, final SimpleHistoryCallback callback) {
		URI uri;
		if (AppUtils.isValidUri(convId)) {
			URI.Builder uriBuilder = COMLibApp.comLibInstance().uri().builder(convId);
			uri = uriBuilder.build();
		} else {
			uri = new URI.Builder().setUsername(convId).setScheme("sms").build();
		}
		if (hasMore) {
			HistoryFilter historyFilter = ChatUtils.getHistoryFilter(0, 0, false, false);
			historyFilter.addFlag(1);
			final URI peerUri = uri;
			COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {

				@Override
				public void onChatLoaded(final List<HistoryEntry> list) {
					// Create list of pairs with entry type and id of entries that will not be deleted
					List<Pair<Integer, Integer>> excludedEntries = new ArrayList<>();
					for (WebEntry webEntry : entries) {
						// Kept entries are matched by entry type number and id, so each web type
						// name is first turned back into the library type number.
						excludedEntries.add(new Pair<Integer, Integer>(WebAccessUtils.getEntryTypeInt(webEntry.getType()), webEntry.getId()));
					}
					// Create a list of entries to be deleted
					List<DeletedEntryInfo<Integer, Integer, Boolean>> deletedList = new ArrayList<>();
					for (HistoryEntry e : list) {
						boolean isFileTransferEvent = false;
						if (e.getHistoryId().getEntryType() == 2) {
							FileTransferInfo entryData = e instanceof HistoryChatListEntry ? ((HistoryChatListEntryData<FileTransferInfo>) e).getData()
									: ((HistoryEntryData<FileTransferInfo>) e).getData();
							// Plugin transfers are flagged so that the deletion event can report
							// them with the plugin type.
							isFileTransferEvent = PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(), entryData);
						}
						DeletedEntryInfo<Integer, Integer, Boolean> dEntry = new DeletedEntryInfo<>(e.getHistoryId().getEntryType(), e.getHistoryId().getEntryId(),
								isFileTransferEvent);
						// Pair equality compares both members, so an entry is kept only when both
						// its type and its id match.
						if (!excludedEntries.contains(new Pair<Integer, Integer>(dEntry.first, dEntry.second))) {
							deletedList.add(dEntry);
						}
						// Register the file of each file transfer entry with the file manager
						if (e.getHistoryId().getEntryType() == 2) {
							FileTransferInfo info = ((HistoryEntryData<FileTransferInfo>) e).getData();
							COMLibApp.comLibInstance().apis().fileManager().registerFile(info.getFilePath());
						}
					}
					deleteHistoryEntries(deletedList, peerUri, callback);
				}
			}, uri, historyFilter);
		} else {
			// Delete exactly the given entries
			List<DeletedEntryInfo<Integer, Integer, Boolean>> deletedList = new ArrayList<>();
			for (WebEntry w : entries) {
				// In this branch the plugin flag comes from the web type name, not from the file
				// data.
				deletedList.add(new DeletedEntryInfo<>(ChatUtils.getEntryTypeInt(w.getType()), w.getId(), "plugin".equals(w.getType())));
			}
			deleteHistoryEntries(deletedList, uri, callback);
		}
	}

	/**
	 * Finds conversations for contacts that match the query. A contact matched by number
	 * contributes that number's URI; a contact matched any other way contributes the URIs of all
	 * its numbers. The URIs and the query go to the history search, and group infos are loaded
	 * before conversion as in getConversations.
	 */
	@Override
	public void searchConversations(String query, final ConversationsLoadedCallback callback) {
		Set<Contact> contactSet = ContactManager.getInstance().getCachedContacts();
		List<URI> list = new ArrayList<>();
		for (Contact c : contactSet) {
			ContactSearchResult searchResult = ContactUtils.search(query, c);
			if (searchResult.getMatchStatus().match()) {
				if (searchResult.getMatchStatus() == ContactSearchResult.ContactSearchStatus.MATCH_NUMBER) {
					list.add(COMLibApp.comLibInstance().uri().builder(searchResult.getSource()).build());
				} else {
					for (PhoneNumber pn : c.getNumbers()) {
						list.add(COMLibApp.comLibInstance().uri().builder(pn.getValue()).build());
					}
				}
			}
		}
		COMLibApp.comLibCoreInstance().apis().history().searchChatListByURIs(new HistoryAPI.ChatListLoadedCallback() {

			@Override
			public void onChatListLoaded(final List<HistoryChatListEntry> list) {

				loadGroupChatInfos(list, new GroupChatInfoCallback() {

					@Override
					public void onReady(Map<URI, GroupChatInfo> groupInfos) {
						callback.onConversationsLoaded(toConversations(list, groupInfos), false);
					}
				});
			}
		},
		ChatUtils.getHistoryFilter(0, 0, false, false), list, query);
	}

	/**
	 * Marks one entry as displayed through the library API for its web type. Types not listed,
	 * such as participant or call entries, are ignored.
	 */
	@Override
	public void messageDisplayed(WebEntry entry) {
		switch (entry.getType()) {
			case "call_composer":
				COMLibApp.comLibInstance().apis().enrichedCalling().setCallComposerDisplayed(entry.getId());
				break;
			case "call_unanswered":
				COMLibApp.comLibInstance().apis().enrichedCalling().setPostCallDisplayed(entry.getId());
				break;
			case "chat":
				COMLibApp.comLibInstance().apis().chat().setMessageDisplayed(entry.getId());
				break;
			case "file_transfer":
			case "group_file_transfer":
			case "plugin":
				COMLibApp.comLibInstance().apis().fileTransfer().setFileTransferDisplayed(entry.getId());
				break;
			case "group_chat":
				COMLibApp.comLibInstance().apis().groupChat().setMessageDisplayed(entry.getId());
				break;
			case "location":
			case "group_location":
				COMLibApp.comLibInstance().apis().geolocation().setLocationShareDisplayed(entry.getId());
				break;
		}
	}

	/**
	 * Marks everything for the peer as displayed. The id is resolved as in getConversation, and
	 * the result is only logged.
	 */
	@Override
	public void allMessagesDisplayed(String peer) {
		URI.Builder uriBuilder = COMLibApp.comLibInstance().uri().builder(peer);
		final URI uri;
		if (AppUtils.isValidUri(peer)) {
			uri = uriBuilder.build();
		} else {
			uri = new URI.Builder().setUsername(peer).setScheme("sms").build();
		}
		COMLibApp.comLibCoreInstance().apis().history().markAllAsDisplayedForUri(new HistoryAPI.MarkAllDisplayedCallback() {

			@Override
			public void onFinished(boolean success) {
				Logger.debug("WebAccessChatImpl", "allMessagesDisplayed success = " + success);
			}
		}, 2097151, uri);
	}

	/**
	 * Deletes the entries by history id and answers the caller with 200 on success or 304 on
	 * failure, both with the first argument true. Only on success are the web side, the SMS layer
	 * and local receivers told of the deletion.
	 */
	private void deleteHistoryEntries(final List<DeletedEntryInfo<Integer, Integer, Boolean>> entries, final URI uri,
	                                  final SimpleHistoryCallback callback) {
		List<HistoryID> ids = new ArrayList<>();
		for (DeletedEntryInfo<Integer, Integer, Boolean> d : entries) {
			ids.add(new HistoryID(d.first, d.second));
		}
		COMLibApp.comLibCoreInstance().apis().history().deleteEntriesIds(new HistoryAPI.DeleteHistoryCallback() {

			@Override
			public void onDeleteHistory(boolean success) {
				if (success) {
					// The caller is answered before any of the notifications go out.
					callback.onResult(true, 200, "");
					WebAccessManager.getInstance().sendMessagesDeletedEvent(entries, uri);

					// Ask the SMS layer to reload the history
					Intent iDeletion = new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY");
					WmcApplication.getContext().sendBroadcast(iDeletion);

					// Notify local listeners that messages were deleted
					iDeletion = new Intent("broadcast_message_deleted");
					LocalBroadcastManager.getInstance(WmcApplication.getContext()).sendBroadcast(iDeletion);
				} else {
					callback.onResult(true, 304, "");
				}
			}
		}, ids);
	}

	/**
	 * Each call state change updates the live call map and is pushed to the listener.
	 */
	@Override
	public void onCallStateEvent(Call call) {
		updateCallEntry(call);
	}

	/**
	 * A disconnected call is removed from the map, is still reported once to the listener, and
	 * triggers no config update. Any other state first refreshes the client config and call
	 * options, then replaces the stored snapshot. The snapshot keeps the call composer entry of
	 * the previous one, because callEntry does not set it. Example: a call that rang with a
	 * composer and then connected keeps that composer in the map.
	 */
	private void updateCallEntry(final Call call) {
		WebEntry.Builder builder = callEntry(call);
		if (call.getState() == Call.State.STATE_DISCONNECTED) {
			callEntries.remove(call.getId());
		} else {
			// send updated client config & call options
			WebAccessManager.getInstance().sendUpdatedConfig();
			WebAccessManager.getInstance().sendUpdatedCallOptions();
			WebEntry entry = callEntries.get(call.getId());
			if (entry != null) {
				builder.setCallComposerEntry(entry.getCallComposerEntry());
			}
			callEntries.put(call.getId(), builder.build());
		}
		if (listener != null) {
			listener.onCall(builder.build());
		}
	}

	/**
	 * Lists the stored calls. For each call that is not ringing, its call composer entry is
	 * cleared on the stored object itself. It therefore stays cleared for later calls of this
	 * method and for the carry-over in updateCallEntry.
	 */
	@Override
	public List<WebEntry> getCurrentCalls() {
		List<WebEntry> calls = new ArrayList<>();
		for (WebEntry entry : callEntries.values()) {
			if (!"ringing".equals(entry.getState())) {
				entry.setCallComposerEntry(null);
			}
			calls.add(entry);
		}
		return calls;
	}

	/**
	 * Answers with the per-participant states of a message, transfer or location. An invalid peer
	 * fails with 400 and "Invalid peer". For types other than 1, 2 and 16384, neither callback
	 * method is called. Type 1 is looked up through the group chat API by URI and id.
	 */
	@Override
	public void getDeliveryStatus(String peer, int messageId, String type, final DeliveryStatesCallback callback) {
		int entryType = ChatUtils.getEntryTypeInt(type);
		if (AppUtils.isValidUri(peer)) {
			URI uri = COMLibApp.comLibInstance().uri().builder(peer).build();
			switch (entryType) {
				case 1:
					COMLibApp.comLibInstance().apis().groupChat().getGroupChatMessage(new GroupChatAPI.GroupChatMessageCallback() {

						@Override
						public void onGroupChatMessage(GroupChatMessage message) {
							callback.onDeliveryStates(getGroupParticipantStates(message));
						}
					}, uri, messageId);
					break;
				case 2:
					COMLibApp.comLibInstance().apis().fileTransfer().getFileTransferInfo(new FileTransferAPI.FileTransferInfoCallback() {

						@Override
						public void onFileTransferInfo(FileTransferInfo info) {
							callback.onDeliveryStates(getFileParticipantStates(info));
						}
					}, messageId);
					break;
				case 16384:
					COMLibApp.comLibInstance().apis().geolocation().getLocationShare(new GeolocationAPI.LocationGetCallback() {

						@Override
						public void onLocationRetrieved(Location location) {
							callback.onDeliveryStates(getFileParticipantStates(location));
						}
					}, messageId);
					break;
			}
		} else {
			callback.onFailed(400, "Invalid peer");
		}
	}

	/**
	 * Turns history changes into listener events. Added chat messages and file transfers are
	 * forwarded from here only when their tech is XMS and the app is not the default SMS app. Call
	 * begin, call end and call composer entries are always forwarded. Updates follow the same
	 * pattern, except that every file transfer update is sent; removed ids are not handled.
	 */
	@Override
	public void onEventEntriesChanged(List<HistoryEntry> added, List<HistoryEntry> updated, List<HistoryID> removed) {
		for (HistoryEntry entry : added) {
			switch (entry.getHistoryId().getEntryType()) {
				case 1:
					if (!KitKatHelper.isDefaultSmsApp(WmcApplication.getContext()) && ((HistoryEntryData<ChatMessage>) entry).getData().getTech() ==
							ChatMessage.Tech.TECH_XMS) {
						onEventMessageAdded(((HistoryEntryData<ChatMessage>) entry).getData());
					}
					break;
				case 2:
					if (!KitKatHelper.isDefaultSmsApp(WmcApplication.getContext()) &&
							((HistoryEntryData<FileTransferInfo>) entry).getData().getTech()
									== FileTransferInfo.Tech.FT_TECH_XMS) {
						notifyFileTransferAdded(entry, ((HistoryEntryData<FileTransferInfo>) entry).getData());
					}
					break;
				case 16:
					notifyCallEntryAdded(((HistoryEntryData<Call>) entry).getData(), "call_begin");
					break;
				case 32:
					notifyCallEntryAdded(((HistoryEntryData<Call>) entry).getData(), "call_end");
					break;
				case 65536:
					sendCallComposerEvent(((HistoryEntryData<EnrichedCallingCallComposer>) entry).getData(),
							((HistoryEntryData<EnrichedCallingCallComposerFT>) entry).getData().getFileTransfer(), true);
					break;
			}
		}
		for (final HistoryEntry updatedEntry : updated) {
			switch (updatedEntry.getHistoryId().getEntryType()) {
				case 1:
					if (!KitKatHelper.isDefaultSmsApp(WmcApplication.getContext()) &&
							((HistoryEntryData<ChatMessage>) updatedEntry).getData().getTech() ==
							ChatMessage.Tech.TECH_XMS) {
						onEventMessageUpdated(((HistoryEntryData<ChatMessage>) updatedEntry).getData());
					}
					break;
				case 2:
					// A group transfer update refetches the transfer by id before sending, instead
					// of using the entry's own data.
					if (GroupChatUtils.isGroupChatURI(updatedEntry.getURI())) {
						COMLibApp.comLibInstance().apis().fileTransfer().getFileTransferInfo(new FileTransferAPI.FileTransferInfoCallback() {

							@Override
							public void onFileTransferInfo(FileTransferInfo info) {
								sendFileTransferUpdatedEvent(updatedEntry, info);
							}
						}, updatedEntry.getHistoryId().getEntryId());
					} else {
						sendFileTransferUpdatedEvent(updatedEntry, ((HistoryEntryData<FileTransferInfo>) updatedEntry).getData());
					}
					break;
				case 16:
					notifyCallEntryUpdated(((HistoryEntryData<Call>) updatedEntry).getData(), "call_begin");
					break;
				case 32:
					notifyCallEntryUpdated(((HistoryEntryData<Call>) updatedEntry).getData(), "call_end");
					break;
				case 65536:
					sendCallComposerEvent(((HistoryEntryData<EnrichedCallingCallComposer>) updatedEntry).getData(),
							((HistoryEntryData<EnrichedCallingCallComposerFT>) updatedEntry).getData().getFileTransfer(), false);
					break;
			}
		}
	}

	/**
	 * Pushes a newly added transfer unless it carries the call composer flag or its major and
	 * minor types equal the location push type. A transfer with no file type is still pushed.
	 */
	@Override
	public void onEventFileTransferAdded(FileTransferInfo info) {
		if (!FileTransferUtils2.hasCallComposerSpecialFlag(info)) {
			if (info.getFileType() == null || !(WebAccessConstants.rcsPushLocationMediaType.getMajortype().equals(info.getFileType().getMajortype()) &&
					WebAccessConstants.rcsPushLocationMediaType.getMinortype().equals(info.getFileType().getMinortype()))) {
				notifyFileTransferAdded(null, info);
			}
		}
	}

	/**
	 * Handles only group chat transfers: the transfer is refetched and sent as an update when it
	 * has participant states.
	 */
	@Override
	public void onEventFileTransferStateChanged(FileTransferInfo info) {
		if (GroupChatUtils.isGroupChatURI(info.getPeer())) {
			COMLibApp.comLibInstance().apis().fileTransfer().getFileTransferInfo(new FileTransferAPI.FileTransferInfoCallback() {

				@Override
				public void onFileTransferInfo(FileTransferInfo info) {
					if (!info.getParticipantsStates().entrySet().isEmpty()) {
						sendFileTransferUpdatedEvent(null, info);
					}
				}
			}, info.getId());
		}
	}

	/**
	 * Pushes a new transfer entry with its conversation URI, the first matching contact id for
	 * one-to-one peers, and the peer's unread count. entry is null for library events, and then no
	 * order or in-call flag is set.
	 */
	private void notifyFileTransferAdded(HistoryEntry entry, FileTransferInfo info) {
		WebEntry.Builder builder = fileTransferEntry(entry, info);
		List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(info.getPeer().getUsername());
		if (GroupChatUtils.isGroupChatURI(info.getPeer())) {
			builder.setUri(new WebUri.Builder().setPeer(info.getPeer().toString()).build());
			// Replaces the sender set by fileTransferEntry with a username-only one, dropping the
			// alias.
			builder.setFrom(new WebUri.Builder().setPeer(info.getFrom().getUsername()).build());
		} else {
			builder.setUri(new WebUri.Builder().setPeer(info.getPeer().getUsername()).build());
			if (contacts != null && contacts.size() > 0) {
				builder.setContactId(contacts.get(0).getId());
			}
		}
		builder.setUnreadCount(COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(info.getPeer(),
				AppUtils.getEntryFilterUnreadCount()));
		if (entry != null) {
			builder.setOrder(entry.getHistoryPosition());
			boolean inCall = entry.getRelationCount(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER) > 0;
			builder.setInCall(inCall);
		}
		if (listener != null) {
			listener.onEntryAdded(builder.build());
		}
	}

	/**
	 * Pushes a partial update of a transfer: id, conversation URI, type, state, file details and
	 * mime type. It carries no direction, timestamp or tech, and has a preview only for plugins.
	 */
	public void sendFileTransferUpdatedEvent(HistoryEntry entry, FileTransferInfo info) {
		WebEntry.Builder builder = new WebEntry.Builder();
		builder.setId(info.getId());
		if (GroupChatUtils.isGroupChatURI(info.getPeer())) {
			builder.setUri(new WebUri.Builder().setPeer(info.getPeer().toString()).build());
			builder.setType("group_file_transfer");
		} else {
			builder.setUri(new WebUri.Builder().setPeer(info.getPeer().getUsername()).build());
			builder.setType("file_transfer");
		}
		applyFileTransferState(info, builder);
		if (entry != null) {
			builder.setOrder(entry.getHistoryPosition());
		}
		if (PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(), info)) {
			builder.setType("plugin");
			builder.setTextPreview(getFileTransferPreview(info));
		} else {
			applyFileMetadata(info, builder);
		}
		if (MediaTypeUtils.isStickerType(info.getFileType())) {
			builder.setMimeType(info.getFileType().getSubtype() + "/" + info.getFileType().getMinortype());
		} else {
			builder.setMimeType(info.getFileType().toString());
		}
		if (MediaTypeUtils.isAudioMediaType(info.getFilePath().getPath(), info.getFileType()) ||
				MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
			builder.setDuration(AppUtils.getMediaDuration(info, FileStore.fullpath(info.getFilePath()), WmcApplication.getContext()));
		}
		builder.setFileName(info.getFileName());
		builder.setFileSize(FileTransferUtils2.getFileSize(info));
		if (listener != null) {
			listener.onEntryUpdated(builder.build());
		}
	}

	/**
	 * The conversation URI comes from the message's own group chat URI, not from the uri argument.
	 */
	@Override
	public void onEventGroupChatMessageAdded(URI uri, GroupChatMessage message) {
		WebEntry.Builder builder = groupMessageEntry(message);
		builder.setUri(new WebUri.Builder().setPeer(message.getGroupChatURI().toString()).build());
		builder.setUnreadCount(COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(message.getGroupChatURI(),
				AppUtils.getEntryFilterUnreadCount()));
		if (listener != null) {
			listener.onEntryAdded(builder.build());
		}
	}

	/**
	 * Sends only the id, conversation URI, state, displayed flag and type, as an update to an
	 * existing entry.
	 */
	@Override
	public void onEventGroupChatMessageUpdated(URI uri, GroupChatMessage message) {
		WebEntry.Builder builder = new WebEntry.Builder();
		builder.setId(message.getId());
		builder.setUri(new WebUri.Builder().setPeer(message.getGroupChatURI().toString()).build());
		applyGroupMessageState(message, builder);
		builder.setType("group_chat");
		if (listener != null) {
			listener.onEntryUpdated(builder.build());
		}
	}

	/**
	 * Incoming locations are pushed as new entries without a history entry, so they carry no
	 * order.
	 */
	@Override
	public void onEventIncomingLocation(int sessionId, Location location, int locationFileTransferType) {
		notifyLocationAdded(null, location);
	}

	@Override
	public void onEventLocationStateChanged(int sessionId, Location location) {
		// An outgoing location entering the transfer queue is reported as a new entry; any other
		// change is sent as a state-only update.
		if (!location.isIncoming() && location.getState() == FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE) {
			notifyLocationAdded(null, location);
		} else {
			WebEntry.Builder builder = new WebEntry.Builder();
			builder.setId(location.getId());
			if (GroupChatUtils.isGroupChatURI(location.getPeer())) {
				builder.setUri(new WebUri.Builder().setPeer(location.getPeer().toString()).build());
				builder.setType("group_location");
			} else {
				builder.setUri(new WebUri.Builder().setPeer(location.getPeer().getUsername()).build());
				builder.setType("location");
			}
			applyFileTransferState(location, builder);
			if (listener != null) {
				listener.onEntryUpdated(builder.build());
			}
		}
	}

	/**
	 * Follows the same shape as notifyFileTransferAdded. Group locations get the full group URI
	 * and a username-only sender, while one-to-one locations get the peer username and the first
	 * matching contact id.
	 */
	private void notifyLocationAdded(HistoryEntry entry, Location location) {
		WebEntry.Builder builder = locationEntry(entry, location);
		if (GroupChatUtils.isGroupChatURI(location.getPeer())) {
			builder.setUri(new WebUri.Builder().setPeer(location.getPeer().toString()).build());
			builder.setFrom(new WebUri.Builder().setPeer(location.getFrom().getUsername()).build());
		} else {
			builder.setUri(new WebUri.Builder().setPeer(location.getPeer().getUsername()).build());
			List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(location.getPeer().getUsername());
			if (contacts != null && contacts.size() > 0) {
				builder.setContactId(contacts.get(0).getId());
			}
		}
		builder.setUnreadCount(COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(location.getPeer(),
				AppUtils.getEntryFilterUnreadCount()));
		if (entry != null) {
			builder.setOrder(entry.getHistoryPosition());
			boolean inCall = entry.getRelationCount(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER) > 0;
			builder.setInCall(inCall);
		}
		if (listener != null) {
			listener.onEntryAdded(builder.build());
		}
	}

	/**
	 * Pushes a new one-to-one chat message with the peer username as its conversation, the first
	 * cached contact with that number, and the peer's unread count.
	 */
	@Override
	public void onEventMessageAdded(ChatMessage message) {
		WebEntry.Builder builder = chatMessageEntry(message);
		builder.setUri(new WebUri.Builder().setPeer(message.getPeer().getUsername()).build());
		List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(message.getPeer().getUsername());
		if (contacts != null && contacts.size() > 0) {
			builder.setContactId(contacts.get(0).getId());
		}
		builder.setUnreadCount(COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(message.getPeer(),
				AppUtils.getEntryFilterUnreadCount()));
		if (listener != null) {
			listener.onEntryAdded(builder.build());
		}
	}

	@Override
	public void onEventMessageUpdated(ChatMessage message) {
		WebEntry.Builder builder = new WebEntry.Builder();
		builder.setId(message.getId());
		builder.setUri(new WebUri.Builder().setPeer(message.getPeer().getUsername()).build());
		applyChatState(message, builder);
		builder.setType("chat");
		if (listener != null) {
			listener.onEntryUpdated(builder.build());
		}
	}

	/**
	 * The count passed in is not used. The count is read again with the entry type filter from
	 * AppUtils, and that value is the one the listener receives.
	 */
	@Override
	public void onEventURIUnreadCount(URI uri, int unreadCount) {
		String convId;
		if (GroupChatUtils.isGroupChatURI(uri)) {
			convId = uri.toString();
		} else {
			convId = uri.getUsername();
		}
		int unreadCountFinal = COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(uri, AppUtils.getEntryFilterUnreadCount());
		// When nothing is unread and the conversation is not the open chat, its notification (id
		// uri.hashCode()) and its chat head are removed.
		if (unreadCountFinal == 0) {
			// If there is no ongoing chat or if the ongoing chat isn't the one that was read
			// then remove any notifications related to that chat
			if (ChatManager.getInstance().getCurrentChat() == null || !uri.equals(ChatManager.getInstance().getCurrentChat())) {
				NotificationHelper.cancelNotification(WmcApplication.getContext(), uri.hashCode());
				// Remove chathead if there is no unread message
				WmcApplication.getContext().startService(IntentUtils.removeChatHead(WmcApplication.getContext(), new ChatHead(uri)));
			}
		}

		// If there is no ongoing chat then refresh the inbox
		if (ChatManager.getInstance().getCurrentChat() == null) {
			// With no chat open, the SMS layer is asked to reload its history.
			Intent iDeletion = new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY");
			WmcApplication.getContext().sendBroadcast(iDeletion);
		}
		if (listener != null) {
			listener.onUnreadCountUpdated(convId, unreadCountFinal);
		}
	}

	/**
	 * Pushes a post-call entry without a history entry, so it has no order.
	 */
	@Override
	public void onIncomingPostCall(EnrichedCallingPostCall postCall, FileTransferInfo postCallFt) {
		WebEntry.Builder builder = postCallEntry(null, postCall, postCallFt);
		builder.setUri(new WebUri.Builder().setPeer(postCall.getPeer().getUsername()).build());
		List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(postCall.getPeer().getUsername());
		if (contacts != null && contacts.size() > 0) {
			builder.setContactId(contacts.get(0).getId());
		}
		builder.setUnreadCount(COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(postCall.getPeer(),
				AppUtils.getEntryFilterUnreadCount()));
		if (listener != null) {
			listener.onEntryAdded(builder.build());
		}
	}

	/**
	 * State changes take the same path, so the listener receives them as added entries, not as
	 * updates.
	 */
	@Override
	public void onPostCallStateChange(EnrichedCallingPostCall postCall, FileTransferInfo postCallFt) {
		onIncomingPostCall(postCall, postCallFt);
	}

	/**
	 * Pushes a call composer entry after looking up the newest call composer history entry for the
	 * peer. An incoming composer is sent only once its state's enum position is at or past
	 * STATE_READY, so this depends on the declaration order of State. Nothing is sent when that
	 * newest entry is this composer and has an ON_CALL_SAME_PEER relation.
	 */
	public void sendCallComposerEvent(final EnrichedCallingCallComposer callComposer, final FileTransferInfo postCallFT, final boolean entryAdded) {
		// Only outgoing entries, or incoming ones that reached the ready state, are sent
		if ((callComposer.isIncoming() && callComposer.getState().ordinal() >= EnrichedCallingCallComposer.State.STATE_READY.ordinal()) || !callComposer.isIncoming()) {
			HistoryFilter filter = ChatUtils.getHistoryFilter(0, 1, false, true);
			filter.setTypes(65536);
			filter.setRelationTypes(ChatManager.getInstanceInternal().getRelationTypesHistoryFilter());
			COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {

				@Override
				public void onChatLoaded(List<HistoryEntry> historyEntries) {
					HistoryEntry entry = null;
					if (historyEntries != null && !historyEntries.isEmpty()) {
						entry = historyEntries.get(0);
					}
					if (entry != null && entry.getHistoryId().getEntryType() == 65536
							&& entry.getHistoryId().getEntryId() == callComposer.getId() && entry.getRelations().get(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER) != null
							&& !entry.getRelations().get(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER).isEmpty()) {
						return;
					}
					// entry may be null; it is used only for the order.
					WebEntry.Builder builder = callComposerEntry(entry, callComposer, postCallFT);
					builder.setUri(new WebUri.Builder().setPeer(callComposer.getPeer().getUsername()).build());
					List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(callComposer.getPeer().getUsername());
					if (contacts != null && contacts.size() > 0) {
						builder.setContactId(contacts.get(0).getId());
					}
					builder.setUnreadCount(COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(callComposer.getPeer(),
							AppUtils.getEntryFilterUnreadCount()));
					if (listener != null) {
						if (entryAdded) {
							listener.onEntryAdded(builder.build());
						} else {
							listener.onEntryUpdated(builder.build());
						}
					}
				}
			}, callComposer.getPeer(), filter);
		}
	}

	/**
	 * Pushes a call begin or end marker built from the call and typed by callType, with the first
	 * matching contact id and the unread count.
	 */
	private void notifyCallEntryAdded(Call call, String callType) {
		WebEntry.Builder builder = callEntry(call);
		builder.setType(callType);
		List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(call.getPeer().getUsername());
		if (contacts != null && contacts.size() > 0) {
			builder.setContactId(contacts.get(0).getId());
		}
		builder.setUnreadCount(COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(call.getPeer(),
				AppUtils.getEntryFilterUnreadCount()));
		if (listener != null) {
			listener.onEntryAdded(builder.build());
		}
	}

	/**
	 * Same as notifyCallEntryAdded, but delivered to the listener as an update.
	 */
	private void notifyCallEntryUpdated(Call call, String callType) {
		WebEntry.Builder builder = callEntry(call);
		builder.setType(callType);
		List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(call.getPeer().getUsername());
		if (contacts != null && contacts.size() > 0) {
			builder.setContactId(contacts.get(0).getId());
		}
		builder.setUnreadCount(COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(call.getPeer(),
				AppUtils.getEntryFilterUnreadCount()));
		if (listener != null) {
			listener.onEntryUpdated(builder.build());
		}
	}

	/**
	 * Converts deleted conversation URIs to web ids (the full URI for groups, the username
	 * otherwise) and pushes them.
	 */
	public void sendConversationsDeletedEvent(Set<URI> uriSet) {
		List<String> peers = new ArrayList<>();
		for (URI uri : uriSet) {
			if (GroupChatUtils.isGroupChatURI(uri)) {
				peers.add(uri.toString());
			} else {
				peers.add(uri.getUsername());
			}
		}
		if (listener != null) {
			listener.onConversationsDeleted(peers);
		}
	}

	/**
	 * Reports the deleted entries together with the conversation's new last message. It loads the
	 * newest remaining entry with a count of 1. When one exists it supplies type, preview and
	 * timestamp; when none remains, the conversation is also reported as deleted.
	 */
	public void sendMessagesDeletedEvent(final List<DeletedEntryInfo<Integer, Integer, Boolean>> entries, final URI uri) {
		HistoryFilter historyFilter = ChatUtils.getHistoryFilter(0, 1, false, false);
		COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {

			@Override
			public void onChatLoaded(List<HistoryEntry> historyEntries) {
				// A single builder is reused: each iteration sets an id and a type and builds a
				// new entry from it.
				WebEntry.Builder builder = new WebEntry.Builder();
				List<WebEntry> webEntryList = new ArrayList<>();
				final boolean isGroupChat = GroupChatUtils.isGroupChatURI(uri);
				for (DeletedEntryInfo<Integer, Integer, Boolean> deletedEntry : entries) {
					builder.setId(deletedEntry.second);
					// Plugin deletions keep the plugin type whatever their entry type. Group
					// variants are chosen from the conversation URI, not from each entry.
					if (deletedEntry.third) {
						builder.setType("plugin");
					} else {
						switch (deletedEntry.first) {
							case 1:
								if (isGroupChat) {
									builder.setType("group_chat");
								} else {
									builder.setType("chat");
								}
								break;
							case 2:
								if (isGroupChat) {
									builder.setType("group_file_transfer");
								} else {
									builder.setType("file_transfer");
								}
								break;
							case 65536:
								builder.setType("call_composer");
								break;
							case 131072:
								builder.setType("call_unanswered");
								break;
							case 16384:
								if (isGroupChat) {
									builder.setType("group_location");
								} else {
									builder.setType("location");
								}
								break;
						}
					}
					webEntryList.add(builder.build());
				}
				String convId;
				if (isGroupChat) {
					convId = uri.toString();
				} else {
					convId = uri.getUsername();
				}
				builder = new WebEntry.Builder();
				if (!historyEntries.isEmpty()) {
					HistoryEntry lastHistoryEntry = historyEntries.get(0);
					builder.setType(getEntryKind(lastHistoryEntry));
					builder.setTextPreview(getPreviewText(lastHistoryEntry));
					builder.setTimestamp(lastHistoryEntry.getHistoryTimestamp().getTime());
					if (listener != null) {
						listener.onMessagesDeleted(webEntryList, convId, builder.build());
					}
				} else {
					if (listener != null) {
						listener.onMessagesDeleted(webEntryList, convId, null);
						listener.onConversationsDeleted(Collections.singletonList(convId));
					}
				}
			}
		}, uri, historyFilter);
	}

	/**
	 * Single-method callback through which loadGroupChatInfos hands over the URI-to-info map once
	 * every group lookup has answered.
	 */
	private interface GroupChatInfoCallback {

		void onReady(Map<URI, GroupChatInfo> groupChatInfo);
	}
}
