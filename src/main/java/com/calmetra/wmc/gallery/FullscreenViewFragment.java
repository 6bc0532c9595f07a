/*
 * A fullscreen gallery pager. onActivityCreated reads the item list and start index from the host
 * activity's intent, closes the activity when there are no items, and otherwise wires up the
 * pager, the page title and info text, the previous/next buttons and the undo bar. The adapter
 * builds a photo, video or not-supported page for each item and records photo and video pages in
 * mFragmentsMap, so onPageSelected can reset the zoom of the neighbouring pages. A handler fades
 * out the action bar and bottom bar after mInfoBarsDelay ms, and each pager touch brings them back
 * and restarts that timer. Share, forward and delete act on the pager's current item; delete
 * removes the item from the list at once, offers undo, and deletes the history entry only when the
 * undo bar's toast ends.
 */
package com.calmetra.wmc.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.NoSwipeViewPager;
import com.calmetra.wmc.components.UndoBarController;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FullscreenViewFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

	private FragmentActivity mActivity;
	private NoSwipeViewPager mViewPager;
	private TextView mCurrentPageTitle;
	private TextView mCurrentPageInfo;
	private ImageView mPreviousButton;
	private ImageView mNextButton;
	/**
	 * Fade duration in milliseconds, used for both hiding and showing the info bars.
	 */
	private int mAnimDuration = 1000;
	/**
	 * Stays true until the fade-out animation ends, so a touch during the fade-out does not run
	 * showInfoBar.
	 */
	private boolean isInfoBarVisible = true;
	/**
	 * Milliseconds of inactivity before the bars are hidden; each pager touch restarts this wait.
	 */
	private int mInfoBarsDelay = 3000;
	private InfoBarsTimerHandler mHandler;
	private ArrayList<GalleryItem> mItems = new ArrayList<GalleryItem>();
	/**
	 * -1 means no start position was passed; the pager then stays on its first page and the
	 * indicators use index 0.
	 */
	private int mSelectedIndex = -1;
	/**
	 * Pager position to live photo or video page; getItem fills it and destroyItem clears it.
	 * Not-supported pages are never stored, so lookups for them return null.
	 */
	private HashMap<Integer, Fragment> mFragmentsMap = new HashMap<Integer, Fragment>();
	/**
	 * Manager to undo bar functionalities
	 */
	private UndoBarController mUndoBarController;
	/**
	 * Request code for the number picker started by performForward and matched in
	 * onActivityResult.
	 */
	private static final int PICK_NUMBER = 27;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gallery_fullscreen_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity();
		if (mActivity != null) {
			Intent intent = mActivity.getIntent();

			if (intent != null) {
				if (intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST")) {
					mItems = intent
							.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST");
				}

				if (intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_START_POSITION")) {
					mSelectedIndex = intent.getIntExtra(
							"com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_START_POSITION", -1);
				}
			}

			// A missing or empty list closes the activity, because the adapter, setPageInfo and
			// the buttons all index into mItems.
			if (mItems != null && !mItems.isEmpty()) {
				// Set UI components
				setUIComponents();
			} else {
				// Something went wrong, there is no valid items
				mActivity.finish();
			}
		}
	}

	private void setUIComponents() {
		mViewPager = (NoSwipeViewPager) mActivity.findViewById(R.id.vp_gallery);
		mViewPager.setSwipeEnabled(true);
		mCurrentPageTitle = (TextView) mActivity.findViewById(R.id.tv_page);
		mCurrentPageInfo = (TextView) mActivity.findViewById(R.id.tv_image_info);
		mPreviousButton = (ImageView) mActivity.findViewById(R.id.iv_previous_btn);
		mNextButton = (ImageView) mActivity.findViewById(R.id.iv_next_btn);
		View undoBar = mActivity.findViewById(R.id.ub_gallery);

		mUndoBarController = new UndoBarController(undoBar, null, null);

		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(new FullscreenViewAdapter());

		// Create page indicators (title and buttons)
		createPageIndicators();

		// For example, a start position of 2 with five items opens on the third page.
		if (mSelectedIndex != -1) {
			mViewPager.setCurrentItem(mSelectedIndex);
		}

		// Create Handler to hide Action bar and bottom info bar
		mHandler = new InfoBarsTimerHandler();
		// Message code 0 is the only one used; handleMessage ignores the message contents and just
		// hides the bars.
		mHandler.sendEmptyMessageDelayed(0, mInfoBarsDelay);

		// Add listener to Pager event
		mViewPager.setListener(new NoSwipeViewPager.IViewPagerEventListener() {
			@Override
			public void onTouchEvent(MotionEvent ev) {
				showInfoBar();
				// Dropping the pending hide before posting a new one keeps the bars visible for a
				// full delay after the latest touch.
				mHandler.removeMessages(0);
				mHandler.sendEmptyMessageDelayed(0, mInfoBarsDelay);
			}
		});
	}

	@Override
	public void onPause() {
		// Hides "undo" bar
		if (mUndoBarController != null && mUndoBarController.isVisible()) {
			mUndoBarController.hideUndoBar(true);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Clearing the reference makes hideInfoBar, showInfoBar and the delete callback skip their
		// work after destruction.
		mActivity = null;

		if (mHandler != null) {
			// Removes a pending hide so the handler does not fire on a destroyed fragment.
			mHandler.removeMessages(0);
			mHandler = null;
		}
		super.onDestroy();
	}

	private void createPageIndicators() {
		// The title shows position + 1 out of the size: index 0 of 4 items passes 1 and 4 to the
		// format string.
		final int initialIndex = mSelectedIndex == -1 ? 0 : mSelectedIndex;
		setPageInfo(initialIndex);

		mPreviousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewPager != null) {
					// On the first page this button is invisible, and ViewPager clamps an index
					// that is out of range.
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
				}
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewPager != null) {
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
				}
			}
		});

		updateButtonsVisibility();
	}

	private void setPageInfo(int position) {
		mCurrentPageTitle.setText(mActivity.getString(R.string.gallery_current_page_title, (position + 1),
				mItems.size()));
		mCurrentPageInfo.setText(mItems.get(position).getInfo());
	}

	private void updateButtonsVisibility() {
		if (mViewPager != null) {
			// With a single item, both buttons end up hidden.
			if (mViewPager.getCurrentItem() == 0) {
				mPreviousButton.setVisibility(View.INVISIBLE);
			} else {
				mPreviousButton.setVisibility(View.VISIBLE);
			}

			if (mViewPager.getCurrentItem() == (mItems.size() - 1)) {
				mNextButton.setVisibility(View.INVISIBLE);
			} else {
				mNextButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updatePageIndicator(int selectedPage) {
		setPageInfo(selectedPage);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Do nothing
	}

	@Override
	public void onPageSelected(int position) {
		updatePageIndicator(position);
		updateButtonsVisibility();

		// Reset zoom
		Fragment left = findFragmentByPosition(position - 1);
		Fragment right = findFragmentByPosition(position + 1);

		if (left != null && left instanceof PhotoPageFragment) {
			((PhotoPageFragment) left).resetZoom();
		}

		if (right != null && right instanceof PhotoPageFragment) {
			((PhotoPageFragment) right).resetZoom();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Do nothing
	}

	private class FullscreenViewAdapter extends FragmentStatePagerAdapter {

		public FullscreenViewAdapter() {
			super(mActivity.getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;

			// A position past the list gets a not-supported page with no path, which then shows
			// the file-deleted message.
			if (position < mItems.size()) {
				// Get path from GalleryItem
				String path = mItems.get(position).getPath();

				// Existence is checked before the media type, so a deleted image or video shows
				// the deleted message instead of an empty viewer.
				if (!FileStore.exists(new FileStorePath(path))) {
					// File does not exist
					fragment = new NotSupportedPageFragment().getInstance(path);
				} else if (MimeTypeUtils.isImageMediaType(path)) {
					fragment = new PhotoPageFragment().getInstance(path, mItems.get(position).getMimeType());
					mFragmentsMap.put(position, fragment);
				} else if (MimeTypeUtils.isVideoMediaType(path)) {
					fragment = new VideoPageFragment().getInstance(path);
					mFragmentsMap.put(position, fragment);
				} else {
					fragment = new NotSupportedPageFragment().getInstance(path);
				}
			} else {
				fragment = new NotSupportedPageFragment();
			}

			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, which
			// is needed because delete and undo shift the indexes.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Keeps the map matched to the pages the pager still holds.
			mFragmentsMap.remove(position);
			super.destroyItem(container, position, object);
		}
	}

	private void hideInfoBar() {
		if (isInfoBarVisible && mActivity != null) {
			final View bottomBar = mActivity.findViewById(R.id.rl_buttons_wrapper);
			// The cast requires the host activity to be a FullscreenViewActivity.
			final View actionBar = ((FullscreenViewActivity) mActivity).getActionBarView();
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(mAnimDuration);
			// Fill-after holds alpha at 0 until the end listener sets the views to GONE.
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					/* none */
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					/* none */
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (actionBar != null) {
						actionBar.clearAnimation();
						actionBar.setVisibility(View.GONE);
					}

					if (bottomBar != null) {
						bottomBar.clearAnimation();
						bottomBar.setVisibility(View.GONE);
					}
					isInfoBarVisible = false;
				}
			});

			bottomBar.startAnimation(anim);
			actionBar.startAnimation(anim);
		}
	}

	private void showInfoBar() {
		if (!isInfoBarVisible && mActivity != null) {
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(mAnimDuration);
			anim.setFillAfter(true);
			View bottomBar = mActivity.findViewById(R.id.rl_buttons_wrapper);
			View actionBar = ((FullscreenViewActivity) mActivity).getActionBarView();
			// The bars must be made visible again before the fade-in, because hideInfoBar left
			// them GONE.
			bottomBar.setVisibility(View.VISIBLE);
			actionBar.setVisibility(View.VISIBLE);
			bottomBar.startAnimation(anim);
			actionBar.startAnimation(anim);
			isInfoBarVisible = true;
		}
	}

	/**
	 * Get the fragment visible in the view pager with the given position.
	 * @param position - the fragment position.
	 * @return the fragment visible in the view pager with the given position.
	 */
	public Fragment findFragmentByPosition(int position) {
		// Returns null for positions that were never created or were already destroyed.
		return mFragmentsMap.containsKey(position) ? mFragmentsMap.get(position) : null;
	}

	private class InfoBarsTimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			hideInfoBar();
		}
	}

	/**
	 * Performs the image(s) or video(s) sharing action.
	 */
	public void performShare() {
		String path = mItems.get(mViewPager.getCurrentItem()).getPath();
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		Uri imageUri = Uri.fromFile(new File(path));

		if (MimeTypeUtils.isImageMediaType(path)) {
			sharingIntent.setType("image/*");
		} else if (MimeTypeUtils.isVideoMediaType(path)) {
			sharingIntent.setType("video/*");
		} else {
			sharingIntent.setType("*/*");
		}

		sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.gallery_share_title)));
	}

	/**
	 * Performs the forward action.
	 */
	public void performForward() {
		startActivityForResult(IntentCreator.pickNumber(getActivity()), PICK_NUMBER);
	}

	/**
	 * Performs the delete action.
	 */
	public void performDelete() {
		if (!mItems.isEmpty()) {
			// Position and item are captured in final locals so the undo listener can put the item
			// back exactly where it was.
			final int position = mViewPager.getCurrentItem();
			final GalleryItem item = mItems.get(position);

			// Remove item from list and notify data set changed
			mItems.remove(position);
			// Because of POSITION_NONE, this rebuilds the pages, and the current index now points
			// at the next item, or the previous one when the last was removed.
			mViewPager.getAdapter().notifyDataSetChanged();

			// Once the last item is removed, the indicators are left alone because setPageInfo
			// would index an empty list; the activity closes in the history delete callback.
			if (!mItems.isEmpty()) {
				updatePageIndicator(mViewPager.getCurrentItem());
				updateButtonsVisibility();
			}

			// Show undo bar
			mUndoBarController.showUndoBar(true, mActivity.getString(R.string.store_item_deleted), null);

			// Set undo listener
			mUndoBarController.setUndoListener(new UndoBarController.UndoListener() {
				@Override
				public void onUndo(Parcelable token) {
					// Add item
					mItems.add(position, item);
					// Notify data changed
					mViewPager.getAdapter().notifyDataSetChanged();
					// Set current page
					mViewPager.setCurrentItem(position);
					// Update page indicator
					updatePageIndicator(mViewPager.getCurrentItem());
					// Update buttons visibility
					updateButtonsVisibility();
				}
			});

			// Set on toast ended listener
			mUndoBarController.setToastEndedListener(new UndoBarController.ToastEndedListener() {
				@Override
				public void onEnd(Parcelable token) {
					// Delete item from WCL
					HistoryAPI.deleteHistoryByNetworkId(new HistoryAPI.DeleteHistoryCallback() {
						@Override
						public void onDeleteHistory(boolean result) {
							// Close activity if there is no items
							if (mActivity != null && mItems.isEmpty()) {
								mActivity.finish();
							}

						}
					}, item.getNetworkId());
				}
			});
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case PICK_NUMBER:
				if (resultCode == Activity.RESULT_OK) {
					// The picked recipient comes back as a serialized URI under the phone number
					// extra.
					URI to = (URI) data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");

					// Add file
					ArrayList<Uri> uriPaths = new ArrayList<Uri>();
					String filePath = mItems.get(mViewPager.getCurrentItem()).getPath();
					// The raw item path is parsed as a Uri and sent as the single file for the new
					// transfer.
					uriPaths.add(Uri.parse(filePath));

					startActivity(IntentCreator.startFileTransfer(getActivity(), to, uriPaths));
				}
				break;

			default:
				break;
		}
	}
}
