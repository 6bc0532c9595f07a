/*
 * Inflates layout sample05 and then starts MAX_TASKS Sample5Task instances. Each task gets its
 * loop index as id and the tv_debug text view to append its result to.
 */
package com.calmetra.wmc.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;

public class Sample5 extends BaseFragment
{

    private static final int MAX_TASKS = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.sample05, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Activity mActivity = getActivity();
        if(null != mActivity)
        {
            // The view is looked up through the activity rather than getView, so tv_debug is found
            // anywhere in the activity's hierarchy.
            TextView tv_debug = (TextView) mActivity.findViewById(R.id.tv_debug);
            launchTasks(tv_debug);
        }
    }

    private void launchTasks(TextView writeAt)
    {
        // Ids run 0 to 9, and each task is executed as soon as it is created.
        for (int index = 0; index < MAX_TASKS; index++)
        {
            Sample5Task task = new Sample5Task(index, writeAt);
            task.execute();
        }
    }

}
