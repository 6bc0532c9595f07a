/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.ixvoza.callplus.R;

/**
 * The in-call screen: the call card in R.id.main, the answer controls in
 * R.id.answer_and_dialpad_container, each shown as a fragment found by its tag.
 */
public class InCallActivity extends Activity {

    public static final String TAG_DIALPAD_FRAGMENT = "tag_dialpad_fragment";
    public static final String TAG_CALLCARD_FRAGMENT = "tag_callcard_fragment";
    public static final String TAG_ANSWER_FRAGMENT = "tag_answer_fragment";

    /** Whether the plug-in has decided on the unanswered-call popup since the screen started. */
    protected boolean unansweredChecked;

    protected CallCardFragment mCallCardFragment;
    protected AnswerFragment mAnswerFragment;
    protected CallButtonFragment mCallButtonFragment;
    private boolean mShowDialpad;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.calling_incall_screen);
        InCallPresenter.getInstance().setActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        InCallPresenter.getInstance().setActivity(this);
        showCallCardFragment(true);
        showAnswerFragment(InCallPresenter.getInstance().getInCallState() == InCallPresenter.InCallState.INCOMING);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InCallPresenter.getInstance().onUiShowing(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InCallPresenter.getInstance().onUiShowing(false);
    }

    @Override
    protected void onDestroy() {
        InCallPresenter.getInstance().unsetActivity(this);
        super.onDestroy();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        onFragmentAttached(fragment);
    }

    public void onFragmentAttached(Fragment fragment) {
        if (fragment instanceof CallCardFragment) {
            mCallCardFragment = (CallCardFragment) fragment;
        } else if (fragment instanceof AnswerFragment) {
            mAnswerFragment = (AnswerFragment) fragment;
        } else if (fragment instanceof CallButtonFragment) {
            mCallButtonFragment = (CallButtonFragment) fragment;
        }
    }

    /** Whether a dialog of the screen is still open, which keeps the screen from closing. */
    protected boolean hasPendingDialogs() {
        return false;
    }

    /** Keeps (or takes) the screen's task out of the recent apps. */
    public void setExcludeFromRecents(boolean exclude) {
        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            for (android.app.ActivityManager.AppTask task : am.getAppTasks()) {
                if (task.getTaskInfo() != null && task.getTaskInfo().id == getTaskId()) {
                    task.setExcludeFromRecents(exclude);
                }
            }
        }
    }

    public void displayDialpad(boolean showDialpad) {
        mShowDialpad = showDialpad;
    }

    public void showCallCardFragment(boolean show) {
        showFragment(TAG_CALLCARD_FRAGMENT, show, true);
    }

    public void showAnswerFragment(boolean show) {
        showFragment(TAG_ANSWER_FRAGMENT, show, true);
    }

    /** Adds (or removes) the fragment for a tag in its container. */
    protected void showFragment(String tag, boolean show, boolean executeImmediately) {
        FragmentManager fm = getFragmentManagerForTag(tag);
        if (fm == null) {
            return;
        }
        Fragment fragment = fm.findFragmentByTag(tag);
        if (!show && fragment == null) {
            return;
        }
        if (show) {
            if (fragment == null) {
                fragment = createNewFragmentForTag(tag);
                if (fragment == null) {
                    return;
                }
                fm.beginTransaction().add(getContainerIdForFragment(tag), fragment, tag).commitAllowingStateLoss();
            } else {
                fm.beginTransaction().show(fragment).commitAllowingStateLoss();
            }
        } else {
            fm.beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
        if (executeImmediately) {
            fm.executePendingTransactions();
        }
    }

    protected Fragment createNewFragmentForTag(String tag) {
        if (TAG_CALLCARD_FRAGMENT.equals(tag)) {
            mCallCardFragment = new CallCardFragment();
            return mCallCardFragment;
        } else if (TAG_ANSWER_FRAGMENT.equals(tag)) {
            mAnswerFragment = new AnswerFragment();
            return mAnswerFragment;
        }
        return null;
    }

    protected FragmentManager getFragmentManagerForTag(String tag) {
        return getFragmentManager();
    }

    protected int getContainerIdForFragment(String tag) {
        if (TAG_ANSWER_FRAGMENT.equals(tag) || TAG_DIALPAD_FRAGMENT.equals(tag)) {
            return R.id.answer_and_dialpad_container;
        }
        return R.id.main;
    }
}
