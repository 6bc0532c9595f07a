/*
 * Shows a screen of frequently asked questions as an expandable list, with one question per group
 * and its answer beneath it. Once the host activity exists, setupList sets up the action bar with
 * a back arrow, places the list's expand indicator at the right edge after layout, and splits a
 * string array resource into question and answer pairs for SettingsFaqsAdapter. The typedValue
 * field is shared between the action bar setup and the back action, so the order in which
 * attributes are resolved into it decides which icon id the back action reports.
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

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;

import java.util.ArrayList;
import java.util.List;

public class FaqsFragment extends BaseFragment
{
    /**
     * Set in onActivityCreated, then used by the list setup and by the back action's click
     * handler.
     */
    private FragmentActivity activity;

    private TypedValue typedValue = new TypedValue();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.settings_faqs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        // setupList reads views and resources through the activity, so nothing is set up when the
        // fragment has no activity.
        if(activity != null)
        {
            setupList();
        }
    }

    /**
     * Setup the ExpandableListView with all FAQs questions, answers and actions
     */
    private void setupList()
    {
        // Set ActionBar
        setupActionBar();

        // Place the group indicator at the right edge of the list
        final ExpandableListView listView = (ExpandableListView) activity.findViewById(R.id.elv_faqs);
        // Sizes are only known after layout, so the bounds are set in a layout callback that is
        // never removed and runs again on each layout pass. With a right edge and width of 1080,
        // the indicator spans 1000 to 1080.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    listView.setIndicatorBounds(listView.getRight() - 80, listView.getWidth());
                }
                else
                {
                    listView.setIndicatorBoundsRelative(listView.getRight() - 80, listView.getWidth());
                }
            }
        });

        List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
        String[] faqs = activity.getResources().getStringArray(R.array.setting_faqs);
        // The array alternates question and answer, so it needs an even length; for example
        // "Q1","A1","Q2","A2" gives two pairs.
        for(int i = 0; i < faqs.length; i+=2)
        {
            items.add(new Pair<String, String>(faqs[i], faqs[i+1]));
        }

        // Set the adapter for the list of Faqs
        listView.setAdapter(new SettingsFaqsAdapter(activity, items));
    }


    private void setupActionBar()
    {
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);

        getActivity().getTheme().resolveAttribute(R.attr.customDialogSendMessage, typedValue, true);

        // Hide the home button
        actionBar.setDisplayShowHomeEnabled(false);

        // Display Back Arrow
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setBackAction(createBackAction());
        // This overwrites the attribute resolved earlier, and both setBackIcon and the back
        // action's getDrawable read the result.
        getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);
        actionBar.setBackIcon(typedValue.resourceId);

        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.setting_faqs_title));
    }

    private IAction createBackAction()
    {
        return new IAction()
        {
            @Override
            public int getDrawable()
            {
                // Reads the shared typedValue at call time, so it returns whichever attribute was
                // resolved into it most recently.
                return typedValue.resourceId;
            }

            @Override
            public void performAction(View view)
            {
                activity.onBackPressed();
            }
        };
    }
}
