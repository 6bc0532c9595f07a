package com.calmetra.wmc.components;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Watches the text of a target {@link EditText}. Every change is reported to the listener at once,
 * and each change also restarts a delay; once the delay passes without further changes, the
 * target {@link EditText}s content is handed to the listener to apply.
 * </p>
 */
public class DelayedTextWatcher {

    private long mDelay;
    private ITextWatcherListener mListener;
    private WatcherHandler mHandler;
    private TextWatcher mTextWatcher;
    private EditText mEditText;
    private String mTextBeforePaste;

    /**
     * Create a new instance listening to text updates.
     *
     * @param delay    the delay to report new values in milliseconds
     * @param callback the callback for updates
     */
    public DelayedTextWatcher(long delay, ITextWatcherListener callback) {
        mDelay = delay;
        mListener = callback;
        mHandler = new WatcherHandler(this);
        // One TextWatcher instance is kept so that removeListener detaches exactly the one that
        // setListener attached.
        mTextWatcher = getTextWatcher();
    }

    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scheduleUpdate();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null != mTextBeforePaste) {
                    String previous = mTextBeforePaste;
                    if (null != mEditText && !s.toString().equals(previous)) {
                        mEditText.setText(previous);
                        mEditText.setSelection(previous.length());
                        if (null != mListener) {
                            mListener.onInvalidPasteDetected();
                        }
                    }
                    mTextBeforePaste = null;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A single change that would insert more than 1000 characters is treated as an
                // invalid paste. The field is reset to the text from before the change, the cursor
                // goes to its end, and the listener is told.
                if (after > 1000 && null == mTextBeforePaste) {
                    // invalid paste detected
                    if (null != mEditText && s != null) {
                        mTextBeforePaste = s.toString();
                    }

                }
            }
        };

    }

    /**
     * Sets a new {@link TextWatcher} to the specified {@link EditText}.
     *
     * @param editText the target {@link EditText}
     * @see TextWatcher
     * @see #removeListener()
     */
    public void setListener(EditText editText) {

        mEditText = editText;
        mEditText.addTextChangedListener(mTextWatcher);
    }

    /**
     * Removes the current {@link TextWatcher} from the target {@link EditText}.
     *
     * @see TextWatcher
     * @see #setListener(EditText)
     */
    public void removeListener() {

        if (null != mEditText) {
            mEditText.removeTextChangedListener(mTextWatcher);
        }
    }

    private void scheduleUpdate() {
        // setListener must have been called before any text change, since mListener and mEditText
        // are used here without null checks.
        mListener.onTextChanged(mEditText.getText().toString());
        // Removing the pending message before posting again debounces the update, so only the last
        // change in a burst reaches applyChanges. With mDelay 500, changes at 0 ms and 300 ms
        // apply once, at 800 ms.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, mDelay);
    }

    private static class WatcherHandler extends Handler {

        private final WeakReference<DelayedTextWatcher> watcherRef;

        public WatcherHandler(DelayedTextWatcher watcher) {
            // The handler holds the watcher only weakly, so a pending delayed message does not
            // keep it alive. If the watcher has been collected, the message is dropped.
            watcherRef = new WeakReference<>(watcher);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DelayedTextWatcher watcher = watcherRef.get();
            if (watcher != null) {

                String text = watcher.mEditText.getText().toString();
                watcher.mListener.applyChanges(text);
            }
        }
    }
}
