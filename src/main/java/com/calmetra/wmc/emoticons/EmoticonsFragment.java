/*
 * Shows a paged emoticon grid with category tabs, a delete button that keeps deleting while held,
 * and a stickers button, all driven by a shared EmoticonGrid. newInstance stores the grid and
 * registers this fragment with it. onActivityCreated wires up the views only when both the grid
 * and the root view exist. onDestroy unregisters the fragment and drops its references. The public
 * show, hide, indicator and visibility methods do nothing until their views have been assigned.
 */
package com.calmetra.wmc.emoticons;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmetra.wmc.R;
import com.calmetra.wmc.components.CategoryTabPageIndicator;
import com.calmetra.wmc.components.EmoticonGrid;

public class EmoticonsFragment extends Fragment {
	
	private ViewPager viewPager;
	private CategoryTabPageIndicator indicator;
	private LinearLayout deleteWrapper;
	private ImageView stickersButton;

	private EmoticonGrid emoticonGrid;
	private boolean withStickers;
	
	/**
	 * The grid is kept in a field rather than the arguments bundle, so an instance built through
	 * the default constructor has a null grid and onActivityCreated skips all setup.
	 */
	public static EmoticonsFragment newInstance(EmoticonGrid emoticonGrid, boolean withStickers) {
		EmoticonsFragment fragment = new EmoticonsFragment();
		fragment.emoticonGrid = emoticonGrid;
		fragment.emoticonGrid.setEmoticonsFragment(fragment);
		fragment.withStickers = withStickers;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.emoticons_grid, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View root = getView();
		
		if (emoticonGrid != null && root != null) {
			EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(getFragmentManager(), this.emoticonGrid, 0, withStickers);
			viewPager = (ViewPager) root.findViewById(R.id.emoticons_view_pager);
			viewPager.setAdapter(adapter);

			indicator = (CategoryTabPageIndicator)root.findViewById(R.id.emoticons_indicator);

			indicator.setViewPager(viewPager);
			// Must follow setViewPager, because updateIndicatorPosition only acts once the
			// indicator field is set.
			updateIndicatorPosition();

			deleteWrapper = (LinearLayout) root.findViewById(R.id.emoticons_delete_wrapper);
			// deleteWrapper is assigned first because setDeleteButtonVisibility uses it as its
			// guard.
			setDeleteButtonVisibility(emoticonGrid.getDeleteButtonVisibility());

			// Add a listener to the delete emoticon button
			deleteWrapper.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (emoticonGrid != null && emoticonGrid.getInputMessageDeleteListener() != null) {
						emoticonGrid.getInputMessageDeleteListener().onDelete();
					}
				}
			});

			stickersButton = (ImageView) root.findViewById(R.id.iv_stickers_button);

			stickersButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					emoticonGrid.showStickersPage(false);
				}
			});

			// Runs after stickersButton is assigned, since showStickers and hideStickers ignore a
			// null button.
			if (emoticonGrid.areStickersEnable())
				showStickers();
			else
				hideStickers();

			// Repeat the delete while the button is held down
			deleteWrapper.setOnTouchListener(new View.OnTouchListener() {

				private Handler handler;

				// Used both as the wait before the first repeat and as the gap between later
				// repeats.
				private final int delayMillis = 150;

				Runnable repeater = new Runnable() {
					@Override
					public void run() {
						// emoticonGrid becomes null in onDestroy; returning without reposting ends
						// the chain.
						if (emoticonGrid == null) {
							handler = null;
							return;
						}
						if (emoticonGrid != null && emoticonGrid.getInputMessageDeleteListener() != null) {
						    emoticonGrid.getInputMessageDeleteListener().onDelete();
						}
						handler.postDelayed(this, delayMillis);
					}
				};

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					// ACTION_DOWN starts a repeat that deletes every 150 ms after a first 150 ms
					// delay. A non-null handler means a repeat is already running, so a further
					// down is ignored. ACTION_UP or ACTION_CANCEL stops the repeat.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (handler != null) {
								return true;
							}
							handler = new Handler();
							handler.postDelayed(repeater, delayMillis);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							if (handler == null) {
								return true;
							}
							handler.removeCallbacks(repeater);
							handler = null;
							break;
					}
					// Returning false lets the view's own click handling run. A short tap deletes
					// once through onClick. A press held for 400 ms gets repeats at 150 and 300 ms
					// plus the onClick on release.
					return false;
				}
			});
		
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(emoticonGrid != null) {
			// Unregisters so the grid stops calling back into this fragment.
			emoticonGrid.setEmoticonsFragment(null);
		}
		emoticonGrid = null;
		viewPager = null;

		if(indicator != null) {
			indicator.destroy();
			indicator = null;
		}

		stickersButton = null;
	}
	
	public ViewPager getViewPager() {
		return viewPager;
	}

	public void hideStickers() {

		// getView() is null before onCreateView and after the view is torn down.
		if (getView() != null && stickersButton != null)
			stickersButton.setVisibility(View.GONE);
	}

	public void showStickers() {

		if (getView() != null && stickersButton != null)
			stickersButton.setVisibility(View.VISIBLE);
	}
	
	public void updateIndicatorPosition() {
		if(indicator != null) {
			// With no recent emoticons the indicator opens on page 1; otherwise it opens on page
			// 0.
			if(emoticonGrid.getRecentEmoticons().size() == 0) {
				indicator.setCurrentItem(1);
			} else {
				indicator.setCurrentItem(0);
			}
		}
	}

	public void setDeleteButtonVisibility(int visibility) {
		if(deleteWrapper != null) {
			deleteWrapper.setVisibility(visibility);
			// Only VISIBLE shows the delete icon; INVISIBLE and GONE both pass false.
			indicator.setDeleteIconVisible(visibility==View.VISIBLE);
		}
	}
}
