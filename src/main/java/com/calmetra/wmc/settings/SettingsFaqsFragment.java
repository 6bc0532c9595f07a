/*
 * Shows a frequently-asked-questions screen with an action bar holding a back button, above an
 * ExpandableListView filled from a string array of alternating questions and answers.
 * onActivityCreated builds the UI only when an activity is attached. setUIComponents first adds
 * the action bar, then hooks a global-layout listener that places the group indicator once the
 * list has a real width, then pairs the strings for SettingsFaqsAdapter. The tv field is shared:
 * addActionBar fills it, and the back action later reads its resourceId.
 */
package com.calmetra.wmc.settings;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;

import java.util.ArrayList;
import java.util.List;

public class SettingsFaqsFragment extends BaseFragment {

    private FragmentActivity mActivity;
    /**
     * Reused TypedValue; after addActionBar it holds the resolved back icon, which the back
     * action's getDrawable returns.
     */
    private TypedValue tv = new TypedValue();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "SettingsFaqsFragment";
        return inflater.inflate(R.layout.settings_faqs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        if (mActivity != null) {
            setUIComponents();
        }
    }

    /**
     * Sets the UI components
     */
    private void setUIComponents() {

        // add action bar
        addActionBar();

        // get components
        final ExpandableListView elvFaqs = (ExpandableListView) mActivity.findViewById(R.id.elv_faqs);

        // set listener to be called when the expandableListView has a definite size
        ViewTreeObserver vto = elvFaqs.getViewTreeObserver();
        // The listener stays attached, so the indicator bounds are recomputed on every global
        // layout pass, not just the first.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // set bounds to group indicator after layout is available
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // The indicator spans from 80 pixels left of the list's right edge up to its
                    // width; for a list at left 0 and 720 pixels wide, getRight() is 720 and the
                    // bounds are 640 to 720.
                    elvFaqs.setIndicatorBounds(elvFaqs.getRight() - 80, elvFaqs.getWidth());
                } else {
                    // From API 18 the relative variant is used, which reads the bounds as start
                    // and end so they follow the layout direction.
                    elvFaqs.setIndicatorBoundsRelative(elvFaqs.getRight() - 80, elvFaqs.getWidth());
                }
            }
        });

        // load questions and answers
        List<Pair<String, String>> questionsAnswersList = new ArrayList<Pair<String, String>>();
        String[] questionsAnswers = mActivity.getResources().getStringArray(R.array.setting_faqs);
        // Entries are read two at a time, index i as the question and i + 1 as its answer, so a
        // six-entry array gives three pairs; the array must have an even length or the last read
        // goes out of bounds.
        for (int i = 0; i < questionsAnswers.length; i += 2) {
            questionsAnswersList.add(new Pair<String, String>(questionsAnswers[i], questionsAnswers[i + 1]));
        }

        // create and set adapter
        SettingsFaqsAdapter adapter = new SettingsFaqsAdapter(mActivity, questionsAnswersList);
        elvFaqs.setAdapter(adapter);
    }

    /**
     * Adds action bar to view
     */
    private void addActionBar() {

        // The action bar is looked up in this fragment's own inflated view.
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);

        getActivity().getTheme().resolveAttribute(R.attr.customDialogSendMessage, tv, true);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowSubtitleEnabled(false);

        actionBar.setBackAction(createBackAction());
        // With resolveRefs true, tv.resourceId ends up as the back icon's drawable id, which is
        // also what createBackAction's getDrawable reports.
        getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, tv, true);
        actionBar.setBackIcon(tv.resourceId);

        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.setting_faqs_title));
    }

    /**
     * Create back action
     */
    private IAction createBackAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                // Back is delegated to the activity's normal back handling.
                mActivity.onBackPressed();
            }

            @Override
            public int getDrawable() {
                // tv is read when this is called, not when the action is created, so it returns
                // whatever was last resolved into tv.
                return tv.resourceId;
            }
        };
    }

}
