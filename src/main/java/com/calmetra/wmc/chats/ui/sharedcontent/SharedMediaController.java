/*
 * Keeps six lists of the media exchanged with one peer (all, call, photos, videos, audio,
 * locations) and tells a listener when they change. loadHistory runs a background task that asks
 * the history API for the peer's entries, then rebuilds every list on the main looper, restoring
 * selections by (entry type, entry id) pair and adding month separators. Transfer and location
 * events subscribed in init add or replace single items in date order, and both paths share one
 * lock. Deleting takes two calls: startDeleteAction takes the selected items out of the lists,
 * then performDeleteAction removes them from history, while undoDeleteAction reloads instead. init
 * must run before loadHistory and the events, and destroy ends the subscriptions.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.FileTransferAPI;
import com.dortatra.wcl.api.GenericFileTransferAPI;
import com.dortatra.wcl.api.GeolocationAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposer;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposerFT;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCallFT;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.chats.ui.sharedcontent.items.AudioItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.ImageItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.LocationItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SeparatorItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedVideoItem;
import com.calmetra.wmc.media.PlayBackTimeFormatter;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.DeletedEntryInfo;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.WmcApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the media shared with a peer from the history and keeps the media lists updated with file transfer and
 * location state changes after {@link #init(URI, Integer)} subscribed to them.
 */
