/*
 * Keeps an activity from using BrirotoApiService until runtime permissions, a Play Services
 * connection and the device location settings are all in place. Subclasses supply
 * onBrirotoApiConnected and onBrirotoServiceLost, and lifecycle callbacks drive the rest.
 * onActivityResult routes results from the permissions screen and the settings resolution dialog
 * by request code. Any refusal ends the activity with finish(): cancelled permissions, a cancelled
 * resolution, a settings change that is unavailable, or a cancelled Play Services error dialog.
 * onStop unbinds and disconnects, and onStart starts the chain over on each start.
 */
package com.ixvoza.glympseextension.base;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.core.BrirotoApiService;
import com.ixvoza.glympseextension.core.TicketController;
import com.ixvoza.glympseextension.permissions.PermissionsActivity;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.Logger2;

/**
 * Startup chain: onStart checks permissions, connects Play Services, onConnected checks location
 * settings, and only on SUCCESS binds BrirotoApiService. onBrirotoApiConnected fires only after
 * every step succeeds.
 */
public abstract class BaseLocationActivity extends AppCompatActivity
      implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MvpView {

   private static final String TAG = BaseLocationActivity.class.getSimpleName();

   /**
    * Built once in onCreate, connected in onStart only when no permission is missing, and
    * disconnected in onStop. checkLocationSettings passes it to the SettingsApi, so it runs from
    * onConnected and after a fixed setting.
    */
   private GoogleApiClient apiClient;
   /**
    * onStop clears this before unbinding, so a second onStop without a new bind does not unbind
    * again.
    */
   private boolean serviceBound = false;

   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The cast only works if the service's onBind returns its LocalBinder; any other binder
         // type throws ClassCastException here.
         BrirotoApiService.LocalBinder binder = (BrirotoApiService.LocalBinder) service;
         TicketController brirotoApi = binder.getService();
         onBrirotoApiConnected(brirotoApi);
         // Already set when bindService succeeds. onStop unbinds only while this flag is true.
         serviceBound = true;
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Android calls this when the service's process goes away while still bound. The binding
         // stays registered, so serviceBound is left as is and onStop still unbinds.
         onBrirotoServiceLost();
      }
   };

   /**
    * Reached only from the SUCCESS branch of checkLocationSettings. A false return from
    * bindService leaves serviceBound false, so onStop skips unbindService.
    */
   private void bindBrirotoService() {
      Intent i = new Intent(BaseLocationActivity.this, BrirotoApiService.class);
      serviceBound = bindService(i, serviceConnection, BIND_AUTO_CREATE);
   }

   public abstract void onBrirotoApiConnected(TicketController brirotoApi);

   public abstract void onBrirotoServiceLost();

   /**
    * Checks the settings against a default LocationRequest and gets the answer asynchronously in
    * the callback below. setAlwaysShow(true) asks Play Services to show the resolution dialog when
    * a change is needed.
    */
   protected void checkLocationSettings() {
      LocationRequest locationRequest = LocationRequest.create();
      LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)
            .build();

      PendingResult<LocationSettingsResult> locationSettingsResult =
            LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequest);

      locationSettingsResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
         @Override
         public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
            Status status = locationSettingsResult.getStatus();
            // Status codes other than the three below match no case, so nothing happens and the
            // service stays unbound.
            switch (status.getStatusCode()) {
               case LocationSettingsStatusCodes.SUCCESS:
                  AppLog.logDebug(TAG, "Check location services result success", false);
                  bindBrirotoService();
                  break;
               case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                  AppLog.logDebug(TAG, "Check location services result resolution required", false);
                  try {
                     // request code of the location settings resolution
                     status.startResolutionForResult(BaseLocationActivity.this, 32765);
                  } catch (IntentSender.SendIntentException e) {
                     // the resolution could not be started; nothing else to do
                  }
                  break;
               case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                  // The settings cannot be changed on this device, so the user sees a short toast
                  // and the activity closes instead of waiting.
                  String noLocatePermissions = getApplicationContext().getString(R.string.g_location_settings_issue);
                  Toast.makeText(getApplicationContext(), noLocatePermissions, Toast.LENGTH_SHORT).show();
                  finish();
                  break;
            }
         }
      });
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // 32767: permissions request, 32765: location settings resolution
      if (requestCode == 32767) {
         // For the permissions screen, only RESULT_CANCELED changes anything (it finishes).
         // RESULT_OK only logs, and other result codes are ignored.
         AppLog.logInfo(TAG, "ResultCode: " + resultCode + " data: " + data, false);
         switch (resultCode) {
            case RESULT_OK:
               AppLog.logInfo(TAG, "All permissions granted, continuing", false);
               break;
            case RESULT_CANCELED:
               AppLog.logInfo(TAG, "Some permissions not granted, finishing", false);
               finish();
               break;
         }
      } else if (requestCode == 32765) {
         switch (resultCode) {
            case RESULT_OK:
               AppLog.logInfo(TAG, "Location settings fixed", false);
               // Re-checks instead of binding directly, so binding still happens only after a
               // SUCCESS status.
               checkLocationSettings();
               break;
            case RESULT_CANCELED:
               AppLog.logInfo(TAG, "Location settings issue still present", false);
               finish();
               break;
         }
      }
   }

   @Override
   public void onConnected(@Nullable Bundle bundle) {
      AppLog.logDebug(TAG, "Play Services connected", false);
      // Each successful connection or reconnection runs the settings check again, and that check
      // binds the service.
      checkLocationSettings();
   }

   @Override
   public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
      AppLog.logDebug(TAG, "Play Services connection failed", false);
      // The error dialog is built from the failure's error code. Cancelling it finishes the
      // activity; other outcomes leave the activity open.
      Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(BaseLocationActivity.this,
            connectionResult.getErrorCode(), 32766, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            AppLog.logDebug(TAG, "Play Services resolution dialog cancelled", false);
            finish();
         }
      });
      dialog.show();

   }

   @Override
   public void onConnectionSuspended(int cause) {
      // Only logs; the bound service and serviceBound are left unchanged.
      AppLog.logDebug(TAG, "Play Services connection suspended", false);
   }

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Registers this activity for both connection callbacks implemented above. Connecting waits
      // until onStart.
      apiClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();

      if (!Logger2.isEnabled()) {
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      // When permissions are missing, Play Services is not connected on this start; only a later
      // onStart with every permission granted calls connect.
      if (PermissionsActivity.hasMissingPermissions(this)) {
         Intent integrationActivityIntent = new Intent(BaseLocationActivity.this, PermissionsActivity.class);
         startActivityForResult(integrationActivityIntent, 32767);
      } else {
         apiClient.connect();
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      // unbindService throws IllegalArgumentException for a connection it does not know. The
      // exception is logged and swallowed so that apiClient.disconnect below still runs.
      try {
         if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
         }
      } catch (IllegalArgumentException e) {
         AppLog.logWarning(TAG, "Exception thrown during unbindService", e, false);
      }
      apiClient.disconnect();
   }
}
