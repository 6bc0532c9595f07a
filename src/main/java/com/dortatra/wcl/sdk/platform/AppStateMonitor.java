/*
 * Tracks whether the app is in the foreground from activity lifecycle events and tells subscribers
 * of each change. A resume marks the app foreground at once and cancels any pending background
 * check, while a pause schedules a delayed check that flips it to background. The compare-and-set
 * on the flag means subscribers hear one call per actual transition, not one per activity. A
 * separate static set holds push-handling callbacks, shared by every instance.
 */
package com.dortatra.wcl.sdk.platform;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.dortatra.wcl.COMLibApp;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

final public class AppStateMonitor {

	
	public interface AppStateChangedCallback{
		public void onAppStateChanged(boolean isForeground);
	}
	 public interface AppStatePushHandleCallback{
	    public void onStartHandlePushBackgroundTime();
	    public void onStopHandlePushBackgroundTime();
	 }
	/**
	 * Guarded by its own monitor; being a set, subscribing the same callback twice still yields
	 * one notification.
	 */
	private final HashSet<AppStateChangedCallback> mCallbacks=new HashSet<AppStateChangedCallback>();
	/**
	 * Static, so its contents are shared across instances, unlike mCallbacks.
	 */
	private static final HashSet<AppStatePushHandleCallback> sPushHandleCallbacks = new HashSet<AppStatePushHandleCallback>();
	private final AtomicBoolean mIsAppForeground=new AtomicBoolean(false);
	/**
	 * Binds to the Looper of the constructing thread, so the constructor must run on a thread that
	 * has one.
	 */
	private final Handler mHandler=new Handler();
	private final Runnable mRunnable=new Runnable() {
		
		@Override
		public void run() {
			// Only the first run after a foreground period notifies, and it skips if a resume
			// already set the flag back.
			if(mIsAppForeground.compareAndSet(true, false)){
				synchronized (mCallbacks) {
					for(AppStateChangedCallback callback:mCallbacks){
						callback.onAppStateChanged(false);
					}
				}
			}
		}
	};

    /**
     * Package-private; registers the listener on the application singleton, so each instance adds
     * its own listener.
     */
    AppStateMonitor() {

    	final COMLibApp app=COMLibApp.getInstance();

		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityStarted(Activity activity) {

			}

			@Override
			public void onActivityResumed(Activity activity) {
				// Cancelling here lets a switch between activities (pause A, resume B within a
				// second) pass without any background report.
				mHandler.removeCallbacks(mRunnable);
				if(mIsAppForeground.compareAndSet(false, true)){
					// Callbacks run under the lock, so they must not subscribe or unsubscribe
					// while being notified.
					synchronized (mCallbacks) {
						for(AppStateChangedCallback callback:mCallbacks){
							callback.onAppStateChanged(true);
						}
					}
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
				// The app counts as background only if no activity resumes within a second
				mHandler.postDelayed(mRunnable, 1000);
			}

			@Override
			public void onActivityStopped(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}
		});
    }

    public boolean isForeground(){
        // Reads false until the first activity resumes after construction.
        return mIsAppForeground.get();
    }    

    private static void onStartHandlePushBackgroundTime() {

        synchronized (sPushHandleCallbacks) {
            for(AppStatePushHandleCallback cb:sPushHandleCallbacks){
                cb.onStartHandlePushBackgroundTime();
            }
        }
    }

    private static void onStopHandlePushBackgroundTime() {

        synchronized (sPushHandleCallbacks) {
            for(AppStatePushHandleCallback cb:sPushHandleCallbacks){
                cb.onStopHandlePushBackgroundTime();
            }
        }
    }

	/*
	 * subscribe/unsubscribe can be called at any thread
	 */
	public void subscribeAppStateChanged(AppStateChangedCallback callback){
		synchronized (mCallbacks) {
			mCallbacks.add(callback);
		}
	}
	
	public void unsubscribe(AppStateChangedCallback callback){
		synchronized (mCallbacks) {
			mCallbacks.remove(callback);
		}
	}

    public void subscribeAppStatePushHandleCallback(AppStatePushHandleCallback callback){
        synchronized (sPushHandleCallbacks) {
            sPushHandleCallbacks.add(callback);
        }
    }

    public void unsubscribe(AppStatePushHandleCallback callback){
        synchronized (sPushHandleCallbacks) {
            sPushHandleCallbacks.remove(callback);
        }
    }
}
