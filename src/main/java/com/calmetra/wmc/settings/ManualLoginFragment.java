/*
 * Builds the manual-login settings screen, which picks a server configuration, turns its
 * adjustable parameters into labelled inputs, and writes the edited configuration back as an XML
 * file. In onActivityCreated, the fragment wires the reporting checkboxes and the two server
 * spinners, then reads the chosen asset XML into configs. Next it groups that XML's parameters by
 * regex, orders the groups by position and builds one input row per group, prefilled from the host
 * activity's default configuration. Apply validates every input, swaps the values into configs,
 * writes config.xml and broadcasts an update. setXmlName and setServers must be called before the
 * fragment's views are created.
 */
package com.calmetra.wmc.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.activechat.WebAccessConstants;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.settings.characteristic.Characteristic;
import com.calmetra.wmc.settings.characteristic.Parameter;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.CapabilityXmlParser;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Manual Login fragment from Settings activity
 * 
 */
public class ManualLoginFragment extends Fragment implements OnClickListener, OnItemSelectedListener {

    /**
     * Set of the possible password's names
     */
    private final String[] passwordKeys = {"password", "pwd"};

    /**
     * Tag used for logging
     */
    private String logTag = "SettingsManualLoginFragment";
    /**
     * View Id for views creation
     */
    private int nextViewId = 1;
    /**
     * Main layout
     */
    private LinearLayout inputsLayout;
    /**
     * Buttons layout
     */
    private LinearLayout buttonsLayout;
    /**
     * Settings activity reference
     */
    private Activity activity;
    /**
     * Apply button
     */
    private Button applyButton;
    /**
     * cancel button
     */
    private Button cancelButton;
    /**
     * Spinner to change server
     */
    private Spinner serverSpinner;
    /**
     * Names for the spinner data
     */
    private String[] serverNames;
    /**
     * Actual XML name
     */
    private String xmlName;
    /**
     * Aux list of inputs
     */
    private ArrayList<ParamInput> paramInputs = new ArrayList<ParamInput>();
    /**
     * Ignores the first selection event fired by the server spinner
     */
    private boolean skipSelectionEvent;
    /**
     * Font used for the label and inputs
     */
    private Typeface typeface;
    /**
     * Actual configuration
     */
    private ArrayList<Characteristic> configs = new ArrayList<Characteristic>();
    /**
     * Default configuration
     */
    private ArrayList<Characteristic> defaultConfigs;
    /**
     * List of characteristic XML names
     */
    private String[] servers;
    /**
     * Hash Map with parameters that have the same regex
     */
    private HashMap<String, ArrayList<Parameter>> paramsByRegex = new HashMap<String, ArrayList<Parameter>>();
    /**
     * Sorted parameters
     */
    private ArrayList<Parameter> sortedParams = new ArrayList<Parameter>();
    /**
     * Airship environment type report
     */
    private int airshipReportingEnv;

