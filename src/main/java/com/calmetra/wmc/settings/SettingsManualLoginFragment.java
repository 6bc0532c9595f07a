/*
 * Builds a settings screen where the user picks a server provisioning XML from a spinner, edits
 * one input row per distinct regex parameter in that XML, and saves the edited document as
 * config.xml in the app's files directory. The host activity must call setServers and setXmlName
 * before onActivityCreated runs. onActivityCreated then sets up the spinner and, for a real
 * server, runs parseXMLFile, extractRegexs (which calls sortRegexs) and addInputViews in that
 * order, because each step fills the list the next one reads. On Save, processSave validates every
 * input row, swapXMLEntries pushes the values into the parsed characteristics, storeXML writes the
 * file and a broadcast announces the change.
 */
package com.calmetra.wmc.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.settings.characteristic.Characteristic;
import com.calmetra.wmc.settings.characteristic.Parameter;
import com.calmetra.wmc.settings.entities.CharacteristicEntry;
import com.calmetra.wmc.settings.entities.ParamEntry;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.XmlParser;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Listens for clicks on the dynamically created Save and Cancel buttons and for spinner
 * selections, which ask the host activity to reload the screen with another XML.
 */
public class SettingsManualLoginFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * String identifier for debugging purposes
     */
    private String TAG = "SettingsManualLoginFragment";

    /**
     * Activity context
     */
    private Activity mActivity;

    /**
     * Xml file name
     */
    private String mXmlName;

    /**
     * String array with all servers
     */
    private String[] mServers;

    /**
     * String array with the server beautified names
     */
    private String[] mServersNames;

    /**
     * Arraylist to store the parsed characteristic from XML file
     */
    private ArrayList<CharacteristicEntry> mParsedXML;

    /**
     * Will be used to assign ID's for all the layouts inflated into the fragment
     */
    private int mCounter;

    /**
     * Apply Configuration button
     */
    private Button mSave;

    /**
     * Cancel Configuration button
     */
    private Button mCancel;

    /**
     * Layout reference for XML data inputs.
     */
    private LinearLayout mRelativeLayout;

    /**
     * Linear layout reference for buttons
     */
    private LinearLayout mLinearLayout;

    /**
     * Holder for each of the inflated views
     */
    private ArrayList<ParamHolder> views;

    /**
     * Spinner to allow switching between xmls
     */
    private Spinner mSpinner;

    /**
     * Available font typeface
     */
    private Typeface mRobotoFont;

    /**
     * Descriptors that should trigger password special field
     */
    private final String[] passwordDescriptions = {"password", "pwd"};

    /**
     * Hash with all regex inputs
     */
    private HashMap<String, ArrayList<ParamEntry>> mUnorderedRegexs;

    /**
     * Ordered for all the regex inputs
     */
    private ArrayList<ParamEntry> mOrderedRegexs;

    /**
     * Check box toggling the reporting environment
     */
    private CheckBox mSMAPICheckBox;

    /**
     * State variable to track the first selection from the spinner.
     */

    private boolean firstSelection;

    /**
     * Default xml parsed
     */
    private ArrayList<Characteristic> mDefaultXml;

    /**
     * Constructor
     */
    public SettingsManualLoginFragment() {

        // IDs start at 1. addSeletionViews bumps the counter to 2 before the first input row, so
        // the rows get 2, 3 and so on, and the button row takes the next value.
        mCounter = 1;
        views = new ArrayList<ParamHolder>();
        mParsedXML = new ArrayList<CharacteristicEntry>();
        mUnorderedRegexs = new HashMap<String, ArrayList<ParamEntry>>();
        mOrderedRegexs = new ArrayList<ParamEntry>();
    }

    /**
     * Expects the host activity to be a SettingsManualLogin that also implements IChangedXml, and
     * expects setServers and setXmlName to have been called already.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        // Reset on every creation so that the selection callback the spinner delivers after setup
        // is ignored instead of reloading the screen.
        firstSelection = true;

        // Returns with nothing built if the fragment is detached or has no view yet.
        if (mActivity == null || getView() == null)
            return;

        mRobotoFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto_Regular.ttf");

        mRelativeLayout = (LinearLayout) getView().findViewById(R.id.rl_manual_login_inputs);
        mLinearLayout = (LinearLayout) getView().findViewById(R.id.ll_manual_login_buttons);
        mSpinner = (Spinner) getView().findViewById(R.id.sp_manual_login_spinner);

        mSMAPICheckBox = (CheckBox) getView().findViewById(R.id.cb_smapi_report_env);

        // getDefaultText calls size() on this list, so the host must return a list, possibly
        // empty, rather than null.
        mDefaultXml = ((SettingsManualLogin) getActivity()).getDefaultXml();

        // Checked means the stored value is 1. A toggle is persisted immediately as 1 or 0,
        // without waiting for Save or Cancel.
        mSMAPICheckBox.setChecked(Preferences.getReportingEnvironment(mActivity) == 1);
        mSMAPICheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Preferences.setReportingEnvironment(mActivity, isChecked ? 1 : 0);
            }
        });

        // The spinner is built even when no server is chosen, so the user can still pick one.
        addSeletionViews();

        //check if the spinner should display an xml specific content
        if (mXmlName != null && !mXmlName.equalsIgnoreCase(SettingsManualLogin.NO_SERVER)) {

            parseXMLFile(mXmlName);
            extractRegexs();
            addInputViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The false argument leaves attaching the view to the fragment machinery.
        View rootView = inflater.inflate(R.layout.settings_layout, container, false);
        return rootView;
    }

    /**
     * Will set up the Spinner to switch between existing XMLs
     */
    private void addSeletionViews() {

        ArrayAdapter<String> mSpinnerArrayAdapter;

        // When there are no display names, the spinner stays empty, but mCounter is still
        // advanced.
        if (mActivity != null && mServersNames != null && mServersNames.length >= 1) {
            //create a new dropdown menu
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                mSpinnerArrayAdapter = new ArrayAdapter<String>(
                        mActivity,
                        android.R.layout.simple_spinner_item, mServersNames);
                mSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            } else
                mSpinnerArrayAdapter = new ArrayAdapter<String>(
                        mActivity,
                        android.R.layout.simple_spinner_dropdown_item, mServersNames);

            mSpinner.setAdapter(mSpinnerArrayAdapter);
            // The listener is registered after the selection is set, but the spinner still reports
            // that initial selection later, which is why firstSelection exists.
            mSpinner.setSelection(findSpinnerPosition());
            mSpinner.setOnItemSelectedListener(this);
        }

        mCounter++;
    }

    /**
     * Method to find which position on the spinner should be highlighted
     */
    private int findSpinnerPosition() {

        // Matches case-insensitively against the raw server names. If none matches, it falls back
        // to index 0, which cleanUpNames labels as NO_SERVER.
        for (int i = 0; i < mServers.length; i++) {

            if (mServers[i].equalsIgnoreCase(mXmlName)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Method where all inputs are added
     */
    private void addInputViews() {

        ParamEntry param;
        LinearLayout.LayoutParams layoutParameters;
        LinearLayout.LayoutParams layoutParametersNested;
        LinearLayout.LayoutParams layoutParameterText;

        // Builds one row per regex group, in the position order that sortRegexs produced.
        for (int i = 0; i < mOrderedRegexs.size(); i++) {

            param = mOrderedRegexs.get(i);

            // The row's ID and tag both come from the running counter, so each row gets a distinct
            // value.
            LinearLayout l = new LinearLayout(mActivity);
            l.setId(mCounter);
            l.setTag(mCounter);
            layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParameters.gravity = Gravity.CENTER_VERTICAL;
            l.setLayoutParams(layoutParameters);

            // The label has a fixed 80dp width and 15dp margins on both sides, and long names are
            // cut off with an ellipsis.
            layoutParameterText = new LinearLayout.LayoutParams((int) Utils.convertDpToPixel(mActivity, 80f),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParameterText.setMargins(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()),
                    0,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()),
                    0);
            layoutParameterText.gravity = Gravity.CENTER_VERTICAL;

            // The input fills the rest of the row and leaves a 15dp gap below it before the next
            // row.
            layoutParametersNested = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParametersNested.gravity = Gravity.CENTER_HORIZONTAL;

            layoutParametersNested.setMargins(0, 0, 0, (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));

            TextView text = new TextView(mActivity);
            text.setLayoutParams(layoutParameterText);
            text.setSingleLine();
            text.setMaxLines(1);
            text.setEllipsize(TextUtils.TruncateAt.END);
            if (mRobotoFont != null)
                text.setTypeface(mRobotoFont);
            text.setText(param.getDisplayName());
            l.addView(text);

            // A value found in the default config takes precedence over the XML's own default
            // value.
            String defaultText = getDefaultText(param);

            switch (param.getType()) {
                // An INVALID entry adds nothing, not even the row with its label, and gets no
                // holder, so processSave never sees it.
                case INVALID:
                    break;
                case BOOLEAN:
                    ToggleButton toggle = new ToggleButton(mActivity);
                    toggle.setTextOn("True");
                    toggle.setTextOff("False");
                    toggle.setLayoutParams(layoutParametersNested);

                    // This first check is always overridden by the block below, which applies the
                    // same XML default only when defaultText is null.
                    if (param.getDefaultValue() != null) {
                        if (param.getDefaultValue().equalsIgnoreCase("true"))
                            toggle.setChecked(true);
                        else
                            toggle.setChecked(false);
                    }

                    // Only a case-insensitive "true" checks the toggle. For example, "TRUE" checks
                    // it, while "1" or an empty string leaves it unchecked. With no value from
                    // either source, the toggle stays unchecked.
                    if (defaultText != null) {
                        if (defaultText.equalsIgnoreCase("true"))
                            toggle.setChecked(true);
                        else
                            toggle.setChecked(false);

                    } else {
                        if (param.getDefaultValue() != null) {
                            if (param.getDefaultValue().equalsIgnoreCase("true"))
                                toggle.setChecked(true);
                            else
                                toggle.setChecked(false);
                        }
                    }

                    l.addView(toggle);
                    mRelativeLayout.addView(l);

                    views.add(new ParamHolder(toggle, param));

                    break;
                case STRING:
                case INTEGER:
                    EditText edit = new EditText(mActivity);

                    edit.setMaxLines(1);
                    edit.setSingleLine();

                    // Check if heading names a password field
                    for (int j = 0; j < passwordDescriptions.length; j++) {
                        if (param.getDisplayName().equalsIgnoreCase(passwordDescriptions[j])) {
                            edit.setInputType(129);
                            break;
                        }
                    }

                    edit.setLayoutParams(layoutParametersNested);

                    if (mRobotoFont != null)
                        edit.setTypeface(mRobotoFont);

                    // Unlike the toggle, an empty default text here falls back to the XML default
                    // value.
                    if (defaultText != null && !defaultText.isEmpty())
                        edit.setText(defaultText);
                    else {
                        if (param.getDefaultValue() != null)
                            edit.setText(param.getDefaultValue());
                    }

                    // INTEGER fields get the integer hint. Validation of the number happens only
                    // on save, not while typing.
                    if (param.getType() == ParamEntry.Type.STRING)
                        edit.setHint(getString(R.string.setting_external_hint_string));
                    else
                        edit.setHint(getString(R.string.setting_external_hint_integer));

                    edit.setGravity(Gravity.CENTER);
                    l.addView(edit);
                    mRelativeLayout.addView(l);

                    views.add(new ParamHolder(edit, param));
                    break;
            }

            mCounter++;
        }

        // The buttons are added only after all input rows exist.
        addBottomButtons();
    }

    /**
     * Adds the bottom buttons
     */
    private void addBottomButtons() {

        LinearLayout.LayoutParams layoutParameters;
        LinearLayout.LayoutParams layoutParametersNested;

        Activity activity = getActivity();

        // mXmlName must be non-null here. That holds on this path, because addInputViews runs only
        // when a real XML name is set.
        if (activity == null || mXmlName.equalsIgnoreCase(SettingsManualLogin.NO_SERVER))
            return;

        LinearLayout l = new LinearLayout(activity);
        l.setId(mCounter);
        l.setTag(mCounter);
        layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        l.setLayoutParams(layoutParameters);

        // Both buttons share one LayoutParams object with weight 1, so they split the row's width
        // equally.
        layoutParametersNested = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParametersNested.weight = 1;

        mSave = new Button(activity);
        mSave.setLayoutParams(layoutParametersNested);
        mSave.setOnClickListener(this);
        mSave.setText(getString(R.string.setting_external_apply));
        l.addView(mSave);

        mCancel = new Button(activity);
        mCancel.setLayoutParams(layoutParametersNested);
        mCancel.setOnClickListener(this);
        mCancel.setText(getString(R.string.setting_external_cancel));
        l.addView(mCancel);

        // The button row goes into its own container below the inputs, not into the input layout.
        mLinearLayout.addView(l);

        mCounter++;
    }

    /**
     * Method where all the regex are extracted from parsed XML entry
     */
    private void extractRegexs() {

        // Groups entries from every characteristic by regex, so one regex that appears in several
        // characteristics gets a single input row. The first entry found represents its group.
        ArrayList<ParamEntry> test = new ArrayList<ParamEntry>();

        for (CharacteristicEntry parsedXML : mParsedXML) {
            test = parsedXML.extractRegexParameters();
            for (ParamEntry entry : test) {
                // The key match is exact and case-sensitive here, while findParams later matches
                // case-insensitively.
                if (mUnorderedRegexs.containsKey(entry.getRegex())) {
                    ArrayList<ParamEntry> storedParams = mUnorderedRegexs.get(entry.getRegex());
                    storedParams.add(entry);
                    mUnorderedRegexs.put(entry.getRegex(), storedParams);
                } else {
                    ArrayList<ParamEntry> storedParams = new ArrayList<ParamEntry>();
                    storedParams.add(entry);
                    mUnorderedRegexs.put(entry.getRegex(), storedParams);
                }
            }
        }

        // Skipped when the XML has no regex parameters, which leaves mOrderedRegexs empty and
        // produces no input rows.
        if (mUnorderedRegexs.size() != 0)
            sortRegexs();
    }

    /**
     * Method used to order regexs entry before adding into list
     */
    private void sortRegexs() {

        // Selection sort on the position of each group's first entry. For positions [3,1,2]: the
        // candidate is 3, the scan finds 1, 1 is appended and removed, leaving [3,2]. Then 3 is
        // the candidate, the scan from index 1 finds 2, leaving [3]. Finally 3 is appended, giving
        // [1,2,3].
        ParamEntry nextEntry = null;
        ArrayList<ParamEntry> unSortedParams = new ArrayList<ParamEntry>();

        for (Map.Entry<String, ArrayList<ParamEntry>> entry : mUnorderedRegexs.entrySet()) {

            ArrayList<ParamEntry> value = entry.getValue();
            unSortedParams.add(value.get(0));
        }

        ArrayList<ParamEntry> sortedParams = new ArrayList<ParamEntry>();
        ParamEntry tempEntry;

        int counter = 0;
        int entryId = 0;

        while (unSortedParams.size() != 0) {

            // The loop alternates between two passes: one picks index 0 as the candidate, and the
            // next scans for a smaller position, appends it and removes it.
            if (nextEntry == null) {
                nextEntry = unSortedParams.get(0);
                entryId = 0;
            } else {
                while (counter < unSortedParams.size()) {

                    tempEntry = unSortedParams.get(counter);

                    // The strict comparison keeps the earlier element on ties. Since groups come
                    // from a HashMap, the order of tied positions is not fixed.
                    if (nextEntry.getPosition() > tempEntry.getPosition()) {
                        nextEntry = tempEntry;
                        entryId = counter;
                    }
                    counter++;

                }

                sortedParams.add(nextEntry);
                unSortedParams.remove(entryId);
                nextEntry = null;
                entryId = 0;
                // Scanning restarts at 1 because index 0 becomes the next candidate and need not
                // be compared with itself.
                counter = 1;

            }

        }
        mOrderedRegexs = sortedParams;
    }

    /**
     * Method to store XML file with all the changes
     */
    private boolean storeXML() {

        // Builds the whole document in memory first, so a serializer error happens before the file
        // is opened. The root element is wap-provisioningdoc with version 1.1, and each
        // characteristic writes its own subtree.
        XmlSerializer serializer;
        Boolean status = true;
        serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument(null, null);
            serializer.startTag("", "wap-provisioningdoc");
            serializer.attribute("", "version", "1.1");

            for (CharacteristicEntry entry : mParsedXML) {
                entry.printXML(serializer);
            }

            serializer.endTag("", "wap-provisioningdoc");
            serializer.endDocument();

            // Replaces config.xml in the app's private files directory.
            FileWriter file = new FileWriter(mActivity.getApplicationContext().getFilesDir().getAbsolutePath()
                    + "/config.xml");

            file.write(writer.toString());

            file.flush();
            file.close();
            Toast.makeText(mActivity, getString(R.string.setting_external_config_success),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(mActivity, getString(R.string.setting_external_config_failed),
                    Toast.LENGTH_LONG).show();
            status = false;
        }

        return status;
    }

    /**
     * Method used to parse xml file
     */
    private void parseXMLFile(String mServerXml) {

        // Reads the XML from assets under comlib/. If an IOException occurs, mParsedXML keeps its
        // previous contents, which is the empty list from the constructor on a first call, so no
        // rows are built.
        InputStream is;
        try {
            is = mActivity.getAssets().open("comlib/" + mServerXml);

            mParsedXML = new XmlParser().readXmlLogin(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing once the fragment is detached from its activity.
     */
    @Override
    public void onClick(View v) {

        if (mActivity == null)
            return;

        // Cancel writes nothing, but it still broadcasts the config update before closing.
        if (v == mCancel) {
            notifyApplication();
            mActivity.finish();
        } else if (v == mSave) {
            processSave();
        }

    }

    /**
     * Interface to reload fragment with different params
     */
    private void callParent(String newXml) {
        if (mActivity != null) {
            // The host is expected to rebuild this screen using the new XML name.
            IChangedXml parent = (IChangedXml) mActivity;
            parent.onChangedXml(newXml);
        }
    }

    /**
     * Must be called before onActivityCreated to have any effect on the views built there.
     */
    public void setXmlName(String newXml) {
        this.mXmlName = newXml;
    }

    /**
     * Rebuilds the display names immediately, so mServers must be set before the spinner is built.
     */
    public void setServers(String[] servers) {
        this.mServers = servers;
        cleanUpNames();
    }

    /**
     * Collects one Bundle per input row under the key "params", keyed by regex, and counts invalid
     * inputs. For example, an INTEGER "-5" passes, while "12a" or an empty field counts as an
     * error, and a STRING made only of spaces counts as an error. Nothing is written unless the
     * error count is zero.
     */
    private void processSave() {

        int errors = 0;
        String string2Save;
        HashMap<String, Bundle> mValues = new HashMap<String, Bundle>();

        for (ParamHolder holder : views) {

            Bundle mNewValues = new Bundle();
            EditText editView = holder.editView;
            ToggleButton toggleButton = holder.toggleButton;
            ParamEntry tempParam = holder.paramEntry;

            // The type is taken from the first entry of the regex group. If no group is found, the
            // row is skipped entirely.
            ArrayList<ParamEntry> params = findParams(tempParam.getRegex());

            if (params != null) {
                ParamEntry entry = params.get(0);

                switch (entry.getType()) {
                    case BOOLEAN:
                        try {
                            if (toggleButton.isChecked())
                                mNewValues.putString("params", "true");
                            else
                                mNewValues.putString("params", "false");
                        } catch (Exception e) {
                            errors++;
                        }
                        break;
                    case INVALID:
                        errors++;
                        break;
                    case STRING:
                        string2Save = editView.getText().toString();

                        if (string2Save == null || string2Save.trim().length() == 0)
                            errors++;
                        else
                            mNewValues.putString("params", string2Save);
                        break;
                    case INTEGER:
                        string2Save = editView.getText().toString();
                        try {
                            Integer.parseInt(string2Save);
                            mNewValues.putString("params", string2Save);
                        } catch (Exception e) {
                            errors++;
                        }
                        break;
                }

                // Rows that failed validation still put an empty Bundle here, but the map is used
                // only when there are no errors. If two rows share a regex, the later row wins.
                mValues.put(entry.getRegex(), mNewValues);
            }
        }

        if (getActivity() == null)
            return;

        // The screen closes only if the file was stored. The last-server preference and the
        // broadcast happen even when storing failed.
        if (errors == 0) {
            swapXMLEntries(mValues);
            Boolean readyToClose = storeXML();

            if (readyToClose && mActivity != null)
                mActivity.finish();
            else
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error storing config.xml");

            Preferences.setManualLoginLastServer(getActivity(), mXmlName);
            notifyApplication();

        } else if (mActivity != null) {

            // The count is copied into a final local so the anonymous Runnable can read it.
            final int errorCount = errors;

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(mActivity, "There are " + errorCount + " error(s)!", Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    /**
     * Method used to iterate over XML entries
     */
    private void swapXMLEntries(HashMap<String, Bundle> newValues) {

        // Each characteristic receives the full map and applies whichever regex values it holds.
        for (CharacteristicEntry testing : mParsedXML) {
            testing.swapEntry(newValues);
        }
    }

    /**
     * Method to notify that the config.xml file has changed
     */
    private void notifyApplication() {

        // The broadcast is sent both after a save and on cancel.
        Intent intent = new Intent();
        intent.setAction("com.ixvoza.messaging.settings.SETTINGS_UPDATE_CONFIG");
        if (mActivity != null)
            mActivity.sendBroadcast(intent);
    }

    /**
     * A linear, case-insensitive lookup by regex. Returns null when no group matches.
     */
    private ArrayList<ParamEntry> findParams(String regex) {

        for (Map.Entry<String, ArrayList<ParamEntry>> entry : mUnorderedRegexs.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(regex)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Links an input widget to its parameter. Each constructor sets only one widget, so the other
     * stays null.
     */
    private class ParamHolder {
        EditText editView;
        ToggleButton toggleButton;
        ParamEntry paramEntry;

        ParamHolder(EditText edit, ParamEntry entry) {
            this.editView = edit;
            this.paramEntry = entry;
        }

        ParamHolder(ToggleButton toggle, ParamEntry entry) {
            this.toggleButton = toggle;
            this.paramEntry = entry;
        }

    }

    /**
     * Index 0 is always shown as NO_SERVER, whatever mServers[0] holds, so the array needs at
     * least one entry. Each other name drops its first 7 and last 4 characters. For example, a
     * 15-character name shows characters 7 to 10, and a name shorter than 11 characters cannot be
     * cut this way.
     */
    private void cleanUpNames() {

        mServersNames = new String[mServers.length];
        mServersNames[0] = SettingsManualLogin.NO_SERVER;

        for (int i = 1; i < mServers.length; i++) {
            String tempServerName = mServers[i];
            String newName = tempServerName.substring(7, tempServerName.length() - 4);
            mServersNames[i] = newName;
        }
    }

    /**
     * The first callback, from the initial setup, is swallowed. After that, only a server
     * different from the current one triggers a reload.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        if (firstSelection) {
            firstSelection = false;

        } else {
            if (!mServers[pos].equalsIgnoreCase(mXmlName)) {
                callParent(mServers[pos]);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Restores the display names from the host if they were lost.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mServersNames == null && mActivity != null)
            setServers(((SettingsManualLogin) mActivity).getServers());
    }

    /**
     * Method that will extract the content from default existing config
     */
    private String getDefaultText(ParamEntry param) {

        // Searches the default characteristics in order and uses the first one that has a
        // parameter with the same name. Returns null when the list is empty or nothing matches.
        if (mDefaultXml.size() != 0) {

            for (Characteristic newParam : mDefaultXml) {
                Parameter paramEntryConfiguration = newParam.findParam(param.getParam());

                if (paramEntryConfiguration != null) {
                    return extractModifiedValue(param, paramEntryConfiguration);
                }
            }
        }

        return null;
    }

    /**
     * Method used to extract differences between regex value and value
     */
    private String extractModifiedValue(ParamEntry toChange, Parameter defaultParam) {

        // Takes the part of the default value that lines up with the bracketed part of the
        // template. For example, template "ab[x]cd" has '[' at 2 and ']' at 4, so howManyLeft is
        // 3. For default "ab12345cd" of length 9, the end is 9 - 3 + 1 = 7, which yields "12345".
        char mTempChar;
        int mStartingPoint = 0;
        int mFinishPoint = 0;

        String mValueToChange = toChange.getValue();

        // Stops at the first ']'. Every '[' before it moves the start, so the last '[' before that
        // ']' wins.
        for (int i = 0; i < mValueToChange.length(); i++) {
            mTempChar = mValueToChange.charAt(i);
            if (mTempChar == '[')
                mStartingPoint = i;
            else if (mTempChar == ']') {
                mFinishPoint = i;
                break;
            }
        }

        // This count includes the ']' itself, which the +1 below compensates for. Without any ']',
        // the finish stays 0, so the whole template counts as suffix.
        int howManyLeft = mValueToChange.length() - mFinishPoint;

        if (howManyLeft < 0)
            howManyLeft = 0;

        String mValueDefault = defaultParam.getValue();

        int mEndPoint = (mValueDefault.length() - howManyLeft) + 1;
        // A default value too short to hold the template's suffix gives null instead of a
        // substring.
        if (mEndPoint < mStartingPoint)
            return null;
        return mValueDefault.substring(mStartingPoint, mEndPoint);
    }

}
