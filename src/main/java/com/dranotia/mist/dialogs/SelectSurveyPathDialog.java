/*
 * Shows the survey names passed in the "surveyNames" argument in a spinner and preselects the
 * stored survey index. On enter it reports the selected position to the listener set through
 * setDialogListener. A stored index that is negative or beyond the end of the list is reset to 0
 * and saved, so the selection always falls inside the list when it has entries.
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

public class SelectSurveyPathDialog extends DialogFragment implements View.OnClickListener {

    private Spinner surveySpinner;
    private TextView cancelButton, enterButton;
    DialogListener dialogListener;
    /**
     * The list starts empty, so the adapter is built over an empty list when no arguments are set.
     */
    ArrayList<CharSequence> surveyNames = new ArrayList<>();
    PreferenceHelper preferenceHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_select_survey, container);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            surveyNames = bundle.getCharSequenceArrayList("surveyNames");
        }
        initViews(rootView);
        return rootView;
    }

    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    private void initViews(View view) {
        cancelButton = view.findViewById(R.id.cancel_bt);
        enterButton = view.findViewById(R.id.enter_bt);
        surveySpinner = view.findViewById(R.id.survey_spinner);
        cancelButton.setOnClickListener(this);
        enterButton.setOnClickListener(this);
        // The adapter wraps the list received from the arguments, so the spinner's positions match
        // the caller's list order.
        ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                android.R.layout.simple_spinner_item, surveyNames);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_items);
        surveySpinner.setAdapter(dataAdapter);
        preferenceHelper = new PreferenceHelper(getActivity());
        // Unlike the sensor rate dialog, any stored index within the list is applied as it is.
        int position = preferenceHelper.getIntValue("selected_survey_index");
        //If position is < 0 then prefrences are not yet saved, so save 0 as a selected index.
        //The same is done when the list passed in has no entry at the stored index.
        if (position < 0 || position >= surveyNames.size()) {
            // Example: with three names, a stored 5 becomes 0 and 0 is saved, while a stored 2 is
            // kept. With an empty list the index is still reset to 0.
            position = 0;
            preferenceHelper.saveIntValue("selected_survey_index", 0);
        }
        surveySpinner.setSelection(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_bt:
                dismiss();
                break;
            case R.id.enter_bt:
                dismiss();
                // Only the position is reported, not the name, so the listener must index the same
                // list it passed in.
                dialogListener.performDialogAction("call_select_survey_dialog", surveySpinner.getSelectedItemPosition());
                break;
        }
    }
}
