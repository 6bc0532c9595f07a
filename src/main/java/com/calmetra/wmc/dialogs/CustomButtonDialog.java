/*
 * Builds the body of a configurable dialog. onCreateView takes the frame inflated by the base
 * class and shows the optional HTML header message. It then switches on the view type to fill the
 * shared ll_view container, or to reshape the header and button areas. After that it adds
 * key/value info rows, binds the positive, neutral and negative button slots to their actions, and
 * places an optional image. The setup method for the chosen type stores its main view in
 * contentView, and the public getters read that back for button actions, so each getter only fits
 * the view types it checks for.
 */
package com.calmetra.wmc.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortatra.wcl.ServiceProvider;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.MaxHeightScrollView;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that shows different content views and buttons according to the
 * view type of its parameters.
 */
public class CustomButtonDialog extends CustomDialogFragment {

    /**
     * With this constructor mDialogParams stays null, so onCreateView returns only the base frame
     * and onDetach does nothing beyond the base class.
     */
    public CustomButtonDialog() {
        logTag = CustomButtonDialog.class.getSimpleName();
    }

    /**
     * Held per instance. The setup method for this dialog's view type sets it and onDetach clears
     * it, so the getters below see the content of this dialog.
     */
    private View contentView;
    /**
     * Null until the network spinner's listener reports a selection; each later network selection
     * overwrites it, and a country change does not reset it.
     */
    private ServiceProvider selectedProvider;

    public CustomButtonDialog(final DialogParams dialogParams) {
        // Converts the older parameter object into a DialogConfig, so both parameterised
        // constructors run the same setup.
        this(dialogParams.toDialogConfig());
    }

