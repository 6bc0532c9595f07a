package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.AppUtils;

/**
 * Custom View used to show the header view of the Search
 *
 */
public class SearchView extends ActionBarCustomView {

    private ImageView mIvSearchCancel;
    private ImageView mIvSearchMic;
    private EditText mEtSearchText;
    private InputMethodManager imManager;

    // Action to be executed with a delay after 'text changed' event
    private DelayedTextWatcher mAction;

    // Check if voice recognition is available (depends on device sw support)
    private boolean isVoiceRecognitionAvailable;

    public SearchView(Context context) {
        super(context);
        setUIComponents(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUIComponents(context);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUIComponents(context);
    }

    private void setUIComponents(Context context) {
        imManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        LayoutInflater.from(getContext()).inflate(R.layout.searchview, this, true);
        // Passing null still makes the view clickable, so taps on the bar are consumed here.
        setOnClickListener(null);
        mEtSearchText = (EditText) findViewById(R.id.et_actionbar_search_text);
        mEtSearchText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View pV, boolean pHasFocus) {
                // The keyboard follows focus: losing focus hides it, and show() opens it.
                if (!pHasFocus) {
                    imManager.hideSoftInputFromWindow(mEtSearchText.getWindowToken(), 0);
                }
            }
        });

        // Read once at setup. Every later mic visibility change uses this cached value.
        isVoiceRecognitionAvailable = AppUtils.isVoiceRecognitionAvailable(getContext());

        mIvSearchCancel = (ImageView) findViewById(R.id.iv_actionbar_search_close);
        mIvSearchMic = (ImageView) findViewById(R.id.iv_actionbar_search_mic);

        // If voice recognition is not available, hide the microphone
        if (!isVoiceRecognitionAvailable) {
            mIvSearchMic.setVisibility(View.GONE);
        }
    }

    /**
     * Method responsible to define the text for search view
     *
     * @param pText Text to be used as search text
     */
    public void setText(String pText) {
        mEtSearchText.setText(pText);
    }

    /**
     * Method responsible to define the hint for search view
     *
     * @param pText Text to be used as Hint
     */
    public void setHint(String pText) {
        // ImageSpan draws nothing useful without bounds, so the icon gets its intrinsic size.
        Drawable tIcon = ContextCompat.getDrawable(getContext(), WmcApplication.getAttributeId(R.attr.actionBarSearchIcon));
        tIcon.setBounds(0, 0, tIcon.getIntrinsicWidth(), tIcon.getIntrinsicHeight());

        // The five spaces reserve room for the icon. For "Search", the icon covers index 1..2 and
        // the adjuster covers 5..11.
        SpannableStringBuilder tSsb = new SpannableStringBuilder("     " + pText);
        PaddingImageSpan tIs = new PaddingImageSpan(tIcon, ImageSpan.ALIGN_BASELINE);

        tIs.setTopPadding((int) AppUtils.convertDpToPixel(this.getContext(), 2));

        tSsb.setSpan(tIs, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tSsb.setSpan(new SpanAdjuster(0.25d), "     ".length(), ("     " + pText).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mEtSearchText.setHint(tSsb);
    }

    /**
     * Method responsible to set the SearchView Text without notify the listener
     *
     * @param pText The text
     */
    public void setTextWithoutNotification(String pText) {
        // Requires setSearchAction to have been called first. The watcher is detached so setText
        // below does not notify it, then reattached at the end.
        mAction.removeListener();
        int tPosition = mEtSearchText.getSelectionStart();
        // Null is treated as empty text.
        if (pText == null) {
            pText = "";
        }
        // Identical text is not set again, so the cursor stays where it is.
        if (!mEtSearchText.getText().toString().equals(pText)) {
            mEtSearchText.setText(pText);
        }
        // The old cursor is restored only if it still fits. For example, a cursor at 5 is not
        // restored for "abc".
        if (!TextUtils.isEmpty(pText) && tPosition <= pText.length()) {
            mEtSearchText.setSelection(tPosition);
        }
        mAction.setListener(mEtSearchText);
    }

    /**
     * Method responsible to configure the search view action to be executed
     *
     * @param pOnTextChangeListener The custom TextWatcher to be attached
     */
    public void setSearchAction(DelayedTextWatcher pOnTextChangeListener) {
        mAction = pOnTextChangeListener;
        mAction.setListener(mEtSearchText);
    }

    /**
     * Method responsible to configure the cancel search view action
     *
     * @param pOnCancelListener The custom onClickListener
     */
    public void setCancelAction(OnClickListener pOnCancelListener) {
        mIvSearchCancel.setOnClickListener(pOnCancelListener);
    }

    /**
     * Method responsible to configure the microphone search view action
     *
     * @param pOnMicrophoneListener The custom OnClickListener
     */
    public void setMicrophoneAction(OnClickListener pOnMicrophoneListener) {
        mIvSearchMic.setOnClickListener(pOnMicrophoneListener);
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
        mEtSearchText.requestFocus();
        imManager.showSoftInput(mEtSearchText, 0);
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
        mEtSearchText.setText("");
        // Also clears the text. Unlike setTextWithoutNotification, this goes through any attached
        // watcher.
        imManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
    }

    public void hideClearButton() {
        mIvSearchCancel.setVisibility(View.GONE);
        // The cancel and mic buttons are never both visible, and the mic shows only when voice
        // recognition is available.
        mIvSearchMic.setVisibility(isVoiceRecognitionAvailable ? View.VISIBLE : View.GONE);
    }

    public void showClearButton() {
        mIvSearchCancel.setVisibility(View.VISIBLE);
        mIvSearchMic.setVisibility(View.GONE);
    }

    public void hideSearchIcon() {
        mIvSearchMic.setVisibility(View.GONE);
    }

    public void showSearchButton() {
        mIvSearchCancel.setVisibility(View.GONE);
        mIvSearchMic.setVisibility(isVoiceRecognitionAvailable ? View.VISIBLE : View.GONE);
    }

    public boolean isClearButtonVisible() {
        return mIvSearchCancel.getVisibility() == View.VISIBLE;
    }

    /**
     * This method is responsible to make the update of search icons and text on the Header
     *
     * @param pText    text to place on the search EditText
     * @param pDoQuery if the text should be set on the search EditText, without notifying the listener
     */
    public void updateSearchViewIconsAndText(String pText, boolean pDoQuery) {
        if (pDoQuery) {
            setTextWithoutNotification(pText);
        }
        // The icons are updated from pText even when pDoQuery is false.
        if (TextUtils.isEmpty(pText)) {
            showSearchButton();
        } else {
            hideSearchIcon();
        }
    }

    /**
     * Hide keyboard
     */
    public void hideKeyboard() {
        imManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
    }

}
