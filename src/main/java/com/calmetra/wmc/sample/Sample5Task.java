/*
 * Logs each stage with its id, sleeps two seconds in doInBackground, and then appends a line
 * carrying its id to the given text view in onPostExecute.
 */
package com.calmetra.wmc.sample;

import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.components.SerialAsyncTask;

public class Sample5Task extends SerialAsyncTask<Integer, Void, String>
{

    private static final String TAG = "Sample5Task";
    private int mId;
    private TextView mOutput;

    public Sample5Task(int id, TextView output)
    {
        mId = id;
        mOutput = output;

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Created task with id=" + mId);
    }

    @Override
    protected void onPreExecute()
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onPreExecute task with id=" + mId);
    }

    @Override
    protected String doInBackground(Integer... params)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "doInBackground task with id=" + mId);
        // An interrupt cuts the wait short; the exception is printed and the result is still
        // returned.
        try
        { Thread.sleep(2000); }
        catch (InterruptedException e)
        { e.printStackTrace(); }
        return "Finished id=" + mId;
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Appends rather than replaces, so tasks sharing one view each leave a line; id 3 adds
        // "\nresult=Finished id=3".
        mOutput.setText(mOutput.getText() + "\nresult=" + result);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onPostExecute task with id=" + mId);

    }
}
