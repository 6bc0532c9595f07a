package com.ixvoza.callplus.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixvoza.common_library.COMLibImpl;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @brief Callback manager, providing methods to manage callback from backend components, callback response on GUI thread, ans so on ...
 */
public class CallbackManager {  
  /**
   * The GENERIC pool size scales with the core count. On a 4-core device it keeps 8 threads.
   */
  private final static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
  private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
  private final static int KEEP_ALIVE_TIME = 10;
  
  /**
   * This single instance is created at class load. Every static helper routes through it, so its
   * pools and handler are shared by all callers for the life of the process.
   */
  private static CallbackManager mCallbackManager = new CallbackManager();
  
  /**
   * Bound to the main looper, so anything posted through it runs on the UI thread whatever thread
   * posts it.
   */
  private final Handler mHandler;
  private final HashMap<QueueType, ThreadPoolExecutor> mPoolMap;
  
  public enum QueueType
  {
    GENERIC,
    PIPELINED
  }
  
  public CallbackManager() {
    this.mHandler = new Handler(Looper.getMainLooper());
    this.mPoolMap = new HashMap<QueueType, ThreadPoolExecutor>(QueueType.values().length);
    
    // Core and maximum sizes are equal and the queue is unbounded. The pool therefore never grows
    // past NUMBER_OF_CORES * 2 threads, and extra tasks wait in the queue instead of being
    // rejected. Core threads do not time out here, so the keep-alive value has no effect.
    this.mPoolMap.put( QueueType.GENERIC,
        new ThreadPoolExecutor(NUMBER_OF_CORES * 2, NUMBER_OF_CORES * 2, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                               new LinkedBlockingQueue<Runnable>()) );
    
    /*
     * Single-thread pool: pipelined operations run one at a time, in the order they were queued
     */
    this.mPoolMap.put( QueueType.PIPELINED,
                       new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                                              new LinkedBlockingQueue<Runnable>()) );
  }
  
  /**
   * The UI part is posted only after the background part returns, so it sees that part's results.
   * If the background part throws, the UI part is never posted.
   */
  private class WrapRunnable implements Runnable
  {
    private final Runnable mRunnable;
    private final Runnable mOnUiThreadRunnable;
    
    public WrapRunnable(Runnable aRunnable, Runnable aOnUiThreadRunnable)
    {
      this.mRunnable  = aRunnable;
      this.mOnUiThreadRunnable = aOnUiThreadRunnable;
    }
    
    @Override
    public void run()
    {
      // Either part may be null. A null background part just posts the UI part from a pool thread.
      if (this.mRunnable != null)
        this.mRunnable.run();
      
      if (this.mOnUiThreadRunnable != null)
        CallbackManager.this.mHandler.post(this.mOnUiThreadRunnable);
    }
  }
  
  /**
   * Both enum values are mapped, so only a null q finds no pool and fails with a
   * NullPointerException.
   */
  private void runInternalCallback(Runnable aRunnable, Runnable aOnUiThreadRunnable, QueueType q)
  {
    this.mPoolMap.get(q).execute(new WrapRunnable(aRunnable, aOnUiThreadRunnable));
  }
  
  public static void runCallback(Runnable aRunnable, QueueType aQueueType)
  {
    runCallback(aRunnable, null, aQueueType);
  }
  
  public static void runCallback(Runnable aRunnable)
  {
    runCallback(aRunnable, null, QueueType.GENERIC);
  }
  
  /**
   * Adds a delay of aMillis for the start of aRunnable execution
   * @param aRunnable
   */
  public static void runCallback(final Runnable aRunnable, final long aMillis)
  {
    runCallback(aRunnable, null, aMillis, QueueType.GENERIC);
  }
  
  public static void runCallback(Runnable aRunnable, Runnable aOnUiThreadRunnable, QueueType aQueueType) {
    mCallbackManager.runInternalCallback(aRunnable, aOnUiThreadRunnable, aQueueType);
  }
  
  /**
   * Launch a callback onto the thread executors pool
   * @param aRunnable the callback to launch
   * @param aOnUiThreadRunnable {@link Runnable} optional runnable called on UI thread
   */
  public static void runCallback(Runnable aRunnable, Runnable aOnUiThreadRunnable) {
    mCallbackManager.runInternalCallback(aRunnable, aOnUiThreadRunnable, QueueType.GENERIC);
  }
  
  /**
   * Launch a callback onto the thread executors pool, after a delay of aMillis
   * @param aRunnable the callback to launch
   * @param aMillis the amount of milliseconds after which the runnable will be run
   * @param aOnUiThreadRunnable {@link Runnable} optional runnable called on UI thread
   */
  public static void runCallback(final Runnable aRunnable, Runnable aOnUiThreadRunnable, final long aMillis, QueueType q)
  {
    Runnable wrapRunnable = new Runnable()
    {
      public void run()
      {
        // A zero or negative delay runs aRunnable at once.
        if (aMillis > 0)
        {
          try {
            Thread.sleep(aMillis);
          } catch (InterruptedException e) {
            /*
             * When interrupting thread in a sleep, a InterruptedException is thrown
             * When this occurs, the thread stops its execution
             */
            return;
          }
        }
        aRunnable.run();
      }
    };
    
    mCallbackManager.runInternalCallback(wrapRunnable, aOnUiThreadRunnable, q);
  }
  
  /**
   * Launch a callback onto the thread executors pool, after a delay of aMillis
   * @param aRunnable the callback to launch
   * @param aMillis the amount of milliseconds after which the runnable will be run
   * @param aOnUiThreadRunnable {@link Runnable} optional runnable called on UI thread
   */
  public static void runCallback(final Runnable aRunnable, Runnable aOnUiThreadRunnable, final long aMillis)
  {
    Runnable wrapRunnable = new Runnable()
    {
      public void run()
      {
        if (aMillis > 0)
        {
          try {
            Thread.sleep(aMillis);
          } catch (InterruptedException e) {
            /*
             * When interrupting thread in a sleep, a InterruptedException is thrown
             * When this occurs, the thread stops its execution
             */
            return;
          }
        }
        aRunnable.run();
      }
    };
    
    mCallbackManager.runInternalCallback(wrapRunnable, aOnUiThreadRunnable, QueueType.GENERIC);
  }


  /**
   * Run runnable on UI thread using the default {@link Handler}
   * @param aRunnable runnable executed on UI thread
   */
  public static void runOnUi(Runnable aRunnable)
  {
    // A null runnable is ignored.
    if (aRunnable != null)
      mCallbackManager.mHandler.post(aRunnable);
  }
  
  /**
   * Run runnable on UI thread using the default {@link Handler}, after a delay of aMillis
   * @param aRunnable runnable executed on UI thread
   * @param aMillis the amount of milliseconds after which the runnable will be run
   */
  public static void runOnUi(Runnable aRunnable, long aMillis)
  {
    // The delay is applied by the main-thread handler and occupies no pool thread.
    if (aRunnable != null)
      mCallbackManager.mHandler.postDelayed(aRunnable, aMillis);
  }
  
  
  /**
  * Shows a toast. Can be executed from any thread
  * Shows using the default context if null context is passed
  * 
  * @param aContext If null--> use context from {@link COMLibImpl#getContext()}
  * @param aMsg  the message to show 
  */
 public static void showToast(final Context aContext, final String aMsg)
 {
   // The toast is always posted, even from the main thread, so it appears after the current
   // message finishes.
   runOnUi(new Runnable() 
   {
     @Override
     public void run() 
     {
       // A null context is replaced at run time, on the main thread.
       Context context = aContext;
       if (context == null)
         context = COMLibImpl.getContext();
       
       Toast.makeText(context, aMsg, Toast.LENGTH_SHORT).show();
     }
   });
 }
/**
* Shows a toast. Can be executed from any thread.
* Will use the default context if null context is passed
* 
* @param aContextIn If null--> use context {@link COMLibImpl#getContext()}
* @param aResId the resource id to show string
* @param aFormatArgs  resource format arguments
*/
public static void showToast(Context aContextIn, int aResId, String...aFormatArgs)
{
  // The string is resolved on the calling thread before posting. The resolved context must be
  // non-null, or getString throws here.
  Context context = aContextIn;
  if (context == null)
    context = COMLibImpl.getContext();
  
  showToast(context, context.getString(aResId, (Object[])aFormatArgs));
}

/**
 * @return true if current thread is main/UI thread
 */
public static boolean isMainThread()
{
  // Looper.isCurrentThread exists only from API 23 (M). Older releases compare the main looper's
  // thread with the current one.
  return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
              Looper.getMainLooper().getThread() == Thread.currentThread() : 
              isMainThreadM());
}

@TargetApi(Build.VERSION_CODES.M)
private static boolean isMainThreadM()
{
  return Looper.getMainLooper().isCurrentThread();
}

}
