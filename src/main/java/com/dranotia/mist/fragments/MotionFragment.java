/*
 * Edits motion settings and, while resumed, shows live accelerometer and gyroscope readings.
 * onCreateView binds the views, attaches listeners and then loads the saved values. A shared
 * toggle listener mirrors each switch into a field and keeps three of the toggles mutually
 * exclusive. Apply writes the text fields, the displayed sensor readings and the five flags to
 * preferences, then finishes the activity. Cancel finishes without writing. Sensor readings reach
 * the screen only while isUseMotionDeviceOn is true.
 */
package com.dranotia.mist.fragments;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.helper.PreferenceHelper;

public class MotionFragment extends Fragment implements View.OnClickListener, SensorEventListener {

    private ToggleButton toggleUseMotionLE, toggleUseMotionDevice, toggleStickyMotion,
            toggleSendMotionFlagLE, toggleSimpleDeviceMotion;
    /**
     * Apply saves these fields, not the toggle states directly. Apart from the direct read in
     * setPreferenceValue, they change only through onCheckedChangeListener.
     */
    private boolean isUseMotionDeviceOn = false;
    private boolean isUseMotionFromLEOn = false;
    private boolean isSendMotionFlagtoLEOn = false;
    private boolean isSimpleDeviceMotionOn = false;
    private boolean isStickyMotionOn = false;
    private TextView acceXTextView, acceYTextView, acceZTextView,
            gyroXTextView, gyroYTextView, gyroZTextView, labelTextView,
            vectorTextView, Label1TextView, thresholdTextView, averageTextView;
    private EditText thresholdEditText, averageEditText;
    private SensorManager mSensorManager;
    private PreferenceHelper preferenceHelper;
    private TextView cancelTextView, applyChangesTextView;


    //creating fragment
    public static MotionFragment newInstance() {
        MotionFragment fragment = new MotionFragment();
        Bundle bundle = new Bundle();
        // The Bundle is empty; nothing in this class reads arguments.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_motion_layout, container, false);

        // The sensor manager is fetched here and then used by onResume and onPause, which run
        // after the view is created.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        preferenceHelper = new PreferenceHelper(getActivity());

        initViews(rootView);
        // Listeners are attached before saved values load, so each setChecked that changes a
        // toggle's state runs the listener. This is how the flag fields pick up their restored
        // values and how the exclusion rules apply on load.
        setListeners();
        setPreferenceValue();

        return rootView;
    }

    private void setPreferenceValue() {
        // These keys must match the ones written in onClick. "0" is shown when nothing has been
        // saved.
        thresholdEditText.setText(preferenceHelper.getStringValue("threshhold_value", "0"));
        averageEditText.setText(preferenceHelper.getStringValue("sticky_motion_value", "0"));

        // Because a checked change unchecks the other exclusive toggles, the later toggle in this
        // order wins. Example: saved true for both LE and device leaves only device checked, with
        // isUseMotionFromLEOn false.
        toggleUseMotionLE.setChecked(preferenceHelper.getBooleanValue("isUseMotionFromLEOn"));
        toggleUseMotionDevice.setChecked(preferenceHelper.getBooleanValue("isUseMotionDeviceOn"));
        toggleStickyMotion.setChecked(preferenceHelper.getBooleanValue("isStickyMotionOn"));
        toggleSendMotionFlagLE.setChecked(preferenceHelper.getBooleanValue("isSendMotionFlagtoLEOn"));
        toggleSimpleDeviceMotion.setChecked(preferenceHelper.getBooleanValue("isSimpleDeviceMotionOn"));
        // The flag is read directly as well, because setChecked does not run the listener when the
        // toggle already has that state. This is the flag that gates the sensor display.
        isUseMotionDeviceOn = preferenceHelper.getBooleanValue("isUseMotionDeviceOn");
    }