public class SharedMediaController implements FileTransferAPI.EventFileTransferStateChangedCallback,
        GenericFileTransferAPI.StateChangedCallback,
        GeolocationAPI.EventLocationStateChangedCallback {

    /**
     * Guards list changes made by the transfer and location callbacks, the delete actions and the
     * selection reads. The history rebuild in LoadSharedMediaTask takes it too, on the main
     * looper.
     */
    private final Object lock = new Object();

    /**
     * Holds every media item of every kind, plus SeparatorItem rows once a history load has
     * finished; the live events keep it newest first by date. Each media item here is the same
     * object found in one category list, so a selection flag set on one shows in both.
     */
    private List<SharedContentItem> allItems;

    /**
     * Filled only while loading history for a call chat, with items whose ON_CALL_SAME_PEER
     * relations contain callId; the live event handlers never add to it, so new call media shows
     * up here only after the next load.
     */
    private List<SharedContentItem> callItems;

    /**
     * Photo items; each one is also held in allItems.
     */
    private List<SharedContentItem> photoItems;

    /**
     * Video items, each given a formatted playback duration when it is built.
     */
    private List<SharedContentItem> videoItems;

    /**
     * Audio items, each given a formatted playback duration when it is built.
     */
    private List<SharedContentItem> audioItems;

    /**
     * Location items, taken from location entries and from valid locations attached to entries of
     * type 65536.
     */
    private List<SharedContentItem> locationItems;

    /**
     * Set by init; generic transfer events are compared with it, the history load asks for this
     * peer's chat, and the deleted-messages event is sent with it.
     */
    private URI peerUri;

    /**
     * Null when the chat is not tied to a call; matched by Integer equality against the relation
     * ids of each entry.
     */
    private Integer callId;

    /**
     * Snapshot of the (entry type, entry id) pairs of the selected items. updateSelectedPairIds
     * fills it from allItems; the history rebuild reads it to mark new items selected and then
     * empties it, and performDeleteAction reads it to choose what to delete.
     */
    private List<Pair<Integer, Integer>> selectedPairIds;

    /**
     * Items taken out of the lists by startDeleteAction, kept for performDeleteAction.
     */
    private List<SharedContentItem> removedItems = new CopyOnWriteArrayList<>();

    /**
     * May be null; every notification checks it first, and destroy sets it back to null so late
     * callbacks notify nobody.
     */
    private SharedMediaChangeListener listener;

    /**
     * True when init got a callId; it turns on the relation filter of the history load and the
     * filling of callItems.
     */
    private boolean isCallChat;

    /**
     * Handed to every item this controller creates; destroy nulls it, so items made by callbacks
     * that arrive afterwards get null.
     */
    private DragListener chatInfo;

    /**
     * Handed to every item this controller creates, next to chatInfo.
     */
    private EditModeController mediaContext;

    /**
     * Set true at the end of the first history rebuild and never set back, not even by destroy.
     */
    private boolean sharedMediaReady;

    /**
     * Handle returned by init and passed back to the file transfer API by destroy; null before
     * init.
     */
    private EventSubscription fileTransferSubscription;

    /**
     * Location subscription handle from init, passed back to the geolocation API by destroy.
     */
    private EventSubscription locationSubscription;

    /**
     * Default constructor
     *
     * @param chatInfo     The drag listener
     * @param mediaContext The edit media callback
     */
    public SharedMediaController(DragListener chatInfo, EditModeController mediaContext) {
        // Every list is a CopyOnWriteArrayList, so iterating one never throws
        // ConcurrentModificationException while another call changes it; addDateSeparators also
        // casts its argument to that class, so any other List type here would throw
        // ClassCastException there.
        this.chatInfo = chatInfo;
        this.mediaContext = mediaContext;
        allItems = new CopyOnWriteArrayList<>();
        callItems = new CopyOnWriteArrayList<>();
        photoItems = new CopyOnWriteArrayList<>();
        videoItems = new CopyOnWriteArrayList<>();
        audioItems = new CopyOnWriteArrayList<>();
        locationItems = new CopyOnWriteArrayList<>();
        selectedPairIds = new CopyOnWriteArrayList<>();
    }

    /**
     * Initialize the Shared media
     */
    public void init(URI peerUri, Integer callId) {
        // Stored before subscribing, since onFileTransferStateChanged compares every generic
        // transfer event with this field; an event arriving before the assignment would be
        // compared with null and dropped.
        this.peerUri = peerUri;
        this.callId = callId;
        // A non-null callId is all that marks a call chat.
        this.isCallChat = callId != null;
        // Only transfer events for this peer reach onEventFileTransferStateChanged through this
        // subscription.
        fileTransferSubscription = COMLibApp.comLibInstance().apis().fileTransfer()
                                            .subscribeFilteredFileTransferStateChangedEvent(this, peerUri);
        // Generic transfer events are subscribed only when call content is shown in the chat, and
        // they are not filtered by peer, so onFileTransferStateChanged checks the peer itself.
        if (PreferencesHelper.getShowCallPlusContentInChat(WmcApplication.getContext())) {
            COMLibApp.comLibInstance().apis().genericFileTransfer().subscribeStateChangedEvent(this);
        }
        // Location events for this peer reach onEventLocationStateChanged; the returned handle is
        // kept for destroy.
        locationSubscription = COMLibApp.comLibInstance().apis().geolocation()
                                        .subscribeLocationStateChangedEventByURI(this, 3, peerUri);
    }

    /**
     * Should be called when the controller is no longer needed. Unsubscribes from all events and clears the media lists
     */
    public void destroy() {
        // The generic transfer unsubscribe below runs even when init skipped that subscription
        // because of the preference.
        COMLibApp.comLibInstance().apis().fileTransfer().unsubscribe(fileTransferSubscription);
        COMLibApp.comLibInstance().apis().genericFileTransfer().unsubscribeStateChangedEvent(this);
        COMLibApp.comLibInstance().apis().geolocation().unsubscribe(locationSubscription);

        // With the listener gone, callbacks still queued, such as a pending history rebuild,
        // change the lists but notify nobody.
        this.listener = null;
        this.chatInfo = null;
        // The lists are cleared in place rather than replaced, so any holder of a list from the
        // getters sees it empty too.
        this.allItems.clear();
        this.callItems.clear();
        this.photoItems.clear();
        this.videoItems.clear();
        this.audioItems.clear();
        this.locationItems.clear();
    }

    /**
     * Get a list of all the mixed media
     *
     * @return The full list
     */
    public List<SharedContentItem> getAllMedia() {
        // Returns the live list, not a copy: later loads and events change what the caller holds,
        // and iterating it walks a snapshot taken when the iterator was made.
        return allItems;
    }

    /**
     * Get a list of all the media shared in a call
     *
     * @return The call list
     */
    public List<SharedContentItem> getCallMedia() {
        // Live list, left empty unless init got a callId.
        return callItems;
    }

    /**
     * Get a list of all the photos
     *
     * @return The photos list
     */
    public List<SharedContentItem> getPhotosMedia() {
        return photoItems;
    }

    /**
     * Get a list of all videos
     *
     * @return The videos list
     */
    public List<SharedContentItem> getVideosMedia() {
        return videoItems;
    }

    /**
     * Get a list of all the audios
     *
     * @return The audios list
     */
    public List<SharedContentItem> getAudiosMedia() {
        return audioItems;
    }

    /**
     * Get a list of all the locations
     *
     * @return The locations list
     */
    public List<SharedContentItem> getLocationsMedia() {
        return locationItems;
    }

    /**
     * Set the callback
     *
     * @param listener The callback
     */
    public void setOnShareMediaChangeListener(SharedMediaChangeListener listener) {
        // Setting a listener does not replay the current lists; it hears only later changes, so
        // isSharedMediaReady tells whether a load has already finished.
        this.listener = listener;
    }

    /**
     * Launch the load history task
     */
    public void loadHistory() {
        // Returns at once; the lists change and the listener hears about it later, on the main
        // looper. Each call starts a new task, so two quick calls rebuild the lists twice.
        new LoadSharedMediaTask().executeOnExecutor(CompatAsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void addLocationItem(HistoryEntry entry, Pair<Integer, Integer> pairId, URI from, double lat,
                                 double lon, String address, boolean isSharedDuringACall) {

        // The first two values come from the history id, which is the pair that selection and
        // deletion use; entry.getURI() goes in last.
        LocationItem item = new LocationItem(entry.getHistoryId()
                                                  .getEntryType(), entry.getHistoryId().getEntryId(),
                                             entry.getHistoryTimestamp(),
                                             HistoryEntryUtils.isIncoming(entry),
                                             from, lat, lon, address, isSharedDuringACall, chatInfo, mediaContext, entry.getURI());

        // Restores a selection made before the reload; Pair compares both values, so type and id
        // must both match.
        if (selectedPairIds.contains(pairId)) {
            item.setIsSelected(true);
        }

        // Appended, not inserted by date, so the order follows the order in which the rebuild
        // walks the entries.
        allItems.add(item);
        locationItems.add(item);

        // The item joins callItems only in a call chat and only when the entry is related to
        // callId; relations [5, 9] with callId 9 add it, [5] does not, and null or empty relations
        // never do.
        if (this.isCallChat) {
            List<Integer> relations = entry.getRelations(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER);
            if (relations != null && !relations.isEmpty()) {
                if (relations.contains(callId)) {
                    callItems.add(item);
                }
            }
        }
    }

    private void updateSelectedPairIds() {
        // Cleared and rebuilt from allItems, so pairs of items that are no longer selected do not
        // linger in the snapshot.
        selectedPairIds.clear();
        for (SharedContentItem item : allItems) {
            if (item.isSelected()) {
                selectedPairIds.add(item.getPairId());
            }
        }
    }

    /**
     * Runs whole under the lock, so a live update cannot interleave with the history rebuild or a
     * delete step. Stickers and transfers still in progress are dropped; every other image, video
     * or audio transfer lands in its category list and in allItems.
     */
    @Override
    public void onEventFileTransferStateChanged(final FileTransferInfo fileTransferInfo) {

        synchronized (lock) {

            // Stickers are left out here, as the history load and the generic transfer handler
            // leave them out too.
            if (MediaTypeUtils.isStickerType(fileTransferInfo.getFileType())) {
                return;
            }

            // Incoming transfers count only once transferred or with a delivered or displayed
            // disposition; any other incoming state returns here.
            if (fileTransferInfo.isIncoming()
                    && (fileTransferInfo.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRED && fileTransferInfo
                    .getDispositionState() != FileTransferInfo.DispositionState.DISPOSITION_STATE_DELIVERED && fileTransferInfo
                    .getDispositionState() != FileTransferInfo.DispositionState.DISPOSITION_STATE_DISPLAYED)) {
                return;
            }

            // Outgoing transfers with no size yet are skipped while their state comes before
            // FT_STATE_TRANSFERRED in the enum order; once a size is known, or the state reaches
            // transferred, the file is shown.
            if (!fileTransferInfo.isIncoming() && FileTransferUtils2.getFileSize(fileTransferInfo) <= 0
                    && fileTransferInfo.getState().ordinal() < FileTransferInfo.State.FT_STATE_TRANSFERRED.ordinal()) {
                return;
            }
            // Images are recognised by name and type, while video and audio below use the file
            // path; the first match wins, so a file taken as an image is never tested as video.
            if (MediaTypeUtils.isImageMediaType(fileTransferInfo.getFileName(), fileTransferInfo.getFileType())) {

                // Built from the transfer alone, so no selection is restored from selectedPairIds;
                // when it replaces an existing item, replaceExistingItem copies that item's
                // selection over.
                ImageItem item = new ImageItem(2,
                                               fileTransferInfo.getId(), fileTransferInfo.getHistoryTimestamp(),
                                               fileTransferInfo.isIncoming(), fileTransferInfo.getFrom(), fileTransferInfo
                        .getFilePath(),
                                               FileTransferUtils2.hasCallComposerSpecialFlag(fileTransferInfo),
                                               fileTransferInfo.getFileType().toString(),
                                               chatInfo, mediaContext, fileTransferInfo.getPeer());

                // addOrReplaceItem returns true only for a new item, so an update to an item
                // already listed is swapped in without calling the listener.
                if (addOrReplaceItem(photoItems, item)) {
                    if (listener != null) {
                        listener.onShareMediaAllChangeListener(allItems);
                        listener.onShareMediaPhotosChangeListener(photoItems);
                    }
                }
            } else if (MediaTypeUtils.isVideoMediaType(fileTransferInfo.getFilePath().getPath(),
                                                       fileTransferInfo.getFileType())) {

                // Same flow as the image branch, with the video list as the target.
                SharedVideoItem item = new SharedVideoItem(2,
                                                           fileTransferInfo.getId(), fileTransferInfo.getHistoryTimestamp(),
                                                           fileTransferInfo.isIncoming(), fileTransferInfo.getFrom(), fileTransferInfo
                        .getFilePath(),
                                                           FileTransferUtils2.hasCallComposerSpecialFlag(fileTransferInfo), chatInfo,
                                                           mediaContext, fileTransferInfo.getPeer());

                // The duration is read from the stored file, found through FileStore.fullpath,
                // every time an event arrives, even when the item only replaces one already
                // listed.
                item.setVideoDuration(PlayBackTimeFormatter.getPlayBackTime(AppUtils
                                                                                    .getMediaDuration(fileTransferInfo, FileStore.fullpath
                                                                                                              (fileTransferInfo.getFilePath()),
                                                                                                      WmcApplication.getContext())));

                // As with photos, only a first-time insert notifies, here with the all and video
                // lists.
                if (addOrReplaceItem(videoItems, item)) {
                    if (listener != null) {
                        listener.onShareMediaAllChangeListener(allItems);
                        listener.onShareMediaVideosChangeListener(videoItems);
                    }
                }
            } else if (MediaTypeUtils.isAudioMediaType(fileTransferInfo.getFilePath().getPath(),
                                                       fileTransferInfo.getFileType())) {

                // Same flow as the video branch, with the audio list as the target.
                AudioItem item = new AudioItem(2,
                                               fileTransferInfo.getId(), fileTransferInfo.getHistoryTimestamp(),
                                               fileTransferInfo.isIncoming(), fileTransferInfo.getFrom(), fileTransferInfo
                        .getFilePath(),
                                               FileTransferUtils2.hasCallComposerSpecialFlag(fileTransferInfo), chatInfo, mediaContext,
                                               fileTransferInfo.getPeer());

                // The audio duration is read from the stored file in the same way as for video.
                item.setAudioDuration(PlayBackTimeFormatter.getPlayBackTime(AppUtils
                                                                                    .getMediaDuration(fileTransferInfo, FileStore.fullpath
                                                                                                              (fileTransferInfo.getFilePath()),
                                                                                                      WmcApplication.getContext())));

                // Only a first-time insert notifies, with the all and audio lists.
                if (addOrReplaceItem(audioItems, item)) {
                    if (listener != null) {
                        listener.onShareMediaAllChangeListener(allItems);
                        listener.onShareMediaAudiosChangeListener(audioItems);
                    }
                }
            }
        }
    }

    @Override
    public void onFileTransferStateChanged(FileTransferInfo fileTransferInfo) {
        // Generic transfer events arrive for every peer, so anything for another peer is ignored
        // before any history lookup.
        if (fileTransferInfo.getPeer().equals(peerUri)) {
            // The item is not built from the event; the history entry with this transfer id is
            // loaded and its data is used, so the item reflects what history holds.
            COMLibApp.comLibCoreInstance().apis().history().loadFileTransferEnrichedEntry(new HistoryAPI
                                                                                                  .FileTransferEnrichedEntryCallback() {
                @Override
                public void onEnrichedEntryLoaded(HistoryEntry historyEntry) {
                    // A null entry, or one whose type is not 65536, adds nothing.
                    if (historyEntry != null) {
                        if (historyEntry.getHistoryId().getEntryType() == 65536) {
                            // This fileTransferInfo hides the method's parameter, so from here on
                            // every check reads the data loaded from history.
                            FileTransferInfo fileTransferInfo = (FileTransferInfo) ((HistoryEntryData) historyEntry)
                                    .getData();
                            // The lock is taken only inside the history callback, so the lookup
                            // itself runs without it.
                            synchronized (lock) {
                                if (MediaTypeUtils.isStickerType(fileTransferInfo.getFileType())) {
                                    return;
                                }

                                // Same incoming rule as onEventFileTransferStateChanged; this path
                                // has no outgoing size check.
                                if (fileTransferInfo.isIncoming()
                                        && (fileTransferInfo.getState() != FileTransferInfo.State
                                        .FT_STATE_TRANSFERRED && fileTransferInfo
                                        .getDispositionState() != FileTransferInfo
                                        .DispositionState
                                        .DISPOSITION_STATE_DELIVERED && fileTransferInfo
                                        .getDispositionState() != FileTransferInfo
                                        .DispositionState.DISPOSITION_STATE_DISPLAYED)) {
                                    return;
                                }

                                // Only images are handled for these entries; video, audio or any
                                // other data here adds nothing.
                                if (MediaTypeUtils
                                        .isImageMediaType(fileTransferInfo.getFileName(), fileTransferInfo.getFileType())) {

                                    // As in the other handler, selection is not restored from
                                    // selectedPairIds; addOrReplaceItem keeps it only when an
                                    // existing item is replaced.
                                    ImageItem item = new ImageItem(65536,
                                                                   fileTransferInfo.getId(), fileTransferInfo.getHistoryTimestamp(),
                                                                   fileTransferInfo.isIncoming(), fileTransferInfo.getFrom(),
                                                                   fileTransferInfo.getFilePath(),
                                                                   FileTransferUtils2.hasCallComposerSpecialFlag(fileTransferInfo),
                                                                   fileTransferInfo.getFileType().toString(),
                                                                   chatInfo, mediaContext, fileTransferInfo.getPeer());

                                    // Notifies only when the photo is new, with the all and photo
                                    // lists.
                                    if (addOrReplaceItem(photoItems, item)) {
                                        if (listener != null) {
                                            listener.onShareMediaAllChangeListener(allItems);
                                            listener.onShareMediaPhotosChangeListener(photoItems);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }, fileTransferInfo.getId());
        }
    }

    /**
     * Finds the first non-separator item with the same getId and getViewType and swaps the new
     * item in at that index, copying its selection. The index stays the same even if the new item
     * has another date, so the order is not rechecked. Returns false when nothing matches.
     */
    private boolean replaceExistingItem(List<SharedContentItem> list, SharedContentItem item) {

        for (int i = 0; i < list.size(); ++i) {
            SharedContentItem thisItem = list.get(i);
            if (thisItem instanceof SeparatorItem) {
                continue;
            }

            // If the id and view type correspond, the item has just been updated and it must be replaced in the UI list
            if (thisItem.getId() == item.getId() && thisItem.getViewType() == item.getViewType()) {

                // Store if the item was selected or not
                boolean isSelected = thisItem.isSelected();

                // Removing and adding at the same index leaves every other item where it was.
                list.remove(i);
                item.setIsSelected(isSelected);
                list.add(i, item);
                return true;
            }
        }

        return false;
    }

    /**
     * The category list decides: when it already holds the item, allItems gets the same
     * replacement and false comes back; otherwise the item is inserted by date into both. For
     * example a photo with id 7 is first inserted into photoItems and allItems, returning true; a
     * later event for id 7 replaces it in both and returns false.
     */
    private boolean addOrReplaceItem(List<SharedContentItem> list, SharedContentItem item) {
        boolean addItem = true;

        if (replaceExistingItem(list, item)) {
            replaceExistingItem(allItems, item);
            addItem = false;
        } else {
            insertItemByDate(list, item);
            insertItemByDate(allItems, item);
        }

        return addItem;
    }

    /**
     * Insert an item in a list using the item's date
     *
     * @param list The items list
     * @param item The item
     */
    private void insertItemByDate(List<SharedContentItem> list, SharedContentItem item) {
        // The walk stops at the first item strictly older than the new one and inserts before it,
        // so the list stays newest first and an item with an equal date goes after the existing
        // ones. Example: 9 into [10, 8] lands at index 1, giving [10, 9, 8], while 8 into [10, 8]
        // goes to the end, giving [10, 8, 8].
        boolean hasAdded = false;
        for (int i = 0; i < list.size(); ++i) {
            SharedContentItem listItem = list.get(i);
            if (item.getDate().after(listItem.getDate())) {
                list.add(i, item);
                hasAdded = true;
                break;
            }
        }

        // If nothing is older, the item goes in at the end of the list. For example, inserting 3
        // into [10, 8] gives [10, 8, 3].
        if (!hasAdded) {
            int addPosition = list.size();
            list.add(addPosition >= 0 ? addPosition : 0, item);
        }
    }

    /**
     * Runs whole under the lock, like the transfer handler; incoming locations must be complete,
     * while outgoing ones are always taken.
     */
    @Override
    public void onEventLocationStateChanged(int lStateID, final Location location) {

        synchronized (lock) {

            // Same completion rule as for incoming file transfers.
            if (location.isIncoming()
                    && (location.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRED && location
                    .getDispositionState() != FileTransferInfo.DispositionState.DISPOSITION_STATE_DELIVERED && location
                    .getDispositionState() != FileTransferInfo.DispositionState.DISPOSITION_STATE_DISPLAYED)) {
                return;
            }

            // The address comes from the location itself, unlike locations attached to entries in
            // the history load, which get an empty address.
            LocationItem item = new LocationItem(16384, location.getId(), location
                    .getHistoryTimestamp(),
                                                 location.isIncoming(), location.getFrom(), location.getLatitude(), location
                                                         .getLongitude(),
                                                 location.getAddress(), FileTransferUtils2.hasCallComposerSpecialFlag(location), chatInfo,
                                                 mediaContext, location.getPeer());
            // Notifies only when the location is new, with the all and location lists.
            if (addOrReplaceItem(locationItems, item)) {
                if (listener != null) {
                    listener.onShareMediaAllChangeListener(allItems);
                    listener.onShareMediaLocationsChangeListener(locationItems);
                }
            }
        }
    }

    /**
     * Sorts the list, then walks from the end toward index 0, counting items per month and
     * inserting a SeparatorItem above each month group with the month text and its count; items of
     * the current month get no separator. With May as the current month, [A Mar, B Mar, C Feb]
     * becomes [Sep Mar 2, A, B, Sep Feb 1, C], and [X May, A Mar] becomes [X, Sep Mar 1, A].
     */
    private void addDateSeparators(List<SharedContentItem> list) {
        // Null or empty lists get no separators and are left untouched, not even sorted.
        if (list == null || list.size() == 0) {
            return;
        }

        // get current date
        Calendar currentCal = Calendar.getInstance(TimeZone.getDefault());
        // currentCal holds today's date; its year is compared with each item's year when a label
        // is built.
        currentCal.setTime(AppUtils.getCurrentDate());

        int finalTotal = 0;
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // dateForTotal is the current month in the same format as getFormattedMonth, so the equals
        // checks below can find items of the current month.
        String dateForTotal = AppUtils.getCurrentFormattedMonth();
        // The starting month and label come from the last item, which the walk below treats as the
        // oldest group.
        SharedContentItem item = list.get(list.size() - 1);
        calendar.setTime(item.getDate());
        String lastDate = AppUtils.getFormattedMonth(item.getDate());
        // The second argument of getFormattedMonthExtended is true only when the item's year
        // differs from the current year.
        String separatorDate = AppUtils.getFormattedMonthExtended(item.getDate(), calendar.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR));

        // Day, hour, minute, second and millisecond are zeroed below, giving the first moment of
        // that item's month.
        Calendar separatorCalendar = Calendar.getInstance(TimeZone.getDefault());
        separatorCalendar.setTime(item.getDate());
        separatorCalendar.set(Calendar.DAY_OF_MONTH, 1);
        separatorCalendar.set(Calendar.HOUR_OF_DAY, 0);
        separatorCalendar.set(Calendar.MINUTE, 0);
        separatorCalendar.set(Calendar.SECOND, 0);
        separatorCalendar.set(Calendar.MILLISECOND, 0);

        Date separatorDateToSave = separatorCalendar.getTime();

        // Sort the list
        AppUtils.sortCopyArrayList((CopyOnWriteArrayList<SharedContentItem>) list);

        // Separators go in only at i + 1 or at 0 while the walk moves down, so the items still to
        // visit, at indices below i, stay where they were.
        for (int i = list.size() - 1; i >= 0; --i) {

            item = list.get(i);
            String currentDate = AppUtils.getFormattedMonth(item.getDate());

            // Reaching the current month, the group finished so far gets its separator just below
            // this item and the walk ends, so current-month items and any above them stay without
            // a header.
            if (currentDate.equals(dateForTotal)) {
                // items from the current month end the grouping
                if (!TextUtils.isEmpty(separatorDate)) {
                    insertDateSeparator(list, i + 1, separatorDateToSave, separatorDate, finalTotal);
                }
                return;
            }

            // On a month change the finished group's separator goes just below this item, the
            // count restarts, and the label is rebuilt for this item's month.
            if (!lastDate.equals(currentDate)) {
                // only create a separator if we have something to show
                if (!TextUtils.isEmpty(separatorDate)) {
                    insertDateSeparator(list, i + 1, separatorDateToSave, separatorDate, finalTotal);
                    // finalTotal resets only when a separator was made; with an empty label the
                    // count carries into the next group.
                    finalTotal = 0;
                }

                calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.setTime(item.getDate());
                separatorDate =
                        AppUtils.getFormattedMonthExtended(item.getDate(), calendar.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR));
                lastDate = currentDate;

            } else {
                lastDate = currentDate;
            }

            // At index 0 the item is counted before the last separator goes to the top, since the
            // increment below would come too late.
            if (i == 0) {
                ++finalTotal;
                insertDateSeparator(list, 0, separatorDateToSave, separatorDate, finalTotal);
                return;
            }

            // Counts this item for the group it now belongs to.
            ++finalTotal;
        }
    }

    /**
     * Inserts a date separator in the list
     *
     * @param list The list
     * @param position The date position that should be inserted
     * @param date The date
     * @param text The date text
     * @param total The total number of items
     */
    private void insertDateSeparator(List<SharedContentItem> list, int position, Date date, String text, int total) {
        // A zero count inserts nothing, so an empty group never gets a header.
        if (total > 0) {

            // if the separator is inserted in the topmost position or in another position when there's items after the date, the top space
            // should not be drawn
            if (position < list.size() && list.get(position) instanceof LocationItem) {
                ((LocationItem) list.get(position)).setShowSpaceEnabled(false);
            }
            // Inserted at position, so the item that was there moves down one and the separator
            // sits above it.
            list.add(position, new SeparatorItem(date, text, total));
        }
    }

    /**
     * Removes the date separators from a list
     *
     * @param list The list with all the items
     */
    public void removeSeparators(List<SharedContentItem> list) {
        // Matches by type, so media items of every kind stay in the list.
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i) instanceof SeparatorItem) {
                list.remove(i);
            }
        }
    }

    /**
     * Returns the total media items ignoring the date separators
     *
     * @return int with the number of valid media items
     */
    public int getTotalMedia() {
        // Taking the lock means the count never sees a rebuild halfway, for example right after
        // the lists were cleared; separators are skipped, so [Sep, A, B, Sep, C] gives 3.
        synchronized (lock) {
            int totalMedia = 0;
            for (SharedContentItem item : allItems) {
                if (item instanceof SeparatorItem) {
                    continue;
                }

                ++totalMedia;
            }

            return totalMedia;
        }
    }

    /**
     * Start delete action
     */
    public void startDeleteAction() {

        synchronized (lock) {

            // The selection is recorded before anything is removed, since performDeleteAction
            // builds its history ids from this snapshot after the items have left allItems.
            updateSelectedPairIds();
            // Earlier removals are dropped, so only this round's items reach performDeleteAction.
            removedItems.clear();

            for (int i = 0; i < allItems.size(); ++i) {
                SharedContentItem item = allItems.get(i);

                // Selected items shared during a call stay in every list; performDeleteAction
                // drops their pairs as well.
                if (item.isSelected() && !item.sharedDuringACall()) {
                    removedItems.add(item);
                    // Items are removed by object from all six lists; a list that never held the
                    // item is unchanged.
                    allItems.remove(item);
                    callItems.remove(item);
                    photoItems.remove(item);
                    videoItems.remove(item);
                    audioItems.remove(item);
                    locationItems.remove(item);
                    // Removal moves the next item into index i, so the index steps back to check
                    // that item too.
                    i--;
                }
            }

            // All six lists are reported, since a removed item may have left any of them.
            if (listener != null) {
                listener.onShareMediaAllChangeListener(allItems);
                listener.onShareMediaCallChangeListener(callItems);
                listener.onShareMediaPhotosChangeListener(photoItems);
                listener.onShareMediaVideosChangeListener(videoItems);
                listener.onShareMediaAudiosChangeListener(audioItems);
                listener.onShareMediaLocationsChangeListener(locationItems);
            }
        }
    }

    /**
     * The undo action
     */
    public void undoDeleteAction() {
        // startDeleteAction changed only the in-memory lists, so reloading from history brings the
        // removed items back; the cleared snapshot means they come back unselected.
        selectedPairIds.clear();
        loadHistory();
    }

    /**
     * Deletes the selected entries from the history
     */
    public void performDeleteAction() {
        synchronized (lock) {
            // With an empty snapshot, for example after undoDeleteAction or a reload, nothing is
            // deleted.
            if (selectedPairIds.size() > 0) {
                final List<Pair<Integer, Integer>> pairIds = new ArrayList<>();
                // Copied so the pairs sent to history and reused in the callback do not change
                // when selectedPairIds is cleared by a later reload.
                pairIds.addAll(selectedPairIds);

                // items shared during a call are not deleted
                for (SharedContentItem item : allItems) {
                    // Pair equality compares type and id, so this drops the pair of every call
                    // item still in allItems, including any that were selected.
                    if (item.sharedDuringACall()) {
                        pairIds.remove(item.getPairId());
                    }
                }

                final List<HistoryID> historyIDs = new ArrayList<>(pairIds.size());
                for (Pair<Integer, Integer> pairId : pairIds) {
                    // Each pair becomes a HistoryID of entry type and entry id, the same two
                    // values read from the history id during loading.
                    historyIDs.add(new HistoryID(pairId.first, pairId.second));
                }

                // Iterates the items that startDeleteAction removed from the lists.
                for (SharedContentItem item : removedItems) {
                    // Only items still selected whose pair type is 2 have their file path
                    // registered with the file manager before the history entries are deleted.
                    if (item.isSelected()) {
                        if (item.getPairId().first == 2) {
                            COMLibApp.comLibInstance().apis().fileManager().registerFile(item.getFilePath());
                        }
                    }
                }

                // Deletion is asynchronous; the lock is released once the request is made, so the
                // callback runs without it.
                COMLibApp.comLibCoreInstance().apis().history().deleteEntriesIds(new HistoryAPI
                                                                                         .DeleteHistoryCallback() {
                    @Override
                    public void onDeleteHistory(boolean success) {
                        // The deleted event lists every pair that was sent for deletion.
                        if (success) {
                            // Each deleted pair is reported with false as its third value,
                            // together with peerUri, through WebAccessManager.
                            List<DeletedEntryInfo<Integer, Integer, Boolean>> deletedEntryInfos = new ArrayList<>();

                            for (Pair<Integer, Integer> pairId : pairIds) {
                                deletedEntryInfos.add(new DeletedEntryInfo<>(pairId.first, pairId.second, false));
                            }

                            WebAccessManager.getInstance().sendMessagesDeletedEvent(deletedEntryInfos, peerUri);

                            if (listener != null) {
                                // Called directly on the thread of the history callback, unlike
                                // the failure path, which posts to the main looper.
                                listener.onItemsDeleted();
                            }
                        } else {
                            if (listener != null) {
                                // On failure the lists are rebuilt from history so the items
                                // removed by startDeleteAction reappear; this happens only when a
                                // listener is set.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        SharedMediaController.this.loadHistory();
                                    }
                                });
                            }
                        }
                    }
                }, historyIDs);
            }
        }
    }

    /**
     * Get a list containing all the items that are selected
     *
     * @return List with the items that are selected
     */
    public List<SharedContentItem> getSelectedItems() {
        // Returns a new list, so the caller may change it freely; the items inside are the same
        // objects held in the media lists.
        synchronized (lock) {
            List<SharedContentItem> items = new ArrayList<>();

            for (SharedContentItem item : allItems) {
                if (item.isSelected()) {
                    items.add(item);
                }
            }

            return items;
        }
    }

    public boolean isSharedMediaReady() {
        // True from the end of the first rebuild onward; a listener set after that moment will not
        // get onSharedMediaReady, so this flag tells it the lists are already built.
        return sharedMediaReady;
    }

    /**
     * Asks the history API for this peer's entries off the main thread, then rebuilds all lists in
     * one locked block on the main looper.
     */
    private class LoadSharedMediaTask extends CompatAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Which set of entry types is loaded follows the same preference that decides the
            // generic transfer subscription in init.
            final HistoryFilter filter = new HistoryFilter();

            // the entry types to load depend on whether call content is shown in the chat
            filter.setTypes(PreferencesHelper.getShowCallPlusContentInChat(WmcApplication.getContext()) ? 212994 : 147458);

            // For a call chat the filter also asks for ON_CALL_SAME_PEER relations, which the
            // rebuild reads to fill callItems.
            if (isCallChat) {
                List<HistoryDefinitions.RelationType> relationTypesList = new ArrayList<>();
                relationTypesList.add(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER);
                filter.setRelationTypes(relationTypesList);
            }

            // Used only to log how long the load took.
            final long startTime = System.currentTimeMillis();

            // loadChat answers through this callback, so doInBackground finishes before the
            // entries are known.
            COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {
                @Override
                public void onChatLoaded(final List<HistoryEntry> entries) {

                    Logger.debug("ShareMediaController", "Load share media time: " + (System
                            .currentTimeMillis() - startTime));

                    // The rebuild is posted to the main looper, so the lists change and the
                    // listener is called there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {

                            // Selection is saved before the lists are cleared, since the items
                            // carrying it are about to go.
                            updateSelectedPairIds();

                            // The lists are cleared in place, so the lists already handed to the
                            // listener are the ones refilled.
                            allItems.clear();
                            callItems.clear();
                            photoItems.clear();
                            videoItems.clear();
                            audioItems.clear();
                            locationItems.clear();

                            // A null result leaves every list empty, yet the lists are still
                            // reported and the ready flag is still set.
                            if (entries != null && entries.size() >= 0) {

                                // Entries are walked from last to first and items are appended in
                                // that order.
                                for (int position = entries.size() - 1; position >= 0; position--) {

                                    HistoryEntry historyEntry = entries.get(position);

                                    FileTransferInfo fileTransferInfo = null;

                                    // The pair built here keys both the selection restore and
                                    // later deletion.
                                    Pair<Integer, Integer> pairId = new Pair<>(
                                            historyEntry.getHistoryId().getEntryType(),
                                            historyEntry.getHistoryId().getEntryId());

                                    // Location entries count when outgoing, or when incoming and
                                    // transferred, delivered or displayed.
                                    if (historyEntry.getHistoryId().getEntryType() == 16384) {
                                        Location location = (Location) ((HistoryEntryData) historyEntry).getData();

                                        if (!location.isIncoming()
                                                || (location.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                                                || location.getDispositionState()
                                                == FileTransferInfo.DispositionState.DISPOSITION_STATE_DELIVERED
                                                || location
                                                .getDispositionState() == FileTransferInfo.DispositionState.DISPOSITION_STATE_DISPLAYED)) {
                                            addLocationItem(historyEntry, pairId, location.getFrom(), location.getLatitude(),
                                                            location.getLongitude(), location.getAddress(),
                                                            FileTransferUtils2.hasCallComposerSpecialFlag(location));
                                        }
                                    } else {
                                        // For entries of type 65536 a valid attached location is
                                        // added with an empty address and marked as shared during
                                        // a call; the entry goes on as a file only when its
                                        // pre-call file id is not -1.
                                        if (historyEntry.getHistoryId().getEntryType() == 65536) {
                                            EnrichedCallingCallComposer
                                                    composer =
                                                    (EnrichedCallingCallComposer) ((HistoryEntryData) historyEntry)
                                                            .getData();

                                            if (composer.getLocation() != null && composer.getLocation().isValid()) {
                                                addLocationItem(historyEntry, pairId, composer.getPeer(),
                                                                composer.getLocation().getLatitude(),
                                                                composer.getLocation().getLongitude(), "", true);
                                            }

                                            // With a file id of -1 the entry ends here, after any
                                            // location above was added.
                                            if (composer.getPreCallFileId() != -1) {
                                                fileTransferInfo =
                                                        ((EnrichedCallingCallComposerFT) ((HistoryEntryData) historyEntry)
                                                                .getData()).getFileTransfer();
                                            } else {
                                                continue;
                                            }
                                        } else if (historyEntry.getHistoryId()
                                                               .getEntryType() == 131072) {

                                            // Entries of type 131072 yield a file only when their
                                            // voice note id is not -1.
                                            EnrichedCallingPostCall postCall =
                                                    (EnrichedCallingPostCall) ((HistoryEntryData) historyEntry)
                                                            .getData();

                                            if (postCall.getVoiceNoteFileId() != -1) {
                                                fileTransferInfo =
                                                        ((EnrichedCallingPostCallFT) ((HistoryEntryData) historyEntry)
                                                                .getData()).getFileTransfer();
                                            } else {
                                                continue;
                                            }
                                        } else {
                                            // Any other entry type is read directly as a
                                            // FileTransferInfo.
                                            fileTransferInfo =
                                                    (FileTransferInfo) ((HistoryEntryData) historyEntry).getData();
                                        }

                                        // Stickers are skipped, as in the live handlers.
                                        if (MediaTypeUtils.isStickerType(fileTransferInfo.getFileType())) {
                                            continue;
                                        }

                                        // Same completion rule as the live handlers, written in
                                        // the positive.
                                        if (!fileTransferInfo.isIncoming()
                                                || (fileTransferInfo.getState() == FileTransferInfo.State
                                                .FT_STATE_TRANSFERRED
                                                || fileTransferInfo
                                                .getDispositionState() == FileTransferInfo.DispositionState
                                                .DISPOSITION_STATE_DELIVERED
                                                || fileTransferInfo
                                                .getDispositionState() == FileTransferInfo.DispositionState
                                                .DISPOSITION_STATE_DISPLAYED)) {

                                            // Looked up once per entry and applied to whichever
                                            // item is built.
                                            boolean isSelected = selectedPairIds.contains(pairId);

                                            if (MediaTypeUtils
                                                    .isImageMediaType(fileTransferInfo.getFileName(),
                                                                      fileTransferInfo.getFileType())) {

                                                // Unlike the live handlers, the item takes the
                                                // entry's type, the entry's timestamp and the
                                                // direction from HistoryEntryUtils, while its id
                                                // comes from the transfer.
                                                ImageItem item = new ImageItem(historyEntry.getHistoryId()
                                                                                           .getEntryType(),
                                                                               fileTransferInfo.getId(),
                                                                               historyEntry.getHistoryTimestamp(),
                                                                               HistoryEntryUtils.isIncoming(historyEntry),
                                                                               fileTransferInfo.getFrom(), fileTransferInfo
                                                        .getFilePath(),
                                                                               FileTransferUtils2.hasCallComposerSpecialFlag(fileTransferInfo),
                                                                               fileTransferInfo.getFileType().toString(),
                                                                               chatInfo, mediaContext,
                                                                               fileTransferInfo.getPeer());
                                                item.setIsSelected(isSelected);

                                                allItems.add(item);
                                                photoItems.add(item);

                                                // Joins callItems under the same rule as
                                                // addLocationItem.
                                                if (isCallChat) {
                                                    List<Integer> relations = historyEntry
                                                            .getRelations(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER);
                                                    if (relations != null && !relations.isEmpty()) {
                                                        if (relations.contains(callId)) {
                                                            callItems.add(item);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Reached only for non-images; a file that matches
                                                // no type adds nothing.
                                                if (MediaTypeUtils
                                                        .isVideoMediaType(fileTransferInfo.getFilePath().getPath(),
                                                                          fileTransferInfo.getFileType())) {

                                                    SharedVideoItem item =
                                                            new SharedVideoItem(historyEntry.getHistoryId().getEntryType(),
                                                                                fileTransferInfo.getId(),
                                                                                historyEntry.getHistoryTimestamp(),
                                                                                HistoryEntryUtils.isIncoming(historyEntry),
                                                                                fileTransferInfo.getFrom(), fileTransferInfo
                                                                                        .getFilePath(),
                                                                                FileTransferUtils2.hasCallComposerSpecialFlag(fileTransferInfo),
                                                                                chatInfo, mediaContext, fileTransferInfo
                                                                                        .getPeer());
                                                    item.setIsSelected(isSelected);
                                                    // The duration is read from the stored file during
                                                    // the rebuild, once per video.
                                                    item.setVideoDuration(PlayBackTimeFormatter.getPlayBackTime(AppUtils
                                                                                                                        .getMediaDuration(fileTransferInfo, FileStore.fullpath
                                                                                                                                                  (fileTransferInfo
                                                                                                                                                           .getFilePath()),
                                                                                                                                          WmcApplication.getContext())));
                                                    allItems.add(item);
                                                    videoItems.add(item);

                                                    if (isCallChat) {
                                                        List<Integer> relations = historyEntry
                                                                .getRelations(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER);
                                                        if (relations != null && !relations.isEmpty()) {
                                                            if (relations.contains(callId)) {
                                                                callItems.add(item);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    if (MediaTypeUtils
                                                            .isAudioMediaType(fileTransferInfo.getFilePath().getPath(),
                                                                              fileTransferInfo.getFileType())) {

                                                        AudioItem item =
                                                                new AudioItem(historyEntry.getHistoryId().getEntryType(),
                                                                              fileTransferInfo.getId(),
                                                                              historyEntry.getHistoryTimestamp(),
                                                                              HistoryEntryUtils.isIncoming(historyEntry),
                                                                              fileTransferInfo.getFrom(), fileTransferInfo
                                                                                      .getFilePath(),
                                                                              FileTransferUtils2.hasCallComposerSpecialFlag(fileTransferInfo),
                                                                              chatInfo, mediaContext,
                                                                              fileTransferInfo.getPeer());
                                                        item.setIsSelected(isSelected);
                                                        // The duration is read from the stored file during
                                                        // the rebuild, once per audio item.
                                                        item.setAudioDuration(PlayBackTimeFormatter.getPlayBackTime(AppUtils
                                                                                                                            .getMediaDuration(fileTransferInfo, FileStore.fullpath
                                                                                                                                                      (fileTransferInfo
                                                                                                                                                               .getFilePath()),
                                                                                                                                              WmcApplication.getContext())));

                                                        allItems.add(item);
                                                        audioItems.add(item);

                                                        if (isCallChat) {
                                                            List<Integer> relations = historyEntry
                                                                    .getRelations(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER);
                                                            if (relations != null && !relations.isEmpty()) {
                                                                if (relations.contains(callId)) {
                                                                    callItems.add(item);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The selection now lives on the items, so the snapshot is emptied;
                            // performDeleteAction after a reload needs a fresh startDeleteAction.
                            selectedPairIds.clear();

                            // Separators are added only after every list is complete, since each
                            // call sorts and counts the whole list.
                            addDateSeparators(allItems);
                            addDateSeparators(callItems);
                            addDateSeparators(photoItems);
                            addDateSeparators(videoItems);
                            addDateSeparators(audioItems);
                            addDateSeparators(locationItems);

                            // Set before the listener calls, so a listener that checks
                            // isSharedMediaReady inside them sees true.
                            sharedMediaReady = true;

                            if (listener != null) {
                                listener.onShareMediaAllChangeListener(allItems);
                                listener.onShareMediaCallChangeListener(callItems);
                                listener.onShareMediaPhotosChangeListener(photoItems);
                                listener.onShareMediaVideosChangeListener(videoItems);
                                listener.onShareMediaAudiosChangeListener(audioItems);
                                listener.onShareMediaLocationsChangeListener(locationItems);
                                // Comes last, after all six lists were reported.
                                listener.onSharedMediaReady();
                            }
                            }
                        }
                    });
                }
            }, peerUri, filter);

            // Returns right away; the result arrives through the history callback and the main
            // looper, not through this return value.
            return null;
        }

    }

    /**
     * Interface to be notified of changes on media lists
     */
    public interface SharedMediaChangeListener {

        /**
         * Fired when all media list changed
         *
         * @param list list with the content
         */
        void onShareMediaAllChangeListener(List<SharedContentItem> list);

        /**
         * Fired when call list change
         *
         * @param list list with the content
         */
        void onShareMediaCallChangeListener(List<SharedContentItem> list);

        /**
         * Fired when photo list changed
         *
         * @param list list with the content
         */
        void onShareMediaPhotosChangeListener(List<SharedContentItem> list);

        /**
         * Fired when video list changed
         *
         * @param list list with the content
         */
        void onShareMediaVideosChangeListener(List<SharedContentItem> list);

        /**
         * Fired when audio list changed
         *
         * @param list list with the content
         */
        void onShareMediaAudiosChangeListener(List<SharedContentItem> list);

        /**
         * Fired when location list changed
         *
         * @param list list with the content
         */
        void onShareMediaLocationsChangeListener(List<SharedContentItem> list);

        /**
         * Fired after performing a deletion
         */
        void onItemsDeleted();

        /**
         * Fired when the list is ready
         */
        void onSharedMediaReady();
    }
}
