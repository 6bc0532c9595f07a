/*
 * Runs a watch screen that records up to one minute of 16 kHz mono 16-bit microphone audio and
 * sends it to connected nodes through the Wearable message API. A record tap starts a countdown
 * and a background thread that streams raw PCM to a temp file. When recording stops, the thread
 * wraps the PCM in a WAV file and reveals the send button. A send tap uploads the WAV in numbered
 * chunks, deletes it and shows a confirmation screen. In parallel, once the client connects, the
 * screen asks the nodes for a profile image and shows any bitmap that arrives as a data item on
 * "/image".
 */
package com.ixvoza.messaging;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WatchViewStub;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Wearable;
import com.ixvoza.messaging.utils.PermissionUtils;
import com.ixvoza.messaging.utils.ReportManagerAPI;
import com.ixvoza.messaging.utils.Utils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {

    private static final String TAG = "MainActivity";

    /**
     * Wait limit in milliseconds for the blocking reconnect in loadBitmapFromAsset.
     */
    private static final int TIMEOUT_MS = 5000;

    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * Volatile because the recording thread polls it while the UI thread clears it in
     * stopRecording.
     */
    private volatile boolean isRecording = false;
    /**
     * Samples read per loop (1024); with two bytes per 16-bit sample, each read yields 2048 bytes,
     * which is also the AudioRecord buffer size.
     */
    int BufferElements2Rec = 1024;
    int BytesPerElement = 2;

    private CircledImageView mStopButton;
    private CircledImageView mSendButton;
    private CircledImageView mRecButton;
    private View mRecLayer;
    private RelativeLayout mMask;

    private TextView mTextMessage;
    private ImageView mProfileImage;

    private GoogleApiClient mGoogleApiClient;
    private CountDownTimer mTimer;
    private String mBasePath;
    /**
     * Set once the confirmation screen is launched, so the next onResume closes this activity.
     */
    private boolean mConfirmationShown;
    /**
     * True when the launching intent asked to start recording as soon as the layout is inflated.
     */
    private boolean mStartRecording;
    /**
     * True once the user tapped send; onDestroy then leaves the WAV for the upload task, which
     * deletes it itself.
     */
    private boolean mSendAudio;
    /**
     * The finished WAV waiting to be sent; null until a recording has been converted.
     */
    private File mWavFile;

    private View mActionsWrapper;
    private String mUsername;
    private ReportManagerAPI mReport;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The username is later put into every profile-image request and every audio chunk path.
        if (getIntent().hasExtra("com.ixvoza.messaging.intent.extra.USERNAME"))
            mUsername = getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.USERNAME");

        if (getIntent().hasExtra("com.ixvoza.messaging.intent.extra.START_RECORDING"))
            mStartRecording = true;

        // NotificationUpdateService is started on each creation.
        startService(new Intent(this, NotificationUpdateService.class));

        //GoogleApiClient
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Built before initStorage because initStorage logs through mReport.
        mReport = new ReportManagerAPI(mGoogleApiClient);
        initStorage();

        mGoogleApiClient.connect();

        // The round or square layout inflates asynchronously, so all view fields stay null until
        // this callback runs; code elsewhere that touches views must run after it.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mStopButton = (CircledImageView) stub.findViewById(R.id.action_stop);
                mSendButton = (CircledImageView) stub.findViewById(R.id.action_send);
                mRecButton = (CircledImageView) stub.findViewById(R.id.action_record);
                mRecLayer = stub.findViewById(R.id.record_layer);
                mActionsWrapper = stub.findViewById(R.id.rl_actions_wrapper);
                mTextMessage = (TextView) stub.findViewById(R.id.tv_text);
                mProfileImage = (ImageView) stub.findViewById(R.id.iv_profile_image);
                mMask = (RelativeLayout) stub.findViewById(R.id.rl_mask);
                // Idle state: only the record controls are visible; stop, send and the image mask
                // are hidden.
                mActionsWrapper.setVisibility(View.VISIBLE);
                mRecButton.setVisibility(View.VISIBLE);
                mRecLayer.setVisibility(View.VISIBLE);
                mStopButton.setVisibility(View.GONE);
                mSendButton.setVisibility(View.GONE);
                mMask.setVisibility(View.GONE);
                mTextMessage.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.black));

                mStopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performStopButtonClick();
                    }
                });

                mSendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendFileToDevice();
                    }
                });

                mRecButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performRecordButtonClick();
                    }
                });

                // Shows the full "01:00" before any recording starts.
                updateTimerText(60000);

                // An auto-start request is honoured only here, once the buttons exist.
                if (mStartRecording)
                    performRecordButtonClick();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from the confirmation screen ends this activity instead of showing the
        // recorder again.
        if (mConfirmationShown)
            finish();

        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient != null) {
            // Stops data events before disconnecting, so no callback reaches a destroyed activity.
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }

        if (mReport != null)
            mReport.destroy();

        // An unsent recording is removed here; a sent one is deleted by SendFileToDeviceTask after
        // upload.
        if (!mSendAudio && mWavFile != null && mWavFile.exists()) {
            if (!mWavFile.delete())
                mReport.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "onDestroy | Error deleting wave file");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Once both permissions are granted, storage is set up and recording starts at once, so
        // the user does not have to tap again.
        if (PermissionUtils.hasStoragePermission(MainActivity.this) &&
                PermissionUtils.hasMicroPermission(MainActivity.this)) {
            initStorage();
            performRecordButtonClick();
        }

        checkPermissions();
    }

    private void checkPermissions() {
        // Acts only while idle and after inflation; a running recording keeps its timer text and
        // buttons untouched.
        if (recorder == null && mTextMessage != null) {
            // If either permission was denied with no further prompt, the action buttons are
            // hidden and the text explains which one is missing; the storage check takes
            // precedence.
            if (PermissionUtils.isStoragePermissionExplicitlyDisabled(this)) {
                mActionsWrapper.setVisibility(View.GONE);
                mTextMessage.setText(R.string.permission_denied_storage);
            } else if (PermissionUtils.isMicroPermissionExplicitlyDisabled(this)) {
                mActionsWrapper.setVisibility(View.GONE);
                mTextMessage.setText(R.string.permission_denied_microphone);
            } else {
                mActionsWrapper.setVisibility(View.VISIBLE);
                updateTimerText(60000);
            }
        }
    }

    /**
     * Without both permissions this only triggers the system request; the result comes back
     * through onRequestPermissionsResult.
     */
    private void performRecordButtonClick() {
        if (PermissionUtils.hasStoragePermission(MainActivity.this) &&
                PermissionUtils.hasMicroPermission(MainActivity.this)) {

            // Keeps the screen on so the recording is not cut short by the display sleeping.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Ticks every second to update the text and stops the recording when the 60-second cap
            // is reached.
            mTimer = new CountDownTimer(60000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    updateTimerText(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    stopRecording();
                }
            }.start();

            // Swaps record for stop so only one action is offered while recording.
            startRecording();
            mStopButton.setVisibility(View.VISIBLE);
            mRecButton.setVisibility(View.GONE);
            mRecLayer.setVisibility(View.GONE);
        } else
            PermissionUtils.requestPermissions(MainActivity.this);
    }

    private void performStopButtonClick() {
        // The timer is cancelled first so it cannot call stopRecording again later; stopRecording
        // also ignores a second call because recorder is already null.
        mTimer.cancel();
        stopRecording();
    }

    /**
     * Renders the minutes and seconds left over from whole hours and minutes as "MM:SS"; for
     * example 45500 ms gives 0 minutes and 45 seconds, shown as "00:45", and 60000 ms gives
     * "01:00".
     */
    private void updateTimerText(long millis) {
        String ms =
                String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millis) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                        TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                );

        mTextMessage.setText(ms);
    }

    private void initStorage() {
        // Runs at most once per activity: the empty-path check skips it after mBasePath is set,
        // and it waits until storage permission exists.
        if (PermissionUtils.hasStoragePermission(MainActivity.this) && TextUtils.isEmpty(mBasePath)) {
            // All temp PCM and WAV files live in a "Message+" folder at the root of external
            // storage.
            mBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + "Message+";

            final File mTargetDir = new File(mBasePath);
            if (!mTargetDir.exists()) {
                if (mTargetDir.mkdirs())
                    mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Message+ directory created");
                else
                    mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Message+ directory not created");
            }
        }
    }

    private void startRecording() {
        // 16000 Hz, mono, 16-bit PCM; the WAV header in copyWaveFile has to use these same values.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, BufferElements2Rec * BytesPerElement);

        recorder.startRecording();
        isRecording = true;
        // The thread drives the whole pipeline: blocking reads until stopped, then conversion to
        // WAV, then handing the file to the UI.
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both files share one timestamp, so a temp PCM and its WAV can be matched by
                // name.
                String uniqueTime = "" + System.currentTimeMillis();
                final String tempFileName = "temp_" + uniqueTime + ".pcm";
                String waveFileName = "audio_" + uniqueTime + ".wav";

                File pcmFile = new File(new File(mBasePath), tempFileName);
                File wavFile = new File(new File(mBasePath), waveFileName);

                // Each step runs only if the previous one succeeded; any failure is logged and the
                // send button never appears.
                if (writeAudioDataToFile(pcmFile))
                    if (copyWaveFile(pcmFile.getAbsolutePath(), wavFile.getAbsolutePath()))
                        sendFileToDevice(wavFile);
                    else
                        mReport.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error converting PCM to WAV");
                else
                    mReport.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error recording audio");
            }
        }, "AudioRecorder Thread");
        recordingThread.start();
    }

    /**
     * Synchronized with the read block in writeAudioDataToFile, so the recorder is never stopped
     * or released in the middle of a read.
     */
    private synchronized void stopRecording() {
        // stops the recording activity
        if (null != recorder) {
            // Cleared before release, so a reader that takes the lock next sees false and leaves
            // the loop without touching the nulled recorder.
            isRecording = false;
            recorder.stop();
            recorder.release();
            recorder = null;
            recordingThread = null;
        }
    }

    /**
     * Returns true only if the whole capture was written and the stream closed; an open or write
     * failure returns false.
     */
    private boolean writeAudioDataToFile(File pcm) {
        boolean success = false;

        short sData[] = new short[BufferElements2Rec];

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(pcm);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return success;
        }
        mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Recording audio");
        while (isRecording) {
            // gets the voice output from microphone to byte format
            synchronized (this) {
                // Checked again under the lock because stopRecording may have run between the loop
                // test and acquiring the lock.
                if (!isRecording)
                    break;
                recorder.read(sData, 0, BufferElements2Rec);
            }
            try {
                // writes the data to file from buffer
                // stores the voice buffer
                byte bData[] = Utils.short2byte(sData);
                // Writes the full 2048 bytes of each buffer; at 16000 samples per second a
                // one-minute cap produces about 1,920,000 bytes.
                os.write(bData, 0, BufferElements2Rec * BytesPerElement);

            } catch (IOException e) {
                e.printStackTrace();
                closeQuietly(os);
                return success;
            }
        }
        try {
            os.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Called from the recording thread, so the view swap from stop to send is posted to the UI
     * thread.
     */
    private void sendFileToDevice(File file) {
        mWavFile = file;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSendButton.setVisibility(View.VISIBLE);
                mStopButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Marks the file as sent so onDestroy does not delete it while the task is still reading it.
     */
    private void sendFileToDevice() {
        mSendAudio = true;
        new SendFileToDeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean copyWaveFile(String inFilename, String outFilename) {
        FileInputStream in = null;
        FileOutputStream out = null;
        long totalAudioLen;
        long totalDataLen;
        // Byte rate is 16000 samples/s × 1 channel × 2 bytes = 32000, matching the recorder
        // settings.
        long longSampleRate = 16000L;
        int channels = 1;
        long byteRate = 32000;
        boolean success;

        // This size only sets the copy chunk length; the audio bytes are copied unchanged.
        int bufferSize = AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

        byte[] data = new byte[bufferSize];
        try {
            in = new FileInputStream(inFilename);
            out = new FileOutputStream(outFilename);
            // The PCM file is complete here, so its size is the final data length; the RIFF size
            // adds the 36 header bytes that follow it, e.g. 1,920,000 becomes 1,920,036.
            totalAudioLen = in.getChannel().size();
            totalDataLen = totalAudioLen + 36L;
            // The header goes first, then the raw samples are appended behind it.
            Utils.writeWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);

            int read;
            while ((read = in.read(data)) != -1)
                out.write(data, 0, read);

            in.close();
            out.close();

            // The temp PCM is deleted only after a successful copy; on failure it is left on disk.
            File deletePcm = new File(inFilename);
            if (!deletePcm.delete())
                mReport.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error deleting temp file");

            success = true;
        } catch (FileNotFoundException e) {
            mReport.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error copyWaveFile FileNotFoundException");
            closeQuietly(in);
            closeQuietly(out);
            success = false;
        } catch (IOException e) {
            mReport.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error copyWaveFile IOException");
            closeQuietly(in);
            closeQuietly(out);
            success = false;
        }

        return success;
    }

    /**
     * Null-tolerant close that swallows the close error, for cleanup paths that already report a
     * failure.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Blocks on both the reconnect and the asset read, so it is called only from UpdateAssetTask's
     * background thread; it returns null on a null asset, a failed connection or a missing stream.
     */
    private Bitmap loadBitmapFromAsset(Asset asset) {
        if (asset == null) {
            mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Asset must be non-null");
            return null;
        }
        ConnectionResult result =
                mGoogleApiClient.blockingConnect(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }
        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                mGoogleApiClient, asset).await().getInputStream();

        if (assetInputStream != null) {
            // decode the stream into a bitmap
            return BitmapFactory.decodeStream(assetInputStream);
        } else {
            mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Requested an unknown Asset.");
            return null;
        }
    }

    /**
     * Runs on its own thread because each await blocks until the message is delivered or fails.
     */
    private void sendProfileImageRequest() {
        new Thread( new Runnable() {
            @Override
            public void run() {
                Collection<String> nodes = Utils.getNodes(mGoogleApiClient);
                // Sends the username as the message body on "MESSAGE_SEND_PROFILE_IMAGE" to each
                // node, logging each result on its own.
                for (String node : nodes) {
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(
                            mGoogleApiClient, node, "MESSAGE_SEND_PROFILE_IMAGE",
                            mUsername.getBytes()).await();

                    if (!result.getStatus().isSuccess())
                        mReport.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG,
                                "ERROR: failed to send sendProfileImageRequest: " + result.getStatus());
                    else
                        mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendProfileImageRequest sent");
                }
            }
        }).start();
    }

    /********** GoogleApiClient.ConnectionCallbacks **********/
    @Override
    public void onConnected(Bundle bundle) {
        mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onConnected");
        // The data listener is registered only after connecting, and the profile request follows,
        // so the reply can arrive through onDataChanged.
        Wearable.DataApi.addListener(mGoogleApiClient, this);

        sendProfileImageRequest();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onConnectionSuspended " + cause);
    }

    /********** GoogleApiClient.OnConnectionFailedListener **********/
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onConnectionFailed");
    }

    /********** DataApi.DataListener **********/
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onDataChanged");
        for (DataEvent event : dataEvents) {
            mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onDataChanged path = " +
                    event.getDataItem().getUri().getPath() + " | eventType = " + event.getType());
            // Only changed items on path "/image" are handled; other paths and deletions are just
            // logged.
            if (event.getType() == DataEvent.TYPE_CHANGED &&
                    event.getDataItem().getUri().getPath().equals("/image")) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                Asset profileAsset = dataMapItem.getDataMap().getAsset("profileImage");
                // Each matching event starts its own decode task; the "profileImage" asset may be
                // null, which loadBitmapFromAsset handles.
                new UpdateAssetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileAsset);
            }
        }
    }

    /**
     * Uploads mWavFile to each connected node and then deletes it; the confirmation screen follows
     * in onPostExecute.
     */
    private class SendFileToDeviceTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The whole WAV is read into memory in one read call.
            int size = (int) mWavFile.length();
            byte[] bytes = new byte[size];

            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(mWavFile));
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                mReport.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error getting file bytes: FileNotFoundException");
                return null;
            } catch (IOException e) {
                mReport.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error getting file bytes: IOException");
                return null;
            }

            // Splits the bytes into pieces with a size argument of 100000 so each fits in one
            // message.
            List<byte[]> byteChunks = Utils.divideArray(bytes, 100000);
            int totalChunks = byteChunks.size();
            mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "WAV size: " + bytes.length +
                    " | total chunks: " + totalChunks);

            Collection<String> nodes = Utils.getNodes(mGoogleApiClient);
            // Sends every chunk to one node before moving to the next node, awaiting each send in
            // turn.
            for (String node : nodes)
                for (int i = 0; i < totalChunks; i++) {
                    // The path carries the sender, file name and 1-based position, e.g.
                    // "MESSAGE.AUDIO.FILE|<user>|audio_<time>.wav|2/3", so the receiver can
                    // reassemble the chunks.
                    String path = "MESSAGE.AUDIO.FILE" + "|" + mUsername + "|" +
                            mWavFile.getName() + "|" + (i + 1) + "/" + totalChunks;

                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(
                            mGoogleApiClient, node, path, byteChunks.get(i)).await();

                    if (!result.getStatus().isSuccess())
                        mReport.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG,
                                "ERROR: failed to send Message: " + result.getStatus());
                    else
                        mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "WAV sent to device chunk: " +
                                (i + 1) + "/" + totalChunks);
                }

            // Deleted after all nodes were tried, whether or not each send succeeded.
            if (!mWavFile.delete())
                mReport.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error deleting wave file");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Shows the platform success animation; the resulting onResume then finishes this
            // activity.
            Intent intent = new Intent(MainActivity.this, ConfirmationActivity.class);
            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                    ConfirmationActivity.SUCCESS_ANIMATION);
            startActivity(intent);

            mConfirmationShown = true;
        }
    }

    /**
     * Turns a received profile asset into a bitmap off the UI thread, then shows it behind the
     * text.
     */
    private class UpdateAssetTask  extends AsyncTask<Asset, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Asset... params) {
            Bitmap bitmap = null;
            // Exactly one asset is expected; any other count yields null and nothing is shown.
            if (params != null && params.length == 1) {
                Asset profileAsset = params[0];
                bitmap = loadBitmapFromAsset(profileAsset);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onDataChanged setBitmap");
                mProfileImage.setImageBitmap(bitmap);
                // The mask becomes visible and the timer text turns from black to white, so it
                // reads over the image.
                mMask.setVisibility(View.VISIBLE);
                mTextMessage.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
            } else
                mReport.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onDataChanged setBitmap null");
        }
    }
}
