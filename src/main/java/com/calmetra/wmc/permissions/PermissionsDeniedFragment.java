/*
 * Shows which basic permissions are still turned off and lets the user ask for them again.
 * setupViews looks up the views on the host activity, draws the message and wires the turn-on
 * button. On Android M and later, that button requests whichever of SMS, contacts, phone and
 * storage is missing. onRequestPermissionsResult may show a snackbar, then either ends the flow by
 * finishing the activity or redraws the message. SpannableTextBuilder joins plain and coloured
 * pieces into the Spannable shown in the text view.
 */
package com.calmetra.wmc.permissions;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to be displayed when basic permissions are denied
 */
public class PermissionsDeniedFragment extends BaseFragment {

    /**
     * Held so that later callbacks reuse the activity from the first setup; the view fields below
     * are found on this activity, not on the fragment's own root view.
     */
    private FragmentActivity mActivity;
    private ActionBar mActionBar;
    private FontTextView mTextView;
    private ImageView mImageView;
    private View mSkipPermissionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.permissions_denied, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up only after the activity exists, so a null activity skips setup
        // entirely.
        mActivity = getActivity();
        if (mActivity != null) {
            setupViews();
        }
    }

    @Override
    public void onDetach() {
        // Clears whatever actions are on the shared action bar before the fragment leaves.
        mActionBar.removeAllActions();
        super.onDetach();
    }

    /**
     * Setup views
     */
    private void setupViews() {
        mActionBar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);
        mTextView = (FontTextView) mActivity.findViewById(R.id.tv_main_message);
        mImageView = (ImageView) mActivity.findViewById(R.id.iv_main_icon);
        mSkipPermissionButton = mActivity.findViewById(R.id.b_not_now);


        // Must come after the four lookups above, because showDeniedMessage writes into mTextView,
        // mImageView and mSkipPermissionButton.
        showDeniedMessage();

        RaisedButton turnOnPermissionButton = (RaisedButton) mActivity.findViewById(R.id.b_turn_on_permissions);
        turnOnPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Below Android M nothing is requested, so the button does nothing there.
                if (AppUtils.hasAndroidM()) {
                    List<PermissionHelper.PermissionType> permissions = new ArrayList<>();
                    if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_SMS)) {
                        permissions.add(PermissionHelper.PermissionType.PERMISSION_SMS);
                    }
                    if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CONTACTS)) {
                        permissions.add(PermissionHelper.PermissionType.PERMISSION_CONTACTS);
                    }
                    if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_PHONE)) {
                        permissions.add(PermissionHelper.PermissionType.PERMISSION_PHONE);
                    }
                    if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                        permissions.add(PermissionHelper.PermissionType.PERMISSION_STORAGE);
                    }
                    // Nothing is requested when all four permissions are already granted; request
                    // code 51 is not checked by onRequestPermissionsResult below.
                    if (!permissions.isEmpty()) {
                        PermissionHelper.requestAllPermission(activity, permissions, 51);
                    }
                }

            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = getActivity();
        // Zero explicitly disabled permissions shows no snackbar, one shows a snackbar naming that
        // permission, and two or more show the generic denied text.
        List<PermissionHelper.PermissionType> missingPermissionsExplicitly = PermissionHelper.getBasicPermissionsExplicitlyDisabled(activity);
        if (missingPermissionsExplicitly.size() == 1) {
            PermissionHelper.showBottomSnackbar(activity, activity.findViewById(R.id.cl_root), missingPermissionsExplicitly.get(0));
        } else if (missingPermissionsExplicitly.size() > 1) {
            PermissionHelper.showBottomSnackbar(activity, activity.findViewById(R.id.cl_root), R.string.permission_denied_bottom_snackbar);
        }
        boolean hasPermissionSms = PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_SMS);
        boolean hasPermissionStorage = PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
        // Only SMS and storage must be granted to end the flow; contacts and phone may still be
        // off.
        if (hasPermissionSms && hasPermissionStorage) {
            finishPermissionFlow(activity);
        } else {
            showDeniedMessage();
        }
        // Runs after finishPermissionFlow too, so storage is still set up when the activity is
        // finishing.
        boolean hasWriteStoragePermission = PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
        if (hasWriteStoragePermission) {
            StorageManager.getInstance().initializeStorageIfNeeded();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void finishPermissionFlow(Activity activity) {
        // The flag is saved before finish so it is stored even as the activity closes.
        PreferencesHelper.setAllBasicPermissionsAcceptedOnce(activity, true);
        activity.finish();
    }

    private void showDeniedMessage() {
        FragmentActivity activity = getActivity();
        List<PermissionHelper.PermissionType> permissionsDisabled = PermissionHelper.getBasicPermissionsDisabled(activity);
        SpannableTextBuilder builder = new SpannableTextBuilder();
        // Covers both zero and two-or-more disabled permissions. Example with [SMS, CONTACTS,
        // PHONE] and "Turn on %1$s now": index 0 adds SMS, the comma text and a space; index 1
        // meets index >= size - 2, adds CONTACTS, " and ", PHONE and breaks, then " now" is
        // appended. With zero, the loop is skipped and only the template text around the
        // placeholder remains.
        if (permissionsDisabled.size() != 1) {
            int permissionStartTextColor = ContextCompat.getColor(activity, R.color.vf_permissions_start_text_permission_color);
            String message = getString(R.string.permissions_start_text_permissions_start_text_beginning);
            String messageStart;
            if (message.contains("%1$s")) {
                messageStart = message.substring(0, message.indexOf("%1$s"));
            } else {
                // Without a placeholder the whole message comes first, after a leading space, and
                // the names follow it.
                builder.addText(" ");
                messageStart = message;
            }
            builder.addText(messageStart);
            for (int index = 0; index < permissionsDisabled.size(); index++) {
                // Reached at the second-to-last entry, so index + 1 is always the last entry and
                // never past the end.
                if (index >= permissionsDisabled.size() - 2) {
                    builder.addColoredText(getString(permissionsDisabled.get(index).nameRes), permissionStartTextColor);
                    builder.addText(" " + getString(R.string.permissions_start_text_permissions_start_text_and) + " ");
                    builder.addColoredText(getString(permissionsDisabled.get(index + 1).nameRes), permissionStartTextColor);
                    break;
                }
                builder.addColoredText(getString(permissionsDisabled.get(index).nameRes), permissionStartTextColor);
                builder.addText(getString(R.string.permissions_start_text_permissions_start_text_comma));
                builder.addText(" ");
            }
            if (message.contains("%1$s")) {
                builder.addText(message.substring(message.indexOf("%1$s") + "%1$s".length()));
            }

            // The skip button is hidden here: it is only offered when storage is the single
            // missing permission.
            mSkipPermissionButton.setVisibility(View.GONE);
            mTextView.setText(builder.build());
            mImageView.setImageResource(R.drawable.vf_ic_permission_denied_sms);
        } else {
            // Storage alone may be skipped; the skip button ends the flow the same way as a full
            // grant.
            if (permissionsDisabled.get(0) == PermissionHelper.PermissionType.PERMISSION_STORAGE) {
                builder.addColoredText(getString(permissionsDisabled.get(0).nameRes), ContextCompat.getColor(activity, R.color.vf_permissions_start_text_permission_color));
                mSkipPermissionButton.setVisibility(View.VISIBLE);
                mSkipPermissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishPermissionFlow(getActivity());
                    }
                });
                SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.permissions_start_text_permissions_storage));
                int textIndex = text.toString().indexOf("%1$s");
                if (textIndex != -1) {
                    // SpannableStringBuilder.replace keeps the colour span of the inserted name,
                    // which a plain String replace would lose.
                    text.replace(textIndex, textIndex + "%1$s".length(), builder.build());
                    mTextView.setText(text);
                } else {
                    mTextView.setText(getString(R.string.permissions_start_text_permissions_storage).replace("%1$s", builder.build()));
                }
                mImageView.setImageResource(R.drawable.vf_ic_permission_denied_storage);
            } else {

                // Any other single missing permission uses the general template and hides the skip
                // button.
                builder.addColoredText(getString(permissionsDisabled.get(0).nameRes), ContextCompat.getColor(activity, R.color.vf_permissions_start_text_permission_color));
                mSkipPermissionButton.setVisibility(View.GONE);

                SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.permissions_start_text_permissions_start_text_beginning));
                int textIndex = text.toString().indexOf("%1$s");
                if (textIndex != -1) {
                    text.replace(textIndex, textIndex + "%1$s".length(), builder.build());
                    mTextView.setText(text);
                } else {
                    mTextView.setText(getString(R.string.permissions_start_text_permissions_start_text_beginning).replace("%1$s", builder.build()));
                }
                mImageView.setImageResource(R.drawable.vf_ic_permission_denied_sms);
            }

        }
    }

    /**
     * Helper class to easily create styled texts on a simple text view
     */
    public static class SpannableTextBuilder {

        /**
         * Remembers one style and the [start, end) range of the text it applies to, to be applied
         * when build runs.
         */
        private static class SpanEntry {
            public final CharacterStyle style;
            public final int start;
            public final int end;

            SpanEntry(CharacterStyle style, int start, int end) {
                this.style = style;
                this.start = start;
                this.end = end;
            }
        }

        /**
         * Grows with each add call, in call order; spans hold offsets into it.
         */
        private StringBuilder text = new StringBuilder();
        private List<SpanEntry> spans = new ArrayList<>();

        public SpannableTextBuilder addText(String textString) {
            text.append(textString);
            return this;
        }

        public SpannableTextBuilder addColoredText(String coloredTextString, int color) {
            // The start is the length before appending. For example, "ab" plus "SMS" records the
            // span [2, 5).
            int startingIndex = text.length();
            text.append(coloredTextString);
            spans.add(new SpanEntry(new ForegroundColorSpan(color), startingIndex, text.length()));
            return this;
        }

        public Spannable build() {
            // Copies the collected text, then applies every recorded span. INCLUSIVE_EXCLUSIVE
            // makes text inserted at a span's start take its colour, while text inserted at its
            // end does not.
            Spannable spannable = new SpannableString(text);
            for (SpanEntry span : spans) {
                spannable.setSpan(span.style, span.start, span.end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            return spannable;
        }
    }
}
