/*
 * Base map activity that keeps its map fragment hidden until the bound service connects. It starts
 * sharing once both the service connection and the map's availability have been reported. Both
 * events are posted as messages to one Handler on the main thread. The handler sets the flags
 * apiConnected and mapAvailable, and whichever event arrives second calls startSharing. A check
 * message then repeats every second until the history manager reports synced, and then
 * onSyncComplete runs. Subclasses provide the layout, the map fragment id and the sharing and sync
 * callbacks.
 */
package com.ixvoza.glympseextension.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUser;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.controls.map.glympsemap.BrirotoMapFragment;
import com.briroto.android.controls.map.glympsemap.OnMapAvailableListener;
import com.ixvoza.glympseextension.core.TicketController;
import com.ixvoza.glympseextension.util.AppLog;

import java.util.concurrent.TimeUnit;

public abstract class MapActivity extends BaseLocationActivity implements OnMapAvailableListener {

   private static final String TAG2 = MapActivity.class.getSimpleName();
   /**
    * One second in milliseconds: the gap between sync checks.
    */
   private static final long syncCheckDelay = TimeUnit.SECONDS.toMillis(1);
   private BrirotoMapFragment mapFragment;
   private boolean apiConnected = false;
   private boolean mapAvailable = false;
   private Handler handler;
   protected GBriroto briroto;

   @Override
   public void onBrirotoApiConnected(TicketController brirotoApi) {
      // Posted rather than handled here, so both readiness events pass through messageCallback one
      // at a time.
      handler.sendEmptyMessage(11);
      if (mapFragment != null) {
         getSupportFragmentManager().beginTransaction().show(mapFragment).commitAllowingStateLoss();
         getSupportFragmentManager().executePendingTransactions();
      }
   }

   public GUser getSelfUser() {
      // Returns null while the user manager is unavailable, so callers must handle a null user.
      if (briroto.getUserManager() != null) {
         return briroto.getUserManager().getSelf();
      }
      return null;
   }

   @Override
   public void onBrirotoServiceLost() {
   }

   public abstract int getMapFragmentId();

   public abstract int getLayoutId();

   public abstract void startSharing();

   public abstract void onSyncComplete();

   // messages: 11 api connected, 12 map available, 13 check synced
   private Handler.Callback messageCallback = new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
         switch (msg.what) {
            // Example: if the map arrived first (mapAvailable true), this message calls
            // startSharing and schedules the first check one second later. Otherwise it only sets
            // the flag, and message 12 does the work.
            case 11:
               AppLog.logDebug(TAG2, "Handling api connected", false);
               apiConnected = true;
               if (mapAvailable) {
                  startSharing();
                  handler.sendEmptyMessageDelayed(13, syncCheckDelay);
               }
               return true;
            case 12:
               AppLog.logDebug(TAG2, "Handling map available", false);
               mapAvailable = true;
               if (apiConnected) {
                  startSharing();
                  handler.sendEmptyMessageDelayed(13, syncCheckDelay);
               }
               return true;
            case 13:
               AppLog.logDebug(TAG2, "Handling check synced", false);
               if (briroto.getHistoryManager() != null && briroto.getHistoryManager().isSynced()) {
                  // Removes any other queued check, so onSyncComplete runs once per synced state
                  // and polling stops.
                  handler.removeMessages(13);
                  onSyncComplete();
               } else {
                  // The history manager is missing or not yet synced, so the check is queued again
                  // one second later. This repeats until synced or until onDestroy removes it.
                  handler.sendEmptyMessageDelayed(13, syncCheckDelay);
               }
               break;
         }
         return false;
      }
   };


   public abstract void onMapFragmentReady(BrirotoMapFragment mapFragment);

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Created first so that later callbacks can post to it. It uses the looper of the thread
      // running onCreate, which is the main thread.
      handler = new Handler(messageCallback);
      setContentView(getLayoutId());
      // A new GBriroto instance is created and started on every onCreate. It is given the
      // application context rather than the activity.
      briroto = BrirotoFactory.createBriroto(this.getApplicationContext(), "api.briroto.com", "YOUR_BRIROTO_API_KEY", "follow-me");
      briroto.start();
      // A null result (id not in the layout) skips the hide and the listener registration, so this
      // fragment never posts message 12.
      mapFragment = (BrirotoMapFragment) getSupportFragmentManager().findFragmentById(getMapFragmentId());
      if (mapFragment != null) {
         // The map stays hidden until onBrirotoApiConnected shows it.
         getSupportFragmentManager().beginTransaction().hide(mapFragment).commitAllowingStateLoss();
         getSupportFragmentManager().executePendingTransactions();
         mapFragment.setOnMapAvailableListener(this);
         mapFragment.attachBriroto(briroto);
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Without this, delayed check messages would call onSyncComplete and the history manager
      // after the activity is destroyed.
      handler.removeMessages(11);
      handler.removeMessages(12);
      handler.removeMessages(13);
   }

   @Override
   public void onMapAvailable() {
      // The subclass prepares the fragment before message 12 is queued, so that setup is done
      // before startSharing can run.
      onMapFragmentReady(mapFragment);
      handler.sendEmptyMessage(12);
   }
}
