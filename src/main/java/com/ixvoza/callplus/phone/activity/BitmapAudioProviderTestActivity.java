/*
 * Exercises CallPlusProvider by hand from a layout built in code. It stores a drawable's bytes in
 * the "picture" column of a fixed test row, updating the row if it exists and inserting it
 * otherwise. It then shows the picture back through IMAGE_URI. Next it takes the first row with a
 * non-null voice message and wires one button to play it through AUDIO_URI. It also writes that
 * blob to a file on external storage so a second button can play it from there. Viewing and
 * playback are handed to other apps through ACTION_VIEW intents.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapAudioProviderTestActivity extends BaseFragmentActivity {

    /**
     * Concatenated straight into the selection strings and also inserted as call_log_id, so every
     * lookup here finds the same test row.
     */
    private static final String FIXED_TEST_CALL_LOG_ID = "-100";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting up layout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Shoving ImageView onto the layout
        ImageView img = new ImageView(this);
        // A height of 0 with weight 1 lets the image fill all the vertical space the two buttons
        // leave.
        layout.addView(img, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Shoving a button onto the layout on which user can play the sound
        final Button playSoundFromFile = new Button(this);
        playSoundFromFile.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        playSoundFromFile.setText("Play from test file!");
        playSoundFromFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the file that onCreate writes below; the button stays disabled unless that
                // write succeeded.
                startAudioFromUri(Uri.fromFile(getTestAudioFile()));
            }
        });
        playSoundFromFile.setEnabled(false);
        layout.addView(playSoundFromFile);

        // Shoving a button onto the layout on which user can play the sound
        final Button playSoundFromDatabase = new Button(this);
        playSoundFromDatabase.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        playSoundFromDatabase.setText("Play from database");
        playSoundFromDatabase.setEnabled(false);
        layout.addView(playSoundFromDatabase);

        // Set up activity to use it as a layout
        setContentView(layout);

        // -1 means no row id is known, and the photo step runs only for ids of 0 or more.
        int callPlusId = -1;

        ContentValues values = new ContentValues();
        byte[] image;
        // getBytesFromResource returns null if reading fails, in which case "picture" is stored as
        // null.
        image = getBytesFromResource(R.drawable.c_cp_profile_pic_large);
        values.put("picture", image);

        // Try to insert row for testing
        // Finding udpated row in case of testrow already inserted
        // or query a row if nothing can be inserted/updated
        if (getContentResolver().update(CallPlusProvider.CALLPLUS_URI, values,
                "call_log_id = " + FIXED_TEST_CALL_LOG_ID, null) > 0) {
            // At least one row was updated, so the test row already exists; its _id is read back
            // with a separate query.
            callPlusId = getCallPlusId();
        } else {
            // Nothing was updated, so call_log_id is added to the same values and a new row is
            // inserted with the picture.
            values.put("call_log_id", FIXED_TEST_CALL_LOG_ID);
            if (getContentResolver().insert(CallPlusProvider.CALLPLUS_URI, values) != null) {
                callPlusId = getCallPlusId();
            } else {
                Toast.makeText(this, "Error inserting data", Toast.LENGTH_SHORT).show();
                callPlusId = -1;
            }
        }

        // Get a photo from a row
        if (callPlusId >= 0) {
            // The row id is appended as a path segment; for example, id 7 gives IMAGE_URI followed
            // by "/7".
            final Uri photoUri = Uri.withAppendedPath(CallPlusProvider.IMAGE_URI, Integer.toString(callPlusId));

            Cursor queryForImage = getContentResolver().query(photoUri, null, null, null, null);
            // An empty cursor fails moveToFirst and falls through to the "No photo found" toast.
            if (queryForImage != null && queryForImage.moveToFirst()) {
                Toast.makeText(this, "Photo found, trying to show it...", Toast.LENGTH_SHORT).show();
                // The ImageView loads the picture itself through the provider URI; the cursor only
                // confirms that a row exists.
                img.setImageURI(photoUri);

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(photoUri, "image/*");
                        startActivity(intent);
                    }
                });
            } else {
                Toast.makeText(this, "No photo found!!!", Toast.LENGTH_SHORT).show();
            }

            // Closed after both branches, whether or not a photo was found.
            DBUtils.closeCursor(queryForImage);
        }

        // Get an audio message from the table
        Cursor queryForAudio = getContentResolver().query(CallPlusProvider.CALLPLUS_URI, null,
                "unanswered_voicemessage" + " NOT NULL", null, null);
        // Only the first matching row is used; its _id is copied into a final local so the click
        // listener can capture it.
        if (queryForAudio != null && queryForAudio.moveToFirst()) {
            final int columnId = queryForAudio.getInt(queryForAudio.getColumnIndex("_id"));

            playSoundFromDatabase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAudioFromUri(Uri.withAppendedPath(CallPlusProvider.AUDIO_URI, Integer.toString(columnId)));
                }
            });
            // Enabled only when some row holds a voice message.
            playSoundFromDatabase.setEnabled(true);

            // Write this sound to a file and create an "Open with" button
            byte[] sound = queryForAudio.getBlob(queryForAudio.getColumnIndex("unanswered_voicemessage"));
            Toast.makeText(this, "Audio message is " + sound.length + " byte(s) long", Toast.LENGTH_SHORT).show();

            // Save this byte[] to a test file
            File f = getTestAudioFile();
            // A file left by an earlier run is deleted so the new file holds only this blob.
            if (f.exists()) {
                f.delete();
            }

            FileOutputStream out = null;
            try {
                f.createNewFile();
                out = new FileOutputStream(f);
                out.write(sound);
                // Enabled only after the whole blob was written without an exception.
                playSoundFromFile.setEnabled(true);
            } catch (Exception e) {
                playSoundFromFile.setEnabled(false);
            }

            // Close it in all cases
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable th) {
                    Logger.w(getClass().getName(), "Error closing out stream", th);
                }
            }
        } else {
            Toast.makeText(this, "No Audio message found", Toast.LENGTH_SHORT).show();
            playSoundFromFile.setEnabled(false);
        }

        DBUtils.closeCursor(queryForAudio);
    }

    /**
     * The writer above and the play button both use this path: a file named "testaudio" at the
     * root of external storage.
     */
    private File getTestAudioFile() {
        return new File(Environment.getExternalStorageDirectory(), "testaudio");
    }

    private void startAudioFromUri(Uri data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, "audio/*");
        startActivity(intent);
    }

    /**
     * Finds the test row's _id by call_log_id, after either the update or the insert. Returns -1
     * and shows a toast when no row matches.
     */
    private int getCallPlusId() {
        Cursor query = getContentResolver().query(CallPlusProvider.CALLPLUS_URI, null,
                "call_log_id = " + FIXED_TEST_CALL_LOG_ID, null, null);
        int callPlusId;
        if (query != null && query.moveToFirst()) {
            callPlusId = query.getInt(query.getColumnIndex("_id"));
        } else {
            callPlusId = -1;
            Toast.makeText(this, "No row found!!!", Toast.LENGTH_SHORT).show();
        }

        DBUtils.closeCursor(query);

        return callPlusId;

    }

    /**
     * A 16 KB copy buffer that is shared across calls to getBytesFromResource instead of being
     * allocated each time.
     */
    private byte[] buffer = new byte[1024 * 16];

    /**
     * Copies the raw resource into a byte array in chunks of up to 16 KB until read returns -1.
     * Returns null if an IOException occurs.
     */
    private byte[] getBytesFromResource(int resourceId) {
        byte[] b = null;
        try {
            InputStream in = getResources().openRawResource(resourceId);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int read;
            while ((read = in.read(buffer)) > 0) {
                bos.write(buffer, 0, read);
            }

            bos.flush();
            in.close();

            b = bos.toByteArray();
        } catch (IOException e) {
            Logger.w(getClass().getName(), "Cannot read resource", e);
        }

        return b;
    }

}
