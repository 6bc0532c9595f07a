/*
 * Builds and manages one page that lists shared locations in a list view. The page also has an
 * empty-state message and a button that asks the share callback for the current location.
 * instantiateItem inflates the layout and wires a ShareMediaLocationAdapter to the list. It must
 * run before the other methods, because they use the views and adapter it creates. A tap on an
 * item toggles its selection when the host activity is in edit mode, and otherwise opens the
 * location in a maps intent; a long press is handed to the item. mSwipeEnabled decides whether tap
 * listeners are attached at all.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.sharedcontent.object.GenericItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.LocationItem;
import com.calmetra.wmc.components.NoSwipeListView;
import com.calmetra.wmc.storage.cache.ImageFetcher;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.List;

public class ShareMediaLocationPage extends ShareMediaPage {

    private NoSwipeListView mListView;
    private ShareMediaLocationAdapter mAdapter;
    private TextView mEmptyMessage;
    private RelativeLayout mEmptyWrapper;
    /**
     * Item list given at construction. It only seeds the adapter in instantiateItem; later updates
     * go straight to the adapter.
     */
    private List<GenericItem> mItems;
    /**
     * When false, the list is told not to swipe and its item listeners are cleared, so rows ignore
     * taps.
     */
    private boolean mSwipeEnabled;

    public ShareMediaLocationPage(Activity activity, ImageFetcher imageFetcher,
                                  IShareAction shareAction, URI uri,
                                  List<GenericItem> items, boolean swipeEnabled,
                                  String groupChatSubject) {
        super(activity, imageFetcher, shareAction, uri);
        mItems = items;
        mSwipeEnabled = swipeEnabled;
        // Replaces the empty default from ShareMediaPage. setEmptyTextMessage uses it when the URI
        // is a group chat.
        mGroupChatSubject = groupChatSubject;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View baseLayout = mInflater.inflate(R.layout.shared_media_location_page, container, false);

        mListView = (NoSwipeListView) baseLayout.findViewById(R.id.lv_list);
        ImageView locationButton = (ImageView) baseLayout.findViewById(R.id.iv_location);
        mEmptyMessage = (TextView) baseLayout.findViewById(R.id.tv_empty_message);
        mEmptyWrapper = (RelativeLayout) baseLayout.findViewById(R.id.rl_empty_wrapper);

        mAdapter = new ShareMediaLocationAdapter(mActivity, mInflater, mImageFetcher);
        mAdapter.setLocations(mItems);
        // Runs right after the adapter gets its items, so the empty wrapper reflects the initial
        // count.
        setLayoutVisibility();

        mListView.setSwipeEnabled(mSwipeEnabled);
        mListView.setAdapter(mAdapter);

        // Listeners are attached only when swiping is enabled; passing null leaves the rows
        // unclickable.
        if (mSwipeEnabled) {
            mListView.setOnItemClickListener(getOnItemClickListener());
            mListView.setOnItemLongClickListener(getOnItemLongClickListener());
        } else {
            mListView.setOnItemClickListener(null);
            mListView.setOnItemLongClickListener(null);
        }

        // Needs mUri and mGroupChatSubject, set by the constructor, and mEmptyMessage, found
        // above.
        setEmptyTextMessage();

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareAction.starShare(BaseChatFragment.ShareAction.CURRENT_LOCATION);
            }
        });

        // The view is tagged with its page position, attached to the container and returned to the
        // caller.
        baseLayout.setTag(position);
        container.addView(baseLayout);
        return baseLayout;
    }

    private AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GenericItem item = mAdapter.getItem(position);
                boolean editMode = false;

                // Edit mode can only be read from a BaseChatActivity. Any other activity, or a
                // null one, counts as normal mode, which is also why the cast in the edit branch
                // holds.
                if (mActivity != null && mActivity instanceof BaseChatActivity) {
                    editMode = ((BaseChatActivity) mActivity).isSharedContentInEditMode();
                }

                if (editMode) {
                    // In edit mode a tap flips the item's selected flag and reports the new state
                    // to the activity instead of opening anything.
                    item.setIsSelected(!item.isSelected());
                    ((BaseChatActivity) mActivity).editItemSelectionChanged(item.isSelected());
                } else if (item instanceof LocationItem) {
                    // Only LocationItem taps open maps; other item types do nothing outside edit
                    // mode.
                    LocationItem locationItem = (LocationItem) item;
                    mActivity.startActivity(IntentCreator.openMaps(locationItem.getLocation().getLatitude(),
                            locationItem.getLocation().getLongitude()));
                }
            }
        };
    }

    private AdapterView.OnItemLongClickListener getOnItemLongClickListener(){
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                GenericItem item = mAdapter.getItem(position);
                if (item != null && mActivity != null){
                    item.performLongClick(mActivity);
                }
                // Returning true consumes the long press even when the item or activity was null
                // and nothing was done.
                return true;
            }
        };
    }

    @Override
    public void destroyItem() {
        // Afterwards the long-click listener skips the item and refresh does nothing, because both
        // check these fields for null.
        mActivity = null;
        mAdapter = null;
    }

    @Override
    public void refresh() {
        if (mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setRecyclerViewSwipeEnabled(boolean enabled) {
        // The flag is stored even before the view exists, so a later instantiateItem picks it up.
        // Only the tap listener is swapped here; the long-press listener is left as it was.
        mSwipeEnabled = enabled;
        if (mListView != null) {
            mListView.setSwipeEnabled(enabled);

            if (enabled) {
                mListView.setOnItemClickListener(getOnItemClickListener());
            } else {
                mListView.setOnItemClickListener(null);
            }
        }
    }

    public void onShareMediaLocationChangeListener(List<GenericItem> locationMedia) {
        // Replaces the adapter's data and re-evaluates the empty state. mItems is not updated, so
        // a later instantiateItem reseeds from the list given at construction.
        mAdapter.setLocations(locationMedia);
        setLayoutVisibility();
    }

    private void setLayoutVisibility() {
        // A missing adapter counts as empty, so the empty wrapper shows. The list itself is not
        // hidden here.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            mEmptyWrapper.setVisibility(View.VISIBLE);
        } else {
            mEmptyWrapper.setVisibility(View.GONE);
        }
    }

    private void setEmptyTextMessage() {
        String name;
        // Group chats use the subject and other chats use the contact name resolved from the URI;
        // the chosen name is the format argument of the empty-message string.
        if (GroupChatUtils.isGroupChatURI(mUri)) {
            name = mGroupChatSubject;
        } else {
            name = ContactUtils.getContactName(mUri);
        }

        mEmptyMessage.setText(
                mActivity.getString(
                R.string.shared_media_location_empty_message, name));
    }

    @Override
    public void setGroupChatSubject(String subject) {
        // Rewrites the empty message immediately, which needs instantiateItem to have set
        // mEmptyMessage first.
        mGroupChatSubject = subject;
        setEmptyTextMessage();
    }
}
