/*
 * Front end for the native service manager: setup, initialization, state queries, deinitialization
 * and lifecycle event subscriptions. Initialization runs either in this process through jniInit
 * or, when the configuration names an IPC package, only after IPCClientHelper connects to that
 * package. setup can start an early initialization with no caller callback. Initializer or
 * ServiceManagerIPC then keeps the result for the next init call, or parks that call's callback
 * until the result arrives. getState combines whether init was called, the IPC connection state
 * and the native state.
 */
package com.dortatra.wcl;

import android.text.TextUtils;

import com.dortatra.wcl.ipc.IPCClientHelper;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.sync.UserDatabaseUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceManagerAPI {
  private static final String TAG = "ServiceManagerAPI";
  /**
   * init writes both flags together under sInitLock. While sInitCalled is false, getState reports
   * STATE_NOT_INITIALIZED without asking native code.
   */
  private static Boolean sInitCalled = false;
  private static Boolean sIsIPCEnabled = false;
  private static final Object sInitLock = new Object();

  private static ServiceManagerIPC sIPC = new ServiceManagerIPC();
  /**
   * Built during class initialization, so its constructor subscribes to utility configuration
   * events as soon as this class loads.
   */
  private static Initializer sInitializer = new Initializer();

  private static HashMap<InitProgressCallback, Long> initProgressCallbackSubscriptions = new HashMap<>();
  /**
   * Besides native events, ServiceManagerIPC walks this map itself to announce STATE_DISABLED_IPC
   * when an established IPC link drops.
   */
  private static HashMap<StateChangedEventCallback, Long> stateChangedEventCallbackSubscriptions = new HashMap<>();
  private static HashMap<SIMCardSwapStateChangedEventCallback, Long> simCardSwapStateChangedEventCallbackSubscriptions = new HashMap<>();

  /**
   * Configures UserDatabaseUtils and native setup. If early init is allowed and the local config
   * file exists, it then starts initialization with no caller callback, and the result is kept
   * until a later init collects it.
   */
  public static void setup() {
    InitConfiguration config = COMLib.getInitConfiguration();
    UserDatabaseUtils.configure(config.getSingleUserDatabase());
    jniSetup();

    // If early initialization is allowed and a local config file already exists,
    // kick off initialization.
    if (config.getAllowEarlyInit() && FileStore.exists(config.getLocalConfigFilePath())) {
      // A null or empty IPC package name means initializing in this process; otherwise the early
      // start goes through the IPC connection.
      if (TextUtils.isEmpty(config.getIPCPackageName())) {
        sInitializer.earlyInit(config, COMLib.getUserInput());
      }
      else {
        sIPC.connect(config, COMLib.getUserInput());
      }
    }
  }

  public static void init(InitCallback cb) {
    init(cb, false);
  }

  /**
   * If an early start already finished, cb receives that stored result instead of a new
   * initialization. clearConfig reaches only the in-process Initializer; the IPC path does not
   * pass it on.
   */
  public static void init(InitCallback cb, boolean clearConfig) {
    InitConfiguration config = COMLib.getInitConfiguration();

    synchronized (sInitLock) {
      sInitCalled = true;
      sIsIPCEnabled = !TextUtils.isEmpty(config.getIPCPackageName());
    }

    if (sIsIPCEnabled) {
      sIPC.connect(cb, config, COMLib.getUserInput());
    }
    else {
      sInitializer.init(cb, config, COMLib.getUserInput(), clearConfig);
    }
  }

  /**
   * Example: with IPC enabled and the link still CONNECTING, this returns STATE_INITIALIZING
   * without calling native code. Native state is consulted only when the link is CONNECTED or IPC
   * is off.
   */
  public static ServiceManagerData.State getState() {
    ServiceManagerData.State state;
    boolean isIPCEnabled;

    synchronized (sInitLock) {
      if (!sInitCalled) {
        return ServiceManagerData.State.STATE_NOT_INITIALIZED;
      }
      isIPCEnabled = sIsIPCEnabled;
    }

    if (isIPCEnabled) {
      switch (sIPC.getState()) {
        case DISCONNECTED:
          state = ServiceManagerData.State.STATE_NOT_INITIALIZED;
          break;

        case CONNECTING:
          state = ServiceManagerData.State.STATE_INITIALIZING;
          break;

        case DISABLED_IPC:
          state = ServiceManagerData.State.STATE_DISABLED_IPC;
          break;

        default:
          state = jniGetState();
          break;
      }
    }
    else {
      state = jniGetState();
    }

    return state;
  }

  public static void deinit() {
    deinit(false);
  }

  /**
   * Subscribing the same callback twice keeps the first native handle and registers nothing new.
   * The unsubscribe methods below release that handle and ignore callbacks that were never
   * subscribed.
   */
  public static void subscribeInitProgressEvent(InitProgressCallback cb) {
    synchronized (initProgressCallbackSubscriptions) {
      if (!initProgressCallbackSubscriptions.containsKey(cb)) {
        initProgressCallbackSubscriptions.put(cb, jniSubscribeInitProgressEvent(cb));
      }
    }
  }

  public static void subscribeSIMCardSwapStateChangedEvent(SIMCardSwapStateChangedEventCallback cb) {
    synchronized (simCardSwapStateChangedEventCallbackSubscriptions) {
      if (!simCardSwapStateChangedEventCallbackSubscriptions.containsKey(cb)) {
        simCardSwapStateChangedEventCallbackSubscriptions.put(cb, jniSubscribeSIMCardSwapStateChangedEvent(cb));
      }
    }
  }

  public static void subscribeStateChangedEvent(StateChangedEventCallback cb) {
    synchronized (stateChangedEventCallbackSubscriptions) {
      if (!stateChangedEventCallbackSubscriptions.containsKey(cb)) {
        stateChangedEventCallbackSubscriptions.put(cb, jniSubscribeStateChangedEvent(cb));
      }
    }
  }

  public static void unsubscribeInitProgressEvent(InitProgressCallback cb) {
    synchronized (initProgressCallbackSubscriptions) {
      Long ref = initProgressCallbackSubscriptions.remove(cb);
      if (ref != null) {
        jniUnsubscribeInitProgressEvent(ref);
      }
    }
  }

  public static void unsubscribeSIMCardSwapStateChangedEvent(SIMCardSwapStateChangedEventCallback cb) {
    synchronized (simCardSwapStateChangedEventCallbackSubscriptions) {
      Long ref = simCardSwapStateChangedEventCallbackSubscriptions.remove(cb);
      if (ref != null) {
        jniUnsubscribeSIMCardSwapStateChangedEvent(ref);
      }
    }
  }

  public static void unsubscribeStateChangedEvent(StateChangedEventCallback cb) {
    synchronized (stateChangedEventCallbackSubscriptions) {
      Long ref = stateChangedEventCallbackSubscriptions.remove(cb);
      if (ref != null) {
        jniUnsubscribeStateChangedEvent(ref);
      }
    }
  }

  public native static void deinit(boolean clearConfig);

  public native static ServiceManagerData.SIMCardSwapState getSIMCardSwapState();

  private native static ServiceManagerData.State jniGetState();

  private native static void jniInit(InitCallback cb, InitConfiguration config, UserInputInterface userInput, boolean clearConfig);

  private native static void jniSetup();

  private static native long jniSubscribeInitProgressEvent(InitProgressCallback cb);

  private static native long jniSubscribeSIMCardSwapStateChangedEvent(SIMCardSwapStateChangedEventCallback cb);

  private static native long jniSubscribeStateChangedEvent(StateChangedEventCallback cb);

  private static native void jniUnsubscribeInitProgressEvent(long ref);

  private static native void jniUnsubscribeSIMCardSwapStateChangedEvent(long ref);

  private static native void jniUnsubscribeStateChangedEvent(long ref);

  public native static void reconfigure();

  public native static void reload();

  public native static void reloadWithInitConfig(InitConfiguration config);

  public native static void resumeSIMCardSwap();

  public native static void startPCAPCapture(String fileName);

  public native static void stopPCAPCapture();

  /**
   * Acts as the native callback for earlyInit and hands its result to whichever init call comes,
   * whether that call arrives before or after the result.
   */
  private static final class Initializer implements InitCallback, ConfigAPI.UtilsConfigurationChangedEventCallback {
    /**
     * Set from earlyInit until onInit; while it is set, init parks its callback instead of
     * starting a second native init.
     */
    boolean mEarlyInit;
    InitCallback mCallback;
    ServiceManagerData.InitResult mResult;

    Initializer() {
      ConfigAPI.subscribeUtilsConfigurationChangedEvent(this);
    }

    /**
     * Copies country code, dialing prefixes, short code pattern and URI schema settings from each
     * configuration change into the static PhoneNumberUtils and URIUtils settings, then logs the
     * values now in effect.
     */
    @Override
    public void onUtilsConfigurationChangedEvent(UtilsConfiguration config) {
      PhoneNumberUtils.setInternationalReplaceByCountryCode(config.getInternationalReplaceByCountryCode());
      PhoneNumberUtils.setDefaultCountryCode(config.getCountryCode());
      PhoneNumberUtils.setInternationalDialingPrefixes(config.getInternationalDialPrefixes());
      PhoneNumberUtils.setAllowCountryCodeDup(config.getAllowCountryCodeDup());
      PhoneNumberUtils.setShortCodeRegex(config.getShortCodeRegex());
      PhoneNumberUtils.setInternationalReplaceByCountryCode(config.getInternationalReplaceByCountryCode());
      URIUtils.setDefaultHost(config.getDefaultDomain());
      URIUtils.setInternationalSchema(config.getIntNumberSchema());
      URIUtils.setNationalSchema(config.getNatNumberSchema());
      URIUtils.setEnforceTelURIInternational(config.getUriEnforceInternationalFormat());

      ReportManagerAPI.debug(TAG, "utils config changed | countryCode=" + PhoneNumberUtils.getDefaultCountryCode() + ", host=" + URIUtils.getDefaultHost() + ", int=" + URIUtils.getInternationalSchema() + ", nat=" + URIUtils.getNationalSchema() + ", enfInt=" + URIUtils.isEnforceTelURIInternational());
    }

    public synchronized void earlyInit(InitConfiguration config, UserInputInterface userInput) {
      mEarlyInit = true;
      ServiceManagerAPI.jniInit(this, config, userInput, false);
    }

    /**
     * A finished early result is delivered at once and cleared. While an early init is still
     * running, cb is parked for onInit. Otherwise native init runs with cb as its own callback,
     * bypassing this object. Only that last case uses config, userInput and clearConfig.
     */
    public synchronized void init(InitCallback cb, InitConfiguration config, UserInputInterface userInput, boolean clearConfig) {
      if (mResult != null) {
        cb.onInit(mResult);
        mResult = null;
      }
      else if (mEarlyInit) {
        mCallback = cb;
      }
      else {
        ServiceManagerAPI.jniInit(cb, config, userInput, clearConfig);
      }
    }

    @Override
    public synchronized void onInit(ServiceManagerData.InitResult result) {
      mEarlyInit = false;

      COMLibApp.logInfo();

      if (mCallback != null) {
        mCallback.onInit(result);
        mCallback = null;
      }
      else {
        mResult = result;
      }
    }
  }

  /**
   * Runs initialization over a connection to the configured IPC package. connect records the
   * request and opens the link. onIPCConnectionChanged then runs native init or reports an IPC
   * error. A connect without a callback counts as early, and its result waits in mResult.
   */
  private static class ServiceManagerIPC implements IPCClientHelper.Callback, InitCallback {
    private InitCallback mCb;
    private IPCClientHelper mClient;
    private InitConfiguration mConfig;
    private boolean mEarlyInit;
    private UserInputInterface mImpl;
    private ServiceManagerData.InitResult mResult;
    /**
     * DISABLED_IPC is entered only when an established link drops. It stays until clear() resets
     * it.
     */
    private State mState = State.DISCONNECTED;

    public enum State {
      DISCONNECTED,
      CONNECTING,
      CONNECTED,
      DISABLED_IPC,
    }

    public void connect(InitConfiguration config, UserInputInterface impl) {
      connect(null, config, impl);
    }

    /**
     * Example: setup calls connect(config, impl), so cb is null, mEarlyInit becomes true and the
     * state becomes CONNECTING. A later init calls connect(cb, ...) while mClient is still set,
     * which only stores cb. onInit then passes the result to cb, and a result that already arrived
     * is handed over at once by the first branch.
     */
    public synchronized void connect(InitCallback cb, InitConfiguration config, UserInputInterface impl) {
      if (mResult != null) {
        if (cb != null) {
          cb.onInit(mResult);
        }
        mResult = null;
      }
      else if (!mEarlyInit && isConnected()) {
        ReportManagerAPI.debug(TAG, "Already connected through IPC");
      }
      else if (mClient != null) {
        if (!mEarlyInit) {
          ReportManagerAPI.error(TAG, "Already trying to connect to IPC");
        }
        else {
          mCb = cb;
        }
      }
      else {
        mCb = cb;
        mImpl = impl;
        mConfig = config;
        mEarlyInit = mCb == null;
        mClient = new IPCClientHelper(COMLib.getContext(), this);
        mClient.connect(config.getIPCPackageName());
        mState = State.CONNECTING;
      }
    }

    public synchronized boolean isConnected() {
      return mState == State.CONNECTED;
    }

    public synchronized State getState() {
      return mState;
    }

    /**
     * While CONNECTED, success is a repeated notice and failure means the link was lost: the state
     * becomes DISABLED_IPC and each state subscriber is told with percentage 0. Those subscriber
     * calls run while this object's lock and the map's lock are held.
     */
    @Override
    public synchronized void onIPCConnectionChanged(boolean success) {
      if (mState == State.CONNECTED) {
        // Check if this is a repeated call or disconnect.
        if (success) {
          ReportManagerAPI.warn(TAG, "Already connected");
        }
        else {
          ReportManagerAPI.warn(TAG, "Connection lost");

          mState = State.DISABLED_IPC;

          synchronized (stateChangedEventCallbackSubscriptions) {
            // Iterates a copy of the keys, so a subscriber that unsubscribes inside its callback
            // does not change the map during the loop.
            for (StateChangedEventCallback cb : new ArrayList<>(stateChangedEventCallbackSubscriptions.keySet())) {
              cb.onStateChanged(ServiceManagerData.State.STATE_DISABLED_IPC, 0);
            }
          }
        }
      }
      else {
        if (success) {
          // A request is pending only while config and impl from connect are still held; both are
          // cleared below after every outcome.
          if (mConfig != null && mImpl != null) {
            // A connect request is pending, resume it here.
            if (mClient.hasRecoveryData()) {
              COMLib.recoverStarting();
            }

            // A caller callback goes straight to native init. Without one, this object receives
            // the result in onInit and stores it.
            if (mCb != null) {
              ServiceManagerAPI.jniInit(mCb, mConfig, mImpl, false);
            }
            else {
              ServiceManagerAPI.jniInit(this, mConfig, mImpl, false);
            }
          }
          else if (mCb != null) {
            // Connected without a pending request. Fail.
            mCb.onInit(ServiceManagerData.InitResult.INIT_ERROR_INVALID_REQUEST);
          }
        }
        else {
          // Connection failed, inform user.
          mClient = null;
          // Dropping mClient lets the next connect open a fresh link instead of reaching the
          // already-connecting branch.
          mEarlyInit = false;
          if (mCb != null) {
            mCb.onInit(ServiceManagerData.InitResult.INIT_ERROR_IPC);
          }
        }

        // The request is consumed whatever the outcome, so a repeated success notice cannot start
        // native init twice.
        mCb = null;
        mConfig = null;
        mImpl = null;

        // Keeps DISABLED_IPC from being overwritten. Otherwise the outcome sets CONNECTED or
        // DISCONNECTED, which getState maps to the native state or STATE_NOT_INITIALIZED.
        if (mState != State.DISABLED_IPC) {
          mState = success ? State.CONNECTED : State.DISCONNECTED;
        }
      }
    }

    @Override
    public synchronized void onIPCConnectionTerminated() {
      // Reset the client state and start initialization again.
      ReportManagerAPI.info(TAG, "Recovering connection with server");

      clear();
      // With an IPC package still configured, this reaches connect with cb null, so it runs as an
      // early init whose result waits for the next caller.
      ServiceManagerAPI.init(null);
    }

    private void clear() {
      mCb = null;
      mClient = null;
      mResult = null;
      mEarlyInit = false;
      mImpl = null;
      mConfig = null;
      mState = State.DISCONNECTED;
    }

    @Override
    public synchronized void onInit(ServiceManagerData.InitResult result) {
      mEarlyInit = false;

      COMLibApp.logInfo();

      if (mCb != null) {
        mCb.onInit(result);
        mCb = null;
      }
      else {
        mResult = result;
      }
    }
  }

  public interface StateChangedEventCallback {
    void onStateChanged(ServiceManagerData.State state, int percentage);
  }

  public interface SIMCardSwapStateChangedEventCallback {
    void onSIMCardSwapStateChanged(ServiceManagerData.SIMCardSwapState state);
  }

  public interface InitProgressCallback {
    void onProgress(ServiceManagerData.InitProgress progress, long currentFilesize);
  }

  public interface InitCallback {
    void onInit(ServiceManagerData.InitResult result);
  }
}
