package com.calmetra.wmc.components;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v4.os.BuildCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.calmetra.wmc.R;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Custom Font EditText (i.e. edittext with a specific font). The font can be defined using a tag
 * named "textTypeface" when specified in a xml file
 */
public class FontEditText extends AppCompatEditText {

    /**
     * Interface definition for callbacks to be invoked
     * when Ime back button is pressed
     */
    public interface EditTextImeBackListener {
        /**
         * Called when ime back button is pressed
         */
        void onImeBack();
    }

    /**
     * Interface definition for callbacks to be invoked
     * when a new Content is committed
     */
    public interface EditTextOnCommitContentListener {
        /**
         * Called when a new Content is committed
         */
        void onCommitContent(InputContentInfoCompat inputContentInfo);
    }

    /**
     * Copy-on-write lets a listener add or remove listeners from inside onImeBack without breaking
     * the loop. Being a set, the same listener added twice is notified once.
     */
    private final Set<EditTextImeBackListener> mEditTextImeBackListeners = new CopyOnWriteArraySet<>();
    private String[] mContentMimeTypes = null;
    @Nullable
    private EditTextOnCommitContentListener mCommitContentListener;
    private View parentView = null;

    public FontEditText(Context context) {
        this(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v7.appcompat.R.attr.editTextStyle);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Focus and click are forced on, overriding any XML setting, so the field can always take
        // touch focus and input.
        if (!isInEditMode()) {
            setFocusable(true);
            setFocusableInTouchMode(true);
            setClickable(true);

            // Update text size taking into consideration the current font size ratio
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * FontUtils.getCurrentFontSizeRatio(context));
            // Change text font
            FontUtils.setCustomFont(this, context, attrs,
                    R.styleable.com_calmetra_wmc_components_FontTextView,
                    R.styleable.com_calmetra_wmc_components_FontTextView_textTypeface);
        }
    }

    /**
     * Dispatch backspace key action down
     */
    public void handleBackSpaceKeyEvent() {
        // Only the key-down is sent, with no matching key-up; one call deletes one unit of text,
        // like a single backspace press.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Set parent (layout) view
     * @param parentView Parent view
     */
    public void setParentLayoutView(View parentView) {
        this.parentView = parentView;
    }

    /**
     * Get Parent (layout view)
     * @return Parent View
     */
    public View getParentLayoutView() {
        return parentView;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // A plain cursor is left where it is; only ranged selections are widened.
        if (selStart == selEnd) {
            return;
        }

        // Widen the selection so that no image span is ever partly selected. A span over 3..5 with
        // a selection of 4..8 gives 3..8.
        ImageSpan[] spans = this.getText().getSpans(0, this.getText().length(), ImageSpan.class);
        int startSelection = selStart;
        int endSelection = selEnd;
        for (ImageSpan span : spans) {
            int start = this.getText().getSpanStart(span);
            int end = this.getText().getSpanEnd(span);

            // The selection start falls inside this span, or exactly on its first character.
            if (
                // Span in start selection
                    (start <= selStart && end > selStart)
                    ) {
                // Set new selection start
                startSelection = start;
            }
            // The selection end falls inside this span, or exactly on its last edge.
            if (
                // Span in end selection
                    (start < selEnd && end >= selEnd)
                    ) {
                // Set new selection end
                endSelection = end;
            }
        }

        // Set correct selection if necessary
        if ((startSelection != selStart || endSelection != selEnd) && startSelection < endSelection) {
            // This fires onSelectionChanged again. For non-overlapping spans the new bounds
            // already sit on span edges, so the second pass changes nothing and does not loop.
            this.setSelection(startSelection, endSelection);
        }
    }

    /*==============================================
     * LISTENERS
     *============================================*/

    /**
     * Method to intercept the key pre ime events.
     * If back button is pressed, it informs the listeners
     *
     * @param keyCode Key code.
     * @param event Key event.
     * @return Consume event.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is taken over only when someone listens, and only on key-up. Otherwise the default
        // handling runs and the IME closes as usual.
        if (!mEditTextImeBackListeners.isEmpty() &&
            event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
            event.getAction() == KeyEvent.ACTION_UP) {
            // Inform listeners
            for (EditTextImeBackListener listener : mEditTextImeBackListeners) {
                listener.onImeBack();
            }
            // Consuming the event stops the default back handling, so listeners decide what
            // happens.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Add a EditTextImeBackListener to EditText listeners list.
     *
     * @param listener Listener.
     */
    public void addEditTextImeBackListener(EditTextImeBackListener listener) {
        // Null is rejected up front, so onKeyPreIme never calls a null listener.
        if (listener == null) {
            throw new NullPointerException();
        }
        mEditTextImeBackListeners.add(listener);
    }

    /**
     * Remove an EditTextImeBackListener from EditText listeners list.
     *
     * @param listener Listener.
     */
    public void removeEditTextImeBackListener(EditTextImeBackListener listener) {
        // Removing a listener that was never added does nothing.
        mEditTextImeBackListeners.remove(listener);
    }

    /**
     * Sets an array of supported MIME types.
     *
     * @param contentMimeTypes Types accepted
     */
    public void setContentMimeTypes(String[] contentMimeTypes) {
        // This is read only when an input connection is created, so it affects connections created
        // after the call.
        mContentMimeTypes = contentMimeTypes;
    }

    /**
     * Sets the listener to use to respond to committing content
     *
     * @param listener Listener.
     */
    public void setOnCommitContentListener(EditTextOnCommitContentListener listener) {
        mCommitContentListener = listener;
    }

    /**
     * Method that provides the application with a new instance for editing
     *
     * @param outAttrs Editor Information
     * @return Editor connection
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A null result means the view offers no input connection, and then no content wrapper is
        // created.
        final InputConnection ic = super.onCreateInputConnection(outAttrs);

        EditorInfoCompat.setContentMimeTypes(outAttrs, mContentMimeTypes);

        final InputConnectionCompat.OnCommitContentListener callback =
                new InputConnectionCompat.OnCommitContentListener() {
                    @Override
                    public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int imeFlags,
                                                   Bundle opts) {
                        // verify whether read permission is granted
                        if (BuildCompat.isAtLeastNMR1() &&
                                (imeFlags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                            try {
                                // From Android 7.1, if the IME grants temporary read access, it
                                // must be taken before the URI is used. If that fails, the content
                                // is refused and the listener is not called.
                                inputContentInfo.requestPermission();
                            } catch (Exception e) {
                                return false; // return false if failed
                            }
                        }

                        // Content is reported as accepted even when no listener is set.
                        if (mCommitContentListener != null) {
                            mCommitContentListener.onCommitContent(inputContentInfo);
                        }

                        return true;
                    }
                };

        return ic != null ? InputConnectionCompat.createWrapper(ic, outAttrs, callback) : null;
    }
}
