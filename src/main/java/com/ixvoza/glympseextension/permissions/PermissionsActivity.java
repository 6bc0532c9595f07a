/*
 * Checks whether location, contacts and storage runtime permissions are granted and ends with
 * RESULT_OK once none are missing. onResume rebuilds the shared missingPermissions list each time
 * the screen returns, including after a visit to the app settings. It then either posts a delayed
 * system permission request or, if the extensions manager reports any missing permission as
 * permanently denied, shows a disclaimer naming those permissions with buttons for app settings
 * and "not now". onCreate must run first, since it creates the list, the labels and the
 * conjunction that the later steps read.
 */
package com.ixvoza.glympseextension.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity implements View.OnClickListener
{
    private static final String TAG = PermissionsActivity.class.getSimpleName();

    /**
     * Must stay sorted for the binary search in permissionLabel, and each index must match the
     * label at the same index in permissionLabels; this order is currently alphabetical.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private String[] permissionLabels;
    private String conjunction;
    private Handler handler = new Handler();
    private List<String> missingPermissions;

    /**
     * Maps a permission to its display label by position; a permission not in REQUIRED_PERMISSIONS
     * gives a negative index and an array exception.
     */
    private String permissionLabel(String permission)
    {
        int index = Arrays.binarySearch(REQUIRED_PERMISSIONS, permission);
        return this.permissionLabels[index];
    }

    /**
     * Colours only the permission list red: the span runs from the first occurrence of that text
     * in the formatted disclaimer to its end.
     */
    private void showDisclaimer(TextView textView)
    {
        String permissionsText = buildMissingPermissionsText();

        String disclaimer = getString(R.string.g_allow_permissions_disclaimer, permissionsText);

        int start = disclaimer.indexOf(permissionsText);
        int end = start + permissionsText.length();

        SpannableString spannableString = new SpannableString(disclaimer);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), start, end, 0);

        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Static so it can be called before launching this activity; true if at least one required
     * permission is denied.
     */
    public static boolean hasMissingPermissions(Context context)
    {
        int missing = 0;

        for (String requiredPermission : REQUIRED_PERMISSIONS)
        {
            if (ContextCompat.checkSelfPermission(context, requiredPermission) == PackageManager.PERMISSION_DENIED)
            {
                missing++;
            }
        }

        return missing != 0;
    }

    /**
     * Used when the system dialog would not appear, so the user is offered the app settings screen
     * or can decline.
     */
    private void showPermanentlyDeniedView()
    {
        findViewById(R.id.briroto_logo).setVisibility(View.VISIBLE);

        View grant = findViewById(R.id.permissions_activity_grant_button);
        grant.setOnClickListener(this);
        grant.setVisibility(View.VISIBLE);

        View notNow = findViewById(R.id.permissions_not_now);
        notNow.setVisibility(View.VISIBLE);
        notNow.setOnClickListener(this);

        TextView disclaimer = (TextView)findViewById(R.id.permissions_activity_disclaimer);
        disclaimer.setVisibility(View.VISIBLE);

        showDisclaimer(disclaimer);
    }

    /**
     * Runs right after the request is issued, reporting each still-missing permission to the
     * extensions manager.
     */
    private void notifyRequestedPermissions()
    {
        for (String missingPermission : this.missingPermissions)
        {
            ExtensionsManager.getInstance(this).onPermissionRequestedByInternalExtension(
                    getApplicationContext(), missingPermission);
        }
    }

    /**
     * Clears first so repeated calls from onResume and from results never accumulate duplicates.
     */
    private void refreshMissingPermissions()
    {
        this.missingPermissions.clear();

        for (String permission : REQUIRED_PERMISSIONS)
        {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
            {
                missingPermissions.add(permission);
            }
        }
    }

    /**
     * Joins labels with commas, using the conjunction only before the last one: one label gives
     * "A", two give "A and B", three give "A, B and C" (with the conjunction's resource text in
     * place of "and").
     */
    private String buildMissingPermissionsText()
    {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < missingPermissions.size(); ++i)
        {
            if (i != 0)
            {
                if (i == (missingPermissions.size() - 1))
                {
                    builder.append(conjunction);
                }
                else
                {
                    builder.append(", ");
                }
            }

            builder.append(permissionLabel(missingPermissions.get(i)));
        }

        return builder.toString();
    }

    public void openAppSettings()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();

        // Opening settings leaves this activity alive; when the user returns, onResume re-checks
        // and finishes if everything is now granted.
        if (viewId == R.id.permissions_activity_grant_button)
        {
            openAppSettings();
        }
        else if (viewId == R.id.permissions_not_now)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.missingPermissions = new ArrayList<>();

        setContentView(R.layout.g_permissions_activity);

        // Spaces are added around the resource text so it can sit directly between two labels.
        this.conjunction = " " + getString(R.string.g_permissions_activity_and) + " ";

        handler = new Handler();

        permissionLabels = new String[] {
            getString(R.string.g_location),
            getString(R.string.g_contacts),
            getString(R.string.g_storage)
        };
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers no results; onResume checks and requests again.
        if (grantResults.length == 0)
        {
            return;
        }

        // A single denial fails the whole request; the list is refreshed so the message names
        // every permission still missing, singular or plural as needed.
        for (int result : grantResults)
        {
            if (result == PackageManager.PERMISSION_DENIED)
            {
                refreshMissingPermissions();

                String permissionText = buildMissingPermissionsText();

                String error = missingPermissions.size() == 1 ?
                        getString(R.string.g_briroto_cannot_start_missing_permission, permissionText) :
                        getString(R.string.g_briroto_cannot_start_missing_permissions, permissionText);

                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                setResult(RESULT_CANCELED);
                finish();

                return;
            }
        }

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        refreshMissingPermissions();

        if (missingPermissions.isEmpty())
        {
            setResult(RESULT_OK);
            finish();
        }
        else
        {
            //Permanently denied permissions can only be enabled by the user from the app settings.

            int permanentlyDenied = 0;

            // Even one permanently denied permission switches to the settings view instead of
            // requesting again.
            for (String permission : this.missingPermissions)
            {
                if (ExtensionsManager.getInstance(this).isPermissionDeniedPermanentlyForInternalExtension(
                        this, permission))
                {
                    AppLog.logInfo(TAG, "Do not ask me again on permission: " + permission, false);
                    ++permanentlyDenied;
                }
            }

            if (permanentlyDenied == 0)
            {
                // The request is posted rather than run directly so that onStop can cancel it.
                handler.postDelayed(requestRunnable, 450);
            }
            else
            {
                showPermanentlyDeniedView();
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Cancels a pending request so the dialog is not raised after the activity is no longer
        // visible.
        handler.removeCallbacks(requestRunnable);
    }

    private Runnable requestRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Request code 1 is not checked in onRequestPermissionsResult; only the grant results
            // decide the outcome.
            ActivityCompat.requestPermissions(
                    PermissionsActivity.this,
                    missingPermissions.toArray(new String[missingPermissions.size()]),
                    1);

            notifyRequestedPermissions();
        }
    };
}
