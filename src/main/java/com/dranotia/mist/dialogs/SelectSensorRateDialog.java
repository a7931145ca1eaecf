/*
 * Lets the user pick one of four sensor rate names in a spinner and reports the chosen position to
 * a listener supplied by the caller. Before preselecting, the stored index is corrected and
 * written back: a missing value becomes 2, and so does 0 when the user has never confirmed a
 * choice. Confirming saves a flag, so that a later stored 0 is kept.
 */
package com.dranotia.mist.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dranotia.mist.R;
import com.dranotia.mist.helper.PreferenceHelper;
import com.dranotia.mist.listeners.DialogListener;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectSensorRateDialog extends DialogFragment implements View.OnClickListener {

    private Spinner sensorSpinner;
    private TextView cancelButton, enterButton;
    DialogListener dialogListener;
    PreferenceHelper preferenceHelper;
    /**
     * The listener receives the spinner position, so this order defines what each index means: 0
     * is the first name and 2 is the third. Reordering the list changes the meaning of indices
     * already stored.
     */
    ArrayList<String> sensorRates = new ArrayList<>(Arrays.asList("SENSOR_DELAY_FASTEST",
            "SENSOR_DELAY_GAME",
            "SENSOR_DELAY_UI",
            "SENSOR_DELAY_NORMAL"));


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This reuses the survey dialog's layout, which is why the spinner is looked up as
        // survey_spinner.
        View rootView = inflater.inflate(R.layout.dialog_select_survey, container);
        initViews(rootView);
        return rootView;
    }

    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    private void initViews(View view) {
        cancelButton = view.findViewById(R.id.cancel_bt);
        enterButton = view.findViewById(R.id.enter_bt);
        sensorSpinner = view.findViewById(R.id.survey_spinner);
        cancelButton.setOnClickListener(this);
        enterButton.setOnClickListener(this);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, sensorRates);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_items);
        sensorSpinner.setAdapter(dataAdapter);
        preferenceHelper = new PreferenceHelper(getActivity());
        int position = preferenceHelper.getSensorSelectedIndex();
        if (position < 0) { // no sensor rate saved yet
            position = 2;   // default to SENSOR_DELAY_UI
            preferenceHelper.saveIntValue("selected_sensor_rate_index", 2);
        } else if (position == 0) { //Check if sensor rate have been changed atleast once.
            // Example: a stored 0 without the toggled flag is shown and saved as 2. After one
            // confirmation, a stored 0 stays 0.
            boolean isToggled = preferenceHelper.getBooleanValue("sensor_rate_toggled", false);
            if (!isToggled) {
                //Forcefully save sensor rate to SENSOR_DELAY_UI
                position = 2;
                preferenceHelper.saveIntValue("selected_sensor_rate_index", 2);
            }
        }
        sensorSpinner.setSelection(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_bt:
                dismiss();
                break;
            case R.id.enter_bt:
                dismiss();
                dialogListener.performDialogAction("call_select_sensor_rate_dialog", sensorSpinner.getSelectedItemPosition());
                // The flag is set whatever position was picked, so even confirming the preselected
                // entry marks the rate as chosen by the user.
                preferenceHelper.saveBooleanValue("sensor_rate_toggled", true);
                break;
        }
    }
}
