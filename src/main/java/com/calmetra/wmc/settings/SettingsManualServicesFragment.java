/*
 * Builds a list of three manual service actions: emailing compressed logs, starting or stopping a
 * packet capture, and extracting app data (logs, core dumps, databases, captures) into a folder on
 * external storage. onActivityCreated restores the capture state from preferences and finds the
 * ListView. onResume then builds the Setting entries and the adapter once. Taps go through
 * onItemClick to each Setting's ISettingAction. The slow file work runs on background threads
 * behind a ProgressDialog that is dismissed on the UI thread. The field pcapsTraces is shared by
 * several methods: it picks the capture item's title, decides between start and stop, and is saved
 * after each toggle.
 */
package com.calmetra.wmc.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment which contains the manual services configuration.
 */

public class SettingsManualServicesFragment extends BaseFragment
        implements AdapterView.OnItemClickListener {
    /**
     * Used both to list existing capture files in the external storage root and to name new
     * capture files.
     */
    public static final String PCAPS_FILE_EXTENSION = ".pcap";

    /**
     * Whether the settings were already set.
     */
    private boolean settingsSet = false;

    /**
     * Each put uses size() as the key, so entries get keys 0, 1, 2 in the order they are added,
     * and the adapter rows follow that order.
     */
    private SparseArray<Setting> serviceSettings = new SparseArray<>();

    private SettingsListAdapter mAdapter;

    /**
     * 0 means no capture is running and 1 means a capture is running; the value is read from
     * preferences in onActivityCreated and flipped by togglePcapTracesState.
     */
    private int pcapsTraces;

    /**
     * Set in onActivityCreated from pcapsTraces and read by setSettings when the capture item is
     * built; fragment lifecycle order runs onActivityCreated before the first onResume.
     */
    private String pcapTracesSettingTitle;

    private ListView mListView;

    /**
     * Cached host activity; the capture action uses it to save pcapsTraces.
     */
    private Activity mActivity;

    /**
     * Archive name created inside the folder returned by getSdCardLogsFolder.
     */
    private static final String LOGS_ZIP_FILENAME = "logs.zip";

    @Override
    public void onResume() {
        super.onResume();
        // Builds the list on the first resume only; later resumes keep the existing rows.
        setModuleSettings();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        // When there is no activity or view, mListView stays null and the saved capture state is
        // not loaded.
        if (mActivity != null && getView() != null) {

            // The current field value is the default, so a fresh fragment with nothing stored
            // starts at 0 (not capturing).
            pcapsTraces = Preferences.getInt(mActivity, "pcaps_traces_key", pcapsTraces);
            setPcapTracesSettingsTitle(mActivity);

            // Must be set before setUiComponents runs, because that method attaches the adapter to
            // this view.
            mListView = (ListView) getView().findViewById(R.id.lv_manual_services_base_list);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.manual_service_layout, container, false);
    }

    /**
     * Sets the settings associated to the module
     */
    private void setModuleSettings() {
        // settingsSet makes this a one-time step: keys come from size(), so a second run would
        // append three more rows instead of replacing them.
        if (!settingsSet) {
            setSettings();
            setUiComponents(serviceSettings);
            settingsSet = true;
        }
    }

    /**
     * Sets a list adapter to the ListView and then attaches it to the respective fragment.
     *
     * @param appSettings All application settings in form of a sparse array.
     */
    private void setUiComponents(final SparseArray<Setting> appSettings) {
        // The adapter is built from the serviceSettings field; the one call here passes that same
        // array as appSettings.
        mAdapter = new SettingsListAdapter(getActivity(), serviceSettings, ListView.LayoutParams.WRAP_CONTENT);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        // Routes row taps to onItemClick, which dispatches to the tapped Setting's action.
        mListView.setOnItemClickListener(this);
    }

    /**
     * Creates a Setting corresponding to management services option.
     */
    private void setSettings() {
        if ("setting_email_logs" != null) {
            // Email-logs entry: its action collects log files, zips them, and opens an email with
            // the result attached.
            Setting mExtractLogsItem = new Setting(getString(R.string.setting_email_logs_hint),
                    null, null, -1, -1,
                    0, Values.SETTINGS_PRIORITY_MESSAGES,
                    "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", new SparseArray<Setting>(),
                    new ISettingAction() {
                        @Override
                        public boolean onStateChanged(final FragmentActivity activity,
                                final BaseAdapter adapter,
                                final Object data) {
                            // The dialog is shown on the UI thread before the worker starts, and
                            // the worker dismisses it at the end.
                            final ProgressDialog progressDialog = ProgressDialog.show(activity,
                                    activity.getString(R.string.setting_email_logs_title),
                                    activity.getString(R.string.setting_external_compressing_logs));

                            // Copying and zipping happen off the UI thread so the dialog can stay
                            // visible while they run.
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    String emailSubject = Utils.getLogsEmailSubject(activity);
                                    String emailBody = Utils.getPhoneHardwareDescription(activity);
                                    ArrayList<Uri> arrayUris = new ArrayList<>();
                                    ArrayList<String> filesToCompress = new ArrayList<>();
                                    // getSdCardLogsFolder empties and recreates the target folder,
                                    // so each run starts from an empty folder; if creating it
                                    // fails, the storage root is returned instead.
                                    String sdcard = getSdCardLogsFolder();
                                    String logsdir = activity.getFilesDir().getAbsolutePath() + "/logs/";
                                    try {
                                        // A file is attached only when its copy succeeds, so a
                                        // missing rotated log (comlib.log.1) simply adds nothing.
                                        if (Utils.copyFile(logsdir + "comlib.log", sdcard + "/comlib.log")) {
                                            arrayUris.add(Uri.fromFile(new File(sdcard + "/comlib.log")));
                                            filesToCompress.add(sdcard + "/comlib.log");
                                        }
                                        if (Utils.copyFile(logsdir + "comlib.log.1", sdcard + "/comlib.log.1")) {
                                            arrayUris.add(Uri.fromFile(new File(sdcard
                                                    + "/comlib.log.1")));
                                            filesToCompress.add(sdcard + "/comlib.log.1");
                                        }

                                        //Add all Core dumps.
                                        String[] coredumps = Utils.listFiles(logsdir, "dmp");
                                        // Core dumps are found by the "dmp" filter in the internal
                                        // logs directory and copied one by one; each is attached
                                        // only if its copy succeeded.
                                        for (String file : coredumps) {
                                            String filepath = sdcard + "/" + file;
                                            if (Utils.copyFile(logsdir + file, filepath)) {
                                                arrayUris.add(Uri.fromFile(new File(filepath)));
                                                filesToCompress.add(filepath);
                                            }
                                        }

                                        //Add all pcap logs
                                        String[] pcapsLogs = Utils.listFiles(Environment
                                                .getExternalStorageDirectory().getAbsolutePath(), PCAPS_FILE_EXTENSION);
                                        // Capture files are not copied; they are attached and
                                        // zipped from the storage root where startPcapCapture
                                        // writes them.
                                        for (String log : pcapsLogs) {
                                            String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                                    + File.separator+log;
                                            arrayUris.add(Uri.fromFile(new File(filepath)));
                                            filesToCompress.add(filepath);
                                        }

                                        // With an empty list, toArray(new String[1]) returns the
                                        // given one-element array with its only slot set to null;
                                        // with n files it returns a new n-element array.
                                        String zipFilePath = sdcard + File.separator + LOGS_ZIP_FILENAME;
                                        if (Utils.zipFiles(zipFilePath, filesToCompress.toArray(new String[1]))) {
                                            // When zipping succeeds, the single archive replaces
                                            // all separate attachments; when it fails, the copied
                                            // files stay attached one by one.
                                            arrayUris.clear();
                                            arrayUris.add(Uri.fromFile(new File(zipFilePath)));
                                        }
                                    } catch (NullPointerException e) {
                                        ReportManagerAPI.log(
                                                ReportManagerAPI.LogLevel.LL_DEBUG,
                                                TAG,
                                                "Impossible copy " + "comlib logs"
                                                        + e.toString());
                                    }

                                    // The body is the hardware description followed by a fixed
                                    // instruction line from resources.
                                    emailBody += "\n" + activity.getString(R.string.setting_email_logs_body);

                                    // The email chooser opens only when at least one file was
                                    // attached; otherwise the worker just closes the dialog.
                                    if (arrayUris.size() > 0) {
                                        Intent i = IntentCreator.openEmailSenderWithAttachments(
                                                activity, new String[] { "logs@support.example",
                                                        "team@support.example" },
                                                emailSubject, emailBody, arrayUris);
                                        activity.startActivity(i);
                                    }

                                    // The dismiss is posted to the UI thread because dialogs are
                                    // view objects; it runs whether or not an email was opened.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    });

                                }
                            });
                            t.start();

                            // onItemClick ignores this return value.
                            return true;
                        }
                    }, true, "");
            serviceSettings.put(serviceSettings.size(), mExtractLogsItem);

            // Capture entry: its title is the start or stop text chosen from pcapsTraces in
            // onActivityCreated.
            Setting mPcapTracesItem  = new Setting(pcapTracesSettingTitle,
                    null, null, -1, -1,
                    0, Values.SETTINGS_PRIORITY_MESSAGES,
                    "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", new SparseArray<Setting>(),
                    new ISettingAction() {
                        @Override
                        public boolean onStateChanged(final FragmentActivity activity,
                                final BaseAdapter adapter,
                                final Object data) {
                            // In state 0, a capture starts right away if no old capture files
                            // exist; otherwise a dialog asks whether to delete them, and either
                            // button then starts the capture. State 1 stops the capture. Any other
                            // value only toggles.
                            switch (pcapsTraces) {
                                case 0:
                                    if (pcapTrancesInFileSystem()) {
                                        showPcapDialog();
                                    } else {
                                        startPcapCapture();
                                    }
                                    break;
                                case 1:
                                    ServiceManagerAPI.stopPCAPCapture();
                                    break;
                            }

                            // The state flips right after this tap, even in the dialog path where
                            // the capture begins only when a button is pressed.
                            togglePcapTracesState();
                            // Saved so that the next onActivityCreated shows the matching start or
                            // stop title.
                            Preferences.putInt(mActivity, "pcaps_traces_key", pcapsTraces);

                            // A host activity that implements OnServicesDataChanged is told after
                            // every toggle.
                            if (getActivity() instanceof OnServicesDataChanged) {
                                ((OnServicesDataChanged) getActivity()).OnDataChange();
                            }
                            // A registered listener is notified too, unless it is the host activity.
                            if (onServicesDataChange != null && onServicesDataChange != getActivity()) {
                                onServicesDataChange.OnDataChange();
                            }
                            // Returns false, unlike the two other actions; onItemClick does not
                            // use the value.
                            return false;
                        }
                    }, true, "");
            serviceSettings.put(serviceSettings.size(), mPcapTracesItem);

            // App-info entry: it gathers logs, dumps, databases and captures into one folder. It
            // passes null where the other entries pass an empty SparseArray.
            Setting mDatabasesItem = new Setting(
                    getString(R.string.setting_external_extract_application_info),
                    null,
                    null, -1,
                    -1, 0,
                    Values.SETTINGS_PRIORITY_MESSAGES, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", null,
                    new ISettingAction() {
                        @Override
                        public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object data) {
                            final ProgressDialog progDialog = ProgressDialog.show(activity, "",
                                    activity.getString(
                                            R.string.setting_external_extracting_application_info));
                            progDialog.show();

                            // A named thread, so the extraction work can be identified among
                            // running threads.
                            Thread t = new Thread("ThreadAppInfo") {
                                public void run() {
                                    // Every step below writes into this freshly emptied folder, so
                                    // each extraction replaces the previous one.
                                    String sdcard = getSdCardLogsFolder();

                                    //Copy comlibs logs from app memory to sdcard
                                    copyComlibLogsToSDCard(activity, sdcard);

                                    //Searching a copying all core dumps to sdcard
                                    copyDmpsToSDCard(activity, sdcard);

                                    //Searching a copying all databases to sdcard
                                    copyDataBasesToSDCard(activity, sdcard);

                                    //Searching a copying all pcaps to sdcard
                                    movePcapToFolder(sdcard);

                                    // After all four steps finish, the dialog is dismissed and a
                                    // toast names the folder as "sdcard/" plus the configured
                                    // "pcaps_folder" value.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            progDialog.dismiss();

                                            Toast.makeText(activity, String.format(activity
                                                            .getString(
                                                                    R.string.setting_external_info_extracted),
                                                    "sdcard/" + ModuleManager
                                                            .getStringArgumentByName(
                                                                    "Configurations",
                                                                    "pcaps_folder")),
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }

                                    });
                                }
                            };
                            t.start();

                            return true;
                        }
                    }, true, "");
            serviceSettings.put(serviceSettings.size(), mDatabasesItem);

        }
    }

    /**
     * Gets the email subject.
     *
     * @return The email subject.
     */
    private String getEmailSubject(Activity activity) {
        // Produces "name vversion - Logs"; for example, name "App" and version "2.1" give "App
        // v2.1 - Logs".
        final String appName = activity.getString(R.string.app_name);
        final String appVersion = activity.getString(R.string.app_name_version);

        return appName + " v" + appVersion + " - Logs";
    }

    /**
     * Builds labelled lines describing the device: board, bootloader, brand, supported ABIs,
     * device, display build, screen width, height and density, hardware, build ID, manufacturer,
     * model and serial. A device ID line is added when the telephony service is available.
     */
    private String getEmailBody(Activity activity) {
        final TelephonyManager mngr = (TelephonyManager) activity.getSystemService(
                Context.TELEPHONY_SERVICE);

        // These remain -1 in the text if they are not filled from display metrics below.
        int height = -1;
        int width = -1;
        int densityDpi = -1;
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        if (displaymetrics != null) {
            // Fills the metrics from the default display of the given activity's window.
            activity.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displaymetrics);
            height = displaymetrics.heightPixels;
            width = displaymetrics.widthPixels;
            densityDpi = displaymetrics.densityDpi;
        }

        // Labels are read through getActivity(), so the fragment must be attached when this runs.
        String emailBody = getActivity().getString(R.string.setting_external_board) + ": "
                + Build.BOARD + "\n" + getActivity().getString(
                R.string.setting_external_bootloader) + ": " + Build.BOOTLOADER + "\n" + getActivity()
                .getString(R.string.setting_external_brand) + ": " + Build.BRAND
                + "\n"

                + Utils.getSupportedAbisString(getActivity())

                + getActivity().getString(R.string.setting_external_device) + ": "
                + Build.DEVICE + "\n" + getActivity().getString(
                R.string.setting_external_display) + ": " + Build.DISPLAY + "\n" + getActivity()
                .getString(R.string.setting_external_display_width) + ": " + width + "\n"
                + getActivity().getString(R.string.setting_external_display_height) + ": "
                + height + "\n" + getActivity().getString(
                R.string.setting_external_display_density) + ": " + densityDpi + "\n"
                + getActivity().getString(R.string.setting_external_hardware) + ": "
                + Build.HARDWARE + "\n" + getActivity().getString(R.string.setting_external_id)
                + ": " + Build.ID + "\n" + getActivity().getString(
                R.string.setting_external_manufacter) + ": " + Build.MANUFACTURER + "\n"
                + getActivity().getString(R.string.setting_external_model) + ": "
                + Build.MODEL + "\n" + getActivity().getString(R.string.setting_external_serial)
                + ": " + Build.SERIAL;

        // The device ID line is appended only when the telephony service was returned.
        if (mngr != null) {
            emailBody += "\n "
                    + getActivity().getString(R.string.setting_external_imei)
                    + ": "
                    + mngr.getDeviceId();
        }

        return emailBody;
    }


    /**
     * Only 0 and 1 set a title; any other value leaves pcapTracesSettingTitle as it was, which is
     * null on first use.
     */
    private void setPcapTracesSettingsTitle(Activity activity) {
        switch (pcapsTraces) {
            case 0:
                pcapTracesSettingTitle = activity.getString(
                        R.string.setting_external_start_pcap_traces);
                break;
            case 1:
                pcapTracesSettingTitle = activity.getString(
                        R.string.setting_external_stop_pcap_traces);
                break;
        }
    }

    /**
     * Any value other than 1 becomes 1, so 0 becomes 1 and 1 becomes 0.
     */
    private void togglePcapTracesState() {
        if (pcapsTraces == 1) {
            pcapsTraces = 0;
        } else {
            pcapsTraces = 1;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
        if (mAdapter != null) {
            // The position indexes the adapter, whose items are the Setting objects from
            // serviceSettings in key order.
            ISettingAction action = ((Setting) mAdapter.getItem(pos)).getAction();
            if (action != null && getActivity() != null && adapterView != null) {
                // Passes Boolean true as data; none of the actions built in setSettings read it.
                action.onStateChanged(getActivity(), (BaseAdapter) adapterView.getAdapter(), true);
            }
        }
    }

    /**
     * Callback fired after the capture state is toggled.
     */
    public interface OnServicesDataChanged {
        void OnDataChange();
    }

    /**
     * Set through setOnServicesDataChange; when it is null, only a host activity that implements
     * the interface is notified.
     */
    private OnServicesDataChanged onServicesDataChange;

    public void setOnServicesDataChange(OnServicesDataChanged callback) {
        onServicesDataChange = callback;
    }

    /**
     * True when the storage root holds at least one capture file; a null listing counts as none.
     */
    private boolean pcapTrancesInFileSystem() {
        String[] pcapsLogs = Utils.listFiles(Environment.getExternalStorageDirectory().getAbsolutePath(), PCAPS_FILE_EXTENSION);
        return pcapsLogs != null && pcapsLogs.length > 0;
    }

    /**
     * Asks whether to delete old captures before a new one starts. Yes deletes and then starts; No
     * starts without deleting.
     */
    private void showPcapDialog() {
        DialogParams params = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Delete pcaps")
                .title(getActivity().getString(R.string.dialog_title_delete_pcap))
                .message(getActivity().getString(R.string.dialog_title_body_pcap))
                .viewType(DialogParams.ViewType.NONE)
                .persistent(true)
                .addButton(getString(R.string.dialog_yes),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                dialog.dismiss();

                                // The list is read again at selection time, so it reflects the
                                // files present when the button is pressed.
                                String[] pcapsLogs = Utils.listFiles(Environment
                                                .getExternalStorageDirectory().getAbsolutePath(),
                                        PCAPS_FILE_EXTENSION);
                                for (String log : pcapsLogs) {
                                    String filepath = Environment
                                            .getExternalStorageDirectory()
                                            .getAbsolutePath() + File.separator + log;
                                    File f = new File(filepath);
                                    // A failed delete is logged, and the loop goes on to the
                                    // remaining files.
                                    boolean deleted = f.delete();
                                    if (!deleted) {
                                        ReportManagerAPI
                                                .log(ReportManagerAPI.LogLevel.LL_ERROR,
                                                        TAG,
                                                        "Error deleting " + filepath);
                                    }
                                }

                                // The new capture starts after the deletions, so its own file is
                                // not removed by this loop.
                                startPcapCapture();
                            }
                        })
                .addButton(getString(R.string.dialog_no),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                dialog.dismiss();
                                startPcapCapture();
                            }
                        })
                .build();
        CustomButtonDialog mPcapDialog = new CustomButtonDialog(params);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Shown through the activity's support fragment manager under the tag "pcap_dialog".
        mPcapDialog.show(fm, "pcap_dialog");

    }

    private void startPcapCapture() {
        File pcapsLogs = Environment.getExternalStorageDirectory();

        // The timestamp makes each name distinct per millisecond; for example, 12345 gives
        // "<root>/pcaps_12345.pcap".
        String pcapLog = pcapsLogs.getAbsolutePath() + File.separator +
                "pcaps_" + System.currentTimeMillis() + PCAPS_FILE_EXTENSION;

        ServiceManagerAPI.startPCAPCapture(pcapLog);
    }

    /**
     * Copies databases in two passes: first every database the context reports, by its resolved
     * path; then the .db, .db-shm and .db-wal files found under filesDir/databases. Each result is
     * logged at debug level. Any exception stops the remaining copies and is logged as an error.
     */
    private void copyDataBasesToSDCard(Context mContext, String sdcard) {
        try {
            String[] databaseNames = mContext.databaseList();
            for (String dataBaseName : databaseNames) {
                String dbSource = mContext.getDatabasePath(dataBaseName).getAbsolutePath();
                boolean copyResult = Utils.copyDataBaseToPath(dbSource, sdcard, dataBaseName);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "database copyresult: "+copyResult);
            }

            File databaseFilesFolder = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "databases");
            if (databaseFilesFolder.exists()) {
                String[] databases = Utils.listFiles(databaseFilesFolder.getAbsolutePath(), "db");

                for (String dbFilesSrc : databases) {
                    boolean copyResult = Utils.copyDataBaseToPath(databaseFilesFolder.getAbsolutePath()
                            + File.separator + dbFilesSrc, sdcard, dbFilesSrc);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "database copyresult: "+copyResult);
                }

                // The shm and wal files are SQLite's shared-memory and write-ahead-log companions,
                // copied so the database copies include recent uncommitted pages.
                databases = Utils.listFiles(databaseFilesFolder.getAbsolutePath(), "db-shm");

                for (String dbFilesSrc : databases) {
                    boolean copyResult = Utils.copyDataBaseToPath(databaseFilesFolder.getAbsolutePath()
                            + File.separator + dbFilesSrc, sdcard, dbFilesSrc);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "database copyresult: "+copyResult);
                }

                databases = Utils.listFiles(databaseFilesFolder.getAbsolutePath(), "db-wal");

                for (String dbFilesSrc : databases) {
                    boolean copyResult = Utils.copyDataBaseToPath(databaseFilesFolder.getAbsolutePath()
                            + File.separator + dbFilesSrc, sdcard, dbFilesSrc);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "database copyresult: "+copyResult);
                }
            }
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error copying databases to sdcard: " + e
                    .toString());
        }
    }

    /**
     * Does nothing for a null context. Copy results are not checked, and an exception stops the
     * loop and is logged.
     */
    private void copyDmpsToSDCard(Context mContext, String sdcard) {
        if (mContext != null) {
            try {
                String logsdir = mContext.getFilesDir().getAbsolutePath() + "/logs/";

                String[] coredumps = Utils.listFiles(logsdir, "dmp");
                for (String file : coredumps) {
                    String filepath = sdcard + "/" + file;
                    Utils.copyFile(logsdir + file, filepath);
                }
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                        TAG, "Error copying dmps logs to sdcard: " + e.toString());
            }
        }
    }

    private void copyComlibLogsToSDCard(Context mContext, String sdcard) {
        try {
            String logsdir = mContext.getFilesDir().getAbsolutePath() + "/logs/";
            // Both logs sit in one try, so an exception on the first copy skips the second.
            Utils.copyFile(logsdir + "comlib.log", sdcard + "/comlib.log");
            Utils.copyFile(logsdir + "comlib.log.1", sdcard + "/comlib.log.1");
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                    TAG, "Error copying comlib logs to sdcard: " + e.toString());
        }
    }

    /**
     * Moves capture files from the storage root into the target folder instead of copying them, so
     * afterwards pcapTrancesInFileSystem finds none. renameTo's result is ignored, so a file that
     * cannot be renamed stays in the root.
     */
    private void movePcapToFolder(String sdcard) {
        String[] pcapsLogs = Utils.listFiles(Environment
                .getExternalStorageDirectory().getAbsolutePath(), ".pcap");

        for (String log : pcapsLogs) {
            String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + log;

            File sdCardFolder = new File(sdcard + File.separator + log);
            File file = new File(filepath);

            file.renameTo(sdCardFolder);
        }
    }

    /**
     * Returns the storage root plus the configured "pcaps_folder" name. An existing folder is
     * emptied one level deep and deleted, then created again. If creation fails, the storage root
     * itself is returned, so callers write there.
     */
    private String getSdCardLogsFolder(){
        String folder = Environment.getExternalStorageDirectory().getPath() + File.separator
                + ModuleManager.getStringArgumentByName(
                "Configurations",
                "pcaps_folder");

        //Delete folder directory if already exists
        File dir = new File(folder);
        if(dir.exists() && dir.isDirectory()){
            String[] children = dir.list();
            for (String aChildren : children) {
                // Only direct children are removed; File.delete fails on a non-empty subdirectory,
                // which is then logged.
                boolean deleted = new File(dir, aChildren).delete();
                if (!deleted) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                            TAG, "Error deleting " + dir + aChildren);
                }
            }

            // If any child was left behind, this delete fails, the folder still exists, creation
            // is skipped, and the old folder with its leftovers is reused.
            boolean deleted = dir.delete();
            if(!deleted){
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                        TAG, "Error deleting logs folder");
            }
        }

        //Create folder directory
        if(!dir.exists()){
            // mkdir creates only the last path part, so the configured folder name must be a
            // single level under the storage root.
            if(!dir.mkdir()){
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                        TAG, "Error creating sdcard folder to logs");
                folder = Environment.getExternalStorageDirectory().getPath();
            }
        }

        return folder;
    }


}