    /**
     * Get activity and starts the inflation of the views
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The superclass call must run first so getView() and getActivity() are usable below.
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        // The first selection event the server spinner delivers after setup is ignored, so only a
        // user's choice triggers notifyXmlChanged.
        skipSelectionEvent = true;

        if (activity != null && getView() != null) {
            typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto_Regular.ttf");
            inputsLayout = (LinearLayout) getView().findViewById(R.id.rl_manual_login_inputs);

            buttonsLayout = (LinearLayout) getView().findViewById(R.id.ll_manual_login_buttons);

            serverSpinner = (Spinner) getView().findViewById(R.id.sp_manual_login_spinner);

            // Reporting Environment
            CheckBox cbReportEnvironment = (CheckBox) getView().findViewById(R.id.cb_smapi_report_env);

            // The host activity must be a SettingsManualLogin, or this cast throws
            // ClassCastException.
            defaultConfigs = ((SettingsManualLogin) getActivity()).getDefaultXml();

            // The preference is stored as an int, and only 1 counts as checked; unchecking stores
            // 0.
            cbReportEnvironment.setChecked(PreferencesHelper.getReportingEnvironment(activity) == 1);
            cbReportEnvironment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    PreferencesHelper.setReportingEnvironment(activity, arg1 ? 1 : 0);
                }
            });

            // Airship Reporting Environment
            airshipReportingEnv = PreferencesHelper.getReportingEnvironmentAirship(activity);

            CheckBox cbAirshipReportEnvironment = (CheckBox) getView().findViewById(R.id.cb_airship_report_env);
            // The value read here is kept in airshipReportingEnv so onPause can tell whether the
            // user changed it while the screen was open.
            cbAirshipReportEnvironment.setChecked(airshipReportingEnv == 1 ? true : false);
            cbAirshipReportEnvironment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    PreferencesHelper.setReportingEnvironmentAirship(activity, arg1 ? 1 : 0);
                }
            });

            // Setup spinner
            setupServerSpinner();

            // With no XML name or the "None" entry selected, no parameter rows and no Apply/Cancel
            // buttons are built; only the spinners and checkboxes appear.
            if (xmlName != null && !xmlName.equalsIgnoreCase("None")) {
                // Read the configuration and store it on the config variable
                readLoginConfig(xmlName);

                // Group the parameters by regex
                groupParametersByRegex();

                // Views can only be built after groupParametersByRegex has filled sortedParams; on
                // an empty or unreadable config the loop inside draws nothing.
                buildParameterViews();
            }
        }
    }

    /**
     * Inflate the main layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.settings_layout, container, false);
    }

    @Override
    public void onPause() {
        // The cached value is compared with the current preference, and the Urban Airship SDK is
        // reloaded only when the toggle really changed.
        if (airshipReportingEnv != PreferencesHelper.getReportingEnvironmentAirship(activity)) {
            WmcApplication.loadUrbanAirshipSdk();
        }

        super.onPause();
    }

    private void setupServerSpinner() {
        if (activity != null) {
            // serverNames comes from setServers; if it is still null the server spinner is left
            // without an adapter.
            if (serverNames != null && serverNames.length >= 1) {
                ArrayAdapter<String> dataAdapter =
                    new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, serverNames);
                serverSpinner.setAdapter(dataAdapter);
                // Preselects the entry whose file name matches xmlName, or index 0 when none
                // matches.
                serverSpinner.setSelection(findServerIndex());
                serverSpinner.setOnItemSelectedListener(this);
            }
        }
        // Reserves one view id for the spinner slot, so generated rows start after it.
        nextViewId++;

        setupWebAccessSpinner();
    }

    private void setupWebAccessSpinner() {
        View view = getView();
        if (view != null) {
            Spinner webAccessServerSpinner = (Spinner) view.findViewById(R.id.sp_webaccess_server_spinner);
            ArrayAdapter<String> spinnerAdapter =
                new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item);

            for (WebAccessConstants.ServerEnvironment serverEnvironment : WebAccessConstants.ServerEnvironment.values()) {
                spinnerAdapter.add(serverEnvironment.serverName);
            }

            int selectedServer;
            for (selectedServer = 0; selectedServer < WebAccessConstants.ServerEnvironment.values().length; ++selectedServer) {
                if (WebAccessConstants.webAccessServer.equals(
                    WebAccessConstants.ServerEnvironment.values()[selectedServer].url)) {
                    break;
                }
            }

            webAccessServerSpinner.setAdapter(spinnerAdapter);

            // If the loop ran to the end without a URL match, selectedServer equals the enum
            // length and the first entry is shown instead.
            webAccessServerSpinner.setSelection(selectedServer >= WebAccessConstants.ServerEnvironment.values().length ? 0
                : selectedServer);

            webAccessServerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final
                long id) {
                    // A selection updates the static server URL, pushes it to the WebAccessManager
                    // singleton and persists it, so the choice survives restarts.
                    WebAccessConstants.webAccessServer =
                        WebAccessConstants.ServerEnvironment.values()[position].url;

                    WebAccessManager.getInstance().setWebAccessServer(WebAccessConstants.webAccessServer);

                    PreferencesHelper.putString(WmcApplication.getContext(), "web_access_server",
                        WebAccessConstants.webAccessServer);
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {

                }
            });
        }
    }

    private int findServerIndex() {
        int servIndex = 0;
        // The search is case-insensitive and stops at the first match; servers must already be set
        // through setServers.
        for (int serv = 0; serv < servers.length; serv++) {
            if (servers[serv].equalsIgnoreCase(xmlName)) {
                servIndex = serv;
                break;
            }
        }

        return servIndex;
    }

    /**
     * Build the parameters views like labels and inputs
     */
    private void buildParameterViews() {
        // Each entry in sortedParams is the first parameter of one regex group, so each regex gets
        // exactly one input row.
        for (int paramNumber = 0; paramNumber < sortedParams.size(); paramNumber++) {
            Parameter actualParam = sortedParams.get(paramNumber);

            // Row
            LinearLayout rowLayout = new LinearLayout(activity);
            // Rows get consecutive ids starting from nextViewId, which is bumped once per
            // parameter at the end of the loop.
            rowLayout.setId(nextViewId);
            rowLayout.setTag(nextViewId);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.gravity = Gravity.CENTER_VERTICAL;
            rowLayout.setLayoutParams(rowParams);

            // Label's layout params
            LinearLayout.LayoutParams lblParams = new LinearLayout.LayoutParams(
                (int) AppUtils.convertDpToPixel(activity, 80f), LinearLayout.LayoutParams.WRAP_CONTENT);
            // Labels are a fixed 80dp wide with 15dp left and right margins, and long names are
            // cut with an ellipsis.
            lblParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics()), 0);
            lblParams.gravity = Gravity.CENTER_VERTICAL;

