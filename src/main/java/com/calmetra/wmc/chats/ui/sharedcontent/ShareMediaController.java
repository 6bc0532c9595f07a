/*
 * Keeps the media shared in one conversation in an all-media list and in separate lists for
 * photos, videos, audio and locations, and reports changes to a listener. init stores the
 * conversation URI and subscribes to file-transfer and location events. loadHistory then rebuilds
 * every list from filtered history on the main thread, keeps the current selection by network ID
 * and inserts month separators. Live events insert single items by date and add no separators.
 * Deletion is two-step: startDeleteAction removes selected items locally and records their IDs,
 * then performDeleteAction deletes them from history or undoDeleteAction reloads.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.sharedcontent.object.AudioItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.GenericItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.ImageItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.LocationItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.SeparatorItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.VideoItem;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers itself as the callback for both event APIs, so this same instance is what destroy
 * unsubscribes.
 */
public class ShareMediaController implements FileTransferAPI.EventFileTransferStateChangedCallback, GeolocationAPI.EventLocationStateChangedCallback {

    private static final String TAG = "ShareMediaController";

    /**
     * Set by init and used both for the event subscriptions and as the history filter, so init
     * must run before loadHistory.
     */
    private URI mUri;
    /**
     * Holds every shared item plus month SeparatorItem rows. Each real item is the same instance
     * held in one per-kind list, so a selection or info change on it shows in both lists.
     */
    private final List<GenericItem> mAllMedia;
    /**
     * These lists are copy-on-write, so callers that got them through the getters or the listener
     * can iterate while events insert items.
     */
    private final List<GenericItem> mPhotosMedia;
    private final List<GenericItem> mVideosMedia;
    private final List<GenericItem> mAudiosMedia;
    private final List<GenericItem> mLocationsMedia;
    /**
     * Holds network IDs of selected items. They are captured before a history rebuild so the
     * selection can be restored, and by startDeleteAction as the set that performDeleteAction
     * deletes.
     */
    private final List<String> mSelectedNetworkIds;

    /**
     * Serializes history rebuilds, live event inserts, counting and the delete steps.
     */
    private final Object mEventLock = new Object();

    private OnShareMediaChangeListener mMediaListener;

    private SharedContentFragment.OnDrag mOnDragListener;

    /**
     * The drag listener is handed to every item built by this controller.
     */
    public ShareMediaController(SharedContentFragment.OnDrag onDragListener) {
        this.mOnDragListener = onDragListener;

        mAllMedia = new CopyOnWriteArrayList<GenericItem>();
        mPhotosMedia = new CopyOnWriteArrayList<GenericItem>();
        mVideosMedia = new CopyOnWriteArrayList<GenericItem>();
        mAudiosMedia = new CopyOnWriteArrayList<GenericItem>();
        mLocationsMedia = new CopyOnWriteArrayList<GenericItem>();
        mSelectedNetworkIds = new CopyOnWriteArrayList<String>();
    }

    public void init(URI uri) {
        mUri = uri;

        // Both subscriptions are filtered to this conversation's URI.
        FileTransferAPI.subscribeFilteredFileTransferStateChangedEvent(this, uri);
        GeolocationAPI.subscribeLocationStateChangedEventByURI(this, 1, uri);
    }

    /**
     * Unsubscribes before clearing, so no event can refill the lists afterwards. The listener
     * references are dropped so the controller stops calling into the UI.
     */
    public void destroy() {
        FileTransferAPI.unsubscribeFilteredFileTransferStateChangedEvent(this);
        GeolocationAPI.unsubscribeLocationStateChangedEventByURI(this);

        mMediaListener = null;
        mOnDragListener = null;

        mAllMedia.clear();
        mPhotosMedia.clear();
        mVideosMedia.clear();
        mAudiosMedia.clear();
        mLocationsMedia.clear();
    }

    /**
     * Returns the live list, not a copy; later rebuilds and events change it in place.
     */
    public List<GenericItem> getAllMedia() {
        return mAllMedia;
    }

    public List<GenericItem> getPhotosMedia() {
        return mPhotosMedia;
    }

    public List<GenericItem> getVideosMedia() {
        return mVideosMedia;
    }

    public List<GenericItem> getAudiosMedia() {
        return mAudiosMedia;
    }

