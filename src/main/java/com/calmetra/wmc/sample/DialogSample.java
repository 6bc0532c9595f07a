/*
 * Inflates the sampledialog layout and, once the hosting activity exists, registers itself as the
 * click listener of the layout's pop_dialog_btn button.
 */
package com.calmetra.wmc.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;

public class DialogSample extends BaseFragment implements View.OnClickListener
{

    private Button mPopDialogButton;

    /**
     * Fills the BaseFragment identity fields at construction; REF_ID is the value getModuleImage
     * returns, resolved from the statusIcon theme attribute.
     */
    public DialogSample()
    {
        TAG = "DialogSample";
        REF_ID = WmcApplication.getAttributeId(R.attr.statusIcon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.sampledialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Activity mActivity = getActivity();
        // Views are looked up only when an activity is attached; by this point onCreateView has
        // returned the layout, so getView is non-null.
        if(null != mActivity)
        { setUiComponents(); }
    }

    private void setUiComponents()
    {
        NAME = TAG;

        mPopDialogButton = (Button) getView().findViewById(R.id.pop_dialog_btn);
        mPopDialogButton.setOnClickListener(this);
    }

    public int getModuleImage()
    { return REF_ID; }

    @Override
    public void onClick(View v)
    {
    }
}
