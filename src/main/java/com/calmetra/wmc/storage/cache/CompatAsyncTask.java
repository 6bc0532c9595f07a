/*
 * Runs work on a background thread and delivers its result back through a shared static Handler.
 * executeOnExecutor moves the task from pending to running, calls onPreExecute on the calling
 * thread, then hands a FutureTask wrapping the worker to an executor. The worker runs
 * doInBackground at background priority and posts the result as a message. The handler then calls
 * onPostExecute, or onCancelled if cancel was requested, and marks the task finished. Three shared
 * executors are offered: a bounded pool, a serial queue and a two-thread pool.
 */
package com.calmetra.wmc.storage.cache;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.utils.VersionUtils;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CompatAsyncTask<Params, Progress, Result> {
  private static final ThreadFactory sThreadFactory =
      new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
          return new Thread(r, "JBAsyncTask #" + threadNumber.getAndIncrement());
        }
      };

  /**
   * Holds at most 10 waiting tasks; with 5 core and 128 maximum threads, a full queue grows the
   * pool, and once 128 threads are busy, DiscardOldestPolicy silently drops the oldest queued task
   * to admit the new one.
   */
  private static final BlockingQueue<Runnable> sPoolWorkQueue =
      new LinkedBlockingQueue<Runnable>(10);
  public static final Executor THREAD_POOL_EXECUTOR =
      new ThreadPoolExecutor(
          5,
          128,
          1,
          TimeUnit.SECONDS,
          sPoolWorkQueue,
          sThreadFactory,
          new ThreadPoolExecutor.DiscardOldestPolicy());

  public static final Executor SERIAL_EXECUTOR;

  static {
    // On Honeycomb and later, tasks run one at a time but on pool threads via SerialExecutor;
    // otherwise a dedicated single thread gives the same ordering.
    if (VersionUtils.hasHoneycomb()) {
      SERIAL_EXECUTOR = new SerialExecutor();
    } else {
      SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(sThreadFactory);
    }
  }

    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, sThreadFactory);

  private static final int MESSAGE_POST_RESULT = 0x1;
  private static final int MESSAGE_POST_PROGRESS = 0x2;

  /**
   * Created without a Looper argument, so it binds to the Looper of the thread that initialises
   * this class.
   */
  private static final InternalHandler sHandler = new InternalHandler();

  /**
   * Used by execute(); volatile so a change is seen by callers on any thread.
   */
  private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;

  /**
   * Moves PENDING to RUNNING in executeOnExecutor and RUNNING to FINISHED in dispatchResult; it
   * never returns to PENDING, so a task runs once.
   */
  private volatile int taskState = 0;
  private final AtomicBoolean cancelled = new AtomicBoolean();
  /**
   * Set as soon as the worker starts, so finish2 knows whether a result was already posted.
   */
  private final AtomicBoolean taskInvoked = new AtomicBoolean();

  // state constants
  private static final int STATE_PENDING = 0;
  private static final int STATE_RUNNING = 1;
  private static final int STATE_FINISHED = 2;

  private final WorkerCallable<Params, Result> worker =
      new WorkerCallable<Params, Result>() {
        public Result call() {
          taskInvoked.set(true);

          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

          // Posting here, on the worker thread, means the result reaches the handler even though
          // done() posts nothing once taskInvoked is set.
          return postResult(doInBackground(params));
        }
      };

  private final FutureTask<Result> future =
      new FutureTask<Result>(worker) {
        @Override
        protected void done() {
          try {
            // Runs after call() completes or after cancel; if the task was cancelled before it
            // started, get() throws CancellationException and finish2(null) posts a null result so
            // onCancelled still fires.
            finish2(get());
          } catch (InterruptedException e) {
              Logger.warn("JBAsyncTask", "Error:", e);

          } catch (ExecutionException e) {
            // Rethrown on the executor thread with the original cause, rather than delivered to
            // the handler.
            throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());

          } catch (CancellationException e) {
            finish2(null);

          }
        }
      };

  protected abstract Result doInBackground(Params... params);

  private void finish2(Result result) {
    if (!taskInvoked.get()) {
      postResult(result);
    }
  }

  /**
   * The Message carries the task and a one-element array; the same result is returned so call()
   * can pass it through as the future's value.
   */
  private Result postResult(Result result) {
    @SuppressWarnings("unchecked")
    Message message =
        sHandler.obtainMessage(
            CompatAsyncTask.MESSAGE_POST_RESULT, new TaskResult<Result>(this, result));
    message.sendToTarget();
    return result;
  }

  protected void onPreExecute() {
    // Do nothing.
  }

  protected void onPostExecute(Result result) {
    // Do nothing.
  }

  protected void onProgressUpdate(Progress... values) {
    // Do nothing.
  }

  protected void onCancelled(Result result) {
    onCancelled();
  }

  protected void onCancelled() {
    // Do nothing.
  }

  public final boolean isCancelled() {
    return cancelled.get();
  }

  /**
   * The flag is set before cancelling the future, so even if the future already completed,
   * dispatchResult routes to onCancelled instead of onPostExecute.
   */
  public final boolean cancel(boolean mayInterrupt) {
    cancelled.set(true);
    return future.cancel(mayInterrupt);
  }

  public final CompatAsyncTask<Params, Progress, Result> execute(Params... params) {
    return executeOnExecutor(sDefaultExecutor, params);
  }

  public final CompatAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
    // A second call throws in either non-pending state; the switch only picks the message.
    if (taskState != STATE_PENDING) {
      switch (taskState) {
        case STATE_RUNNING:
          throw new IllegalStateException("Cannot execute task:"
              + " the task is already running.");
        case STATE_FINISHED:
          throw new IllegalStateException("Cannot execute task:"
              + " the task has already been executed "
              + "(a task can be executed only once)");
      }
    }

    taskState = STATE_RUNNING;

    // Runs synchronously on the caller's thread before the work is queued.
    onPreExecute();

    // Must be assigned before the future is submitted, or call() could read null params.
    worker.params = params;
    exec.execute(future);

    return this;
  }

  /** Delivers the result on the handler thread and marks the task as finished. */
  private void dispatchResult(Result result) {
    if (isCancelled()) {
      onCancelled(result);
    } else {
      onPostExecute(result);
    }
    taskState = STATE_FINISHED;
  }

  /**
   * Result messages use data[0]; progress messages pass the whole array to onProgressUpdate.
   */
  private static class TaskResult<Data> {
    final CompatAsyncTask task;
    final Data[] data;

    TaskResult(CompatAsyncTask task, Data... data) {
      this.task = task;
      this.data = data;
    }
  }

  private static class InternalHandler extends Handler {

      @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
      @Override
      public void handleMessage(Message msg) {
          final TaskResult result = (TaskResult) msg.obj;
          switch (msg.what) {
              case MESSAGE_POST_RESULT:
                  // There is only one result
                  result.task.dispatchResult(result.data[0]);
                  break;
              case MESSAGE_POST_PROGRESS:
                  result.task.onProgressUpdate(result.data);
                  break;
          }
      }
  }

  private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
    Params[] params;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static class SerialExecutor implements Executor {
      final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
      Runnable active;

      /**
       * Wrapping each command makes its completion, even by exception, start the next one.
       * Example: submitting A then B starts A at once, while B waits until A's finally calls
       * scheduleNext.
       */
      public synchronized void execute(final Runnable command) {
          tasks.offer(new Runnable() {
              @Override
              public void run() {
                  try {
                      command.run();
                  } finally {
                      scheduleNext();
                  }
              }
          });
          if (active == null) {
              scheduleNext();
          }
      }

      protected synchronized void scheduleNext() {
          // When the queue is empty, active becomes null, so the next execute call restarts the
          // chain.
          if ((active = tasks.poll()) != null) {
              CompatAsyncTask.THREAD_POOL_EXECUTOR.execute(active);
          }
      }
  }
}
