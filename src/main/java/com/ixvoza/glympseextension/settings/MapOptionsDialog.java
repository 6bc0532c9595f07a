/*
 * Lets the user pick one of three map types and toggle a traffic layer, sending each choice
 * straight to the hosting activity. onCreateView reads the current map type and traffic visibility
 * from the activity into fields. onViewCreated then calls initViews, which sets the controls from
 * those fields before it attaches listeners. Taps on a row or a control end in onCheckedChanged,
 * which applies both settings. The host must be FullScreenBrirotoActivity, since getActivity() is
 * cast to it.
 */
package com.ixvoza.glympseextension.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.fullscreenglympse.FullScreenBrirotoActivity;

/**
 * Map type and traffic picker shown over FullScreenBrirotoActivity. Any change is applied to the
 * activity at once, and then the dialog closes.
 */
public class MapOptionsDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


  private RadioButton streetRadio, satelliteRadio, terrainRadio;
  private CheckBox trafficCheckBox;
  private TextView cancelButton;
  /**
   * Copied from the activity; only 1, 2 and 4 match a radio button.
   */
  private int mapType;
  private boolean trafficEnabled;


  /**
   * Any other value, such as 0, leaves every radio unchecked.
   */
  private void checkCurrentMapType() {

    switch (mapType) {

      case 1:
        streetRadio.setChecked(true);
        break;

      case 2:
        satelliteRadio.setChecked(true);
        break;

      case 4:
        terrainRadio.setChecked(true);
        break;

      default:
        break;
    }
  }

  private void initViews(View view) {

    streetRadio = (RadioButton) view.findViewById(R.id.street_radio);
    satelliteRadio = (RadioButton) view.findViewById(R.id.satellite_radio);
    terrainRadio = (RadioButton) view.findViewById(R.id.terrain_radio);
    // The radios are checked before their listeners are attached, so restoring the current type
    // does not fire onCheckedChanged and close the dialog at once.
    checkCurrentMapType();
    terrainRadio.setOnCheckedChangeListener(this);
    satelliteRadio.setOnCheckedChangeListener(this);
    streetRadio.setOnCheckedChangeListener(this);


    trafficCheckBox = (CheckBox) view.findViewById(R.id.traffic_checkbox);
    // Set before its listener for the same reason as the radios.
    trafficCheckBox.setChecked(trafficEnabled);

    trafficCheckBox.setOnCheckedChangeListener(this);

    cancelButton = (TextView) view.findViewById(R.id.map_options_cancel);
    cancelButton.setOnClickListener(this);

    // Whole rows are clickable, so a tap anywhere on a row acts like a tap on its control.
    View streetItem = view.findViewById(R.id.street_item);
    View satelliteItem = view.findViewById(R.id.satellite_item);
    View terrainItem = view.findViewById(R.id.terrain_item);
    View trafficItem = view.findViewById(R.id.traffic_item);

    streetItem.setOnClickListener(this);
    satelliteItem.setOnClickListener(this);
    terrainItem.setOnClickListener(this);
    trafficItem.setOnClickListener(this);

  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    // Throws ClassCastException if the dialog is hosted by another activity.
    FullScreenBrirotoActivity activity = (FullScreenBrirotoActivity) getActivity();
    // Layer 1 is the traffic layer
    if (trafficCheckBox.isChecked()) {
      activity.setLayerEnabled(1, true);
    } else {
      activity.setLayerEnabled(1, false);
    }

    // Map types: 1 street, 2 satellite, 4 terrain, 0 none
    activity.setMapType(compoundButton.equals(streetRadio) ? 1 :
        compoundButton.equals(satelliteRadio) ? 2 :
            compoundButton.equals(terrainRadio) ? 4 : mapType);

    // Closes after any change. A traffic toggle calls setMapType with the current type, since that
    // button is none of the radios.
    dismiss();

  }

  @Override
  public void onClick(View view) {
    int viewId = view.getId();

    if (viewId == R.id.map_options_cancel) {
      dismiss();
    } else if (viewId == R.id.street_item) {
      // Checking a radio that is already checked fires no change event, so a tap on the current
      // type's row leaves the dialog open.
      streetRadio.setChecked(true);
    } else if (viewId == R.id.satellite_item) {
      satelliteRadio.setChecked(true);
    } else if (viewId == R.id.terrain_item) {
      terrainRadio.setChecked(true);
    } else if (viewId == R.id.traffic_item) {
      // Flipping the box always changes its state, so this always reaches onCheckedChanged and
      // closes the dialog.
      trafficCheckBox.setChecked(!trafficCheckBox.isChecked());
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.g_map_settings_dialog, container, false);
    getDialog().setTitle(R.string.g_map_views_title);

    // These reads must happen before onViewCreated, because initViews uses both fields.
    mapType = ((FullScreenBrirotoActivity) getActivity()).getMapType();
    trafficEnabled = ((FullScreenBrirotoActivity) getActivity()).isLayerVisible();

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);

  }
}