            // Input's layout params
            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            inputParams.gravity = Gravity.CENTER_HORIZONTAL;
            inputParams.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics()));

            // Label
            TextView mLabel = new TextView(activity);
            mLabel.setLayoutParams(lblParams);
            mLabel.setSingleLine();
            mLabel.setMaxLines(1);
            mLabel.setEllipsize(TextUtils.TruncateAt.END);
            if (typeface != null) {
                mLabel.setTypeface(typeface);
            }
            mLabel.setText(actualParam.getDisplayName());
            rowLayout.addView(mLabel);

            // Find values with the same param name
            String actualParamName = findInitialValue(actualParam);

            // Types 0 and 1 share an EditText and differ only in their hint, type 2 gets a
            // ToggleButton, and any other type gets no input, so its row is never added to the
            // layout.
            switch (actualParam.getType()) {
                case 0: // string
                case 1: // integer
                    // Input box
                    EditText mInput = new EditText(activity);
                    boolean check = false;
                    // The labelled break leaves the search as soon as the display name matches one
                    // of passwordKeys case-insensitively, e.g. "PWD" masks the field.
                    findPassword: {
                        for (String pass : passwordKeys) {
                            if (actualParam.getDisplayName().equalsIgnoreCase(pass)) {
                                check = true;
                                break findPassword;
                            }
                        }
                    }
                    if (check) {
                        mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    mInput.setLayoutParams(inputParams);
                    mInput.setMaxLines(1);
                    mInput.setSingleLine();
                    if (typeface != null) {
                        mInput.setTypeface(typeface);
                    }
                    // Text is not empty and is the param key is the same
                    if (actualParamName != null && !actualParamName.isEmpty()) {
                        // A non-empty value found in the default configuration wins; otherwise the
                        // parameter's own default value is used, and with neither the field stays
                        // empty with only a hint.
                        mInput.setText(actualParamName);
                    } else {
                        // Load value from default configuration
                        if (actualParam.getDefaultValue() != null) {
                            mInput.setText(actualParam.getDefaultValue());
                        }
                    }

                    // Set hint and input type
                    if (actualParam.getType() == 0) {
                        mInput.setHint(getString(R.string.setting_external_hint_string));
                    } else {
                        mInput.setHint(getString(R.string.setting_external_hint_integer));
                    }

                    mInput.setGravity(Gravity.CENTER);
                    rowLayout.addView(mInput);
                    inputsLayout.addView(rowLayout);
                    paramInputs.add(new ParamInput(mInput, actualParam));
                    break;
                case 2: // boolean
                    ToggleButton mSwitch = new ToggleButton(activity);
                    mSwitch.setTextOn("True");
                    mSwitch.setTextOff("False");
                    mSwitch.setLayoutParams(inputParams);
                    // Set button default state from config
                    if (actualParam.getDefaultValue() != null) {
                        // The default value is applied first and is then overridden by a value
                        // from the default configuration when one was found; any text other than
                        // "true" (ignoring case) means unchecked.
                        if (actualParam.getDefaultValue().equalsIgnoreCase("true")) {
                            mSwitch.setChecked(true);
                        } else {
                            mSwitch.setChecked(false);
                        }
                    }
                    // Set button state from actual config
                    if (actualParamName != null) {
                        // A non-null configured value decides the state here, so e.g. "TRUE"
                        // checks the switch and "yes" unchecks it.
                        if (actualParamName.equalsIgnoreCase("true")) {
                            mSwitch.setChecked(true);
                        } else {
                            mSwitch.setChecked(false);
                        }
                    } else {
                        // Load value from default configuration
                        if (actualParam.getDefaultValue() != null) {
                            // Set button default state from config
                            if (actualParam.getDefaultValue() != null) {
                                if (actualParam.getDefaultValue().equalsIgnoreCase("true")) {
                                    mSwitch.setChecked(true);
                                } else {
                                    mSwitch.setChecked(false);
                                }
                            }
                        }
                    }
                    rowLayout.addView(mSwitch);
                    inputsLayout.addView(rowLayout);
                    paramInputs.add(new ParamInput(mSwitch, actualParam));
                    break;
            }
            // The id counter advances even when the type was unknown and no row was added.
            nextViewId++;
        }

        // Buttons are added once, after all rows, so they sit below the inputs in their own
        // layout.
        addActionButtons();
    }

    /**
     * Add the buttons to the list
     */
    private void addActionButtons() {
        FragmentActivity fragActivity = getActivity();
        // xmlName must be non-null here, since equalsIgnoreCase is called on it.
        if (fragActivity != null && !xmlName.equalsIgnoreCase("None")) {
            // Layout to hold the buttons
            LinearLayout layout = new LinearLayout(fragActivity);
            layout.setId(nextViewId);
            layout.setTag(nextViewId);
            LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(rlParams);

            // Buttons layout params
            LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            // Both buttons share these params with weight 1, so Apply and Cancel split the row
            // width evenly.
            btParams.weight = 1f;

            // Apply and Cancel Buttons creation
            applyButton = new Button(fragActivity);
            applyButton.setLayoutParams(btParams);
            applyButton.setOnClickListener(this);
            applyButton.setText(getString(R.string.setting_external_apply));
            layout.addView(applyButton);
            cancelButton = new Button(fragActivity);
            cancelButton.setLayoutParams(btParams);
            cancelButton.setOnClickListener(this);
            cancelButton.setText(getString(R.string.setting_external_cancel));
            layout.addView(cancelButton);

            buttonsLayout.addView(layout);
            nextViewId++;
        }
    }

    /**
     * Group the parameters by their regex into a Hash Map
     */
    private void groupParametersByRegex() {
        // Parameters from every Characteristic go into one map, so equal regexes from different
        // characteristics land in the same group, kept in the order they were read.
        for (Characteristic config : configs) {
            ArrayList<Parameter> parameters = config.extractRegexParameters();

            for (Parameter param : parameters) {
                // The put after add only re-stores the same list; new regexes get a fresh
                // single-element list.
                if (paramsByRegex.containsKey(param.getRegex())) {
                    ArrayList<Parameter> paramList = paramsByRegex.get(param.getRegex());
                    paramList.add(param);
                    paramsByRegex.put(param.getRegex(), paramList);
                } else {
                    ArrayList<Parameter> paramList = new ArrayList<Parameter>();
                    paramList.add(param);
                    paramsByRegex.put(param.getRegex(), paramList);
                }
            }
        }

        // Sorting is skipped on an empty map, leaving sortedParams empty.
        if (paramsByRegex.size() != 0) {
            sortParameters();
        }
    }

    /**
     * Sort the first parameter of each regex group by position
     */
    private void sortParameters() {
        // Only the first parameter of each group is sorted; map iteration order is unspecified, so
        // groups with equal positions may come out in any order.
        ArrayList<Parameter> auxList = new ArrayList<Parameter>();

        for (Map.Entry<String, ArrayList<Parameter>> entry : paramsByRegex.entrySet()) {
            auxList.add(entry.getValue().get(0));
        }

        Parameter smaller = null;
        boolean notFinished = true;
        ArrayList<Parameter> listSort = new ArrayList<Parameter>();

        // Each pass either seeds the candidate with element 0 or scans the rest for a smaller
        // position and moves it out, so two passes remove one element until auxList is empty.
        while (notFinished) {
            if (auxList.size() == 0) {
                notFinished = false;
                continue;
            }
            // Seeding with element 0 matches index = 0 in the next pass, so if nothing smaller
            // turns up, element 0 is the one removed.
            if (smaller == null) {
                smaller = auxList.get(0);

            } else {
                int index = 0;

                for (int i = 1; i < auxList.size(); i++) {
                    Parameter tempParam = auxList.get(i);
                    // The strict comparison keeps the earlier element on ties; e.g. positions
                    // [3,1,2] yield 1 (index 1), then from [3,2] yield 2, then 3.
                    if (smaller.getPosition() > tempParam.getPosition()) {
                        smaller = tempParam;
                        index = i;
                    }
                }
                listSort.add(smaller);
                auxList.remove(index);
                smaller = null;
            }
        }
        // The field is replaced by the new list, not filled in place.
        sortedParams = listSort;
    }

    /**
     * Write the config.xml file with the alterations and display the final
     * result to a Toast for the user to see if the operation was a success or a
     * failure
     * 
     * @return True in case of success and false in case of failure
     */
    private boolean writeConfigFile() {
        // The document is first built fully in memory and only written to disk after serialization
        // succeeds.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        boolean result;

        try {
            xmlSerializer.setOutput(writer);
            // The indentation feature is an XmlPullParser feature URI that asks the serializer to
            // pretty-print.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            xmlSerializer.startDocument(null, null);
            xmlSerializer.startTag("", "wap-provisioningdoc");
            xmlSerializer.attribute("", "version", "1.1");

            // Each Characteristic writes its own subtree inside the root element, in the same
            // order as configs.
            for (Characteristic ch : configs) {
                ch.printXML(xmlSerializer);
            }

            xmlSerializer.endTag("", "wap-provisioningdoc");
            xmlSerializer.endDocument();

            // FileWriter replaces any existing config.xml in the app's private files directory.
            FileWriter stream = new FileWriter(activity.getApplicationContext().getFilesDir().getAbsolutePath()
                + "/config.xml");
            try {
                stream.write(writer.toString());
                stream.flush();
            } finally {
                stream.close();
            }
            Toast.makeText(activity, getString(R.string.setting_external_config_success), Toast.LENGTH_SHORT).show();
            result = true;
        } catch (Exception ex) {
            Toast.makeText(activity, getString(R.string.setting_external_config_failed), Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    /**
     * Parses the XML using CapabilityXmlParser class and stores it as the
     * actual configuration
     * 
     * @param xml
     *            XML to be parsed
     */
    private void readLoginConfig(String xml) {
        try {
            // The name is resolved under the "comlib/" folder of the app assets.
            InputStream emulationInput = activity.getAssets().open("comlib/" + xml);
            CapabilityXmlParser parser = new CapabilityXmlParser();
            // On an IOException configs keeps its previous value, initially an empty list, so no
            // inputs are built.
            configs = parser.readXmlLogin(emulationInput);
            emulationInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * View onclick listener
     */
    @Override
    public void onClick(View v) {
        if (activity != null) {
            // Cancel does not save, but it still sends the update broadcast before closing the
            // activity.
            if (v == cancelButton) {
                /* Close activity */
                sendConfigUpdateBroadcast();
                activity.finish();
            } else if (v == applyButton) {
                // Apply closes the activity only if validation and the file write both succeed;
                // see saveConfig.
                saveConfig();
            }
        }
    }

    /**
     * Communicate with the activity
     * 
     * @param server
     */
    private void notifyXmlChanged(String server) {
        // The activity must implement XmlChangedListener for this cast to work; the activity
        // decides how to switch to the new server file.
        if (activity != null) {
            ((XmlChangedListener) activity).onChangedXml(server);
        }
    }

    /**
     * Must be called before onActivityCreated; the "None" value disables the parameter views.
     */
    public void setXmlName(String xmlName) {
        this.xmlName = xmlName;
    }

    /**
     * Set the names of the servers
     * 
     * @param servers
     */
    public void setServers(String[] servers) {
        // servers must hold at least one element, because buildServerNames always writes index 0.
        this.servers = servers;
        buildServerNames();
    }

    /**
     * Save the configuration and generate the XML
     */
    private void saveConfig() {

        // A map between regex and parameters
        HashMap<String, Bundle> paramMap = new HashMap<String, Bundle>();

        // Validation covers every input before anything is applied, so one bad field stops the
        // whole save.
        int errors = 0;
        for (ParamInput input : paramInputs) {
            Bundle params = new Bundle();

            EditText etext = input.textInput;
            ToggleButton button = input.toggleInput;

            // The lookup uses the input's regex, and the first parameter of the matching group
            // decides how the value is validated.
            ArrayList<Parameter> regexList = findParamsByRegex(input.param.getRegex());

            if (regexList != null) {
                // Each group list holds at least one element, because groupParametersByRegex only
                // creates lists with one parameter in them.
                Parameter firstParam = regexList.get(0);

                // Type 2 reads toggleInput and types 0 and 1 read textInput, so each input is
                // expected to have been created for its group's type.
                switch (firstParam.getType()) {
                    case 2: // boolean
                        try {
                            if (button.isChecked()) {
                                params.putString("params", "true");
                            } else {
                                params.putString("params", "false");
                            }
                        } catch (Exception ex) {
                            errors++;
                        }
                        break;
                    case 0: // string
                        // Strings fail only when empty or whitespace; the untrimmed text is
                        // stored.
                        String bundle = etext.getText().toString();
                        if (bundle == null || bundle.trim().length() == 0) {
                            errors++;
                        } else {
                            params.putString("params", bundle);
                        }
                        break;
                    case 1: // integer
                        bundle = etext.getText().toString();
                        // The text must parse as a Java int, e.g. "42" or "-7" pass, while "",
                        // "1.5" or "99999999999" count as an error; the original text is stored,
                        // not the parsed number.
                        try {
                            Integer.parseInt(bundle);
                            params.putString("params", bundle);
                        } catch (Exception ex) {
                            errors++;
                        }
                        break;
                    // Types outside 0 to 2 other than -1 fall through without an error and store
                    // an empty Bundle.
                    case -1: // undefined
                        errors++;
                        break;
                }

                // The Bundle is keyed by regex under the "params" key; on error it is stored
                // empty, but then the map is never applied.
                paramMap.put(firstParam.getRegex(), params);
            }

        }

        if (getActivity() != null) {
            // Only an error-free form is applied; otherwise configs stay untouched and only a
            // count toast is shown.
            if (errors == 0) {
                applyParameters(paramMap);
                // A failed write keeps the activity open, yet the last-server preference and the
                // broadcast below still happen.
                if (writeConfigFile() && activity != null) {
                    activity.finish();
                } else {
                    Logger.debug(logTag, "Error storing config.xml");
                }

                // Store last server
                PreferencesHelper.setManualLoginLastServer(getActivity(), xmlName);

                // Other components receive the update broadcast whether or not the write
                // succeeded.
                sendConfigUpdateBroadcast();
            } else {
                if (activity != null) {
                    final int errorNr = errors;
                    // The toast is posted through runOnUiThread, so the error count is copied into
                    // a final local for the Runnable.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(activity, "There are " + errorNr + " error(s)!", Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }
    }

    /**
     * Let all configs apply the parameters
     * 
     * @param params
     *            Hash Map with regex-es and parameter values
     */
    private void applyParameters(HashMap<String, Bundle> params) {
        // Every Characteristic receives the full map and is expected to replace the entries whose
        // regex it owns.
        for (Characteristic conf : configs) {
            conf.swapEntry(params);
        }
    }

    /**
     * Send broadcast after the login credentials were updated
     */
    private void sendConfigUpdateBroadcast() {
        // An implicit broadcast with only an action and no extras; it is sent only when the
        // activity is still attached.
        Intent i = new Intent();
        i.setAction("com.ixvoza.messaging.settings.SETTINGS_UPDATE_CONFIG");

        if (activity != null) {
            activity.sendBroadcast(i);
        }
    }

    /**
     * Find a set of parameters using a regex
     * 
     * @param regex
     *            Regex to be searched
     * @return Parameter's set that contains a specific regex
     */
    private ArrayList<Parameter> findParamsByRegex(String regex) {
        // Unlike a HashMap get, this matches keys case-insensitively and returns the first match;
        // null means no group has that regex.
        for (Map.Entry<String, ArrayList<Parameter>> entry : paramsByRegex.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(regex)) {
                ArrayList<Parameter> list = entry.getValue();
                return list;
            }
        }

        return null;
    }

    /**
     * Build a string array with the server names
     */
    private void buildServerNames() {
        // Names are a parallel array to servers, so spinner positions map directly to server file
        // names.
        serverNames = new String[servers.length];

        // Slot 0 is always labelled "None" whatever servers[0] holds, and selecting it clears the
        // parameter view.
        serverNames[0] = "None";

        for (int i = 1; i < servers.length; i++) {
            String actualServer = servers[i];
            // Drops the first 7 and last 4 characters of each file name, so a 20-character entry
            // keeps characters 7 through 15.
            String serverName = actualServer.substring(7, actualServer.length() - 4);

            serverNames[i] = serverName;
        }
    }

    /**
     * Get the selected server from the spinner
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Consumes the one event set up in onActivityCreated, so the initial setSelection call
        // does not reload the screen.
        if (skipSelectionEvent) {
            skipSelectionEvent = false;
            return;
        }

        // Re-selecting the server already shown does nothing; any other position hands its file
        // name to the activity.
        if (!servers[position].equalsIgnoreCase(xmlName)) {
            notifyXmlChanged(servers[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the server names from the activity if they were never set, e.g. when the
        // fragment was created without setServers.
        if (serverNames == null && activity != null) {
            setServers(((SettingsManualLogin) activity).getServers());
        }
    }

    /**
     * Structure used to match the parameters with the inputs
     */
    private class ParamInput {
        /**
         * Exactly one of textInput and toggleInput is set, depending on the constructor used; the
         * other stays null.
         */
        public EditText textInput;
        public ToggleButton toggleInput;
        public Parameter param;

        /**
         * Used for string and integer parameters; saveConfig reads textInput for those types.
         */
        public ParamInput(EditText etext, Parameter param) {
            this.textInput = etext;
            this.param = param;
        }

        public ParamInput(ToggleButton toggle, Parameter param) {
            this.toggleInput = toggle;
            this.param = param;
        }
    }

    /**
     * Search for the param value on the default configuration
     * 
     * @param param
     *            Param to search for a value
     * @return The param value
     */
    private String findInitialValue(Parameter param) {
        // Characteristics are searched in order and the first one holding the parameter's name
        // supplies the value; null means no match.
        if (defaultConfigs.size() != 0) {
            for (Characteristic conf : defaultConfigs) {
                // The search is by parameter name, not regex, and the stored value is then cut to
                // the part the regex marks.
                Parameter paramFound = conf.findParam(param.getParam());

                if (paramFound != null) {
                    return extractValue(param, paramFound);
                }
            }
        }

        return null;
    }

    /**
     * Extract the value from the parameter using regular expressions
     * 
     * @param actual
     *            Actual parameter (from the regex-es)
     * @param actRegex
     *            Parameter found on the default configuration
     * @return A trimmed and treated value for the parameter
     */
    private String extractValue(Parameter actual, Parameter actRegex) {
        // The regex value's characters before the bracket and after the closing bracket are
        // treated as a fixed prefix and suffix around the editable part.
        String mapped = actual.getValue();
        int newWidth = mapped.length();
        int index = 0;

        // index ends at the last '[' before the first ']', and newWidth is the count from ']' to
        // the end, counting the ']'.
        for (int i = 0; i < mapped.length(); i++) {
            char actChar = mapped.charAt(i);
            if (actChar == '[') {
                index = i;
                continue;
            }

            if (actChar == ']') {
                newWidth = mapped.length() - i;
                break;
            }
        }

        // Example: pattern "ab[x]cd" gives index 2 and newWidth 3, so "abHELLOcd" (length 9)
        // yields substring(2, 7) = "HELLO".
        String value = actRegex.getValue().substring(index, actRegex.getValue().length() - newWidth + 1);
        return value;
    }
}