    public List<GenericItem> getLocationsMedia() {
        return mLocationsMedia;
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops all notifications.
     */
    public void setOnShareMediaChangeListener(OnShareMediaChangeListener listener) {
        mMediaListener = listener;
    }

    // ****
    // History

    public void loadHistory() {
        // Picks how the background task is started by SDK level; from HONEYCOMB on, it runs on the
        // shared thread-pool executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            new LoadHistoryInBackground().execute();
        else
            new LoadHistoryInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the history query off the main thread; the query's result is applied later on the
     * main thread.
     */
    private class LoadHistoryInBackground extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            HistoryFilter filter = new HistoryFilter();
            filter.setTypes(18);
            // Limits the query to the conversation stored by init.
            filter.setUri(mUri);

            // Start time for the debug log that records how long the query took.
            final long time = System.currentTimeMillis();

            HistoryAPI.loadHistoryFiltered(new HistoryAPI.HistoryLoadedCallback() {
                @Override
                public void onHistoryLoaded(final List<Entry> listEntries) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Load share media time: " + (System.currentTimeMillis() - time));

                    // The rebuild is posted to the main looper, so list changes and listener calls
                    // happen on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mEventLock) {
                            // Selection must be read from the old items before the lists are
                            // cleared, because it is reapplied to the new items by network ID.
                            updateSelectedNetworkIds();

                            // Reset medias
                            mAllMedia.clear();
                            mPhotosMedia.clear();
                            mVideosMedia.clear();
                            mAudiosMedia.clear();
                            mLocationsMedia.clear();

                            // A null result leaves every list empty, and the listener then
                            // receives the empty lists.
                            if (listEntries != null && listEntries.size() >= 0) {
                                Entry entry;

                                // A list of Media Entry
                                for (int j = listEntries.size() - 1; j >= 0; j--) {
                                    entry = listEntries.get(j);

                                    if (entry instanceof LocationEntry) {
                                        Location location = ((LocationEntry) entry).getData();

                                        // Location sent or received
                                        if (!location.isIncoming() || (location.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                                                || location.getState() == FileTransferInfo.State.FT_STATE_DELIVERED || location.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED)) {
                                            LocationItem locationItem = new LocationItem(location, mOnDragListener);
                                            if (mSelectedNetworkIds.contains(locationItem.fileTransferInfo.getNetworkId()))
                                                locationItem.setIsSelected(true);

                                            mAllMedia.add(locationItem);
                                            mLocationsMedia.add(locationItem);
                                        }
                                    } else {
                                        // Any entry that is not a LocationEntry is cast to
                                        // FileTransferEntry, so the query must return only these
                                        // two kinds.
                                        FileTransferInfo fileTransferInfo = ((FileTransferEntry) entry).getData();

                                        // Don't include Stickers
                                        if (MimeTypeUtils.isStickerType(fileTransferInfo.getFileType()))
                                            continue;

                                        // FileTransfer sent or received
                                        if (!fileTransferInfo.isIncoming() || (fileTransferInfo.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                                                || fileTransferInfo.getState() == FileTransferInfo.State.FT_STATE_DELIVERED || fileTransferInfo.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED)) {
                                            boolean itemSelected = false;
                                            if (mSelectedNetworkIds.contains(fileTransferInfo.getNetworkId()))
                                                itemSelected = true;

                                            // The kind is chosen by file name, checked as image,
                                            // then video, then audio; a file that matches none of
                                            // them is dropped.
                                            if (MimeTypeUtils.isImageMediaType(fileTransferInfo.getFileName())) {
                                                ImageItem imageItem = new ImageItem(fileTransferInfo, mOnDragListener);
                                                imageItem.setIsSelected(itemSelected);

                                                mAllMedia.add(imageItem);
                                                mPhotosMedia.add(imageItem);
                                            } else if (MimeTypeUtils.isVideoMediaType(fileTransferInfo.getFileName())) {
                                                VideoItem videoItem = new VideoItem(fileTransferInfo, mOnDragListener);
                                                videoItem.setIsSelected(itemSelected);

                                                mAllMedia.add(videoItem);
                                                mVideosMedia.add(videoItem);
                                            } else if (MimeTypeUtils.isAudioMediaType(fileTransferInfo.getFileName())) {
                                                AudioItem audioItem = new AudioItem(fileTransferInfo, mOnDragListener);
                                                audioItem.setIsSelected(itemSelected);

                                                mAllMedia.add(audioItem);
                                                mAudiosMedia.add(audioItem);
                                            }
                                        }
                                    }
                                }
                            }

                            // The selection has been restored, so the captured IDs are discarded.
                            mSelectedNetworkIds.clear();
                            // Separators are added to each list on its own, so each list's month
                            // counts cover only that list's items.
                            addSeparators(mAllMedia);
                            addSeparators(mPhotosMedia);
                            addSeparators(mVideosMedia);
                            addSeparators(mAudiosMedia);
                            addSeparators(mLocationsMedia);

                            // All five lists changed, so all five callbacks fire.
                            if (mMediaListener != null) {
                                mMediaListener.onShareMediaAllChangeListener(mAllMedia);
                                mMediaListener.onShareMediaPhotosChangeListener(mPhotosMedia);
                                mMediaListener.onShareMediaVideosChangeListener(mVideosMedia);
                                mMediaListener.onShareMediaAudiosChangeListener(mAudiosMedia);
                                mMediaListener.onShareMediaLocationsChangeListener(mLocationsMedia);
                            }
                            }
                        }
                    });
                }
            }, filter, false);

            return null;
        }
    }

    /**
     * Update selected IDs
     */
    private void updateSelectedNetworkIds() {
        // Rebuilt from scratch, so an item that was deselected does not stay in the set.
        mSelectedNetworkIds.clear();
        for (GenericItem item : mAllMedia) {
            if (item.isSelected())
                mSelectedNetworkIds.add(item.fileTransferInfo.getNetworkId());
        }
    }

    // ****
    // onEventFileTransferStateChanged

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo) {
        synchronized (mEventLock) {
            // Ignore stickers
            if (MimeTypeUtils.isStickerType(fileTransferInfo.getFileType()))
                return;

            // Include only sent or receive files
            if (fileTransferInfo.isIncoming() && (fileTransferInfo.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRED
                    && fileTransferInfo.getState() != FileTransferInfo.State.FT_STATE_DELIVERED && fileTransferInfo.getState() != FileTransferInfo.State.FT_STATE_DISPLAYED))
                return;

            GenericItem item;
            // A file that is neither image, video nor audio is ignored.
            if (MimeTypeUtils.isImageMediaType(fileTransferInfo.getFileName())) { // Photo
                item = new ImageItem(fileTransferInfo, mOnDragListener);

                // The listener is told only when a new item was inserted. A known transfer just
                // has its info replaced in place, with no notification.
                if (addGenericItem(mPhotosMedia, item)) {
                    if (mMediaListener != null) {
                        mMediaListener.onShareMediaAllChangeListener(mAllMedia);
                        mMediaListener.onShareMediaPhotosChangeListener(mPhotosMedia);
                    }
                }
            } else if (MimeTypeUtils.isVideoMediaType(fileTransferInfo.getFileName())) { // Video
                item = new VideoItem(fileTransferInfo, mOnDragListener);

                if (addGenericItem(mVideosMedia, item)) {
                    if (mMediaListener != null) {
                        mMediaListener.onShareMediaAllChangeListener(mAllMedia);
                        mMediaListener.onShareMediaVideosChangeListener(mVideosMedia);
                    }
                }
            } else if (MimeTypeUtils.isAudioMediaType(fileTransferInfo.getFileName())) { // Audio
                item = new AudioItem(fileTransferInfo, mOnDragListener);

                if (addGenericItem(mAudiosMedia, item)) {
                    if (mMediaListener != null) {
                        mMediaListener.onShareMediaAllChangeListener(mAllMedia);
                        mMediaListener.onShareMediaAudiosChangeListener(mAudiosMedia);
                    }
                }
            }
        }
    }

    // ****
    // Add Item

    private boolean existsItem(List<GenericItem> list, GenericItem item) {
        // Matches on id and view type and skips separators. On a match the stored item's
        // fileTransferInfo is replaced; that instance is also in mAllMedia, so both lists see the
        // update.
        for (GenericItem _item : list) {
            // Verify if already exists
            if (!(_item instanceof SeparatorItem) && _item.getId() == item.getId() && _item.getViewType() == item.getViewType()) {
                // Update fileTransfer information
                _item.fileTransferInfo = item.fileTransferInfo;

                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the per-kind list for a duplicate, then inserts into that list and into
     * mAllMedia. Returns true only when it inserted.
     */
    private boolean addGenericItem(List<GenericItem> list, GenericItem item) {
        // Verify if already exists
        if (existsItem(list, item))
            return false;
        else {
            // Append To All medias too
            addFileTransferToList(list, item);
            addFileTransferToList(mAllMedia, item);
            return true;
        }
    }

    /**
     * Assumes the list is in descending date order and puts the item before the first real item
     * that is strictly older. Example: dates [10, 8, 5] with a new item dated 7 go to index 2,
     * giving [10, 8, 7, 5]. Equal dates do not count as older, and an item that is older than all
     * of them is appended at the end.
     */
    private void addFileTransferToList(List<GenericItem> list, GenericItem item) {
        // Insert by date in the correct order
        for (int i = 0; i < list.size(); i++) {
            GenericItem _item = list.get(i);
            if (_item instanceof SeparatorItem)
                continue;

            if (item.getDate().after(_item.getDate())) {
                list.add(i, item);
                return;
            }
        }

        int index = list.size();
        if (index < 0)
            index = 0;
        list.add(index, item);
    }

    // ****
    // Location

    @Override
    public void onEventLocationStateChanged(int fromlevel, Location location) {
        // Location events use the same state rule and the same dedupe and insert path as file
        // transfers.
        synchronized (mEventLock) {
            final GenericItem item;

            if (!location.isIncoming() || (location.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                    || location.getState() == FileTransferInfo.State.FT_STATE_DELIVERED || location.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED)) {
                item = new LocationItem(location, mOnDragListener);

                if (addGenericItem(mLocationsMedia, item)) {
                    if (mMediaListener != null) {
                        mMediaListener.onShareMediaAllChangeListener(mAllMedia);
                        mMediaListener.onShareMediaLocationsChangeListener(mLocationsMedia);
                    }
                }
            }
        }
    }

    // ****
    // Separators

    public void addSeparators(List<GenericItem> allMedia) {
        // A null or empty list is left untouched.
        if (allMedia == null || allMedia.size() == 0)
            return;

        // Today's date is used only to decide whether a month label needs its year.
        Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault());
        currentCalendar.setTime(Utils.getCurrentDate());

        Calendar calendarItem = Calendar.getInstance(TimeZone.getDefault());
        String currentMonth = Utils.getCurrentFormattedMonth();
        // Starts from the last item, the oldest under descending order. monthItem and
        // monthItemExtended describe the run of same-month items being counted, and countSeparator
        // is that run's size.
        GenericItem item = allMedia.get(allMedia.size() - 1);
        calendarItem.setTime(item.getDate());
        String monthItem = Utils.getFormattedMonth(item.getDate());
        String monthItemExtended = Utils.getFormattedMonthExtended(item.getDate(), calendarItem.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR));
        int countSeparator = 0;

        // Walks upward from the end, so inserting a separator at i + 1 never shifts the indexes
        // still to be visited.
        for (int i = allMedia.size() - 1; i >= 0; i--) {
            item = allMedia.get(i);
            String currentItemMonth = Utils.getFormattedMonth(item.getDate());

            // We ignore the current month
            if (currentItemMonth.equals(currentMonth)) {
                if (!TextUtils.isEmpty(monthItemExtended))
                    addSeparator(allMedia, i + 1, monthItemExtended, countSeparator);
                return;
            }

            // Verify it's from the same month
            if (monthItem.equals(currentItemMonth) && i != 0) {
                countSeparator++;
                continue;
            }

            // Append separator
            if (!TextUtils.isEmpty(monthItemExtended)) {
                // At the top item: if it shares the run's month, it joins the run and one
                // separator goes at 0. Otherwise the run's separator goes at 1 and the top item
                // gets its own separator of count 1 at 0. Example: months [Mar, Feb, Feb] with
                // current month Apr become [Mar(1), Mar, Feb(2), Feb, Feb].
                if (i == 0) {
                    if (monthItem.equals(currentItemMonth)) {
                        countSeparator++;
                        addSeparator(allMedia, 0, monthItemExtended, countSeparator);
                    } else {
                        addSeparator(allMedia, 1, monthItemExtended, countSeparator);
                        calendarItem.setTime(item.getDate());
                        String newestMonthExtended = Utils.getFormattedMonthExtended(item.getDate(), calendarItem.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR));
                        if (!TextUtils.isEmpty(newestMonthExtended))
                            addSeparator(allMedia, 0, newestMonthExtended, 1);
                    }
                } else {
                    // The month changed, so the finished run's separator goes just below the
                    // current item, at the top of that run.
                    addSeparator(allMedia, i + 1, monthItemExtended, countSeparator);
                }

                // The count is reset, and the increment below makes the current item the first of
                // the new run with a count of 1.
                countSeparator = 0;
            }

            // Update data
            countSeparator++;
            monthItem = currentItemMonth;
            calendarItem = Calendar.getInstance(TimeZone.getDefault());
            calendarItem.setTime(item.getDate());
            // The flag passed is whether the item's year differs from the current year.
            monthItemExtended = Utils.getFormattedMonthExtended(item.getDate(), calendarItem.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR));
        }
    }

    private void addSeparator(List<GenericItem> allMedia, int index, String monthItem, int countSeparator) {
        // A run with zero items gets no separator.
        if (countSeparator > 0) {
            // Update the 'show space' from the first item
            if (index < allMedia.size() && allMedia.get(index) instanceof LocationItem)
                ((LocationItem) allMedia.get(index)).setShowSpaceEnabled(false);

            allMedia.add(index, new SeparatorItem(monthItem, countSeparator));
        }
    }

    // ****
    // Media Actions

    public int getTotalMedia() {
        // Counts only real items and skips separators.
        synchronized (mEventLock) {
            int totalSize = 0;
            for (GenericItem item : mAllMedia) {
                if (!(item instanceof SeparatorItem))
                    totalSize++;
            }
            return totalSize;
        }
    }

    public void startDeleteAction() {
        synchronized (mEventLock) {
            // Records the selected network IDs for performDeleteAction before the items are
            // removed.
            updateSelectedNetworkIds();

            // Removes each selected item from every list that might hold it. i is stepped back
            // because a removal shifts the next item into index i.
            for (int i = 0; i < mAllMedia.size(); i++) {
                GenericItem item = mAllMedia.get(i);
                if (item.isSelected()) {
                    mAllMedia.remove(item);
                    mPhotosMedia.remove(item);
                    mVideosMedia.remove(item);
                    mAudiosMedia.remove(item);
                    mLocationsMedia.remove(item);

                    i--;
                }
            }

            // Items may have left any list, so all five callbacks fire.
            if (mMediaListener != null) {
                mMediaListener.onShareMediaAllChangeListener(mAllMedia);
                mMediaListener.onShareMediaPhotosChangeListener(mPhotosMedia);
                mMediaListener.onShareMediaVideosChangeListener(mVideosMedia);
                mMediaListener.onShareMediaAudiosChangeListener(mAudiosMedia);
                mMediaListener.onShareMediaLocationsChangeListener(mLocationsMedia);
            }
        }
    }

    /**
     * Clears the pending IDs so the reload restores no selection, then rebuilds every list from
     * history, which brings back the items removed by startDeleteAction.
     */
    public void undoDeleteAction() {
        mSelectedNetworkIds.clear();
        loadHistory();
    }

    public void performDeleteAction() {
        synchronized (mEventLock) {
            // Deletes history entries by the IDs recorded in startDeleteAction.
            HistoryAPI.deleteHistoryByNetworkIds(new HistoryAPI.DeleteHistoryCallback() {
                @Override
                public void onDeleteHistory(boolean success) {
                    if (success) {
                        // On success only onItemsDeleted is called, since the lists no longer hold
                        // the deleted items.
                        if (mMediaListener != null)
                            mMediaListener.onItemsDeleted();
                    } else {
                        // On failure the lists are rebuilt from history on the main thread, but
                        // only while a listener is set.
                        if (mMediaListener != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    loadHistory();
                                }
                            });
                        }
                    }
                }
            }, mSelectedNetworkIds);
        }
    }

    // ****
    // Selected

    public List<GenericItem> getSelectedItems() {
        synchronized (mEventLock) {
            // Builds a new list, so the caller can keep it while the live lists change.
            List<GenericItem> itemsSelected = new ArrayList<GenericItem>();
            for (GenericItem item : mAllMedia) {
                if (item.isSelected())
                    itemsSelected.add(item);
            }

            return itemsSelected;
        }
    }

    // ****
    // Listener

    public interface OnShareMediaChangeListener {
        /**
         * Each change callback receives the live list itself, not a copy.
         */
        void onShareMediaAllChangeListener(List<GenericItem> listItems);

        void onShareMediaPhotosChangeListener(List<GenericItem> listItems);

        void onShareMediaVideosChangeListener(List<GenericItem> listItems);

        void onShareMediaAudiosChangeListener(List<GenericItem> listItems);

        void onShareMediaLocationsChangeListener(List<GenericItem> listItems);

        /**
         * Called directly from the history delete callback, without being posted to the main
         * looper.
         */
        void onItemsDeleted();
    }
}
