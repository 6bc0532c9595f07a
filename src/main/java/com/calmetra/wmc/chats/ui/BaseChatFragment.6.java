package com.calmetra.wmc.chats.ui;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chatheads.ChatHeadExpandedActivity;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.components.CustomListView;
import com.calmetra.wmc.components.CustomRelativeLayout;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.emoticons.EmoticonManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

/**
 * Base for chat screens. It tracks the soft keyboard and the emoticon panel so the list, quick
 * share and plugin rollout can be laid out around whichever of them is open.
 */
public abstract class BaseChatFragment
		extends BaseFragment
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

	protected FragmentActivity mActivity;
	protected CustomListView mConversationList;
	protected EmoticonGrid mEmoticonGrid;
	protected FileTransferController mFileTransferController;
	protected boolean mKeyboardIsVisible = false;
	protected int mKeyboardHeight = 0;
	protected int mKeyboardWidth = 0;
	protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
	/**
	 * Null until the first startActivityForResult, then true only if that launch happened while
	 * the tech was SMS or MMS.
	 */
	protected Boolean mTechForCurrentActionIsXMS = null;
	/**
	 * -1 means not measured yet; the composer variant re-measures while this is -1 or 0.
	 */
	private int mScreenHeight = -1;
	private int mScreenWidth = -1;
	protected boolean mShowEmoticonKeyboard = false;
	final Handler handler;
	protected InputComposer mCurrentInputComposerType;
	private int mFirstVisiblePosition;
	protected boolean mShowSoftKeyboard;
	private boolean mRequestedFocus;

	public enum ShareAction {
		NONE,
		PHOTO,
		VIDEO,
		GALLERY,
		VCARD,
		AUDIO,
		LOCATION,
		CURRENT_LOCATION,
		IMAGE_FILE,
		VIDEO_FILE,
		AUDIO_FILE,
		FILE,
		STICKER
	}

	public enum InputComposer {
		TEXT, FILE_TRANSFER
	}

	private View.OnClickListener createSendButtonClickListener(final FontEditText inputMessage) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only SMS and MMS need the default SMS app, so other tech types always reach
				// sendMessageListener.
				if ((mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS) && !KitKatHelper.isDefaultSmsApp(mActivity)) {
					// User tried to send a (M)SMS but the app isn't the default SMS application - show a warning
					showKitKatWarningTooltip(true);
				}
				else {
					// Send message
					sendMessageListener(inputMessage);
				}
			}
		};
	}
	
	private void sendMessageListener(FontEditText inputMessage) {
		if (mCurrentInputComposerType == InputComposer.TEXT) {
			sendMessage(inputMessage);
		} else {
			// Stickers skip the file size check; any other file over the limit is silently not
			// sent, though the button appearance is still refreshed.
			if (mFileTransferController.fileSizeIsAllowed() || mFileTransferController.getShareAction() == ShareAction.STICKER) {
				sendFileTransfer();
			}
		}
		// Update the send button appearance
		setSendButtonAppearance();
		
		//Update the list of recent emoticons
		if(!(this instanceof MessageComposerFragment) && mEmoticonGrid.getVisibility() == View.VISIBLE){				
			mEmoticonGrid.updateRecents();
		}
	}
	
	protected void updateRecentEmoticons (String recent){
		EmoticonManager.getInstance(mActivity).updateListOfRecentEmoticons(recent);
		mEmoticonGrid.setRecentEmoticonsChanged(true);
		
		//Refresh the recents if the emoticon panel is showing outside the message composer
		if (!(this instanceof MessageComposerFragment) && mEmoticonGrid.getVisibility() == View.VISIBLE) {
			mEmoticonGrid.updateRecents();
		}
	}
	
	/**
	 * This listener is used to switch between the keyboard and the emoticon panel
	 * 
	 * @return listener
	 */
	protected View.OnClickListener listEmoticonsButtonClickListener(final FontEditText inputMessage) {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Focus is taken first so the focus listener does not hide the grid while the
				// keyboard is swapped for it.
				inputMessage.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				boolean showEmoticonKeyboard = false;
				if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
					mEmoticonGrid.setVisibility(View.GONE);
					imm.showSoftInput(inputMessage, 0);
					updateRolloutPluginLayout();
				} else {
					// This flag is consumed by the next keyboard layout change, which shows the
					// grid once the keyboard has gone.
					mShowEmoticonKeyboard = true;
					showEmoticonKeyboard = true;
					imm.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0);
					updateRolloutPluginLayout(true);
					// With the keyboard already hidden no layout change will follow, so the grid
					// is shown here instead of waiting for the flag.
					if (!mKeyboardIsVisible) {
						mEmoticonGrid.setVisibility(View.VISIBLE);
						inputMessage.requestFocus();
						mEmoticonGrid.updateRecents();
						updateOrientationLayout(getResources().getConfiguration(), true);
						mConversationList.post(new Runnable() {
							@Override
							public void run() {
								scrollConversation(1, true);
							}
						});
						hideQuickShare(false);
					}
				}
				updateEmoticonButtonBackgroundResource(showEmoticonKeyboard);
				setEmoticonKeyboardSize();
			}
		};
	}
	
	/**
	 * Listener attached to work on Write field focus
	 * 
	 * @return listener
	 */
	private View.OnFocusChangeListener createInputMessageFocusChangeListener() {
		return new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus keeps the grid while an emoticon switch is pending, during file
				// transfer composing, or for a sticker.
				if (!hasFocus && !mShowEmoticonKeyboard && mCurrentInputComposerType != InputComposer.FILE_TRANSFER && mFileTransferController.getShareAction() != ShareAction.STICKER) {
					mEmoticonGrid.setVisibility(View.GONE);
					updateEmoticonButtonBackgroundResource(false);
				}
				if (hasFocus) {
					hideQuickShare(false);
				}
			}
		};
	}
	
	/**
	 * Listener attached to work on Write field on touch
	 * 
	 * @return listener
	 */
	private View.OnTouchListener createInputMessageTouchListener(final GestureDetector gestureListener) {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mEmoticonGrid.setVisibility(View.GONE);
				}
				updateEmoticonButtonBackgroundResource(false);
				gestureListener.onTouchEvent(event);
				// Returning false lets the edit text still handle the touch, so the cursor and
				// focus behave normally.
				return false;
			}
		};
	}
	
	/**
	 * Detects flings: a downward fling with an empty input counts as an empty space click,
	 * an upward fling closes the expanded chat head
	 * 
	 * @return Gesture Detector
	 */
	private GestureDetector createGestDetector() {
		return new GestureDetector(mActivity, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(final MotionEvent event) {
				return true;
			}

			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
				if (mActivity != null) {
					// On a downward fling, treat it as an empty space click when there is no input
					if ((e2.getY() - e1.getY()) > 10 && Math.abs(velocityX) > 10) {
						// The 100 ms delay runs the check after the tap is handled; mActivity and
						// the view are checked again because the fragment may have gone meanwhile.
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if (mActivity != null) {
									mActivity.runOnUiThread(new Runnable() {										
										@Override
										public void run() {
											View view = getView();
											if (view != null) {
												FontEditText inputMessage = (FontEditText) view.findViewById(R.id.et_chat_input_message);
												if (TextUtils.isEmpty(inputMessage.getText())) {
													emptySpaceClicked();
												}
											}
										}
									});
								}
							}
						}, 100);
						return true;
					} else if (velocityY < -100.f){
						 handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									if (mActivity != null) {
										mActivity.runOnUiThread(new Runnable() {										
											@Override
											public void run() {
												if(mActivity instanceof ChatHeadExpandedActivity) {
													mActivity.finish();
												}
											}
										});
									}
								}
							}, 100);
						 return true;
					}
				}
				return false;
			}

			@Override
			public void onLongPress(final MotionEvent event) {
				//Nothing to do
			}

			@Override
			public boolean onScroll(final MotionEvent event0, final MotionEvent event1, float velocitiyX, float velocitiyY) {
				return true;
			}

			@Override
			public void onShowPress(final MotionEvent event) {
				//Nothing to do
			}

			@Override
			public boolean onSingleTapUp(final MotionEvent event) {
				return true;
			}
		});
	}
	
	/**
	 * Updates the chat layout when the soft keyboard is shown or hidden
	 * 
	 * @param height new height of the layout
	 * @param oldh previous height of the layout
	 */
	@SuppressWarnings("deprecation")
	private void onSoftKeyboardVisibilityChanged(int height, int oldh) {
		// This also refreshes mActivity as a side effect of the check.
		if (!isDetachedFromActivity() && (mActivity = getActivity()) != null) {
			mScreenWidth = Utils.getDisplayDimensions(mActivity)[0];
			mScreenHeight = Utils.getDisplayDimensions(mActivity)[1];
			// Available height is display height minus status bar, action bar and, in chat heads,
			// the top list wrapper.
			mScreenHeight = mScreenHeight - Utils.getStatusBarHeight(mActivity);
			final int actionBarMinHeight = (int) getResources().getDimension(R.dimen.action_bar_default_height);
			mScreenHeight -= actionBarMinHeight;
			
			if(mActivity instanceof ChatHeadExpandedActivity) {
				View chatHeadTop = mActivity.findViewById(R.id.ll_chat_head_list_wrapper);
				if(chatHeadTop != null)
					mScreenHeight -= chatHeadTop.getHeight();
			}

			// A layout more than 100 dp shorter than the available height means the keyboard is
			// open. For example at density 2 with 1758 px available, heights below 1558 count as
			// open.
			if (height < mScreenHeight - 100 * getResources().getDisplayMetrics().density) {
				String keyboardHeightKey = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
						"keyboard_height_landscape"
						: "keyboard_height_portrait";
				// The last open height is saved for each orientation separately.
				Preferences.putInt(mActivity, keyboardHeightKey, height);
				// Update the layout for the open keyboard
				updateOrientationLayout(getResources().getConfiguration(), true);  
				
				if (!mKeyboardIsVisible) {
					ViewTreeObserver viewTreeObserver = mConversationList.getViewTreeObserver();
					if (viewTreeObserver != null)
						viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								// This listener scrolls on every layout pass until the posted
								// removal runs, so the list stays at the bottom while the keyboard
								// animates in.
								scrollConversation(1, true);
								if (mConversationList != null) {
									final ViewTreeObserver.OnGlobalLayoutListener listener = this;
									mConversationList.post(new Runnable() {
										@Override
										public void run() {
											if (mConversationList != null)
												Utils.removeOnGlobalLayoutListener(mConversationList.getViewTreeObserver(), listener);
										}
									});
								}
								mFirstVisiblePosition = -1;
							}
						});
					mKeyboardIsVisible = true;

					// Size is only taken when the keyboard first opens and the layout shrank by at
					// least 100 dp; portrait fills mKeyboardHeight, landscape fills
					// mKeyboardWidth.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && (oldh - height) >= 100 * getResources().getDisplayMetrics().density)
						mKeyboardHeight = oldh - height;
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && (oldh - height) >= 100 * getResources().getDisplayMetrics().density)
						mKeyboardWidth = oldh - height;
				}
			} else {
				// When the keyboard closes only to make room for the emoticon grid, the layout is
				// kept as it is and quick share stays hidden.
				if (!mShowEmoticonKeyboard) {
					updateOrientationLayout(getResources().getConfiguration(), false);
					// Keyboard soft is closed, show quick share
					showQuickShare(true);
					
					updateRolloutPluginLayout();
				}

				mKeyboardIsVisible = false;
			}

			// The comparison is strict, so a height exactly at the threshold counts as closed
			// above but clears mShowSoftKeyboard here.
			if ((height > mScreenHeight - 100 * getResources().getDisplayMetrics().density)) {
				if (!mShowEmoticonKeyboard && !mShowSoftKeyboard) {
					mConversationList.post(new Runnable() {
						@Override
						public void run() {
							if (mActivity != null) {
								int screenHeight = Utils.getDisplayDimensions(mActivity)[1];
								
								if(mActivity instanceof ChatHeadExpandedActivity) {
									View chatHeadTop = mActivity.findViewById(R.id.ll_chat_head_list_wrapper);
									if(chatHeadTop != null)
										screenHeight -= ((View)mActivity.findViewById(R.id.ll_chat_head_list_wrapper)).getHeight();
								}
								int rolloutHeight = 0;
								View view = getView() == null ? null : getView().getRootView();
								if (view != null) {
									View rolloutView = view.findViewById(R.id.ll_status_rollout);
									if (rolloutView != null) {
										rolloutHeight = rolloutView.getHeight();
									}
								}
								// The list must fit above 100 dp, the status bar, a 24 dp margin,
								// the status rollout and the plugin rollout; if it is taller,
								// focus is dropped unless it was requested.
								float value = (screenHeight 
										- 100 * getResources().getDisplayMetrics().density 
										- Utils.getStatusBarHeight(getActivity()) 
										- Utils.convertDpToPixel(getActivity(), 24) 
										- rolloutHeight - getHeightPluginRollout());
								if (mConversationList.getHeight() > value && !mRequestedFocus) {
									removeInputFocus();
								}
							}
						}
					});
				}
			} else {
				mShowSoftKeyboard = false;
			}

			// mShowEmoticonKeyboard is handled once: the keyboard is marked hidden and the grid is
			// posted to show after this layout pass.
			if (mShowEmoticonKeyboard) {
				mKeyboardIsVisible = false;

				mEmoticonGrid.updateRecents();
				mShowEmoticonKeyboard = false;

				updateEmoticonButtonBackgroundResource(true);				

				mEmoticonGrid.post(new Runnable() {
					@Override
					public void run() {
						mEmoticonGrid.setVisibility(View.VISIBLE);
						updateRolloutPluginLayout(true);

						if (getView() != null) {
							getView().findViewById(R.id.et_chat_input_message).requestFocus();
						}

						ViewTreeObserver observer = mConversationList.getViewTreeObserver();
						if (observer != null) {
							observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

								@SuppressWarnings("deprecation")
								@Override
								public void onGlobalLayout() {
									scrollConversation(1, true);
									final ViewTreeObserver.OnGlobalLayoutListener listener = this;
									mConversationList.post(new Runnable() {
										@Override
										public void run() {
											if (mConversationList != null)
												Utils.removeOnGlobalLayoutListener(mConversationList.getViewTreeObserver(), listener);
										}
									});
									mFirstVisiblePosition = -1;
								}
							});
						}

					}
				});
				
				if(getActivity() instanceof ChatHeadExpandedActivity && getView() != null) {
					FontEditText inputMessage = (FontEditText) getView().findViewById(R.id.et_chat_input_message);
					inputMessage.requestFocus();
				}
				hideQuickShare(false);
				updateRolloutPluginLayout(true);
			}

			if (mKeyboardIsVisible) {
				hideQuickShare(false);
				updateRolloutPluginLayout(true);
			}
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "onSoftKeyboardVisibilityChanged - isDetachedFromActivity");
		}
	}

	/**
	 * Only SingleChatFragment has a plugin rollout; any other subclass counts it as 0.
	 */
	private float getHeightPluginRollout() {
		if (this instanceof SingleChatFragment) {
			return ((SingleChatFragment) this).getPluginRolloutHeight();
		}
		else {
			return 0;
		}
	}

	protected void updateRolloutPluginLayout() {
		boolean isKeyboardVisible = false;
		// An open emoticon grid counts as a visible keyboard for the plugin rollout layout.
		if ((mEmoticonGrid != null && mEmoticonGrid.getVisibility() == View.VISIBLE) || mKeyboardIsVisible) {
			isKeyboardVisible = true;
		}
		if (this instanceof SingleChatFragment) {
			((SingleChatFragment) this).updatePluginRolloutLayout(isKeyboardVisible);
		}
	}

	protected void updateRolloutPluginLayout(boolean isKeyboardVisible) {
		if (this instanceof SingleChatFragment) {
			((SingleChatFragment) this).updatePluginRolloutLayout(isKeyboardVisible);
		}
	}
	
	/**
	 * Composer variant: measures once from the visible window frame, then uses the same 100 dp
	 * threshold less the status bar and a 24 dp margin.
	 */
	private void onSoftKeyboardVisibilityChangedComposer(int height, int oldh) {
		if (isDetachedFromActivity() == false && (mActivity = getActivity()) != null && getView() != null) {
			if (mScreenHeight == -1 || mScreenHeight == 0) {
				CustomRelativeLayout chatScreen = (CustomRelativeLayout) getView().findViewById(R.id.rl_chat_create_screen);
				Rect visibleFrame = new Rect();
				chatScreen.getWindowVisibleDisplayFrame(visibleFrame);
				mScreenHeight = visibleFrame.bottom - visibleFrame.top;
				
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					mScreenWidth = Utils.getDisplayDimensions(mActivity)[0];
				else
					mScreenWidth = Utils.getDisplayDimensions(mActivity)[1];
			}
			
			int value;
			// Landscape compares against mScreenWidth, which was filled from the display dimension
			// at index 1.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				value = mScreenHeight-Utils.getStatusBarHeight(getActivity())-(int) Utils.convertDpToPixel(getActivity(), 24);
			else
				value = mScreenWidth-Utils.getStatusBarHeight(getActivity())-(int) Utils.convertDpToPixel(getActivity(), 24);
			
			if(height < value - 100*this.getResources().getDisplayMetrics().density){
				// Save the keyboard height
				String keyboardHeightKey = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
						"keyboard_height_landscape"
						: "keyboard_height_portrait";
				Preferences.putInt(getActivity().getApplicationContext(), keyboardHeightKey, height);
				
				// keyboard soft is open
				if (!mKeyboardIsVisible) {			
					mKeyboardIsVisible = true;
		
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && (oldh - height) >= 100 * this.getResources().getDisplayMetrics().density )
						mKeyboardHeight = oldh - height;
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && (oldh - height) >= 100 * this.getResources().getDisplayMetrics().density )
						mKeyboardWidth = oldh - height;
				}			
			}
			else{
				mKeyboardIsVisible = false;
			}
			
			if ((height > value - 100*this.getResources().getDisplayMetrics().density)) {
				// Unlike the chat variant, focus is dropped at once without measuring the list.
				if (!mShowEmoticonKeyboard && !mShowSoftKeyboard)
					 removeInputFocus();
			} else {
				mShowSoftKeyboard = false;
			}

			if (mShowEmoticonKeyboard) {
				mKeyboardIsVisible = false;
				
				mEmoticonGrid.updateRecents();
				mShowEmoticonKeyboard = false;
				
				updateEmoticonButtonBackgroundResource(true);		
				
				mEmoticonGrid.post(new Runnable() {			
					@Override
					public void run() {
						mEmoticonGrid.setVisibility(View.VISIBLE);
						
						// The message composer does not take focus back when the grid appears.
						if (!(BaseChatFragment.this instanceof MessageComposerFragment))
							getView().findViewById(R.id.et_chat_input_message).requestFocus();
					}
				});
			}
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "onSoftKeyboardVisibilityChanged - isDetachedFromActivity");
		}
	}
	
	/**
	 * @return true if the fragment is detached from its activity
	 */
	private boolean isDetachedFromActivity() {
		// Callers also check getActivity, because isDetached alone is false before the first
		// attach and after removal.
		return isDetached();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Started activity (waiting for result).");
		
		// The tech in use at launch is kept so the result is handled with it even if mTechType
		// changes before the result arrives.
		mTechForCurrentActionIsXMS = (mTechType == (ChatUtils.TECH_TYPE.TECH_SMS) || mTechType == (ChatUtils.TECH_TYPE.TECH_MMS));
		
		super.startActivityForResult(intent, requestCode);
	}
}
