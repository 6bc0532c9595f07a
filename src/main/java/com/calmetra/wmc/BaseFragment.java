package com.calmetra.wmc;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.calmetra.wmc.chats.controller.Lifecycle;
import com.calmetra.wmc.chats.controller.LifecycleDispatcher;

public class BaseFragment extends Fragment {
    protected int fragmentId;

    protected String screenName;

    // Set by the subclasses: their log tag, the theme attribute of their icon and their name
    protected String TAG;
    protected int REF_ID;
    protected String NAME;
    /**
     * Forwards this fragment's resume, pause and destroy to the registered Lifecycle observers.
     */
    LifecycleDispatcher lifecycleNotifier = new LifecycleDispatcher();

    @Override
    public void onResume() {
        super.onResume();
        // Observers hear resume after the fragment has resumed, but pause and destroy before the
        // fragment handles them.
        lifecycleNotifier.notifyResume();
    }

    @Override
    public void onPause() {
        lifecycleNotifier.notifyPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        lifecycleNotifier.notifyDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Empty by default. Subclasses override it to drop their subscriptions.
     */
    protected void unsubscribe() {
    }

    public void onOptionsPressed() {
    }

    /**
     * Whether the fragment's tab shows its status icon as on (off by default).
     */
    protected boolean getIconStatus() {
        return false;
    }

    /**
     * Subscribes the fragment to the events it reports to its activity (none by default).
     */
    protected void setSubscribers(FragmentActivity activity, ISubscriber action) {
    }

    @Override
    public void startActivity(Intent intent) {
        if (getActivity() != null) {
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The host must be an AbstractFragActivity, or the cast throws. The intent is registered
        // with ignoreIntent before it is started.
        if (getActivity() != null) {
            ((AbstractFragActivity) getActivity()).ignoreIntent(intent);
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Add a lifecycle changes observer
     *
     * @param lifecycle lifecycle observer
     */
    public void addLifecycleObservable(Lifecycle lifecycle) {
        lifecycleNotifier.addLifecycleObservable(lifecycle);
    }

    /**
     * Indicates if the current Fragment is active: it has a view, is added,
     * not detached, and its activity is not finishing.
     *
     * @return True if Fragment is available. False otherwise
     */
    public boolean isAvailable() {
        // All five must hold. A fragment whose activity is finishing counts as unavailable.
        return getView() != null
                && isAdded()
                && !isDetached()
                && getActivity() != null
                && !getActivity().isFinishing();
    }
}
