/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.app.Fragment;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.ixvoza.callplus.R;

/**
 * The in-call buttons. Button ids 0 to 11 are the phone's own buttons; the visibility map holds
 * 1 (show) or 2 (hide) for each.
 */
public class CallButtonFragment extends Fragment implements CallButtonPresenter.CallButtonUi, View.OnClickListener {

    private static final int BUTTON_COUNT = 12;
    private static final int[] BUTTON_VIEW_IDS = {
            R.id.calling_audio_button, R.id.calling_mute_button, R.id.calling_dialpad_button,
            R.id.calling_hold_button, R.id.calling_swap_button, R.id.calling_upgrade_video_button,
            R.id.calling_switch_camera_button, R.id.calling_downgrade_audio_button,
            R.id.calling_add_call_button, R.id.calling_merge_button, R.id.calling_pause_video_button,
            R.id.calling_manage_conference_button};

    /** The layout the fragment inflates; a subclass may set another before onCreateView. */
    protected int layoutId = R.layout.calling_call_button_fragment;
    protected int mButtonMaxVisible = 5;
    protected final SparseIntArray mButtonVisibilityMap = new SparseIntArray(BUTTON_COUNT);
    protected View mOverflowButton;
    protected PopupMenu mOverflowPopup;
    protected View mMuteButton;

    private final View[] mButtons = new View[BUTTON_COUNT];
    private CallButtonPresenter mPresenter;
    private int mAudioMode = CallAudioState.ROUTE_EARPIECE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = CallButtonPresenter.getCurrent();
        for (int i = 0; i < BUTTON_COUNT; i++) {
            mButtonVisibilityMap.put(i, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        for (int i = 0; i < BUTTON_COUNT; i++) {
            mButtons[i] = view.findViewById(BUTTON_VIEW_IDS[i]);
            if (mButtons[i] != null) {
                mButtons[i].setOnClickListener(this);
            }
        }
        mMuteButton = mButtons[CallButtonPresenter.BUTTON_MUTE];
        mOverflowButton = view.findViewById(R.id.calling_overflow_button);
        if (mOverflowButton != null) {
            mOverflowButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getPresenter().onUiReady(this);
    }

    @Override
    public void onDestroyView() {
        getPresenter().onUiUnready(this);
        super.onDestroyView();
    }

    public CallButtonPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void onClick(View view) {
        if (view == mOverflowButton) {
            if (mOverflowPopup != null) {
                mOverflowPopup.show();
            }
        } else if (view == mButtons[CallButtonPresenter.BUTTON_AUDIO]) {
            getPresenter().toggleSpeakerphone();
        } else if (view == mMuteButton) {
            getPresenter().muteClicked(!mMuteButton.isSelected());
        } else if (view == mButtons[CallButtonPresenter.BUTTON_HOLD]) {
            view.setSelected(!view.isSelected());
            getPresenter().holdClicked(view.isSelected());
        } else if (view == mButtons[CallButtonPresenter.BUTTON_ADD_CALL]) {
            getPresenter().addCallClicked();
        }
    }

    protected View getButtonById(int id) {
        return id >= 0 && id < BUTTON_COUNT ? mButtons[id] : null;
    }

    @Override
    public void showButton(int buttonId, boolean show) {
        mButtonVisibilityMap.put(buttonId, show ? 1 : 2);
    }

    @Override
    public void enableButton(int buttonId, boolean enable) {
        View button = getButtonById(buttonId);
        if (button != null) {
            button.setEnabled(enable);
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        for (View button : mButtons) {
            if (button != null) {
                button.setEnabled(isEnabled);
            }
        }
    }

    /** Shows the buttons marked visible, up to mButtonMaxVisible; the rest go to the overflow menu. */
    @Override
    public void updateButtonStates() {
        PopupMenu popupMenu = null;
        int shown = 0;
        for (int id = 0; id < BUTTON_COUNT; id++) {
            View button = getButtonById(id);
            if (button == null) {
                continue;
            }
            int visibility = mButtonVisibilityMap.get(id);
            if (visibility == 1) {
                if (++shown <= mButtonMaxVisible) {
                    button.setVisibility(View.VISIBLE);
                } else {
                    if (popupMenu == null) {
                        popupMenu = getPopupMenu();
                    }
                    addToOverflowMenu(id, button, popupMenu);
                }
            } else if (visibility == 2) {
                button.setVisibility(View.GONE);
            }
        }
        if (mOverflowButton != null) {
            mOverflowButton.setVisibility(popupMenu != null ? View.VISIBLE : View.GONE);
        }
        mOverflowPopup = popupMenu;
    }

    protected PopupMenu getPopupMenu() {
        return new PopupMenu(getActivity(), mOverflowButton != null ? mOverflowButton : getView());
    }

    /** Hides the button and puts an item for it (its description as title) in the menu. */
    protected void addToOverflowMenu(int id, View button, PopupMenu menu) {
        button.setVisibility(View.GONE);
        CharSequence title = button.getContentDescription();
        menu.getMenu().add(Menu.NONE, id, Menu.NONE, title != null ? title : String.valueOf(id));
    }

    @Override
    public void setMute(boolean value) {
        if (mMuteButton != null) {
            mMuteButton.setSelected(value);
        }
    }

    @Override
    public void setAudio(int mode) {
        updateAudioButtons(mode);
    }

    protected void updateAudioButtons(int audioMode) {
        mAudioMode = audioMode;
        View audioButton = mButtons[CallButtonPresenter.BUTTON_AUDIO];
        if (audioButton != null) {
            audioButton.setSelected(isAudio(CallAudioState.ROUTE_SPEAKER));
        }
    }

    protected boolean isAudio(int mode) {
        return mAudioMode == mode;
    }
}