    private void setListeners() {
        thresholdTextView.setOnClickListener(this);
        averageTextView.setOnClickListener(this);
        cancelTextView.setOnClickListener(this);
        applyChangesTextView.setOnClickListener(this);
        toggleUseMotionLE.setOnCheckedChangeListener(onCheckedChangeListener);
        toggleUseMotionDevice.setOnCheckedChangeListener(onCheckedChangeListener);
        toggleStickyMotion.setOnCheckedChangeListener(onCheckedChangeListener);
        toggleSendMotionFlagLE.setOnCheckedChangeListener(onCheckedChangeListener);
        toggleSimpleDeviceMotion.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    private void initViews(View view) {
        toggleUseMotionLE = view.findViewById(R.id.toggleUseMotionLE);
        toggleUseMotionDevice = view.findViewById(R.id.toggleUseMotionDevice);
        toggleStickyMotion = view.findViewById(R.id.toggleStickyMotion);
        toggleSendMotionFlagLE = view.findViewById(R.id.toggleSendMotionFlagLE);
        toggleSimpleDeviceMotion = view.findViewById(R.id.toggleSimpleDeviceMotion);
        acceXTextView = view.findViewById(R.id.acceXTextView);
        acceYTextView = view.findViewById(R.id.acceYTextView);
        acceZTextView = view.findViewById(R.id.acceZTextView);
        gyroXTextView = view.findViewById(R.id.gyroXTextView);
        gyroYTextView = view.findViewById(R.id.gyroYTextView);
        gyroZTextView = view.findViewById(R.id.gyroZTextView);
        labelTextView = view.findViewById(R.id.labelTextView);
        vectorTextView = view.findViewById(R.id.vectorTextView);
        Label1TextView = view.findViewById(R.id.Label1TextView);
        thresholdEditText = view.findViewById(R.id.thresholdEditText);
        averageEditText = view.findViewById(R.id.averageEditText);
        thresholdTextView = view.findViewById(R.id.thresholdTextView);
        averageTextView = view.findViewById(R.id.averageTextView);
        cancelTextView = view.findViewById(R.id.cancelTextView);
        applyChangesTextView = view.findViewById(R.id.applyChangesTextView);
    }


    /**
     * LE motion, device motion and simple device motion are exclusive: checking one unchecks the
     * other two. Those setChecked calls re-enter this listener and clear the matching flags.
     * Sticky and send-flag only mirror their state.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton
            .OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.toggleUseMotionLE:
                    isUseMotionFromLEOn = isChecked;
                    if (isChecked) {
                        toggleSimpleDeviceMotion.setChecked(false);
                        toggleUseMotionDevice.setChecked(false);
                    }
                    break;
                case R.id.toggleUseMotionDevice:
                    isUseMotionDeviceOn = isChecked;
                    if (isChecked) {
                        toggleUseMotionLE.setChecked(false);
                        toggleSimpleDeviceMotion.setChecked(false);
                    }
                    break;
                case R.id.toggleStickyMotion:
                    isStickyMotionOn = isChecked;
                    break;
                case R.id.toggleSendMotionFlagLE:
                    isSendMotionFlagtoLEOn = isChecked;
                    break;
                case R.id.toggleSimpleDeviceMotion:
                    isSimpleDeviceMotionOn = isChecked;
                    if (isChecked) {
                        toggleUseMotionLE.setChecked(false);
                        toggleUseMotionDevice.setChecked(false);
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.applyChangesTextView:

                // The sensor values are taken from the text views, so apply saves whatever they
                // show at that moment. With device motion off, that is not a live reading.
                String thresholdValue = Utility.getText(thresholdEditText);
                String averageValue = Utility.getText(averageEditText);
                String sAcceXValue = Utility.getText(acceXTextView);
                String sAcceYValue = Utility.getText(acceYTextView);
                String sAcceZValue = Utility.getText(acceZTextView);
                String sGyroXValue = Utility.getText(gyroXTextView);
                String sGyroYValue = Utility.getText(gyroYTextView);
                String sGyroZValue = Utility.getText(gyroZTextView);

                preferenceHelper.saveStringValue("threshhold_value", thresholdValue);
                preferenceHelper.saveStringValue("sticky_motion_value", averageValue);
                preferenceHelper.saveStringValue("sAcceXValue", sAcceXValue);
                preferenceHelper.saveStringValue("sAcceYValue", sAcceYValue);
                preferenceHelper.saveStringValue("sAcceZValue", sAcceZValue);
                preferenceHelper.saveStringValue("sGyroXValue", sGyroXValue);
                preferenceHelper.saveStringValue("sGyroYValue", sGyroYValue);
                preferenceHelper.saveStringValue("sGyroZValue", sGyroZValue);
                preferenceHelper.saveBooleanValue("isUseMotionFromLEOn", isUseMotionFromLEOn);
                preferenceHelper.saveBooleanValue("isUseMotionDeviceOn", isUseMotionDeviceOn);
                preferenceHelper.saveBooleanValue("isStickyMotionOn", isStickyMotionOn);
                preferenceHelper.saveBooleanValue("isSendMotionFlagtoLEOn", isSendMotionFlagtoLEOn);
                preferenceHelper.saveBooleanValue("isSimpleDeviceMotionOn", isSimpleDeviceMotionOn);
                // Both buttons leave by finishing the whole activity, not just this fragment.
                getActivity().finish();
                break;
            case R.id.cancelTextView:
                // Nothing is written, so toggle and text edits are lost and the next load shows
                // the previously saved values.
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both sensors share this one listener, and onSensorChanged tells them apart by sensor
        // type. Registering here is paired with unregistering in onPause, so no readings arrive
        // while the fragment is paused.
        mSensorManager.registerListener(this, mSensorManager.
                        getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorManager.
                        getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_GAME);
    }

    //unregister listener
    @Override
    public void onPause() {
        super.onPause();
        // Removes this listener from every sensor it was registered for in onResume.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are dropped unless device motion is on. In that case the text views keep their
        // last values, and apply saves those.
        if (isUseMotionDeviceOn) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                getAccelerometer(event);
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                getGyroscope(event);
            }
        }
    }

    /**
     * For both sensor types, values[0] to values[2] are the x, y and z axes. Concatenating with ""
     * uses Float.toString, so 9.81f shows as "9.81".
     */
    private void getAccelerometer(SensorEvent event) {
        float[] values = event.values;
        // Movement
        float x = values[0];
        float y = values[1];
        float z = values[2];
        acceXTextView.setText("" + x);
        acceYTextView.setText("" + y);
        acceZTextView.setText("" + z);
    }

    private void getGyroscope(SensorEvent event) {
        float[] values = event.values;

        // Movement
        float x = values[0];
        float y = values[1];
        float z = values[2];

        // The gyroscope readings go into their own three views, so apply saves them separately
        // from the accelerometer values.
        gyroXTextView.setText("" + x);
        gyroYTextView.setText("" + y);
        gyroZTextView.setText("" + z);
    }
}