    public CustomButtonDialog(final DialogConfig dialogParams) {
        super(dialogParams);
        logTag = CustomButtonDialog.class.getSimpleName();

        if (mDialogParams.hasStyleFrame()) {
            // The frame-less style uses the application theme, so the custom layout draws the
            // whole dialog instead of the platform dialog frame.
            setStyle(DialogFragment.STYLE_NO_FRAME, AppUtils.getApplicationThemeId(WmcApplication.getContext()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mDialogParams != null) {
            if (contentView != null) {
                // Type 10 shows a view owned by the configuration. Android refuses to add a view
                // that still has a parent, so detaching it here lets the same view be shown again
                // later. removeAllViews clears every child of that container, not only this view.
                if (mDialogParams.getViewType() == 10) {
                    ViewGroup parent = (ViewGroup) contentView.getParent();
                    if (parent != null)
                        parent.removeAllViews();
                }
            }

            // Cleared for every view type so the field does not keep a detached view tree
            // reachable.
            contentView = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the frame, applies cancelability and sets the title; everything
        // below only adjusts views inside that frame.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (mDialogParams != null && rootView != null) {

            if (!TextUtils.isEmpty(mDialogParams.getMessage())) {
                // Header message
                TextView headerMessageTextView = (TextView) rootView.findViewById(R.id.tv_custom_dialog_message);
                headerMessageTextView.setVisibility(View.VISIBLE);
                // The message is parsed as HTML, and LinkMovementMethod makes links in it respond
                // to taps; an empty message leaves the view as the layout defines it.
                headerMessageTextView.setText(Html.fromHtml(mDialogParams.getMessage().toString()));
                headerMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Setup content views
            switch (mDialogParams.getViewType()) {
                case 1:
                case 2:
                case 3:
                    setupInputView(inflater, container, rootView);
                    break;
                case 4:
                    setupServiceProvidersView(inflater, container, rootView);
                    break;
                case 5:
                case 6:
                    setupProgressView(inflater, container, rootView);
                    break;
                case 7:
                    setupRegisterView(inflater, container, rootView);
                    break;
                case 8:
                    setupCheckboxView(inflater, container, rootView);
                    break;
                case 9:
                    break;
                case 10:
                    setupExternalView(rootView);
                    break;
                case 12:
                    setupButtonsLayout(rootView);
                    break;
                case 13:
                    setupTitlelessLayout(rootView);
                    break;
                default:
                    setupDefaultView(inflater, container, rootView);
            }

            // Info rows
            LinearLayout infoRowsContainer = (LinearLayout) rootView.findViewById(R.id.ll_custom_dialog_info_container);
            if (mDialogParams.getInfoRows() != null && !mDialogParams.getInfoRows().isEmpty()) {
                for (Pair<String, String> infoRow : mDialogParams.getInfoRows()) {

                    // Each pair becomes one row, with first as key and second as value, appended
                    // in list order. The row is inflated without a parent, so it gets the
                    // container's default LinearLayout params rather than those of the row
                    // layout's root.
                    LinearLayout infoRowLayout =
                        (LinearLayout) inflater.inflate(R.layout.custom_dialog_info_row, null);
                    ((TextView) infoRowLayout.findViewById(R.id.ll_custom_dialog_info_key)).setText(infoRow.first);
                    ((TextView) infoRowLayout.findViewById(R.id.ll_custom_dialog_info_value)).setText(infoRow.second);
                    infoRowsContainer.addView(infoRowLayout);
                }
            } else {
                // A null or empty list hides the whole info container, so no empty block remains.
                infoRowsContainer.setVisibility(View.GONE);
            }

            // Setup dialog buttons
            if (mDialogParams != null && mDialogParams.getButtons() != null) {
                if (!mDialogParams.getButtons().isEmpty()) {
                    // Having at least one button hides the spacer meant for a dialog with no
                    // buttons.
                    rootView.findViewById(R.id.rl_bottom_space).setVisibility(View.GONE);
                }

                for (final DialogButton button : mDialogParams.getButtons()) {
                    RelativeLayout btnLayout = null;
                    TextView btnText = null;
                    // The button type picks one of three fixed slots: 0 positive, 1 neutral, 2
                    // negative. Two buttons of the same type share a slot, so the later one's text
                    // and action replace the earlier one's.
                    switch (button.getButtonType()) {
                        case 0:
                            btnLayout =
                                ((RelativeLayout) rootView.findViewById(R.id.rl_custom_dialog_button_positive));
                            btnText =
                                ((TextView) rootView.findViewById(R.id.tv_custom_dialog_button_positive));
                            break;
                        case 1:
                            btnLayout =
                                ((RelativeLayout) rootView.findViewById(R.id.rl_custom_dialog_button_neutral));
                            btnText =
                                ((TextView) rootView.findViewById(R.id.tv_custom_dialog_button_neutral));
                            break;
                        case 2:
                            btnLayout =
                                ((RelativeLayout) rootView.findViewById(R.id.rl_custom_dialog_button_negative));
                            btnText =
                                ((TextView) rootView.findViewById(R.id.tv_custom_dialog_button_negative));
                            break;
                    }

                    View btnLine = rootView.findViewById(R.id.v_custom_dialog_line_below);

                    // The separator is hidden for an external view and for stacked layout type 12.
                    // It is left as setupTitlelessLayout set it for type 13, and shown otherwise.
                    // Every pass of the loop gives the same result.
                    if (mDialogParams.getExternalView() != null || mDialogParams.getViewType() == 12) {
                        btnLine.setVisibility(View.GONE);
                    } else {
                        if (mDialogParams.getViewType() != 13) {
                            btnLine.setVisibility(View.VISIBLE);
                        }
                    }

                    btnText.setVisibility(View.VISIBLE);
                    btnLayout.setVisibility(View.VISIBLE);
                    btnText.setText(button.getText());
                    btnLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The listener captures this loop's button, so each slot runs its own
                            // action with this dialog, and the action can read input through the
                            // getters below.
                            button.getAction().onSelection(CustomButtonDialog.this);
                        }
                    });

                    // For mandatory input, keep the positive button disabled
                    // until the user types something
                    if (button.getButtonType() == 0
                        && mDialogParams.getViewType() == 2) {
                        btnLayout.setEnabled(false);
                        btnText.setEnabled(false);
                    }
                }
            }

            // This runs after the button loop, so a dialog image always hides the separator, even
            // where the loop made it visible.
            if (mDialogParams.getDialogImageBitmap() != null) {
                ImageView dialogImageView = (ImageView) rootView.findViewById(R.id.iv_custom_dialog_image);
                dialogImageView.setImageBitmap(mDialogParams.getDialogImageBitmap());
                dialogImageView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.v_custom_dialog_line_below).setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    // Return selected value from checkbox
    public boolean getSelectedValue() {
        // Only a type 8 dialog holds a CheckBox in contentView; every other type returns false
        // without touching it.
        if (mDialogParams.getViewType() == 8)
            return ((CheckBox) contentView).isChecked();
        else
            return false;
    }

    public String getEditTextValue() {
        // Type 4 reads the number field inside the providers layout. For every other type
        // contentView itself must be an EditText, as set by setupInputView, or the cast fails.
        if (mDialogParams.getViewType() == 4)
            return ((TextView) contentView.findViewById(R.id.et_input_number)).getText().toString();
        else
            return ((EditText) contentView).getText().toString();
    }

    public EditText getInputEditText() {
        // Uses the same lookup as getEditTextValue but returns the field itself, so callers can
        // change it directly.
        if (mDialogParams.getViewType() == 4)
            return ((EditText) contentView.findViewById(R.id.et_input_number));
        else
            return (EditText) contentView;
    }

    public void setPositiveButtonEnable(boolean enable) {
        // getView() stays null until onCreateView has returned, so calls made while the view is
        // being built change nothing. For type 2 the disabled start state is therefore set in the
        // button loop of onCreateView, and later calls come from the text watcher.
        if (getView() != null) {
            RelativeLayout btnLayout =
                ((RelativeLayout) getView().findViewById(R.id.rl_custom_dialog_button_positive));
            TextView btnText =
                ((TextView) getView().findViewById(R.id.tv_custom_dialog_button_positive));
            if (btnLayout != null) {
                btnLayout.setEnabled(enable);
            }

            if (btnText != null) {
                btnText.setEnabled(enable);
            }
        }
    }

    public ServiceProvider getSelectedServiceProvider() {
        return selectedProvider;
    }

    // Fill the country spinner with the first provider of each country
    private void setupCountrySpinner(final LayoutInflater inflater) {
        // contentView must already hold the providers layout. The country keys are copied into an
        // array once, and the spinner list is built in the same order, so spinner position i maps
        // to countryArray[i] in the listener. Each country's list must be non-empty, because its
        // first entry stands for the country.
        Spinner countrySpinner = (Spinner) contentView.findViewById(R.id.sp_country);
        ArrayList<ServiceProvider> providers = new ArrayList<ServiceProvider>();
        final String[] countryArray = mDialogParams.getListProviders().keySet()
                .toArray(new String[mDialogParams.getListProviders().size()]);
        for (int i = 0; i < countryArray.length; i++) {
            providers.add(mDialogParams.getListProviders().get(countryArray[i]).get(0)); // first one
        }
        ProviderSpinnerAdapter adapter =
            new ProviderSpinnerAdapter(inflater, R.layout.custom_dialog_spinner_list, providers, true);
        countrySpinner.setAdapter(adapter);

        countrySpinner.setOnItemSelectedListener(createCountryListener(inflater, countryArray));
    }

    private AdapterView.OnItemSelectedListener createCountryListener(final LayoutInflater inflater,
                                                                     final String[] countryArray) {
        return new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each country selection rebuilds the network spinner with that country's
                // providers and a new listener over the same list, so selectedProvider always
                // comes from the current country. The stored list must be an ArrayList for the
                // cast. The code label shows "+" plus the first provider's prefix; prefix 49 gives
                // "+49".
                Spinner networkSpinner = (Spinner) contentView.findViewById(R.id.sp_network);
                List<ServiceProvider> providers = mDialogParams.getListProviders().get(countryArray[position]);
                ProviderSpinnerAdapter adapter =
                    new ProviderSpinnerAdapter(inflater, R.layout.custom_dialog_spinner_list, providers, false);
                networkSpinner.setAdapter(adapter);

                networkSpinner.setOnItemSelectedListener(createProviderListener((ArrayList<ServiceProvider>) providers));

                ((TextView) contentView.findViewById(R.id.tv_country_code)).setText(
                    "+" + providers.get(0).getInternationalPrefix());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    private AdapterView.OnItemSelectedListener createProviderListener(final ArrayList<ServiceProvider> providers) {
        return new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the network adapter was built from, so the
                // entry shown and the entry stored always match.
                selectedProvider = providers.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    // Create checkbox content views
    private void setupCheckboxView(final LayoutInflater inflater, ViewGroup container, View rootView) {
        // Dialog content
        LinearLayout viewContainer = (LinearLayout) rootView.findViewById(R.id.ll_view);
        // contentView must be the CheckBox itself, both for the setText cast below and for
        // getSelectedValue.
        contentView = inflater.inflate(R.layout.custom_dialog_checkbox, container, true);
        if (!TextUtils.isEmpty(mDialogParams.getComponentMessage())) {
            ((CheckBox) contentView).setText(mDialogParams.getComponentMessage());
        }
        // Padding of 20dp on the left and 15dp top and bottom is converted to pixels for the
        // screen density. The container's left padding of 15 on the next line is in raw pixels.
        contentView.setPadding((int) AppUtils.convertDpToPixel(WmcApplication.getContext(), 20f),
            (int) AppUtils.convertDpToPixel(WmcApplication.getContext(), 15f),
            0,
            (int) AppUtils.convertDpToPixel(WmcApplication.getContext(), 15f));
        viewContainer.setPadding(15, 0, 0, 0);
        viewContainer.addView(contentView);
        viewContainer.setVisibility(View.VISIBLE);
    }

    // Create view with list of service providers
    private void setupServiceProvidersView(final LayoutInflater inflater, ViewGroup container, View rootView) {
        // Show keyboard on creation
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Main View
        LinearLayout viewContainer = (LinearLayout) rootView.findViewById(R.id.ll_view);
        contentView = inflater.inflate(R.layout.custom_dialog_service_providers, container, true);
        viewContainer.setPadding(20, 25, 25, 15);
        viewContainer.addView(contentView);
        viewContainer.setVisibility(View.VISIBLE);
        // contentView is assigned before this call because the spinners and the country code label
        // are looked up inside it.
        setupCountrySpinner(inflater);
    }

    // Create progress content views
    private void setupProgressView(LayoutInflater inflater, ViewGroup container, View rootView) {
        // Dialog content
        LinearLayout viewContainer = (LinearLayout) rootView.findViewById(R.id.ll_view);
        contentView = inflater.inflate(R.layout.custom_dialog_progress, container, true);
        viewContainer.setPadding(20, 25, 25, 15);
        viewContainer.addView(contentView);
        viewContainer.setVisibility(View.VISIBLE);
        
        ProgressBar pb = (ProgressBar) contentView.findViewById(R.id.progress_horizontal);
        // Type 5 keeps the layout's bar as it is. Type 6 turns it into a determinate bar, 3dp
        // high, full width and starting at 0. requestLayout is needed because the layout params
        // were edited in place rather than set anew.
        if (mDialogParams.getViewType() == 6) {
            pb.getLayoutParams().height = (int) AppUtils.convertDpToPixel(pb.getContext(), 3f);
            pb.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            pb.setIndeterminate(false);
            pb.requestLayout();
            pb.setProgress(0);
        }
    }

    // Create register dialog content
    private void setupRegisterView(LayoutInflater inflater, ViewGroup container, View rootView) {
        // Hide title
        rootView.findViewById(R.id.tv_custom_dialog_title).setVisibility(View.GONE);
        // Dialog content
        LinearLayout viewContainer = (LinearLayout) rootView.findViewById(R.id.ll_view);
        contentView = inflater.inflate(R.layout.custom_dialog_register, container, true);

        // Only the tv_registering text is customised; with no component message the layout's own
        // text stays.
        if (!TextUtils.isEmpty(mDialogParams.getComponentMessage())) {
            ((TextView) contentView.findViewById(R.id.tv_registering)).setText(mDialogParams.getComponentMessage());
        }
        viewContainer.addView(contentView);
        viewContainer.setVisibility(View.VISIBLE);
    }

    // Add external view
    private void setupExternalView(View rootView) {
        // contentView takes the configuration's view so onDetach can detach it again; when that is
        // null the container stays hidden and nothing else changes.
        contentView = mDialogParams.getExternalView();
        if (contentView != null) {

            LinearLayout viewContainer = (LinearLayout) rootView.findViewById(R.id.ll_view);
            viewContainer.addView(contentView);
            viewContainer.setVisibility(View.VISIBLE);
            // Without a title, both the header and the title container are hidden, so the external
            // view starts at the top of the dialog.
            if (TextUtils.isEmpty(mDialogParams.getTitle())) {
                rootView.findViewById(R.id.ll_header_view).setVisibility(View.GONE);
                rootView.findViewById(R.id.ll_title_container).setVisibility(View.GONE);
            }
            // getButtons() must not be null for type 10. With an empty list the button loop in
            // onCreateView runs no passes, so the separator made visible here stays visible.
            if (mDialogParams.getButtons().isEmpty()) {
                rootView.findViewById(R.id.rl_bottom_space).setVisibility(View.GONE);
                rootView.findViewById(R.id.v_custom_dialog_line_below).setVisibility(View.VISIBLE);
            }
        }
    }

    // Create input text content views
    private void setupInputView(LayoutInflater inflater, ViewGroup container, View rootView) {
        // Show keyboard on creation
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Dialog content
        LinearLayout viewContainer = (LinearLayout) rootView.findViewById(R.id.ll_view);
        // A configured external view takes precedence over the inflated layouts and gets no text
        // watcher. Types 1 and 2 inflate custom_dialog_input, and type 3 inflates
        // custom_dialog_input_text.
        contentView = mDialogParams.getExternalView();
        if (contentView == null) {
            if (mDialogParams.getViewType() == 1
                || mDialogParams.getViewType() == 2)
                contentView = inflater.inflate(R.layout.custom_dialog_input, container, true);
            else
                contentView = inflater.inflate(R.layout.custom_dialog_input_text, container, true);
            if (contentView != null) {
                if (contentView instanceof TextView) {
                    // Type 2 makes input mandatory: after each edit the positive button is enabled
                    // only if the text is non-empty. Typing "a" enables it, and deleting that
                    // character disables it again.
                    if (mDialogParams.getViewType() == 2) {
                        setPositiveButtonEnable(false);
                        ((TextView) contentView).addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Nothing to do
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                // Nothing to do
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                setPositiveButtonEnable(!TextUtils.isEmpty(s.toString()));
                            }
                        });
                    }
                }
            }
        }
        // With no view to show, the container stays hidden and nothing is focused.
        if (contentView == null) {
            return;
        }
        contentView.requestFocus();
        // A preset component message is written into the field and fully selected, so the first
        // keystroke replaces it. This needs contentView, including an external view, to be an
        // EditText.
        if (!TextUtils.isEmpty(mDialogParams.getComponentMessage())) {
            ((EditText) contentView).setText(mDialogParams.getComponentMessage());
            ((EditText) contentView).setSelection(0, mDialogParams.getComponentMessage().length());
        }
        viewContainer.setPadding(20, 25, 25, 15);
        viewContainer.addView(contentView);
        viewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Reached for type 0, type 11 and any type without its own case. Type 11 hides the content
     * container and adds nothing. Every other type reaching here returns before the final block,
     * after any configured external view is placed in the header area.
     */
    private void setupDefaultView(LayoutInflater inflater, ViewGroup container, View rootView) {
        LinearLayout viewContainer = (LinearLayout) rootView.findViewById(R.id.ll_view);
        if (mDialogParams.getViewType() == 1
            || mDialogParams.getViewType() == 2) {
            contentView = inflater.inflate(R.layout.custom_dialog_input, container, true);
        } else if (mDialogParams.getViewType() == 3) {
            contentView = inflater.inflate(R.layout.custom_dialog_input_text, container, true);
        } else {
            if (mDialogParams.getViewType() == 11) {
                viewContainer.setVisibility(View.GONE);
                return;
            } else {
                if (mDialogParams.getExternalView() != null) {
                    LinearLayout headerContainer = (LinearLayout) rootView.findViewById(R.id.ll_header_view);
                    // The external view is removed from its current parent first, because a view
                    // can have only one parent.
                    ViewParent parent = mDialogParams.getExternalView().getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(mDialogParams.getExternalView());
                    }
                    headerContainer.addView(mDialogParams.getExternalView());
                    headerContainer.setVisibility(View.VISIBLE);
                    MaxHeightScrollView scrollView = (MaxHeightScrollView) rootView.findViewById(R.id.sv_view);
                    // Limits the scroll view's height to custom_dialog_text_max_height while the
                    // header holds the external view.
                    if (scrollView != null)
                        scrollView.setMaxHeight((int) getResources().getDimension(R.dimen.custom_dialog_text_max_height));
                }
                return;
            }
        }
        if (contentView != null) {
            contentView.requestFocus();
            // getMessage() must not be null here; the field is filled with the message and fully
            // selected.
            String message = mDialogParams.getMessage().toString();
            if (message != null) {
                ((EditText) contentView).setText(message);
                ((EditText) contentView).setSelection(0, message.length());
            }

            viewContainer.setPadding(20, 25, 25, 15);
            viewContainer.addView(contentView);
            viewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for type 12; it stacks the three slots at the right edge: negative at the top, neutral
     * below it, positive below neutral. addRule with anchor 0 clears any LEFT_OF rule from the
     * layout. The rules edit the existing LayoutParams, so they take effect at the next layout
     * pass.
     */
    private void setupButtonsLayout(final View rootView) {
        final RelativeLayout llButtonsContainer = (RelativeLayout) rootView.findViewById(R.id.ll_custom_dialog_buttons_container);
        
        // Put negative button in first line, aligned to the right
        RelativeLayout.LayoutParams negativeButtonLayoutParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.rl_custom_dialog_button_negative).getLayoutParams();
        negativeButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
        negativeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        negativeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout.LayoutParams neutralButtonLayoutParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.rl_custom_dialog_button_neutral).getLayoutParams();
        neutralButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
        neutralButtonLayoutParams.addRule(RelativeLayout.BELOW, R.id.rl_custom_dialog_button_negative);
        neutralButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout.LayoutParams positiveButtonLayoutParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.rl_custom_dialog_button_positive).getLayoutParams();
        positiveButtonLayoutParams.addRule(RelativeLayout.BELOW, R.id.rl_custom_dialog_button_neutral);

        // Adds vf_dim_ten to whatever bottom padding the layout already defines, keeping the other
        // three sides.
        llButtonsContainer.setPadding(llButtonsContainer.getPaddingLeft(),
                llButtonsContainer.getPaddingTop(),
                llButtonsContainer.getPaddingRight(),
                (int) (llButtonsContainer.getPaddingBottom() + getResources().getDimension(R.dimen.vf_dim_ten)));

        // A title icon id of 0 or below means no icon, and the image view is left as the layout
        // defines it.
        if (mDialogParams.getTitleIconId() > 0) {
            final ImageView headerImage = (ImageView) rootView.findViewById(R.id.iv_title_icon);
            headerImage.setVisibility(View.VISIBLE);
            headerImage.setImageResource(mDialogParams.getTitleIconId());
        }

        TextView messageTextView = (TextView) rootView.findViewById(R.id.tv_custom_dialog_message);
        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.vf_dim_main_sp));
        messageTextView.setTextColor(getResources().getColor(R.color.vf_clean_black));
        messageTextView.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Used for type 13. onCreateView's button loop leaves the separator alone for this type, so it
     * stays hidden. The container gets top padding of vf_dim_main_and_half, and left, right and
     * bottom padding are set to 0.
     */
    private void setupTitlelessLayout(final View rootView) {
        // Remove bottom line and headline
        rootView.findViewById(R.id.v_custom_dialog_line_below).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_header_view).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_title_container).setVisibility(View.GONE);

        // Add top padding to container
        LinearLayout llContainer = ((LinearLayout) rootView.findViewById(R.id.ll_view));
        llContainer.setPadding(0, (int) (getResources().getDimension(R.dimen.vf_dim_main_and_half)), 0, 0);
    }
}
